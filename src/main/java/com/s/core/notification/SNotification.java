/*
 * Bundles a key, an arbitrary user object and the listener to tell, each stored as passed in.
 */
package com.s.core.notification;

/**
 * 消息
 */
public class SNotification {
	/** 标识 */
	public String key;
	/** 用户对象 */
	public Object userObject;
	/** 监听接口 */
	public SNotificationListener listener;

	public SNotification(String key, Object userObject, SNotificationListener listener) {
		this.key = key;
		this.userObject = userObject;
		this.listener = listener;
	}
}
