/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** One user's messages with another user or in a group, oldest first, and how many are unread. */
public class EMConversation {
	private final String username;
	private final boolean isGroup;
	private final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String username, boolean isGroup) {
		this.username = username;
		this.isGroup = isGroup;
	}

	/** The other user's name, or the group id. */
	public String getUserName() {
		return username;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public boolean getIsGroup() {
		return isGroup;
	}

	/** The conversation's own list, which grows as messages come. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (Objects.equals(message.getMsgId(), msgId)) {
				return message;
			}
		}
		return null;
	}

	/** Adds a message it does not hold yet; a received one counts as unread. */
	public synchronized void addMessage(EMMessage message) {
		if (getMessage(message.getMsgId()) != null) {
			return;
		}
		messages.add(message);
		if (message.direct == EMMessage.Direct.RECEIVE) {
			unreadMsgCount++;
		}
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}
}
