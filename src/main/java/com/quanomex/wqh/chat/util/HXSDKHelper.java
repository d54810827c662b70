package com.quanomex.wqh.chat.util;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

/**
 * The app's hold on the chat account. getInstance returns the one helper BangApplication makes.
 */
public class HXSDKHelper {

	private static HXSDKHelper me = null;

	protected Context appContext = null;

	private String hxId = null;

	private String password = null;

	public HXSDKHelper() {
		// Each new helper replaces the one getInstance returns; before any is made, getInstance
		// returns null.
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public void onInit(Context context) {
		appContext = context;
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Logs out of the chat server; callback may be null.
	 */
	public void logout(EMCallBack callback) {
		// The password is cleared before the server logout.
		setPassword(null);
		EMChatManager.getInstance().logout();
		if (callback != null) {
			// Runs on the caller's thread right after logout returns, so it does not wait for any
			// server answer.
			callback.onSuccess();
		}
	}
}
