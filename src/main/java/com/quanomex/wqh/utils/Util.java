package com.quanomex.wqh.utils;

import android.content.Context;

public class Util {

	/**
	 * Converts density independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. Example: 3dp at density 1.5 is 4.5, plus 0.5 is
		// 5.0, giving 5px.
		return (int) (dpValue * scale + 0.5f);
	}
}
