/*
 * Carries an error's message text, given at construction.
 */
package com.s.core.entity;

/**
 * SDK 错误
 */
public class SError {
	/** 错误信息 */
	public String message;

	public SError(String message) {
		this.message = message;
	}
}
