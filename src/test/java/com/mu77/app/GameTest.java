/*
 * Drives the game activity under Robolectric and calls PlatformSDK's static entry points as the
 * native game would. Results are checked in two places. ShadowPlatformSDK.received is a shared
 * static list of calls delivered back to the game, each entry being the method name followed by
 * its arguments. The SYSDK and SYSDKPlatform singletons hold the config, order, role and listener
 * the SDK side was given. Every test empties received and builds a fresh activity before it runs.
 * Most tests idle the main looper after each PlatformSDK call and only then read results.
 */
package com.mu77.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.mu77.aam.AppActivity;
import com.mu77.aam.CGame.CGamesdkWrapper;
import com.mu77.aam.PlatformSDK;
import com.mu77.nativegame.ShadowPlatformSDK;
import com.sy.framework.SYSDK;
import com.sy.framework.platform.SYSDKPlatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game screen, then each call that the native game makes on PlatformSDK, ending in what the
 * game receives (kept by ShadowPlatformSDK) or what the SDK stand-in is given.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Kept as the controller, not just the activity, so the lifecycle test can drive pause, stop
     * and destroy after setup.
     */
    private ActivityController<AppActivity> game;

    @Before
    public void startGame() {
        // received is static and outlives each test, so it is emptied first; otherwise
        // lastReceived could return an entry left by an earlier test.
        ShadowPlatformSDK.received.clear();
        // setup() runs create, start, postCreate, resume and visible, so the start-up logs checked
        // in the first test already exist when it begins.
        game = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted to the main thread has run
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the newest entry; with nothing received the index is -1 and this throws
     * IndexOutOfBoundsException, which fails the test.
     */
    private static List<Object> lastReceived() {
        return ShadowPlatformSDK.received.get(ShadowPlatformSDK.received.size() - 1);
    }

    /**
     * Keeps only the message text of each entry logged under that tag, in logging order.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Every value is a string. The pay test checks how several of these keys are renamed for the
     * SDK, for example goodsid to productId, server_id to zoneId, order_id to extendInfo and
     * bd_num to balance.
     */
    private static JSONObject order() throws Exception {
        return new JSONObject().put("goodsid", "gold_60").put("productName", "60 金幣").put("price", "30")
                .put("productType", "1").put("coinName", "金幣").put("coinRate", "10").put("order_id", "A1001")
                .put("role_id", "r1").put("role_name", "勇者").put("server_id", "s1").put("server_name", "一服")
                .put("partyName", "公會").put("role_level", "12").put("bd_num", "5");
    }

    @Test
    public void gameScreenStartsSdkForwardsLifecycleAndHandlesBack() {
        assertTrue(logged("FMOD").contains("init: no audio engine in this build"));
        // SYSDK keeps the map last passed to its init, so a non-null config here shows the SDK was
        // initialised during setup.
        Map<String, String> config = SYSDK.getInstance().getConfig();
        assertEquals("冒险与挖矿福利版", config.get("name"));
        assertEquals("mxywkbt", config.get("shortName"));
        assertTrue(logged("SPluginWrapper").containsAll(Arrays.asList("onStart", "onResume")));

        // The back key must be reported as consumed (true); after idling, the game gets a single
        // messageReceive call with no arguments.
        assertTrue(game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(Arrays.<Object>asList("messageReceive"), lastReceived());

        // Unlike the back key event, this gives the game a cancelled sign-in with empty user id
        // and token, and it is relayed to SPluginWrapper. No idle is needed before checking.
        game.get().onBackPressed();
        assertEquals(Arrays.<Object>asList("onSignInResult", CGamesdkWrapper.SIGNINCODE_CANCEL, "", ""), lastReceived());
        assertTrue(logged("SPluginWrapper").contains("onBackPressed"));

        // Each remaining lifecycle step is expected to show up in SPluginWrapper's log.
        game.pause().stop().destroy();
        assertTrue(logged("SPluginWrapper").containsAll(Arrays.asList("onPause", "onStop", "onDestroy")));
    }

    @Test
    public void signInGivesTheGameTheGuestsUserIdAndToken() {
        PlatformSDK.signIn(0);
        idle();
        List<Object> result = lastReceived();
        // Only the first two entries are compared exactly; the user id and token are not fixed
        // values, so the test only requires both to be non-empty strings.
        assertEquals(Arrays.<Object>asList("onSignInResult", CGamesdkWrapper.SIGNINCODE_SUCCESS), result.subList(0, 2));
        assertFalse(((String) result.get(2)).isEmpty());
        assertFalse(((String) result.get(3)).isEmpty());
    }

    @Test
    public void signOutReportsSuccess() {
        PlatformSDK.signOut(0);
        idle();
        assertEquals(Arrays.<Object>asList("onSignOutResult", CGamesdkWrapper.SIGNOUTCODE_SUCCESS), lastReceived());
    }

    @Test
    public void payHandsTheSdkTheMappedOrderAndAnIncompleteOrderNothing() throws Exception {
        PlatformSDK.pay(0, order().toString());
        idle();
        Map<String, String> order = SYSDKPlatform.getInstance().getOrder();
        assertEquals("gold_60", order.get("productId"));
        assertEquals("60 金幣", order.get("productDesc"));
        assertEquals("30", order.get("productPrice"));
        assertEquals("r1", order.get("roleId"));
        assertEquals("s1", order.get("zoneId"));
        assertEquals("A1001", order.get("extendInfo"));
        assertEquals("5", order.get("balance"));
        // roleVipLevel is not in the order JSON, yet the SDK is expected to get it as "0".
        assertEquals("0", order.get("roleVipLevel"));
        // Right after the order is handed over, the game is expected to receive onPayResult with
        // PURCHASE_ERROR and an empty string.
        assertEquals(Arrays.<Object>asList("onPayResult", CGamesdkWrapper.PURCHASE_ERROR, ""), lastReceived());

        // Emptying the list lets the second pay be checked for producing no answer at all.
        ShadowPlatformSDK.received.clear();
        JSONObject incomplete = order();
        incomplete.remove("bd_num");
        PlatformSDK.pay(0, incomplete.toString());
        idle();
        // assertSame on the very map from the first pay shows that the incomplete order, missing
        // bd_num, did not replace the stored one.
        assertSame(order, SYSDKPlatform.getInstance().getOrder());
        assertTrue(ShadowPlatformSDK.received.isEmpty());
    }

    @Test
    public void setUserInfoHandsTheSdkTheRoleMap() {
        // roleName's value contains '=', so each pair must be split at its first '=' only to yield
        // "a=b". The empty partyName must stay "" rather than vanish, and isCreate arrives as
        // isNewRole.
        PlatformSDK.setUserInfo("roleId=r1&roleName=a=b&zoneId=s1&zoneName=一服&partyName=&roleLevel=12&balance=5&isCreate=1");
        idle();
        Map<String, String> role = SYSDKPlatform.getInstance().getRoleInfo();
        assertEquals("r1", role.get("roleId"));
        assertEquals("a=b", role.get("roleName"));
        assertEquals("", role.get("partyName"));
        assertEquals("1", role.get("isNewRole"));
        assertEquals("0", role.get("roleVipLevel"));
    }

    @Test
    public void changeLeaderNameHandsTheSdkTheNewName() {
        PlatformSDK.changeLeaderName("新名字");
        idle();
        assertEquals("新名字", SYSDKPlatform.getInstance().getRoleName());
    }

    @Test
    public void showExitAsksTheGameAndPlatformExitEndsTheProcess() {
        // showExit reports true and, like the back key, asks the game through messageReceive.
        assertTrue(PlatformSDK.showExit(0));
        idle();
        assertEquals(Arrays.<Object>asList("messageReceive"), lastReceived());

        // Calls the SDK's listener directly with an empty result map. ShadowProcess only records
        // the kill of this pid, so the test JVM keeps running.
        SYSDKPlatform.getInstance().getListener().onCallBack(9, new HashMap<String, String>());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sdkFailureAndPaidAnswersReachTheGame() {
        // The answers for these two types are fed straight to the listener and checked without
        // idling, so they must reach the game synchronously.
        SYSDKPlatform.getInstance().getListener().onCallBack(4, new HashMap<String, String>());
        assertEquals(Arrays.<Object>asList("onSignInResult", CGamesdkWrapper.SIGNINCODE_FAILURE, "", ""), lastReceived());
        SYSDKPlatform.getInstance().getListener().onCallBack(7, new HashMap<String, String>());
        assertEquals(Arrays.<Object>asList("onPayResult", CGamesdkWrapper.PURCHASE_SUCCESS, ""), lastReceived());
    }
}
