/*
 * A plain holder for one invite row. InviteMessgeDao fills every stored field from a cursor in
 * getMessagesList and reads them back in saveMessage; the id comes from the table's autoincrement
 * key, so it only has a value after a read.
 */
package com.quanomex.wqh.chat.util;

/**
 * A friend invite or group application, as InviteMessgeDao stores it. nickName and headUrl are
 * filled from the profile lookup and not stored.
 */
public class InviteMessage {
	/**
	 * Key given by the database; saveMessage does not write it, so a freshly built message keeps 0
	 * here.
	 */
	private int id;
	private String from;
	private long time;
	private String reason;
	private String groupId;
	private String groupName;
	private InviteMesageStatus status;
	private String nickName;
	private String headUrl;

	/**
	 * Stored by ordinal: the order must not change.
	 */
	public enum InviteMesageStatus {
		/**
		 * The ordinal is the stored INTEGER: AGREED, for example, is saved as 4 and read back
		 * through values()[4].
		 */
		BEINVITEED, BEREFUSED, BEAGREED, BEAPPLYED, AGREED, REFUSED
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public InviteMesageStatus getStatus() {
		return status;
	}

	public void setStatus(InviteMesageStatus status) {
		this.status = status;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
}
