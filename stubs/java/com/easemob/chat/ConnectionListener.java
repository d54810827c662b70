/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

/** The older connection listener; not a subtype of EMConnectionListener. */
public interface ConnectionListener {
	void onConnected();

	void onConnecting(String progress);

	void onReConnected();

	void onReConnecting();

	void onDisConnected(String error);
}
