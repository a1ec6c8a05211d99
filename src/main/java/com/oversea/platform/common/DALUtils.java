package com.oversea.platform.common;

import android.content.Context;

/**
 * Reads the app's resources by name; setContext must have been called first.
 */
public class DALUtils {
	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The app's string resource of that name. */
	public static String getStringByR(String name) {
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}
}
