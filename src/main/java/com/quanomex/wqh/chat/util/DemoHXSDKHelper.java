package com.quanomex.wqh.chat.util;

import java.util.Map;

/**
 * Adds the contact list: kept in memory, and read back from UserDao after a restart.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

	private Map<String, User> contactList;

	/**
	 * Callers change the returned map in place, so the same map is handed out until
	 * setContactList replaces it.
	 */
	public synchronized Map<String, User> getContactList() {
		// UserDao returns an empty map, never null, for an empty table, so the database is read at
		// most once until setContactList(null).
		if (contactList == null) {
			contactList = new UserDao(appContext).getContactList();
		}
		return contactList;
	}

	/**
	 * Passing null makes the next getContactList read UserDao again.
	 */
	public synchronized void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}
}
