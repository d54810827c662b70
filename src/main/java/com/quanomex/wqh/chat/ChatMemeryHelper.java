package com.quanomex.wqh.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of chat users' avatar and nickname, keyed by chat user name, filled by every
 * screen that looks a profile up. Lost when the process ends.
 */
public class ChatMemeryHelper {

	private static final Map<String, String> sAvatars = new HashMap<String, String>();
	private static final Map<String, String> sNicks = new HashMap<String, String>();

	/**
	 * Both maps change under the class lock; a later call for the same user replaces both values,
	 * and a null avatar or nick is stored as given.
	 */
	public static synchronized void addData(String user, String avatar, String nick) {
		sAvatars.put(user, avatar);
		sNicks.put(user, nick);
	}

	/**
	 * Null when this user has not been looked up yet.
	 */
	public static synchronized String getAvatar(String user) {
		return sAvatars.get(user);
	}

	/**
	 * Null when this user has not been looked up yet.
	 */
	public static synchronized String getNick(String user) {
		return sNicks.get(user);
	}
}
