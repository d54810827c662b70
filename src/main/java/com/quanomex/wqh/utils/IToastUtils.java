/*
 * Shows a message as a short Android toast in the given context.
 */
package com.quanomex.wqh.utils;

import android.content.Context;
import android.widget.Toast;

public class IToastUtils {

	public static void showMsg(Context ac, String msg) {
		Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
	}
}
