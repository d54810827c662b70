/*
 * Base screen that reports page start and end to the analytics agent and tells the chat manager
 * when a screen resumes. The page name and notificationManager are set only by the two-argument
 * onCreate; a subclass calling only the standard onCreate keeps the name empty and
 * notificationManager null. notifyNewMessage turns an incoming chat message into a status bar
 * ticker that opens MainScreenActivity.
 */
package com.quanomex.wqh.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.EasyUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.util.CommonUtils;
import com.quanomex.wqh.index.MainScreenActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 基类，如果新增了activity，都要继承这个activity
 * 
 **/
public class BaseActivity extends FragmentActivity {
	private String name = "";
	protected NotificationManager notificationManager;
	/**
	 * Used both as the PendingIntent request code and as the notification id, so each new message
	 * replaces the previous one.
	 */
	private final static int notifiId = 11;

	/**
	 * Subclasses call this instead of the one-argument onCreate to get a page name and a
	 * notification manager.
	 */
	protected void onCreate(Bundle savedInstanceState, String activityName) {
		super.onCreate(savedInstanceState);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		name = activityName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		EMChatManager.getInstance().activityResumed();
		// Page start is paired with the page end in onPause under the same name.
		MobclickAgent.onPageStart(name);
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(name);
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 当应用在前台运行时，如果有新消息到来，会在状态栏显示通知
	 * 
	 */
	protected void notifyNewMessage(EMMessage message) {
		// Nothing is posted unless the app is in the foreground.
		if (EasyUtils.isAppRunningForeground(this)) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this);
			mBuilder.setSmallIcon(getApplicationInfo().icon);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setAutoCancel(true);
			String ticker = CommonUtils.getMessageDigest(message, this);
			String st = getResources().getString(R.string.expression);
			// For text messages, bracketed tokens of two or three characters are replaced with the
			// expression string, e.g. "hi [ab]" becomes "hi " followed by that string.
			if (message.getType() == EMMessage.Type.TXT)
				ticker = ticker.replaceAll("\\[.{2,3}\\]", st);
			// 设置状态栏提示
			mBuilder.setTicker(message.getFrom() + ": " + ticker);
			Intent intent = new Intent(this,
					MainScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ONE_SHOT lets the pending intent fire only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					notifiId, intent,
					PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(pendingIntent);
			Notification notification = mBuilder.build();
			notificationManager.notify(notifiId, notification);
			// Cancelling with the same id right after posting leaves no entry in the notification
			// list.
			notificationManager.cancel(notifiId);
		}

	}

	/**
	 * The signature takes a View, so a layout onClick attribute can point at it.
	 */
	public void back(View view) {
		finish();
	}

}
