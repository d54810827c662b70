package com.quanomex.wqh.chat.util;

/**
 * A chat contact as the contact list holds it, keyed by username. The entries "item_new_friends"
 * and "item_groups" are list rows, not people.
 */
public class User {
	private String username;
	/**
	 * nick is what UserDao stores. nickName, header, unreadMsgCount and sortLetters live only in
	 * memory.
	 */
	private String nick;
	private String nickName;
	/**
	 * The index letter from setUserHearder: "A" to "Z" or "#", and "" for item_groups.
	 */
	private String header;
	private int unreadMsgCount;
	private String sortLetters;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
