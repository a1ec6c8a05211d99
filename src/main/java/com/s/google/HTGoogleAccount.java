/*
 * Holds a Google account's id, name, access token and ID token.
 */
package com.s.google;

/**
 * Google 账号
 */
public class HTGoogleAccount {
	public String id;
	public String accountName;
	public String accessToken;
	public String idToken;
}
