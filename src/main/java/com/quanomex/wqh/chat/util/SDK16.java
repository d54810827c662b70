/*
 * Wraps View.postOnAnimation, which needs API 16, so callers must check the platform level before
 * calling it.
 */
package com.quanomex.wqh.chat.util;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
	
	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}

}
