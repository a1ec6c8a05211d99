/*
 * Runtime-permission helper for a single permission, write access to external storage, identified
 * by request code 0. The request code is also the index into three parallel arrays: the
 * permission, its request hint and its deny hint. requestPermission either reports a grant at once
 * or shows one of two dialogs that lead to the system request. requestPermissionsResult handles
 * the answer and, on any denial, returns to the rationale dialog. That loop ends only on a grant,
 * or when the user is sent to the app's settings and the activity finishes.
 */
package com.mu77.aam;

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

    private static PermissionUtils mInstance;

    /**
     * Called with the request code whose permission is now held. Denials never reach it.
     */
    interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Serves as both the Android request code and the index into the arrays below. Adding a
     * permission means adding an entry at the same index in all three arrays.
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

    /**
     * Lazy creation, checked again inside the class lock, so concurrent first calls build only one
     * instance. Every helper below is static and does not need it.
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

    public static void requestPermission(final Activity activity, final int requestCode, PermissionUtils.PermissionGrant permissionGrant) {

        // A null activity or an out-of-range code returns without calling permissionGrant, so the
        // caller hears nothing back.
        if (activity == null) {
            return;
        }

        // With one entry, only code 0 passes; 1 or -1 returns here.
        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            return;
        }

        String requestPermission = requestPermissions[requestCode];

        int checkSelfPermission;
        try {
            // If this check throws a RuntimeException, the catch below still calls the grant
            // callback and then shows the deny hint as a toast.
            checkSelfPermission = ActivityCompat.checkSelfPermission(activity, requestPermission);
        } catch (RuntimeException e) {
            permissionGrant.onPermissionGranted(requestCode);
            Toast.makeText(activity, permissionsDenyHint[requestCode], Toast.LENGTH_SHORT).show();
            return;
        }

        // Granted: callback now. Denied before, so the system suggests a rationale: deny-hint
        // dialog. Otherwise, for example on the first ask: request-hint dialog that leads into the
        // system prompt.
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                shouldShowRationale(activity, requestCode, requestPermission);
            } else {
                showRequestPermissionDialog(activity, requestCode);
            }
        } else {
            permissionGrant.onPermissionGranted(requestCode);
        }
    }

    private static void shouldShowRationale(final Activity activity,final int requestCode,final String requestPermission) {
        // The rationale is checked again when the button is tapped, because by then the user may
        // have picked "never ask again" in between.
        showMessageOKCancel(activity, permissionsDenyHint[requestCode],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                            // The same request code is used, so the answer can be matched back in
                            // requestPermissionsResult.
                            ActivityCompat.requestPermissions(activity,
                                    new String[] {requestPermission},
                                    requestCode);
                        } else {
                            // "Never ask again": only the app's settings can grant it now.
                            XXPermissions.gotoPermissionSettings(activity);
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * There is only a positive button and the dialog cannot be cancelled, so the only way out is
     * the button: a new request, or the app's settings after "never ask again".
     */
    private static void showMessageOKCancel(final Activity activity, String message,
                                            DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("去設定", okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Takes the same null and range guards as requestPermission, so an invalid code or activity is
     * ignored silently.
     */
    public static void requestPermissionsResult(final Activity activity, final int requestCode,
                                                @NonNull String[] permissions,
                                                @NonNull int[] grantResults, PermissionUtils.PermissionGrant permissionGrant) {

        if (activity == null) {
            return;
        }

        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            return;
        }

        // Success needs exactly one result, and it must be granted. Anything else, an empty result
        // from an interrupted request included, shows the rationale again.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGrant.onPermissionGranted(requestCode);
        } else {
            shouldShowRationale(activity, requestCode,
                    permissions.length > 0 ? permissions[0] : requestPermissions[requestCode]);
        }
    }

    /**
     * Uses the framework AlertDialog, not the support one used for the rationale. It cannot be
     * cancelled, so the only exit is the button that starts the system request.
     */
    private static void showRequestPermissionDialog(final Activity activity,final int requestCode) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage(permissionsRequestHint[requestCode])
                .setTitle("提示")
                .setPositiveButton("允許授權",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Dismissed before the request so the system prompt does not
                                // appear over this dialog.
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(activity, new String[] {requestPermissions[requestCode]}, requestCode);
                            }
                        }).setCancelable(false).create().show();
    }
}
