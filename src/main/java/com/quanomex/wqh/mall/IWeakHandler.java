/*
 * Callback type whose handleMessage2 receives an android.os.Message to process.
 */
package com.quanomex.wqh.mall;

import android.os.Message;

public interface IWeakHandler {

	/**
	 * 处理信息
	 * @param msg
	 */
    void handleMessage2(Message msg);
}
