package com.quanomex.wqh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanomex.wqh.BangApplication;

/**
 * The private SharedPreferences file of the given name, opened on the application context (which
 * keeps one SharedPreferences per name, so an instance holds no state of its own).
 */
public class PreferenceUtil {
	private final SharedPreferences mPreferences;

	private PreferenceUtil(String name) {
		// The application context is used so that no activity is held by the preferences.
		mPreferences = BangApplication.getAppContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	public static PreferenceUtil getInstance(String name) {
		return new PreferenceUtil(name);
	}

	public boolean getBool(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBool(String key, boolean value) {
		// commit writes before it returns, so a read straight after sees the value, even through a
		// new instance.
		mPreferences.edit().putBoolean(key, value).commit();
	}
}
