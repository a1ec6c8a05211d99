/*
 * Launch screen that shows a black landscape view, switches the app's resources to Traditional
 * Chinese and requires storage permission before the game starts. Below API 23, or if the
 * permission request throws, it sends message 0 at once. Otherwise PermissionUtils runs the
 * request, and its grant callback sends message 0. MHandler answers message 0 by starting
 * AppActivity 200 ms later and finishing this activity, so the game opens only after that message.
 */
package com.mu77.aam.CGame;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.mu77.aam.AppActivity;

import java.util.Locale;

public class PermissionActivity extends AppCompatActivity {

    private RelativeLayout baseView;
    private PermissionActivity mContext = this;
    /**
     * Built with the activity on the main thread, so its messages are handled on the main looper.
     */
    private MHandler handler = new MHandler();

    private class MHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled. After a 200 ms delay on a new Handler for the same
            // thread, AppActivity starts and this screen finishes.
            if (msg.what == 0) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(mContext,
                                AppActivity.class);
                        mContext.startActivity(mainIntent);
                        mContext.finish();
                    }
                }, 200);
            }
        }

    }

    // 权限申请
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        // PermissionUtils calls this when the permission is already held, when the system prompt
        // grants it, and when the permission check itself throws.
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {

                // Only the storage grant moves on. A denial never reaches this callback; the
                // rationale dialog handles it.
                case PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE:
                    handler.sendEmptyMessage(0);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * The system's answer is passed to PermissionUtils, which either calls mPermissionGrant or
     * shows the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    /**
     * The language is set before the view is built, so resources loaded afterwards use that
     * locale.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguage("tw");
        initView();
        try {
            // Before API 23 permissions are granted at install time, so no runtime request is
            // made.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                handler.sendEmptyMessage(0);
            }else{
                checkPhonePermission();
            }
        }
        catch (RuntimeException ex) {
            // A failure while requesting still lets the game start.
            Log.e("demo", "RuntimeException : " + ex.toString());
            handler.sendEmptyMessage(0);
        }
    }

    private void initView() {
        // 切换横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 清除界面
        baseView = new RelativeLayout(this);
        RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        baseView.setLayoutParams(baseParams);
        baseView.setBackgroundColor(Color.parseColor("#000000"));
        setContentView(baseView);
    }

    public void checkPhonePermission() {
        PermissionUtils.requestPermission(mContext,
                PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
    }

    /**
     * 设置语言
     * "tw" 繁体中文
     * "cn" 简体中文
     * "en" English
     */
    public void setLanguage(String language) {
        Resources resources = getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        // English is the default, so any string other than tw, cn or en also ends in English; for
        // example "jp" gives Locale.ENGLISH.
        config.locale = Locale.ENGLISH;
        if(language.equals("tw")) {
            config.locale = Locale.TRADITIONAL_CHINESE; //繁体中文
        }
        else if(language.equals("cn")) {
            config.locale = Locale.SIMPLIFIED_CHINESE; //简体中文
        }
        else if(language.equals("en")) {
            config.locale = Locale.ENGLISH; //英文
        }
        else {
            config.locale = Locale.ENGLISH; //英文
        }
        // updateConfiguration changes the activity's Resources object in place.
        resources.updateConfiguration(config, dm);
    }
}
