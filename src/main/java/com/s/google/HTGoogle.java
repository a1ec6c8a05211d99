/*
 * Wraps Google Sign-In and in-app billing through IabHelper behind one shared instance. init must
 * run first: it stores the context, builds a sign-in client that asks for email, ID token, id and
 * profile, and starts billing setup, which then queries the inventory asynchronously. login opens
 * the sign-in screen, and purchaseAndConsume starts a one-time or subscription purchase flow. Both
 * results arrive only when the host Activity forwards its onActivityResult here. Each successful
 * purchase, and any owned product found for the current SKU, is consumed, and the outcome goes to
 * the pay listener from the latest purchaseAndConsume call.
 */
package com.s.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.oversea.platform.common.DALUtils;
import com.s.core.common.SLog;
import com.s.core.entity.SError;
import com.s.google.pay.util.IabHelper;
import com.s.google.pay.util.IabResult;
import com.s.google.pay.util.Inventory;
import com.s.google.pay.util.Purchase;
import com.s.plugin.platform.entity.SErrorPlatform;

public class HTGoogle {
	private static HTGoogle mGoogle;
	private Context mContext = null;
	private HTGoogleLoginListener mLoginListener = null;
	
	private final static int AUTH_CODE_REQUEST_CODE = 1;
	/**
	 * Marks the sign-in result in onActivityResult, while RC_REQUEST marks purchase flows, whose
	 * results reach the billing helper.
	 */
	private static final int RC_SIGN_IN = 1001;
	public static final int RC_REQUEST = 10001;
	public final String NOT_KEY_FOR_GET_ACCOUNTS_PERMISSION = "NOT_KEY_FOR_GET_ACCOUNTS_PERMISSION";
	IabHelper mHelper;
	private HTGooglePayListener mPayListener = null;
	HTGooglePayInfo mGooglePayInfo;
	private String mBase64EncodedPublicKey = null;
	/**
	 * Set only by the setup callback, true once billing setup succeeded. purchaseAndConsume
	 * refuses to buy while it is false.
	 */
	private boolean mIsSetupIABHelper = false;

	GoogleSignInClient mGoogleSignInClient;

	private boolean mIsCallPayMethod = false;
	
	public static HTGoogle getInstance() {
		if (mGoogle == null) {
			mGoogle = new HTGoogle();
		}
		return  mGoogle;
	}

	public HTGoogle() {
	}

	/**
	 * 初始化
	 */
	public void init(Context ctx, String idToken, String base64EncodedPublicKey) {
		// The context is later cast to Activity in login, purchaseAndConsume and alert, so it must
		// be an Activity.
		mContext = ctx;
		DALUtils.setContext(ctx);
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(idToken)
				.requestId()
				.requestProfile()
				.build();

		// The key has to be stored before setupIABHelper runs, since setup returns early without
		// it.
		mBase64EncodedPublicKey = base64EncodedPublicKey;
		mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
		setupIABHelper();
	}

