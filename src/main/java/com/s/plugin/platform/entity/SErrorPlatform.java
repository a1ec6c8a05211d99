/*
 * Makes SError values: a payment error with the given text, or a login failure with fixed text.
 */
package com.s.plugin.platform.entity;

import com.s.core.entity.SError;

/**
 * 平台错误
 */
public class SErrorPlatform {

	/** 支付失败 */
	public static SError getPayError(String message) {
		return new SError(message);
	}

	/** 登录失败 */
	public static SError getLoginFailure() {
		return new SError("login failed");
	}
}
