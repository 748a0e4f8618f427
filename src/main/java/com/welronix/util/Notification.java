package com.welronix.util;

import java.util.Map;

/**
 * A message posted through NotificationCenter: its name, the object that sent
 * it, and optional extra information.
 */
public class Notification {
	private final String name;
	private final Object object;
	private final Map userInfo;

	public Notification(String name, Object object) {
		this(name, object, null);
	}

	public Notification(String name, Object object, Map userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the sender, or null
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * @return the extra information, or null
	 */
	public Map getUserInfo() {
		return userInfo;
	}
}
