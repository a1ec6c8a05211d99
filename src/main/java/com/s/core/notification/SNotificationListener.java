/*
 * Callback that receives the SNotification it is told about.
 */
package com.s.core.notification;

/**
 * 消息监听接口
 */
public interface SNotificationListener {
	void onNotificationReceived(SNotification notification);
}
