package com.quanomex.wqh.shop;

import java.text.SimpleDateFormat;

public class DateUtils {
	int cc_time;

	/**
	 * Takes milliseconds since the epoch as a decimal string, for example "1500000000000".
	 * Long.valueOf throws NumberFormatException on null or non-numeric text.
	 */
	public static String getStrTime(String cc_time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		long lcc_time = Long.valueOf(cc_time);
		return dateFormat.format(lcc_time);
	}

	public static String getStrTime2(String cc_time) {
		// The "HH" field is the 24-hour clock, so afternoon times read as such.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH-mm-ss");

		long lcc_time = Long.valueOf(cc_time);
		return dateFormat.format(lcc_time);
	}
}