	/**
	 *	Google登陆
	 */
	public void login(HTGoogleLoginListener listener) {
		// Each call replaces the listener, so only the latest caller hears the result.
		mLoginListener = listener;
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The result comes back with RC_SIGN_IN through onActivityResult.
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				((Activity) mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});
	}

	/**
	 * 调用谷歌支付
	 * @param goodInfo
	 * @param payListener
	 * @param developerPayload 透传参数
	 */
	public void purchaseAndConsume(HTGooglePayInfo goodInfo, HTGooglePayListener payListener, String developerPayload) {
		mGooglePayInfo = goodInfo;
		mPayListener = payListener;

		mIsCallPayMethod = true;
		
		// Setup runs asynchronously, so this call still fails at once. A later call can go ahead
		// once setup has succeeded.
		if (!mIsSetupIABHelper) {
			setupIABHelper();
			doPayFailed(SErrorPlatform.getPayError("pay init failed"));
			return;
		}
		
		if (mHelper == null || mGooglePayInfo == null || mGooglePayInfo.sku == null || mGooglePayInfo.sku.isEmpty()){
			SLog.e("IAB helper or SKU is null");
			doPayFailed(SErrorPlatform.getPayError("pay params error"));
			return;
		}
		HTGoogleLog.send(mContext, "purchaseAndConsume",goodInfo.toString() );
		// 检查是否存在当前的 SKU
		if (mInventory != null && mInventory.getPurchase(mGooglePayInfo.sku) != null) {
			// We already own the product.
			// Consume the product now, enabling it to be repurchased
			SLog.d("We have " + mGooglePayInfo.sku + ". Consuming it.");
			HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
					"We have " + mGooglePayInfo.sku + ". Consuming it.");

			// The SKU is already owned in the cached inventory, so it is consumed instead of
			// bought. Consumption success is reported as a completed payment without any purchase
			// flow.
			mHelper.consumeAsync(mInventory.getPurchase(mGooglePayInfo.sku), mConsumeFinishedListener);

		} else {

			SLog.e("type："+ goodInfo.type);
			
			// Type 0 starts a one-time purchase. Type 1 and every other value start a subscription
			// flow. developerPayload is passed through unchanged.
			switch (goodInfo.type) {
			case 0: // 消耗型商品
				mHelper.launchPurchaseFlow((Activity)mContext, mGooglePayInfo.sku,
						RC_REQUEST, mPurchaseFinishedListener, developerPayload);
				break;
			case 1: // 订阅型商品
				mHelper.launchSubscriptionPurchaseFlow((Activity)mContext, mGooglePayInfo.sku,
						RC_REQUEST, mPurchaseFinishedListener, developerPayload);
				break;
			default: // 其他类型按订阅处理
				mHelper.launchSubscriptionPurchaseFlow((Activity) mContext, mGooglePayInfo.sku,
						RC_REQUEST, mPurchaseFinishedListener, developerPayload);
				break;
			}
			
		}
	}
	
	/**
	 * 处理返回的数据
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// getResult throws ApiException when sign-in fails or is cancelled. That path
				// calls doLoginFailed(null), which sends the default login failure.
				GoogleSignInAccount account = task.getResult(ApiException.class);
				// A missing or empty ID token counts as a failure even though an account came
				// back.
				if(account == null || account.getIdToken() == null || account.getIdToken().isEmpty()){
					SLog.e("GoogleSignInResult is fail id token is null");
					doLoginFailed(null);
				} else {
					HTGoogleAccount googleAccount = new HTGoogleAccount();
					// Only the email and ID token are filled in. id and accessToken are left as
					// empty strings.
					googleAccount.id = "";
					googleAccount.accountName = account.getEmail();
					googleAccount.accessToken = "";
					googleAccount.idToken = account.getIdToken();
					doLoginSucceed(googleAccount);
				}
			} catch (ApiException e) {
				e.printStackTrace();
				doLoginFailed(null);
			}
		}

		// 处理支付回调数据
		if(mHelper != null){
			// Every result, sign-in included, is also passed to the billing helper whenever one
			// exists.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void doLoginSucceed(HTGoogleAccount account) {
		if(mLoginListener == null)
		{
			SLog.e("login listener is null in HTGoogle");
			return;
		}

		mLoginListener.onHTGoogleLoginCompleted(account);
	}
	
	private void doLoginFailed(SError sError) {
		if(mLoginListener == null)
		{
			SLog.e("login listener is null in HTGoogle");
			return;
		}
		// A null error is replaced by the default login failure, so the listener always gets a
		// non-null error.
		if(sError == null)
			sError = SErrorPlatform.getLoginFailure();

		mLoginListener.onHTGoogleLoginFailed(sError);
	}

	public void flagEndAsync() {
		if (mHelper == null)
			return;
		mHelper.flagEndAsync();
	}

	private void setupIABHelper()
	{
        // Without a key no helper is created and the flag stays false. Every purchaseAndConsume
        // then reports "pay init failed".
        if(mBase64EncodedPublicKey == null || mBase64EncodedPublicKey.isEmpty()){
            SLog.e("Creating IAB helper error. base64EncodedPublicKey is null");
            return;
        }

		if(mIsSetupIABHelper)
		    return;
        
		SLog.d("Creating IAB helper.");
		mHelper = new IabHelper(mContext, mBase64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		SLog.d("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() { 
			public void onIabSetupFinished(IabResult result) {
				SLog.d("Setup finished.");

				// The flag follows the setup result. After a failure it stays false, so the next
				// purchase attempt starts setup again.
				mIsSetupIABHelper = result.isSuccess();
				if (!mIsSetupIABHelper) { // Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result); 
					return; 
				} 

				// IAB is fully set up. Now, let's get an inventory of stuff we own. 
				SLog.d("Setup successful. Querying inventory."); 
				// The inventory is queried only after setup succeeds.
				mHelper.queryInventoryAsync(mGotInventoryListener); 
			} 
		});
	}
	
	Inventory mInventory;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The inventory is cached before the result checks, and purchaseAndConsume reads it to
			// find owned SKUs.
			mInventory = inventory;
			SLog.d("Query inventory finished. result:" + result + ",inventory:" + inventory);
			HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
					"Query inventory finished. result:" + result + ",inventory:" + inventory);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result); 
				HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
						"Failed to query inventory: " + result);
				return; 
			}

			SLog.d("Query inventory was successful.");
			HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
					"Query inventory was successful.");

			// mGooglePayInfo is set only by purchaseAndConsume. For example, a purchase tried
			// before setup finished fails with "pay init failed" but leaves its SKU here. If that
			// SKU turns out to be owned, it is consumed now and success goes to that caller's pay
			// listener.
			if (mGooglePayInfo != null)
			{
				SLog.d("mGooglePayInfo not null. " + mGooglePayInfo.toString());
				// 是否有商品还未消耗，必须先消耗
				if (inventory.getPurchase(mGooglePayInfo.sku) != null)
				{
					SLog.d("We have " + mGooglePayInfo.sku + ". Consuming it.");
					HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
							"We have " + mGooglePayInfo.sku + ". Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(mGooglePayInfo.sku), mConsumeFinishedListener);
					return;
				}
			}

			SLog.d("Initial inventory query finished.");
			HTGoogleLog.send(mContext, "mGotInventoryListener onQueryInventoryFinished",
					"Initial inventory query finished.");

		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			SLog.d("Purchase finished: " + result + ", purchase: " + purchase);
			HTGoogleLog.send(mContext, "mPurchaseFinishedListener onIabPurchaseFinished",
					"Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Every purchase failure reaches the pay listener as the same localized
			// "s_purchase_failed" message, and the detailed result is only logged.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				doPayFailed(SErrorPlatform.getPayError(DALUtils.getStringByR("s_purchase_failed")));
				return;
			}
			
			SLog.d("Purchase successful.");
			HTGoogleLog.send(mContext, "mPurchaseFinishedListener onIabPurchaseFinished",
					"Purchase successful.");

			// A successful purchase is consumed right away. The pay listener hears of success only
			// after consumption succeeds.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			SLog.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
			HTGoogleLog.send(mContext, "mConsumeFinishedListener onConsumeFinished",
					"Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// The final outcome of a purchase is decided here: consumption success calls
			// doPaySucceed with the purchase, and failure sends the generic purchase error.
			if (result.isSuccess()) {
				SLog.d("Consumption successful. Provisioning.");
				HTGoogleLog.send(mContext, "mConsumeFinishedListener onConsumeFinished",
						"Consumption successful. Provisioning.");
				doPaySucceed(result, purchase);
			} else {
				complain("Error while consuming: " + result);
                doPayFailed(SErrorPlatform.getPayError(DALUtils.getStringByR("s_purchase_failed")));
			}
			SLog.d("End consumption flow.");
			HTGoogleLog.send(mContext, "mConsumeFinishedListener onConsumeFinished",
					"End consumption flow.");
		}
	};

	/**
	 * Returns false when no helper exists, such as before setup or after onDestroy.
	 */
	public boolean getAsyncInProgress() {
		if (mHelper == null)
			return false;
		return mHelper.getAsyncInProgress();
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	public void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
		// Clearing the helper makes any pending billing callback stop at its mHelper null check.
		mHelper = null;
	}

	// Logs an error message
	void complain(String message) {
		SLog.e("**** TrivialDrive Error: " + message);
	}
	
	/**
	 * The dialog is built and shown on the UI thread, because the caller may be on another thread.
	 */
	void alert(final String message) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setMessage(message);
				bld.setNeutralButton("OK", null);

				bld.create().show();
			}
		});
	}
	
	private void doPaySucceed(IabResult result, Purchase purchase) {
		// The SKU is removed from the cached inventory, so the next purchaseAndConsume for it
		// starts a new flow instead of consuming it again. This happens before the listener check,
		// so it runs even with no listener.
		mInventory.erasePurchase(purchase.getSku());
		if(mPayListener == null)
		{
			SLog.e("pay listener is null in HTGoogle");
			return;
		}
		
		mPayListener.onHTGooglePayCompleted(result, purchase);
		HTGoogleLog.send(mContext, "doPaySucceed", "Purchase: " + purchase + ", result: " + result);
	}
	
	private void doPayFailed(SError sError) {
		if(mPayListener == null)
		{
			SLog.e("pay listener is null in HTGoogle");
			return;
		}
		// A null error falls back to the localized purchase failure message, so sError.message is
		// non-null-safe to log below.
		if(sError == null)
			sError = SErrorPlatform.getPayError(DALUtils.getStringByR("s_purchase_failed"));
		mPayListener.onHTGooglePayFailed(sError);

		HTGoogleLog.send(mContext, "doPayFailed", sError.message);
	}
}
