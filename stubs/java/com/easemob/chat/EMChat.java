/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.chat;

import android.content.Context;

/** Entry of the SDK: keeps the app's context and whether the app is ready for events. */
public class EMChat {
	private static final EMChat instance = new EMChat();
	Context context;
	/** Set by setAppInited, cleared at each sign-in: until then events for the user are held. */
	boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	/** Runs on every Application.onCreate; the same application again changes nothing. */
	public void init(Context context) {
		if (context == this.context) {
			return;
		}
		// Another application object is another process: its session (signed-in user, listeners,
		// broadcasts not yet sent) starts empty, while the store's accounts and groups stay.
		synchronized (Store.class) {
			this.context = context;
			appInited = false;
			EMChatManager.instance = new EMChatManager();
			EMContactManager.instance = new EMContactManager();
			EMGroupManager.instance = new EMGroupManager();
		}
	}

	/** The app's listeners and receivers are in place: held events are delivered now. */
	public void setAppInited() {
		Store.deliverHeld();
	}
}
