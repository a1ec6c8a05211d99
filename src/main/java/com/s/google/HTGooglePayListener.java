/*
 * Callback told either a completed purchase with its billing result, or an SError on failure.
 */
package com.s.google;

import com.s.core.entity.SError;
import com.s.google.pay.util.IabResult;
import com.s.google.pay.util.Purchase;

public interface HTGooglePayListener {
	void onHTGooglePayCompleted(IabResult result, Purchase purchase);

	void onHTGooglePayFailed(SError error);
}
