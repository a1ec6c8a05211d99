/*
 * Entry screen that holds back the game until storage permission is granted. On versions below
 * Android M it goes straight to the game. Otherwise it checks the storage group through
 * XXPermissions and, if the permission is missing, shows a dialog that cannot be cancelled before
 * the request. A full grant opens AppActivity after a delay and passes the launching intent along.
 * Any denial sends the user to the permission settings and ends the process. Back is disabled, so
 * the dialogs are the only way forward.
 */
package com.mu77.aam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.mu77.permissions.OnPermission;
import com.mu77.permissions.Permission;
import com.mu77.permissions.XXPermissions;
import com.yougu.mw.tw.gp.R;

import java.util.List;

public class SplashActivity extends Activity {
    private String[] permissions;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // Runtime permissions start at API 23 (M); older versions grant them at install, so there
        // is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gotoMainActivity();
        } else {
            checkPermission();
        }
    }


    private void checkPermission() {
        if (!XXPermissions.isHasPermission(this, Permission.Group.STORAGE)) {
            String title = getString(R.string.permissions_dialog_title);
            // The general message and the storage-specific text are joined with no separator.
            String msg = getString(R.string.permissions_dialog_message) + getString(R.string.permissions_dialog_storage);
            showSetPermissionDialog(this, title, msg);
        } else {
            gotoMainActivity();
        }
    }

    private void showSetPermissionDialog(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(msg)
                .setTitle(title)
                .setPositiveButton(R.string.permissions_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                }).setCancelable(false).create().show();
    }

    private void requestPermissions() {
        // Only a full grant moves on. A partial grant, with isAll false, is handled the same as a
        // denial.
        XXPermissions.with(this).constantRequest().permission(Permission.Group.STORAGE).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                if (isAll) {
                    gotoMainActivity();
                } else {
                    showMissingPermissionDialog();
                }
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {
                showMissingPermissionDialog();
            }
        });
    }


    private void gotoMainActivity(){
        Handler handler = new Handler(getMainLooper());
        // The 1500 ms delay keeps the splash screen up for 1.5 seconds before AppActivity starts,
        // including when permission was already held.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, AppActivity.class);
                //透传数据
                intent.putExtra("otherIntent", getIntent());
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from the game does not
                // return here.
                finish();
            }
        } , 1500);
    }

    private void showMissingPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(getString(R.string.permissions_dialog_miss_title))
                .setMessage(getString(R.string.permissions_dialog_miss_msg))
                .setPositiveButton(getString(R.string.permissions_dialog_miss_reset_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        XXPermissions.gotoPermissionSettings(SplashActivity.this);
                        // The process ends right after the settings screen opens, so the user has
                        // to relaunch the app once the permission is granted.
                        finish();
                        System.exit(0);
                    }
                })
                .setCancelable(false);
        builder.create().show();
    }

    /**
     * Empty, so the back key cannot leave the splash while it waits or shows a dialog.
     */
    @Override
    public void onBackPressed() {

    }
}
