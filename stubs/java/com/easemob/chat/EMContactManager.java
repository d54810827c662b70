/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** The signed-in user's contacts and black list; invitations and their answers go to the other user. */
public class EMContactManager {
	static EMContactManager instance = new EMContactManager();
	private volatile EMContactListener listener;

	public static EMContactManager getInstance() {
		return instance;
	}

	public void setContactListener(EMContactListener listener) {
		this.listener = listener;
	}

	public void removeContactListener() {
		listener = null;
	}

	/** Invites a user: told now if signed in here, else at that user's next sign-in. */
	public void addContact(String username, String reason) throws EaseMobException {
		final String me = Store.signedIn();
		tell(username, listener -> listener.onContactInvited(me, reason));
	}

	/** Ends the contact both ways; both users are told. */
	public void deleteContact(String username) throws EaseMobException {
		final String me = Store.signedIn();
		synchronized (Store.class) {
			Store.account(me).contacts.remove(username);
			Store.account(username).contacts.remove(me);
		}
		tell(username, listener -> listener.onContactDeleted(Collections.singletonList(me)));
		tell(me, listener -> listener.onContactDeleted(Collections.singletonList(username)));
	}

	/** Messages from a black-listed user are not delivered; the stand-in keeps one list whatever "both" says. */
	public void addUserToBlackList(String username, boolean both) throws EaseMobException {
		Store.Account account = Store.account(Store.signedIn());
		synchronized (Store.class) {
			if (!account.blackList.contains(username)) {
				account.blackList.add(username);
			}
		}
	}

	public List<String> getContactUserNames() throws EaseMobException {
		Store.Account account = Store.account(Store.signedIn());
		synchronized (Store.class) {
			return new ArrayList<String>(account.contacts);
		}
	}

	public List<String> getBlackListUsernamesFromServer() throws EaseMobException {
		Store.Account account = Store.account(Store.signedIn());
		synchronized (Store.class) {
			return new ArrayList<String>(account.blackList);
		}
	}

	public void saveBlackList(List<String> blackList) {
		synchronized (Store.class) {
			List<String> black = Store.me().blackList;
			black.clear();
			black.addAll(blackList);
		}
	}

	/** Hands an event to the contact listener that is set when the user is told. */
	static void tell(String username, final Consumer<EMContactListener> event) {
		Store.tell(username, () -> {
			EMContactListener listener = getInstance().listener;
			if (listener != null) {
				event.accept(listener);
			}
		});
	}
}
