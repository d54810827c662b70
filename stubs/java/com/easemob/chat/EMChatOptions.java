/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

/** Chat settings; nothing in the app changes them from the SDK's defaults. */
public class EMChatOptions {
	/** Voice messages play through the speaker. */
	public boolean getUseSpeaker() {
		return true;
	}
}
