/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob;

/** Result of an SDK call that finishes later (sign-in, sending). */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
