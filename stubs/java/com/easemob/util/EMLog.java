/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.util;

import android.util.Log;

/** The SDK's log, written to the Android log. */
public class EMLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
