/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob;

/** Told when the signed-in user's connection comes up or goes down. */
public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
