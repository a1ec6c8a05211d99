/*
 * Keeps one shared registry of notifications, each pairing a string key with a listener, and
 * delivers posts synchronously to the matching listener. add removes any entry with the same key
 * first, so it keeps one listener per key. post looks the entry up by a linear search, stores the
 * payload on that shared notification object, then calls its listener on the caller's thread.
 */
package com.s.core.notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 消息中心
 */
public final class SNotificationCenter {
	/** 单例 */
	private static SNotificationCenter instance;
	/** 消息数组 */
	private List<SNotification> notifications = new ArrayList<SNotification>();

	private SNotificationCenter() {
	}

	/** 获取单例 */
	public static SNotificationCenter getInstance() {
		if (instance == null)
			instance = new SNotificationCenter();
		return instance;
	}

	/**
	 * 添加消息
	 * 
	 * @param key
	 *            标识
	 * @param listener
	 *            监听接口
	 */
	public void add(String key, SNotificationListener listener) {
		SNotification notification = new SNotification(key, null, listener);
		// 当存在相同ID的消息时，替换
		remove(key);
		notifications.add(notification);
	}

	/**
	 * 移除消息
	 * 
	 * @param key
	 *            标识
	 */
	public void remove(String key) {
		// A null or empty key, or an empty list, is ignored. Only the first entry with the key is
		// removed, and the method returns at once because removing through the list while its
		// iterator is live would make a later next() throw ConcurrentModificationException.
		if (notifications == null || notifications.size() <= 0 || key == null || key.length() <= 0)
			return;
		Iterator<SNotification> iterator = notifications.iterator();
		while (iterator.hasNext()) {
			SNotification notification = iterator.next();
			if (notification.key.equals(key)) {
				notifications.remove(notification);
				return;
			}
		}
	}

	/** 清除 */
	public void clear() {
		notifications.clear();
	}

	/**
	 * 推送消息
	 * 
	 * @param key
	 *            标识
	 * @param userObject
	 *            用户对象
	 */
	public void post(String key, Object userObject) {
		SNotification notification = get(key);
		if (notification != null) {
			// The payload overwrites the one from the previous post, and the listener reads it
			// from the notification it receives. Posting a key with no entry does nothing.
			notification.userObject = userObject;
			notification.listener.onNotificationReceived(notification);
		}
	}

	/**
	 * 推送消息
	 * 
	 * @param key
	 *            标识
	 */
	public void post(String key) {
		post(key, null);
	}

	/** 获取消息 */
	public SNotification get(String key) {
		// A null or empty key always yields null, so has("") is false.
		if (key != null && key.length() > 0) {
			Iterator<SNotification> iterator = notifications.iterator();
			while (iterator.hasNext()) {
				SNotification notification = iterator.next();
				if (notification.key.equals(key)) {
					return notification;
				}
			}
		}
		return null;
	}

	/** 判断是否存在 */
	public boolean has(String key) {
		return get(key) != null;
	}
}
