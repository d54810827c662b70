package com.quanomex.wqh.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * Alipay: builds the order text and hands it to the Alipay payment, whose answer comes back to the
 * caller's handler.
 */
public class AliPayUtil {
	/** msg.what of the payment's answer; msg.obj is its raw result text (see shop.PayResult). */
	public static final int SDK_PAY_FLAG = 1;

	/**
	 * The order text for the payment: key="value" pairs joined by '&'.
	 */
	public static String buildOrder(String tradeNo, String subject, String body, String fee,
			String notifyUrl) {
		// Values are placed between quotes exactly as given. Example: tradeNo T1 and fee 0.01 give
		// out_trade_no="T1"&...&total_fee="0.01"&....
		return "out_trade_no=\"" + tradeNo + "\"" + "&subject=\"" + subject + "\"" + "&body=\""
				+ body + "\"" + "&total_fee=\"" + fee + "\"" + "&notify_url=\"" + notifyUrl + "\"";
	}

	/**
	 * Pays off the UI thread (the payment blocks until it has an answer), then posts that answer
	 * to the handler.
	 */
	public static void pay(final String orderInfo, final Activity activity, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				// The answer is delivered on the handler's thread, so a handler that updates views
				// must belong to the UI thread.
				Message msg = handler.obtainMessage(SDK_PAY_FLAG, result);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
