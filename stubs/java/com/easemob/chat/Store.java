/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat "cloud": every account (made the first time its name is used) with its contacts, black
 * list, conversations and the events held for it, and every group, for the life of the process.
 * Its lock is this class.
 */
final class Store {

	static final class Account {
		final Set<String> contacts = new LinkedHashSet<String>();
		final List<String> blackList = new ArrayList<String>();
		final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
		/** Events for this user, held until the user is signed in here and the app is inited. */
		final List<Runnable> held = new ArrayList<Runnable>();
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	static final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

	static synchronized Account account(String username) {
		Account account = accounts.get(username);
		if (account == null) {
			accounts.put(username, account = new Account());
		}
		return account;
	}

	/** The signed-in user's account; when nobody is signed in, an empty one that nothing keeps. */
	static Account me() {
		String user = EMChatManager.getInstance().getCurrentUser();
		return user == null ? new Account() : account(user);
	}

	static String signedIn() throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		return user;
	}

	/** A conversation of the account, made on first use; it is a group's when a group has that id. */
	static synchronized EMConversation conversation(Account account, String name) {
		EMConversation conversation = account.conversations.get(name);
		if (conversation == null) {
			account.conversations.put(name, conversation = new EMConversation(name, groups.containsKey(name)));
		}
		return conversation;
	}

	/**
	 * Runs the event on this thread when the user is signed in here and the app is inited;
	 * otherwise holds it for the user's next sign-in.
	 */
	static void tell(String username, Runnable event) {
		synchronized (Store.class) {
			if (!username.equals(EMChatManager.getInstance().getCurrentUser()) || !EMChat.getInstance().appInited) {
				account(username).held.add(event);
				return;
			}
		}
		event.run();
	}

	/** Marks the app inited and runs the events held for the signed-in user. */
	static void deliverHeld() {
		List<Runnable> events;
		synchronized (Store.class) {
			EMChat.getInstance().appInited = true;
			List<Runnable> held = me().held;
			events = new ArrayList<Runnable>(held);
			held.clear();
		}
		for (Runnable event : events) {
			event.run();
		}
	}
}
