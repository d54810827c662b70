/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in, conversations and messages of the signed-in user. Messages and acks reach the app as
 * ordered broadcasts sent to the context given to EMChat.init.
 */
public class EMChatManager {
	static EMChatManager instance = new EMChatManager();
	private volatile String currentUser;
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final List<ConnectionListener> oldConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final EMChatOptions chatOptions = new EMChatOptions();
	/** Broadcasts to send; the first is being sent. */
	private final Queue<Intent> broadcasts = new ArrayDeque<Intent>();

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Signs in on a background thread, where the callback runs. Any non-empty name and password
	 * is taken; the account is made on its first sign-in. Events held for the user are delivered
	 * once the app calls EMChat.setAppInited.
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(() -> {
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				callback.onError(-1, "user name or password is empty");
				return;
			}
			synchronized (Store.class) {
				Store.account(username);
				currentUser = username;
				EMChat.getInstance().appInited = false;
			}
			for (EMConnectionListener listener : connectionListeners) {
				listener.onConnected();
			}
			for (ConnectionListener listener : oldConnectionListeners) {
				listener.onConnected();
			}
			callback.onSuccess();
		}).start();
	}

	public void logout() {
		currentUser = null;
	}

	public boolean isConnected() {
		return currentUser != null;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void addConnectionListener(ConnectionListener listener) {
		oldConnectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** The connection drops with the SDK's error code, as the network or the cloud ends it; for tests. */
	public void dropConnectionForTest(int error) {
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(error);
		}
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + EMChat.getInstance().context.getPackageName();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + EMChat.getInstance().context.getPackageName();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + EMChat.getInstance().context.getPackageName();
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/** The signed-in user's conversations live in the store: there is nothing to load. */
	public void loadAllConversations() {
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		synchronized (Store.class) {
			return new Hashtable<String, EMConversation>(Store.me().conversations);
		}
	}

	/** The conversation with a user or group, made empty if there is none yet. */
	public EMConversation getConversation(String username) {
		return Store.conversation(Store.me(), username);
	}

	public void deleteConversation(String username, boolean isGroup) {
		Store.me().conversations.remove(username);
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : getAllConversations().values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/** Keeps a message in the signed-in user's conversation that it belongs to. */
	public void saveMessage(EMMessage message) {
		getConversation(message.conversationName()).addMessage(message);
	}

	/**
	 * Sends a message from its sender (the signed-in user, unless set otherwise) to its recipient
	 * or to every other member of its group. Each recipient who has not black-listed the sender
	 * keeps a received copy and is told by the new-message broadcast; a command message is kept by
	 * nobody and told by the command broadcast. The callback runs on this thread.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		final String from = message.getFrom();
		final boolean cmd = message.getBody() instanceof CmdMessageBody;
		boolean toGroup = message.getChatType() == EMMessage.ChatType.GroupChat;
		EMGroup group = EMGroupManager.getInstance().getGroup(message.getTo());
		if (from == null || toGroup && group == null) {
			message.status = EMMessage.Status.FAIL;
			callback.onError(-1, from == null ? "not logged in" : "no such group: " + message.getTo());
			return;
		}
		// Broadcasts go out later, so they may be queued while the store is locked.
		synchronized (Store.class) {
			List<String> recipients = new ArrayList<String>(toGroup ? group.members : Collections.singletonList(message.getTo()));
			if (toGroup) {
				recipients.remove(from);
			}
			if (!cmd) {
				Store.conversation(Store.account(from), message.getTo()).addMessage(message);
			}
			message.status = EMMessage.Status.SUCCESS;
			for (String recipient : recipients) {
				Store.Account account = Store.account(recipient);
				if (account.blackList.contains(from)) {
					continue;
				}
				final EMMessage copy = message.received();
				if (cmd) {
					Store.tell(recipient, () -> getInstance().broadcast(new Intent(getInstance().getCmdMessageBroadcastAction())
							.putExtra("from", from).putExtra("msgid", copy.getMsgId()).putExtra("message", copy)));
				} else {
					// A message to oneself is already in that conversation: it stays the one copy.
					Store.conversation(account, copy.conversationName()).addMessage(copy);
					Store.tell(recipient, () -> getInstance().broadcast(new Intent(getInstance().getNewMessageBroadcastAction())
							.putExtra("from", from).putExtra("msgid", copy.getMsgId()).putExtra("type", copy.getType().ordinal())));
				}
			}
		}
		callback.onSuccess();
	}

	/** Tells the sender, by the ack broadcast, that the signed-in user has read its message. */
	public void ackMessageRead(String username, final String msgId) throws EaseMobException {
		final String reader = Store.signedIn();
		Store.tell(username, () -> getInstance().broadcast(new Intent(getInstance().getAckMessageBroadcastAction())
				.putExtra("from", reader).putExtra("msgid", msgId)));
	}

	public void setMessageListened(EMMessage message) {
		message.listened = true;
	}

	/** Fetches a received voice message's file again: here the sender's file is on this device. */
	public void asyncFetchMessage(EMMessage message) {
		boolean there = new File(((VoiceMessageBody) message.getBody()).getLocalUrl()).isFile();
		message.status = there ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
	}

	/** The SDK's notifier counts alerts until an activity resumes; this one keeps no count. */
	public void activityResumed() {
	}

	/** Makes the inviter and the signed-in user contacts: the inviter is told it agreed, both that a contact was added. */
	public void acceptInvitation(final String username) throws EaseMobException {
		final String me = Store.signedIn();
		synchronized (Store.class) {
			Store.account(me).contacts.add(username);
			Store.account(username).contacts.add(me);
		}
		EMContactManager.tell(username, listener -> {
			listener.onContactAgreed(me);
			listener.onContactAdded(Collections.singletonList(me));
		});
		EMContactManager.tell(me, listener -> listener.onContactAdded(Collections.singletonList(username)));
	}

	public void refuseInvitation(String username) throws EaseMobException {
		final String me = Store.signedIn();
		EMContactManager.tell(username, listener -> listener.onContactRefused(me));
	}

	/**
	 * Sends an ordered broadcast to the app. Like the system's queue of ordered broadcasts, one
	 * goes out per turn of the main looper, after the deliveries the one before it has posted.
	 */
	private void broadcast(Intent intent) {
		synchronized (broadcasts) {
			broadcasts.add(intent);
			if (broadcasts.size() > 1) {
				return;
			}
		}
		new Handler(Looper.getMainLooper()).post(this::sendNextBroadcast);
	}

	private void sendNextBroadcast() {
		Intent intent;
		synchronized (broadcasts) {
			intent = broadcasts.peek();
		}
		EMChat.getInstance().context.sendOrderedBroadcast(intent, null);
		synchronized (broadcasts) {
			broadcasts.remove();
			if (broadcasts.isEmpty()) {
				return;
			}
		}
		new Handler(Looper.getMainLooper()).post(this::sendNextBroadcast);
	}
}
