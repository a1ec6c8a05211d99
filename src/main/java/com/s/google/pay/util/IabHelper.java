/*
 * Wraps version 3 of Google Play's billing service. startSetup binds the service and records
 * whether in-app items and subscriptions are supported, and later calls go through the bound
 * service. queryInventoryAsync and consumeAsync run their remote calls on a new thread, then post
 * the end of the operation and the listener back to the main looper. The purchase flow starts a
 * buy intent for result and finishes when the caller passes that result to handleActivityResult.
 * One flag allows a single async operation at a time, and purchases are kept only when their
 * signature verifies against the constructor's public key.
 */
package com.s.google.pay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3): binds the billing service, queries the owned
 * purchases, starts the buy flow, checks the returned purchase against the app's public key and
 * consumes purchases. One async operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version in every billing service call.
	 */
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own codes are negative, which keeps them apart from service codes such as 0 and
	 * 3 above. IabResult reports both kinds the same way.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	/**
	 * The item type strings the billing service takes. Each Purchase records the type it came
	 * from.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private final Context mContext;
	/**
	 * Base64 of the X.509-encoded RSA public key that verifyPurchase checks against.
	 */
	private final String mSignatureBase64;
	/**
	 * Posts async results to the main thread, whichever thread finished the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only on connecting, and only when both the in-app and the subscription checks answer OK.
	 * queryInventoryAsync and subscription purchases depend on it.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Guard for the single async operation. mAsyncOperation names the running operation for the
	 * exception message.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Null until the service connects, and null again after a disconnect or dispose. Every remote
	 * call goes through it.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Request code, listener and item type of the buy flow in progress. handleActivityResult
	 * matches on the code and on the listener being set.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The binding is made on the application context, which outlives the activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service. Where nothing answers the bind intent, the listener
	 * hears at once that billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// Setup is reported only once the service connects. A failed bind reports right away
		// instead.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// Subscriptions are checked only when in-app billing is OK. If either check
					// fails, subscriptions stay unsupported.
					mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
							&& mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// The in-app response decides the setup result: OK gives success, and any
					// other code passes through as the failure code.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported.");
				} catch (Exception e) {
					// Any remote failure becomes IABHELPER_REMOTE_EXCEPTION instead of reaching
					// the listener as an exception.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking billing support: " + e);
				}
				listener.onIabSetupFinished(result);
			}
		};

		// bindService needs an explicit intent, so the store app's package is set.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// With no matching service, the bind is not tried. After either failure the connection is
		// dropped and setup reports billing unavailable.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when connected. The fields are cleared either way, so a later activity
		// result finds no listener and handleActivityResult returns false.
		if (mServiceConn != null && mService != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Queries the owned in-app items, and the subscriptions where they are supported. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException when another operation is running, before any thread
		// starts.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				// In-app items are queried first. Subscriptions are queried only when that
				// succeeded and setup found them supported, and their result replaces the first.
				IabResult result = queryPurchases(inv, ITEM_TYPE_INAPP);
				if (result.isSuccess() && mSubscriptionsSupported) {
					result = queryPurchases(inv, ITEM_TYPE_SUBS);
				}
				final IabResult r = result;
				// The flag is cleared and then the listener is called, both on the main thread, so
				// the listener may start the next operation.
				endAsync(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inv with the verified purchases of one item type, following continuation tokens page
	 * by page.
	 */
	private IabResult queryPurchases(Inventory inv, String itemType) {
		String continueToken = null;
		try {
			do {
				// The first page is asked for with a null token, and each later page with the
				// token the previous page returned.
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
				// A missing response code counts as OK, as getResponseCode explains.
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Both lists are required, and their entries are paired by index.
				if (dataList == null || signatureList == null) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items lack purchase data or signatures.");
				}
				for (int i = 0; i < dataList.size(); i++) {
					// Purchases that fail verification are logged and skipped, not reported as an
					// error.
					if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
						// Inventory keys purchases by SKU, so a second purchase with the same SKU
						// replaces the first.
						inv.addPurchase(new Purchase(itemType, dataList.get(i)));
					} else {
						Log.w(TAG, "Purchase signature verification failed. Not adding item.");
					}
				}
				// A missing or empty token ends the loop.
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data: " + e);
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Both public entry points share the private flow and differ only in the item type.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Asks the billing service for a buy intent and starts it for requestCode; the purchase comes
	 * back through handleActivityResult.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Claims the async flag first. Each early exit below clears it before calling the
		// listener.
		flagStartAsync("launchPurchaseFlow");
		// A subscription flow stops here when setup did not find subscriptions supported.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the buy intent starts, so handleActivityResult can recognise its
			// result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The store's purchase screen returns to act's onActivityResult with requestCode. That
			// result must be passed on to handleActivityResult to end the operation.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// A failed start clears both the flag and the stored listener, so a stray result with
			// the same code is ignored.
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Failed to start the purchase flow: " + e), null);
		}
	}

	/**
	 * Takes the result of the buy flow started for the same request code. The purchase is
	 * accepted only when its signature verifies against the public key. Returns whether the
	 * result was the buy flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a result arriving when no flow is pending, is left to the
		// caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and cleared first, so a flow is reported only once.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Checks run in this order: a result code other than RESULT_OK counts as a cancel
			// whatever the bundle says, then the service code is checked, then the signature, then
			// the JSON.
			if (resultCode != Activity.RESULT_OK) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
			} else if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// The item type is the one the flow was started with.
					purchase = new Purchase(mPurchasingItemType, purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// Purchase reads purchaseToken with optString, so a JSON without one gives an
				// empty token. That case fails here without a remote call.
				String token = purchase.getToken();
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token: " + purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						// The service's own code becomes the result code, so any code other than
						// OK is a failure carrying that code.
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
					} catch (Exception e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku() + ": " + e);
					}
				}
				final IabResult r = result;
				endAsync(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	public boolean getAsyncInProgress() {
		return mAsyncInProgress;
	}

	private void flagStartAsync(String operation) {
		// Throws instead of queueing. For example, calling consumeAsync while a purchase flow is
		// pending throws IllegalStateException naming launchPurchaseFlow.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	public void flagEndAsync() {
		// Clears only the flag. A stored purchase listener stays set until handleActivityResult or
		// dispose.
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/** Ends the async operation on the main thread, then reports there. */
	private void endAsync(final Runnable report) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				report.run();
			}
		});
	}

	/** A bundle without a response code means OK. */
	private static int getResponseCode(Bundle bundle) {
		// RESPONSE_CODE may be absent or held as any Number type. A Long holding 1 gives 1, and a
		// null bundle or missing key gives OK.
		Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** Checks the SHA1withRSA signature of the purchase data against the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is rebuilt from mSignatureBase64 on every check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			// The signature arrives as Base64. Any exception, such as a bad key or bad Base64,
			// makes the check return false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
