/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

/** Body of a voice message: the recording's file on this device (sender and recipient share it here). */
public class VoiceMessageBody extends MessageBody {
	private final String localUrl;

	public VoiceMessageBody(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	@Override
	String value() {
		return localUrl;
	}
}
