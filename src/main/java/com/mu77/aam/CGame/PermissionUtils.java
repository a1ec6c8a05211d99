/*
 * Storage-permission helper used by PermissionActivity. A request code indexes three parallel
 * arrays holding the permission, its request hint and its deny hint, so code 0 means
 * WRITE_EXTERNAL_STORAGE with its two messages, and any code outside the arrays is ignored.
 * requestPermission either reports a grant at once or shows a dialog before the system prompt. The
 * system's answer comes back through requestPermissionsResult, which reports a grant or falls into
 * shouldShowRationale. The caller's PermissionGrant is called only on a grant or when the
 * permission check throws.
 */
package com.mu77.aam.CGame;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.mu77.permissions.XXPermissions;

public class PermissionUtils {
    // 定义一个权限申请回调接口
    interface PermissionGrant {
        /**
         * Receives the request code, which also indexes the arrays below.
         */
        void onPermissionGranted(int requestCode);
    }

    /**
     * Index into requestPermissions and both hint arrays; a new permission needs an entry at the
     * same position in all three.
     */
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 0;

    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final String WRITE_EXTERNAL_STORAGE_REQUEST = "允許神鬼奇航M訪問您設備上的照片、媒體內容和文件嗎？(遊戲緩存需要存儲許可權，不開啟權限將無法正常進行遊戲)";
    public static final String WRITE_EXTERNAL_STORAGE_DENY = "緩存需要存儲許可權，不開啟將無法無法正常進行遊戲！請設定。";

    private static final String[] requestPermissions = {
            WRITE_EXTERNAL_STORAGE
    };

    public static final String[] permissionsRequestHint = {
            WRITE_EXTERNAL_STORAGE_REQUEST
    };
    private static final String[] permissionsDenyHint = {
            WRITE_EXTERNAL_STORAGE_DENY
    };

    private static PermissionUtils mInstance;

    /**
     * Locks the class only while the instance is still null, then checks again inside the lock so
     * two threads cannot both create one.
     */
    public static PermissionUtils getInstance() {
        if (mInstance == null) {
            synchronized (PermissionUtils.class) {
                if (mInstance == null) {
                    mInstance = new PermissionUtils();
                }
            }
        }
        return mInstance;
    }


    /**
     * 权限申请
     *
     * @param activity
     * @param requestCode
     *            申请权限
     * @param permissionGrant
     *            权限申请回调接口
     */
    public static void requestPermission(Activity activity, int requestCode, PermissionGrant permissionGrant) {
        if (activity == null)
            return;
        if (requestCode < 0 || requestCode >= requestPermissions.length)
            return;
        String requestPermission = requestPermissions[requestCode];
        int checkSelfPermission;

        // If the check throws, the grant callback is called anyway so the flow goes on, and the
        // deny hint is shown as a toast.
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(activity, requestPermission);
        } catch (RuntimeException e) {
            permissionGrant.onPermissionGranted(requestCode);
            Toast.makeText(activity, permissionsDenyHint[requestCode], Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true only after an earlier denial without "never ask again".
            // It is false on the first request and after "never ask again", so both reach the
            // explanatory dialog. In the second case the system request fails at once, and
            // requestPermissionsResult then leads to the settings path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                shouldShowRationale(activity, requestCode, requestPermission);
            } else {
                showRequestPermissionDialog(activity, requestCode);
            }
        } else {
            // 已获得授权
            permissionGrant.onPermissionGranted(requestCode);
        }
    }


    /**
     * The dialog cannot be cancelled and has only a positive button. While the system would still
     * ask, it requests the permission again; after "never ask again" it opens the app's settings
     * and closes the screen, so the next start checks again.
     */
    private static void shouldShowRationale(final Activity activity, final int requestCode, final String requestPermission) {
        // 提示用户开户权限 去设置
        showMessageOKCancel(activity, permissionsDenyHint[requestCode], new DialogInterface.OnClickListener() {
            // The rationale flag is read again when the button is clicked, not when the dialog was
            // shown.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                    ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                } else {
                    XXPermissions.gotoPermissionSettings(activity);
                    activity.finish();
                }
            }
        });
    }

    private static void showMessageOKCancel(final Activity activity, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("去設定", okListener).setCancelable(false).create().show();
    }

    /**
     * 请求权限结果，对应Activity中onRequestPermissionsResult()方法。
     *
     * @param activity
     * @param requestCode
     *            申请权限
     * @param permissions
     * @param grantResults
     * @param permissionGrant
     *            权限申请回调接口
     */

    public static void requestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
           @NonNull int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }

        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            return;
        }

        // Only a single result that is granted counts as success. An empty array, as when the
        // request is interrupted, goes to the rationale dialog like a denial.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 已获得授权
            permissionGrant.onPermissionGranted(requestCode);
        } else {
            // 提示用户开户权限 去设置
            shouldShowRationale(activity, requestCode,
                    permissions.length > 0 ? permissions[0] : requestPermissions[requestCode]);
        }
    }


    /**
     * 弹出申请权限的提示框
     *
     * @param activity
     * @param requestCode
     */
    private static void showRequestPermissionDialog(final Activity activity, final int requestCode) {
        // First-request explanation: shows the permission's request hint with one button, which
        // dismisses the dialog and starts the system request. The answer then arrives through the
        // activity's onRequestPermissionsResult.
        new android.app.AlertDialog.Builder(activity)
                .setMessage(permissionsRequestHint[requestCode]).setTitle("提示")
                .setPositiveButton("允許授權", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{requestPermissions[requestCode]}, requestCode);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

}
