/*
 * Hosts the Cocos2d-x game and ties native audio and the game SDKs to the Android activity
 * lifecycle. The FMOD native library loads when the class loads. onCreate sets up FMOD,
 * PlatformSDK and the CGamesdkWrapper singleton. Most later lifecycle callbacks go to the wrapper
 * first and then to super, while configuration, focus and saved-state events go to super first and
 * then to SPluginWrapper. The back key is consumed in onKeyDown and handed to SYSDKPlatform's exit
 * flow.
 */
package com.mu77.aam;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.mu77.aam.CGame.CGamesdkWrapper;
import com.sy.framework.SPluginWrapper;
import com.sy.framework.platform.SYSDKPlatform;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.fmod.FMOD;

public class AppActivity extends Cocos2dxActivity {

    private String TAG = "cgameSDK";

    static {
        // Runs once when the class initializes, so the native library is loaded before onCreate
        // calls FMOD.init.
        System.loadLibrary("fmod");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PlatformSDK.init must run here, before any sign-in, sign-out or exit request reaches
        // JNIHelper. Until it does, JNIHelper has no activity and drops those requests.
        super.onCreate(savedInstanceState);

        FMOD.init(this);
        PlatformSDK.init(this);
        Log.w(TAG, "  -------onCreate>>>>> ");
        // The wrapper receives this activity before its Init is called.
        CGamesdkWrapper.getInstance().setContext(this);
        CGamesdkWrapper.getInstance().Init();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The wrapper sees the result before super does, and it sees every request code, not only
        // its own.
        CGamesdkWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse order of onCreate's setup, and all of it finishes before
        // super.onDestroy.
        FMOD.close();
        PlatformSDK.close();
        CGamesdkWrapper.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        CGamesdkWrapper.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        CGamesdkWrapper.getInstance().onRestart();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        CGamesdkWrapper.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CGamesdkWrapper.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        CGamesdkWrapper.getInstance().onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CGamesdkWrapper.getInstance().onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.w(TAG, "  -------onBackPressed>>>>> ");
        CGamesdkWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return super.onCreateView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops super.onKeyDown, so the default back handling does not run for this
        // key here. SYSDKPlatform.doExit decides what happens instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "  -------CancelLogin>>>>> ");
            SYSDKPlatform.getInstance().doExit();
            return true;
        }

        else {
            // All other keys keep the default Cocos2dx handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Super runs first, then the plugin layer gets the same configuration.
        super.onConfigurationChanged(newConfig);
        SPluginWrapper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SPluginWrapper.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SPluginWrapper writes into the same bundle after super has saved its own state.
        SPluginWrapper.onSaveInstanceState(outState);
    }
}
