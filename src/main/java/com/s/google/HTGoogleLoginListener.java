/*
 * Callback told either the signed-in Google account or an SError.
 */
package com.s.google;

import com.s.core.entity.SError;

public interface HTGoogleLoginListener {
	void onHTGoogleLoginCompleted(HTGoogleAccount account);

	void onHTGoogleLoginFailed(SError error);
}
