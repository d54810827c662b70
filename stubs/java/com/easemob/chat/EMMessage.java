/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A chat message. The sender's conversation keeps the message it sent; each recipient keeps a
 * received copy with the same id.
 */
public class EMMessage implements Parcelable {
	public enum Type { TXT, VOICE, CMD }

	public enum ChatType { Chat, GroupChat }

	public enum Direct { SEND, RECEIVE }

	public enum Status { SUCCESS, FAIL, INPROGRESS }

	public Direct direct;
	public Status status;
	/** The recipient has read it (set through the ack broadcast). */
	public boolean isAcked;
	boolean listened;
	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private String from;
	private String to;
	private String msgId;
	private long msgTime = System.currentTimeMillis();
	private MessageBody body;

	private EMMessage(Type type, Direct direct, Status status) {
		this.type = type;
		this.direct = direct;
		this.status = status;
	}

	/** A message from the signed-in user, with a new id; in progress until sent. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.SEND, Status.INPROGRESS);
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgId = UUID.randomUUID().toString();
		return message;
	}

	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type, Direct.RECEIVE, Status.SUCCESS);
	}

	/** The copy that a recipient keeps. */
	EMMessage received() {
		EMMessage copy = new EMMessage(type, Direct.RECEIVE, Status.SUCCESS);
		copy.chatType = chatType;
		copy.from = from;
		copy.to = to;
		copy.msgId = msgId;
		copy.msgTime = msgTime;
		copy.body = body;
		return copy;
	}

	/** The conversation that holds it: the group's, or the other party's. */
	String conversationName() {
		return chatType == ChatType.Chat && direct == Direct.RECEIVE ? from : to;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/** Sets the recipient: a user name, or a group id for a group message. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public boolean isListened() {
		return listened;
	}

	@Override
	public String toString() {
		return "msg{" + type + " " + msgId + " from:" + from + " to:" + to + " body:" + (body == null ? null : body.value()) + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type.ordinal());
		out.writeInt(direct.ordinal());
		out.writeInt(status.ordinal());
		out.writeInt(chatType.ordinal());
		out.writeStringArray(new String[] { from, to, msgId, body.value() });
		out.writeLong(msgTime);
		out.writeBooleanArray(new boolean[] { isAcked, listened });
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		@Override
		public EMMessage createFromParcel(Parcel in) {
			Type type = Type.values()[in.readInt()];
			EMMessage message = new EMMessage(type, Direct.values()[in.readInt()], Status.values()[in.readInt()]);
			message.chatType = ChatType.values()[in.readInt()];
			String[] strings = in.createStringArray();
			message.from = strings[0];
			message.to = strings[1];
			message.msgId = strings[2];
			message.body = MessageBody.of(type, strings[3]);
			message.msgTime = in.readLong();
			boolean[] flags = in.createBooleanArray();
			message.isAcked = flags[0];
			message.listened = flags[1];
			return message;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
