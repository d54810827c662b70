package com.quanomex.wqh.chat.util;

import android.app.ActivityManager;
import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quanomex.wqh.R;

import java.util.List;

/**
 * Chat helpers: the activity on top and a one-line digest of a message.
 */
public class CommonUtils {

	/**
	 * Class name of the activity on top of this app's task, or "" when none is known.
	 */
	public static String getTopActivity(Context context) {
		// getRunningTasks(1) asks only for the most recent task, so the result holds at most one
		// entry.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty())
			return runningTaskInfos.get(0).topActivity.getClassName();
		return "";
	}

	/**
	 * The text of a text message, a word for a voice message.
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case TXT:
			// The cast holds because the type is TXT.
			digest = ((TextMessageBody) message.getBody()).getMessage();
			break;
		case VOICE:
			digest = context.getString(R.string.voice);
			break;
		// Any other message type, such as an image, gives the empty digest.
		default:
			break;
		}
		return digest;
	}
}
