/*
 * Plays a chat voice message when its bubble is tapped, animates the bubble icon during playback,
 * and marks received messages as read and listened. The static isPlaying and currentPlayListener
 * are shared by every instance, so a tap on any bubble first stops whatever is playing. A tap on
 * the bubble that is already playing, matched through ChatActivity.playMsgId, only stops it.
 * Received messages play only once their status is SUCCESS; an in-progress one shows a toast, and
 * a failed one starts a background fetch and then refreshes the adapter.
 */
package com.quanomex.wqh.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ui.ChatActivity;

import java.io.File;

/*
 * 播放声音点击监听类
 */
public class VoicePlayClickListener implements View.OnClickListener{

	EMMessage message;
	VoiceMessageBody body;

	ImageView imageView;
	private AnimationDrawable animationDrawable = null;

	private BaseAdapter adapter;

	/**
	 * Shared by all listeners in the process, so the playing state survives the list recycling its
	 * rows.
	 */
	public static boolean isPlaying = false;
	/**
	 * The listener that owns the current playback; onClick calls stopPlayVoice on it, not on
	 * itself, because the player and animation live there.
	 */
	public static VoicePlayClickListener currentPlayListener = null;

	Activity activity;
	MediaPlayer mediaPlayer=null;
	ImageView readStatusView;
	//消息的聊天类型
	private EMMessage.ChatType chatType;

	/**
	 * 
	 * @param message
	 * @param v
	 * @param iv_read_status
	 *            消息已读图标
	 * @param activity
	 * @param username
	 *            和我聊天的人的信息。可为空
	 */
	public VoicePlayClickListener(EMMessage message, ImageView v, ImageView iv_read_status, BaseAdapter adapter,
			Activity activity, String username) {
		super();
		this.message = message;
		// Assumes the message carries a VoiceMessageBody; any other body type fails this cast in
		// the constructor.
		this.body = (VoiceMessageBody) message.getBody();
		this.readStatusView = iv_read_status;
		this.adapter = adapter;
		imageView = v;
		this.activity = activity;
		this.chatType=message.getChatType();
	}
	
	/**
	 * Restores the static icon for the message direction, stops and releases the player if it is
	 * still held, and clears both the shared flag and ChatActivity.playMsgId. It then redraws the
	 * list so no row keeps showing a playing state.
	 */
	public void stopPlayVoice(){
		animationDrawable.stop();
		if (message.direct == EMMessage.Direct.RECEIVE) {
			imageView.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			imageView.setImageResource(R.drawable.chatto_voice_playing);
		}
		// stop play voice
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		((ChatActivity)activity).playMsgId = null;
		adapter.notifyDataSetChanged();
	}

	public void playVoice(String filePath) {
		// A missing file returns before any shared state changes, so nothing is marked as playing.
		if (!(new File(filePath).exists())) {
			return;
		}
		((ChatActivity)activity).playMsgId = message.getMsgId();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// Speaker output uses normal mode with the ring stream; otherwise audio goes to the
		// earpiece in in-call mode on the voice-call stream.
		if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			// 把声音设定成Earpiece（听筒）出来，设定为正在通话中
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		try {
			mediaPlayer.setDataSource(filePath);
			// Synchronous prepare; a bad or unreadable file throws into the outer catch before any
			// playing state is set.
			mediaPlayer.prepare();
			// When playback ends the player is released and cleared, so the stopPlayVoice that
			// follows skips the player calls and only ends the animation and the playing state.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice();
				}
				
			});
			// The shared state is set before start, so a tap that arrives during playback finds
			// this listener.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

			// 如果是接收的消息
			if (message.direct == EMMessage.Direct.RECEIVE) {
				try {
					// isAcked is set before the ack goes out and reset if the ack throws, so a
					// later play tries again.
					if (!message.isAcked) {
						message.isAcked = true;
						// 群聊消息不发送已读回执
						if (chatType != EMMessage.ChatType.GroupChat)
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
					}
				} catch (Exception e) {
					message.isAcked = false;
				}
				// The message is marked listened only while its unread dot is visible; the dot is
				// hidden at the same time.
				if (!message.isListened() && readStatusView != null && readStatusView.getVisibility() == View.VISIBLE) {
					// 隐藏自己未播放这条语音消息的标志
					readStatusView.setVisibility(View.INVISIBLE);
					EMChatManager.getInstance().setMessageListened(message);
				}

			}
		} catch (Exception e) {
			// A file that cannot be played: its player is released and nothing counts as playing.
			mediaPlayer.release();
			mediaPlayer = null;
			((ChatActivity)activity).playMsgId = null;
		}
	}

	// show the voice playing animation
	private void showAnimation() {
		// play voice, and start animation
		if (message.direct == EMMessage.Direct.RECEIVE) {
			imageView.setImageResource(R.anim.voice_from_icon);
		} else {
			imageView.setImageResource(R.anim.voice_to_icon);
		}
		// The cast holds because the resources set just above are animation drawables.
		animationDrawable = (AnimationDrawable) imageView.getDrawable();
		animationDrawable.start();
	}

	@Override
	public void onClick(View v) {
		String st = activity.getResources().getString(R.string.Is_download_voice_click_later);
		if (isPlaying) {
			if(((ChatActivity)activity).playMsgId != null && ((ChatActivity)activity).playMsgId.equals(message.getMsgId())){
				currentPlayListener.stopPlayVoice();
				return;
			}
			currentPlayListener.stopPlayVoice();
		}
		

		// Sent messages play their local file with no status check.
		if (message.direct == EMMessage.Direct.SEND) {
			// 发送的消息，直接播放本地语音文件
			playVoice(body.getLocalUrl());
		} else {
			if (message.status == EMMessage.Status.SUCCESS) {
				File file = new File(body.getLocalUrl());
				if (file.exists() && file.isFile()) {
					playVoice(body.getLocalUrl());
				} else {
					System.err.println("file not exist");
				}

			} else if (message.status == EMMessage.Status.INPROGRESS) {
				// 消息正在接收中
				new String();
				Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();
			}  else if (message.status == EMMessage.Status.FAIL) {
				// 消息未接收到或者下载未成功，再次开启后台下载
				Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();
				// The fetch runs off the UI thread; onPostExecute redraws the list on the UI
				// thread afterwards.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						EMChatManager.getInstance().asyncFetchMessage(message);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						adapter.notifyDataSetChanged();
					}
				}.execute();
			}

		}	
	}
}
