package com.quanomex.wqh.chat;

import com.easemob.chat.EMConversation;

/**
 * A conversation row of the message list, with the other user's nickname and avatar.
 */
public class MyEMConversation {
	/**
	 * Nothing is set on construction; a row needs a conversation before ChatAllHistoryAdapter
	 * binds it, since getView calls methods on it.
	 */
	private EMConversation mConvertSation;
	private String nickName;
	private String headUrl;

	public EMConversation getmConvertSation() {
		return mConvertSation;
	}

	public void setmConvertSation(EMConversation mConvertSation) {
		this.mConvertSation = mConvertSation;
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
