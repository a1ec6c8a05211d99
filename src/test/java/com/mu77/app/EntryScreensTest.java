/*
 * Robolectric tests that drive the two entry screens, the launcher splash and PermissionActivity,
 * through their permission dialogs and answers. They check when each screen opens AppActivity, a
 * settings page or a denial dialog. Helpers answer the system request the way a device reports it,
 * press dialog buttons and advance the main looper's clock, so delays are checked to the
 * millisecond. Each screen is built fresh, and granted permissions and rationale flags are set on
 * the shadow application or package manager before the screen starts.
 */
package com.mu77.app;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mu77.aam.AppActivity;
import com.mu77.aam.CGame.PermissionActivity;
import com.mu77.aam.CGame.PermissionUtils;
import com.mu77.aam.SplashActivity;
import com.mu77.permissions.XXPermissions;
import com.yougu.mw.tw.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

/** The two entry screens: the splash (launcher) and CGame.PermissionActivity. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

    /**
     * Starting from the package's launch intent checks that the manifest makes the splash the
     * launcher. It also gives the splash that intent, which the first test expects forwarded as
     * otherIntent.
     */
    private static SplashActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private static void idleFor(long millis) {
        // Runs tasks posted to the main looper up to that many milliseconds ahead. A value of 0
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the system's permission request, as the device would; returns what it asked for. */
    private static String[] answerRequest(SplashActivity splash, int... results) {
        // The permission request shows up as an activity started for result, carrying the asked
        // names in EXTRA_REQUEST_PERMISSIONS_NAMES.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        // Cleared so that later checks for started activities see only what the screen opens
        // afterwards.
        shadowOf(splash).clearNextStartedActivities();
        String[] asked = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Results pair with the asked names by index. With READ and WRITE asked, (GRANTED, DENIED)
        // grants READ only.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the screen handle the answer, and run anything it posts for now, before the caller
        // checks.
        idleFor(0);
        return asked;
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog, then runs what that posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    private static void assertOpensGameAfter(Activity screen, long delay) {
        // One millisecond short of the delay nothing has opened, and at the delay the game has
        // opened and the screen is finishing. For 1500, this idles 1499 and then 1.
        idleFor(delay - 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        idleFor(1);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void launchWithStorageOpensGameAfterDelayWithLaunchIntent() {
        // Both storage permissions are granted up front, so no dialog or request is expected
        // before the game opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch();
        idleFor(1500);
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        // The game intent must carry the launch intent under otherIntent. The comparison uses
        // filterEquals, so extras don't matter.
        assertTrue(splash.getIntent().filterEquals(game.<Intent>getParcelableExtra("otherIntent")));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWithoutStorageExplainsAsksAndOpensGameWhenAllGranted() {
        SplashActivity splash = launch();
        // Without storage, the first thing shown is the explanation dialog, whose message is the
        // general text followed by the storage line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.permissions_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(splash.getString(R.string.permissions_dialog_message)
                + splash.getString(R.string.permissions_dialog_storage), shadowOf(dialog).getMessage());
        assertEquals(splash.getString(R.string.permissions_dialog_confirm),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        confirm();
        // Two results are given because the request carries both storage permissions.
        answerRequest(splash, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertOpensGameAfter(splash, 1500);
    }

    @Test
    public void denialOrPartialGrantShowsMissingPermissionDialog() {
        // Run once for a full denial and once for READ granted with WRITE denied. Both must end in
        // the missing-permission dialog.
        for (int[] results : new int[][] {{PERMISSION_DENIED, PERMISSION_DENIED}, {PERMISSION_GRANTED, PERMISSION_DENIED}}) {
            SplashActivity splash = launch();
            confirm();
            answerRequest(splash, results);
            AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.permissions_dialog_miss_title), shadowOf(missing).getTitle());
            assertEquals(splash.getString(R.string.permissions_dialog_miss_msg), shadowOf(missing).getMessage());
            assertEquals(splash.getString(R.string.permissions_dialog_miss_reset_setting),
                    missing.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            // Even past the 1500 ms splash delay, a denial must not open the game.
            idleFor(1500);
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // The dialog's button opens this app's details page before it ends the process.
        SplashActivity splash = launch();
        // Called directly, so the check covers the intent without pressing the dialog button.
        // Uri.fromParts gives package:<app package> as the data.
        XXPermissions.gotoPermissionSettings(splash);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
    }

    @Test
    public void denialTheSystemWouldStillAskAboutIsAskedAgain() {
        // Set before launch, so a WRITE denial counts as one the system would still ask about.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity splash = launch();
        confirm();
        // READ granted and WRITE denied with a rationale leaves WRITE to be asked again.
        answerRequest(splash, PERMISSION_GRANTED, PERMISSION_DENIED);
        // The second request must name only WRITE. Granting it completes the set, and the game
        // opens on the usual delay.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                answerRequest(splash, PERMISSION_GRANTED));
        assertOpensGameAfter(splash, 1500);
    }

    @Test
    public void permissionActivityPromptsAsksAndOpensGameOnGrant() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Before any permission work, the screen must be landscape, in traditional Chinese, with a
        // black first content child.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals(Locale.TRADITIONAL_CHINESE, screen.getResources().getConfiguration().locale);
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt text is the CGame PermissionUtils request message, and confirming the prompt
        // requests WRITE alone.
        assertEquals(PermissionUtils.WRITE_EXTERNAL_STORAGE_REQUEST, shadowOf(prompt).getMessage());
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Cleared so the check after the answer sees only the game intent.
        shadowOf(screen).clearNextStartedActivities();

        // The answer is fed straight to the activity with the request code it used. A grant opens
        // the game after 200 ms.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertOpensGameAfter(screen, 200);
    }

    @Test
    public void permissionActivityShowsRationaleOnDenialAndIgnoresUnknownCodes() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial under the storage request code shows the denial text in a plain Dialog's
        // message view.
        screen.onRequestPermissionsResult(PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, storage, new int[] {PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(PermissionUtils.WRITE_EXTERNAL_STORAGE_DENY, message.getText().toString());

        ShadowDialog.getLatestDialog().dismiss();
        // Under codes 1 and -1, the test expects neither a grant nor a denial to open the game or
        // show a new dialog.
        screen.onRequestPermissionsResult(1, storage, new int[] {PERMISSION_GRANTED});
        screen.onRequestPermissionsResult(-1, storage, new int[] {PERMISSION_DENIED});
        idleFor(200);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * android.R.id.button1 is the positive button of the framework alert layout. Its click is
     * followed by running the work it posts.
     */
    private static void confirmRationale(String message) {
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.findViewById(android.R.id.button1).performClick();
        idleFor(0);
    }

    /**
     * Settings must be opened with ACTION_APPLICATION_DETAILS_SETTINGS, and the screen must be
     * finishing.
     */
    private static void assertOpensSettings(Activity screen) {
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rationaleAsksAgainUntilNeverAskAgainThenOpensSettings() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // An interrupted request gives empty arrays; after "never ask again" the button opens settings.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Named in full because this is the aam package's PermissionUtils, not the imported CGame
        // one. The empty answer must still lead to the denial dialog and then to settings.
        com.mu77.aam.PermissionUtils.requestPermissionsResult(screen, 0, new String[0], new int[0], null);
        confirmRationale(com.mu77.aam.PermissionUtils.WRITE_EXTERNAL_STORAGE_DENY);
        assertOpensSettings(screen);

        screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // With a rationale to show, confirming the denial dialog must request WRITE again instead
        // of opening settings.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        screen.onRequestPermissionsResult(PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, storage, new int[] {PERMISSION_DENIED});
        confirmRationale(PermissionUtils.WRITE_EXTERNAL_STORAGE_DENY);
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Cleared so the later settings check can't pick up anything started during the
        // re-request.
        shadowOf(screen).clearNextStartedActivities();
        // Rationale is off now: the same denial followed by a confirm must open settings and
        // finish the screen.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        screen.onRequestPermissionsResult(PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, storage, new int[] {PERMISSION_DENIED});
        confirmRationale(PermissionUtils.WRITE_EXTERNAL_STORAGE_DENY);
        assertOpensSettings(screen);
    }
}
