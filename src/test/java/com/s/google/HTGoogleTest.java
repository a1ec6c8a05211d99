/*
 * Exercises HTGoogle's Google sign-in and Play purchase flows, with the test playing the device.
 * Sign-in results are fed back through onActivityResult. Billing is simulated by binding the
 * billing intent to UnpaidBillingService or a subclass registered with Robolectric's package
 * manager and application. Each test creates a new activity, HTGoogle and RSA key pair, and init
 * gets the base64 public key, so purchases signed with the matching private key pass while those
 * signed with any other key fail. Outcomes are recorded in outcomes and consumed tokens in
 * consumed. settle must run after each asynchronous billing step before those lists are read.
 */
package com.s.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.s.core.entity.SError;
import com.s.google.pay.util.IabResult;
import com.s.google.pay.util.Purchase;
import com.yougu.mw.tw.gp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * HTGoogle as the SDK's platform code calls it: Google sign-in, and Google Play purchases against
 * the billing stand-in, with the test doing the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class HTGoogleTest {
    private static final String CLIENT_ID = "1234-test.apps.googleusercontent.com";
    private static final String SKU = "gold_60";

    /**
     * payListener appends "paid sku" or "failed message", so the list's order is the order of
     * results.
     */
    private final List<String> outcomes = new ArrayList<String>();
    /**
     * Tokens passed to consumePurchase on the paid service; it stays empty while the unpaid
     * service answers.
     */
    private final List<String> consumed = new ArrayList<String>();
    private Activity activity;
    private HTGoogle google;
    private KeyPair keys;

    private final HTGooglePayListener payListener = new HTGooglePayListener() {
        @Override
        public void onHTGooglePayCompleted(IabResult result, Purchase purchase) {
            outcomes.add("paid " + purchase.getSku());
        }

        @Override
        public void onHTGooglePayFailed(SError error) {
            outcomes.add("failed " + error.message);
        }
    };

    /** A billing service that the test alone makes answer paid: it sells and consumes. */
    private class PaidBillingService extends UnpaidBillingService {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records the token and returns 0, the code UnpaidBillingService names RESULT_OK.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        google = new HTGoogle();
        // A fresh pair per test; init is given its public half, so only signatures made with this
        // private key verify.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private String publicKey() {
        // The X.509 encoding of the public key, in base64 without line breaks.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA. Callers build the purchase JSON twice, once as
        // data and once for the signature, so both builds must yield the same string or
        // verification fails.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static String purchaseJson() throws Exception {
        // token-1 is the token that consumed is later expected to contain.
        return new JSONObject().put("productId", SKU).put("purchaseToken", "token-1").toString();
    }

    /** Makes Google Play's billing service answer the bind intent with the given stand-in. */
    private void installBilling(UnpaidBillingService service) {
        // Registering both a resolve entry and a binding for this intent lets a bindService call
        // with it connect straight to the given service object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), service);
    }

    /** Runs the main looper until the billing helper's async operation has reported. */
    private void settle() throws InterruptedException {
        // Idles once, then polls up to 500 times at 10 ms, about five seconds, while an async
        // operation is in progress. It idles on each round so results posted from a worker thread
        // are delivered. Past the limit it returns without failing and leaves the error to the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && google.getAsyncInProgress(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Buys SKU, then answers the buy screen as the device would, with a purchase signed by key. */
    private void buyAndAnswer(PrivateKey key) throws Exception {
        // The purchase launches the buy intent. The test answers at once with RC_REQUEST,
        // RESULT_OK and the signed purchase, as the buy screen would.
        google.purchaseAndConsume(payInfo(SKU), payListener, "payload");
        google.onActivityResult(HTGoogle.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson())
                .putExtra("INAPP_DATA_SIGNATURE", sign(key, purchaseJson())));
        settle();
    }

    private static HTGooglePayInfo payInfo(String sku) {
        HTGooglePayInfo info = new HTGooglePayInfo();
        // Only sku and type are set; an empty sku is used below to reach the params error.
        info.sku = sku;
        info.type = 0;
        return info;
    }

    private static Intent signInResult(JSONObject account) throws Exception {
        // The account fields are added to the JSON passed in. A caller that first puts tokenId
        // gets an account with an id token; one that doesn't gets an account without one.
        return new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.put("id", "10769150350006150715113082367")
                        .put("email", "player@example.com").put("expirationTime", Long.MAX_VALUE / 2000)
                        .put("obfuscatedIdentifier", "obf").put("grantedScopes", new org.json.JSONArray().put("email")).toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleSignInGivesAccountNameAndIdTokenOrFails() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // Sign-in is exercised with no billing public key.
        google.init(activity, CLIENT_ID, null);
        google.login(new HTGoogleLoginListener() {
            @Override
            public void onHTGoogleLoginCompleted(HTGoogleAccount account) {
                heard.add(account.accountName + " " + account.idToken);
            }

            @Override
            public void onHTGoogleLoginFailed(SError error) {
                heard.add("failed " + error.message);
            }
        });
        // login must have started the sign-in hub for a result, with request code 1001, the same
        // code fed back below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());

        google.onActivityResult(1001, Activity.RESULT_OK, signInResult(new JSONObject().put("tokenId", "id-token")));
        google.onActivityResult(1001, Activity.RESULT_OK, signInResult(new JSONObject()));
        google.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        // A success needs an id token: the same account without tokenId fails like a cancelled
        // result with a null intent, both with "login failed".
        assertEquals(Arrays.asList("player@example.com id-token", "failed login failed", "failed login failed"), heard);
    }

    @Test
    public void purchaseWithoutBillingServiceFailsAndTriesSetupAgain() {
        google.init(activity, CLIENT_ID, publicKey());
        google.purchaseAndConsume(payInfo(SKU), payListener, "payload");
        // With no resolvable billing service, the failure is reported synchronously with no settle
        // needed.
        assertEquals(Collections.singletonList("failed pay init failed"), outcomes);
        // Counts "Creating IAB helper." lines under SLog. Two means init created one helper and
        // the failed purchase created another.
        int setups = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SLog")) {
            setups += item.msg.equals("Creating IAB helper.") ? 1 : 0;
        }
        assertEquals(2, setups);
    }

    @Test
    public void unpaidPurchaseFailsWithPurchaseFailedTextAndEmptySkuWithParamsError() throws Exception {
        installBilling(new UnpaidBillingService());
        google.init(activity, CLIENT_ID, publicKey());
        // Lets the asynchronous setup finish before buying.
        settle();
        google.purchaseAndConsume(payInfo(SKU), payListener, "payload");
        google.purchaseAndConsume(payInfo(""), payListener, "payload");
        // Both results arrive in call order with no settle in between. The empty sku fails with
        // "pay params error" rather than the purchase-failed text.
        assertEquals(Arrays.asList("failed " + activity.getString(R.string.s_purchase_failed),
                "failed pay params error"), outcomes);
    }

    @Test
    public void paidPurchaseIsConsumedOnlyWhenItsSignatureVerifies() throws Exception {
        installBilling(new PaidBillingService());
        google.init(activity, CLIENT_ID, publicKey());
        settle();
        buyAndAnswer(keys.getPrivate());
        // The buy intent was started as an intent sender under RC_REQUEST.
        assertEquals(HTGoogle.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(Collections.singletonList("paid " + SKU), outcomes);
        assertEquals(Collections.singletonList("token-1"), consumed);

        // A purchase signed by an unrelated key fails with the purchase-failed text, and
        // consumePurchase is not called again, so consumed still holds one token.
        buyAndAnswer(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertEquals("failed " + activity.getString(R.string.s_purchase_failed), outcomes.get(1));
        assertEquals(1, consumed.size());
    }

    @Test
    public void ownedSkuIsConsumedInsteadOfBought() throws Exception {
        installBilling(new PaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Adds token-1 as already owned, with a valid signature, to the parent's empty
                // lists.
                Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
                try {
                    bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseJson());
                    bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(keys.getPrivate(), purchaseJson()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return bundle;
            }
        });
        google.init(activity, CLIENT_ID, publicKey());
        settle();
        google.purchaseAndConsume(payInfo(SKU), payListener, "payload");
        settle();
        // No buy screen was launched; the owned purchase was consumed and reported as paid
        // instead.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(Collections.singletonList("paid " + SKU), outcomes);
        assertEquals(Collections.singletonList("token-1"), consumed);
    }
}
