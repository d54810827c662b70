/*
 * Shows chat groups as swipeable rows: each row_group view is wrapped in a SlideView whose
 * revealed button acts on the group. getView fills in the group name and the unread count from the
 * group's EMConversation. It then compares the stored phone number with the group owner. For the
 * owner, the button posts DELETE_GROUP and calls deleteGroup; for anyone else it calls exitGroup.
 * Both paths call refresh on the hosting context, which must be a ChatGroupListActivity for the
 * casts to succeed.
 */
package com.quanomex.wqh.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.utils.HttpUtils_2;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupAdapter extends ArrayAdapter<EMGroup> {

	private LayoutInflater inflater;
	private SlideView.OnSlideListener listener;
	private List<EMGroup> groups;
	private Context context;
	/**
	 * Read once from preferences at construction and compared with each group's owner to choose
	 * between dissolving the group and leaving it.
	 */
	private String number;

	public GroupAdapter(Context context, int textViewResourceId,
			List<EMGroup> groups, SlideView.OnSlideListener listener) {
		super(context, textViewResourceId, groups);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.groups = groups;
		number = BangApplication.getApplication().myPreference.getTelNumber();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Since getViewTypeCount reports one type, a recycled convertView is always a SlideView
		// built below.
		SlideView slideView = (SlideView) convertView;
		ViewHolder holder = null;
		if (slideView == null) {
			View itemView = inflater.inflate(R.layout.row_group, null);

			slideView = new SlideView(getContext());
			slideView.setContentView(itemView);
			slideView.setHolderWidthHalf();

			holder = new ViewHolder();

			holder.nameView = (TextView) itemView.findViewById(R.id.name);
			holder.unreadView = (TextView) itemView
					.findViewById(R.id.unread_msg_number);

			// The button is looked up on slideView, not on itemView, because it sits in the slide
			// view's revealed area.
			holder.deleteView = (TextView) slideView
					.findViewById(R.id.txv_delete);
			// The listener and tag are set only when the row is created; a recycled row keeps
			// both, which is why the holder is read back from the tag.
			slideView.setOnSlideListener(listener);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		final EMGroup emGroup = groups.get(position);
		holder.nameView.setText(emGroup.getGroupName());
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(emGroup.getGroupId());
		// A zero count uses INVISIBLE rather than GONE, so the badge's space in the row is kept.
		if (conversation.getUnreadMsgCount() > 0) {
			holder.unreadView.setText(String.valueOf(conversation
					.getUnreadMsgCount()));
			holder.unreadView.setVisibility(View.VISIBLE);
		} else {
			holder.unreadView.setVisibility(View.INVISIBLE);
		}

		String owner = emGroup.getOwner();
		System.out.println(owner);
		// A null owner falls to the leave branch, because equals returns false for null.
		if (number.equals(owner)) {
			holder.deleteView.setText("解散本群");
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RequestParams params = HttpUtils_2.constructDefaultParam(context);
					params.put("group_id", emGroup.getGroupId());
					// Both handlers are empty, so the local SDK delete below runs at once without
					// waiting for the server reply.
					HttpUtils_2.post(InterFaceUrls.DELETE_GROUP, params, new JsonHttpResponseHandlerProxy(){

						@Override
						public void onSuccessProxy(int statusCode,
								Header[] headers, JSONObject response) {
						}

						@Override
						public void onFailureProxy(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
						}});
					// deleteGroup works on another thread, so this refresh can run before the SDK
					// call ends; the thread refreshes again afterwards.
					deleteGroup(emGroup);
					((ChatGroupListActivity)getContext()).refresh();

				}
			});

		} else {
			holder.deleteView.setText("退出群聊");
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exitGroup(emGroup);
					((ChatGroupListActivity)getContext()).refresh();

				}
			});

		}

		return slideView;

	}

	/**
	 * Leaves the group through the SDK on a new thread; a failure is only printed, and the list is
	 * refreshed either way.
	 */
	private void exitGroup(final EMGroup emGroup){
		new Thread(new Runnable() {
			public void run() {
					try {
						// 调用sdk的退出群组方法
						EMGroupManager.getInstance().exitFromGroup(emGroup.getGroupId());
					} catch (EaseMobException e) {
							e.printStackTrace();
					}
				((ChatGroupListActivity)getContext()).refresh();

			}
			
	}).start();
	
	}
	
	/**
	 * Works like exitGroup but asks the SDK to leave and dissolve the group.
	 */
	private void deleteGroup(final EMGroup emGroup){
		new Thread(new Runnable() {
			public void run() {
					try {
						// 调用sdk的退出并解散群组方法
						EMGroupManager.getInstance().exitAndDeleteGroup(emGroup.getGroupId());
					} catch (EaseMobException e) {
							e.printStackTrace();
					}
				((ChatGroupListActivity)getContext()).refresh();

			}
			
	}).start();
	
	}
	
	private class ViewHolder {
		TextView nameView;
		TextView unreadView;
		TextView deleteView;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

}
