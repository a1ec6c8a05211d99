/*
 * Checks runtime permissions and asks the system only for those not yet granted, through a
 * viewless fragment added to the caller's activity. The builder collects the activity, the
 * permissions and the ask-again flag. request hands these to the fragment by setting its fields
 * before the transaction is committed, and the fragment makes the system request in onCreate. The
 * fragment's result handler either asks again or removes itself and reports to the OnPermission
 * callback. gotoPermissionSettings opens the app's details page so the user can grant by hand.
 */
package com.mu77.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests. The system's answer comes back to a headless fragment, so the
 * calling activity needs no onRequestPermissionsResult of its own.
 */
public final class XXPermissions {

    private final Activity mActivity;
    /**
     * Set by constantRequest and handed to the fragment, which asks again only while this is true.
     */
    private boolean mConstant;
    /**
     * Must be set through permission before request, which iterates over it.
     */
    private String[] mPermissions;

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /**
     * A denial that the system would still ask about is asked again.
     */
    public XXPermissions constantRequest() {
        mConstant = true;
        return this;
    }

    public XXPermissions permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    /**
     * Asks the system for those not yet granted; the callback hears the answer once.
     */
    public void request(OnPermission callback) {
        // Only the ones not yet granted go to the system. With READ granted and WRITE not, the
        // fragment asks for WRITE alone.
        List<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (!isHasPermission(mActivity, permission)) {
                denied.add(permission);
            }
        }
        // When every one is already held, no fragment is added. The callback hears every requested
        // permission as granted, at once, on the calling thread.
        if (denied.isEmpty()) {
            callback.hasPermission(Arrays.asList(mPermissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        // The fields are set before the add because the fragment's onCreate reads mRequest to make
        // the system request.
        fragment.mPermissions = mPermissions;
        fragment.mRequest = denied.toArray(new String[0]);
        fragment.mConstant = mConstant;
        fragment.mCallback = callback;
        // Adding the fragment, with no view and no tag, is what triggers its onCreate and so the
        // request.
        mActivity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    /**
     * True only when every one is granted.
     */
    public static boolean isHasPermission(Context context, String... permissions) {
        // Stops at the first one not granted. With no permissions given, it returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's details page in the system settings.
     */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a context that is not an activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Makes the system request and receives its answer.
     */
    public static final class PermissionFragment extends Fragment {
        /**
         * The single request code used for every system request this fragment makes.
         */
        private static final int REQUEST_CODE = 0x5A;
        private String[] mPermissions;
        private String[] mRequest;
        private boolean mConstant;
        private OnPermission mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(mRequest, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Everything asked for so far stays denied unless this answer grants it.
            List<String> denied = new ArrayList<String>(Arrays.asList(mRequest));
            // grantResults is read at the same index as permissions, so it must be at least as
            // long.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    denied.remove(permissions[i]);
                }
            }
            // Denials the system would still show a request for. Denials without a rationale stay
            // out of any re-request.
            List<String> askAgain = new ArrayList<String>();
            for (String permission : denied) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    askAgain.add(permission);
                }
            }
            if (mConstant && !askAgain.isEmpty()) {
                // mRequest keeps every one still denied, so those not asked again count as denied
                // again in the next answer.
                mRequest = denied.toArray(new String[0]);
                requestPermissions(askAgain.toArray(new String[0]), REQUEST_CODE);
                return;
            }
            // The fragment takes itself out of the activity before the callback is told.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            // Counts every requested permission as granted, including those held before the
            // request, minus those still denied. With READ held and WRITE denied, the callback
            // gets hasPermission([READ], false).
            List<String> granted = new ArrayList<String>(Arrays.asList(mPermissions));
            granted.removeAll(denied);
            if (denied.isEmpty()) {
                mCallback.hasPermission(granted, true);
            } else if (!granted.isEmpty()) {
                mCallback.hasPermission(granted, false);
            } else {
                // quick is true when at least one denied permission has no rationale to show.
                // Denied [READ, WRITE] with only READ in askAgain gives 1 < 2, so quick is true.
                mCallback.noPermission(denied, askAgain.size() < denied.size());
            }
        }
    }
}
