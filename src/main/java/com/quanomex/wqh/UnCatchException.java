package com.quanomex.wqh;

import android.content.Context;
import android.content.Intent;

import com.quanomex.wqh.chat.util.DemoHXSDKHelper;
import com.quanomex.wqh.index.SplashActivity;

/**
 * Process-wide crash handler that logs out of chat, reopens SplashActivity and ends the process
 * instead of handing off to the previous default handler.
 */
public class UnCatchException implements Thread.UncaughtExceptionHandler{
	
	private static UnCatchException handler = null;
	private Context context = null;

	private UnCatchException(Context context) {
		this.context = context;
		// Construction itself installs the handler for every thread.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public static UnCatchException getInstance(Context context){
		// Not synchronized; only the first caller's context is kept.
		if (handler == null) {
			handler = new UnCatchException(context);
		}
		return handler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		DemoHXSDKHelper.getInstance().logout(null);
		Intent intent = new Intent(context,SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// The crashed thread (the main looper, often) is dead: end the process so the splash
		// starts in a new one.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
