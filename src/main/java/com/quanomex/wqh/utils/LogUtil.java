/*
 * Each method passes its tag, message and any throwable unchanged to the Log call of the same
 * level, and does nothing while AppEnv.DEBUG is false.
 */
package com.quanomex.wqh.utils;

import android.util.Log;

import com.quanomex.wqh.AppEnv;

/**
 * Logs through android.util.Log while AppEnv.DEBUG is on.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (AppEnv.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (AppEnv.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (AppEnv.DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (AppEnv.DEBUG) {
			Log.e(tag, msg, tr);
		}
	}
}
