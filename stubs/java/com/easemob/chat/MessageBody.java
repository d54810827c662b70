/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

/** What a message carries; each kind holds one value (text, action or file path). */
public abstract class MessageBody {
	/** The body's value, as it travels in a parcel. */
	abstract String value();

	static MessageBody of(EMMessage.Type type, String value) {
		switch (type) {
		case CMD:
			return new CmdMessageBody(value);
		case VOICE:
			return new VoiceMessageBody(value);
		default:
			return new TextMessageBody(value);
		}
	}
}
