/*
 * Binds conversation rows to recycled SlideViews that wrap the item layout. The title is the
 * group's name or the stored nickname, the avatar comes from the stored address, and the summary
 * and age come from the last message. The click handler for the delete view is supplied by the
 * caller and finds its row through the position tag set on every bind.
 */
package com.quanomex.wqh.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.MyEMConversation;
import com.quanomex.wqh.chat.util.CommonUtils;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.utils.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Rows of the conversation list: name, avatar, last message and its age, in a SlideView whose
 * delete view carries the row position as its tag.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<MyEMConversation> {

	private LayoutInflater inflater;
	private SlideView.OnSlideListener slideListener;
	private View.OnClickListener deleteListener;
	private ImageLoader mImageLoader;

	public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<MyEMConversation> objects,
			SlideView.OnSlideListener slideListener, View.OnClickListener deleteListener) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.slideListener = slideListener;
		this.deleteListener = deleteListener;
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is a SlideView this method built, with its holder in the tag.
		SlideView slideView = (SlideView) convertView;
		ChatMsgListFragment.Holder holder;
		if (slideView == null) {
			View itemView = inflater.inflate(R.layout.chat_msg_list_item, null);
			slideView = new SlideView(getContext());
			slideView.setContentView(itemView);
			slideView.setHolderWidthHalf();
			holder = new ChatMsgListFragment.Holder();
			holder.ImgHead = (RoundImageView) itemView.findViewById(R.id.avatar);
			holder.TxvTitle = (TextView) itemView.findViewById(R.id.name);
			holder.TxvSummary = (TextView) itemView.findViewById(R.id.message);
			holder.TxvTime = (TextView) itemView.findViewById(R.id.time);
			holder.TxvDelete = (TextView) slideView.findViewById(R.id.txv_delete);
			slideView.setOnSlideListener(slideListener);
			slideView.setTag(holder);
		} else {
			holder = (ChatMsgListFragment.Holder) slideView.getTag();
		}
		MyEMConversation item = getItem(position);
		EMConversation conversation = item.getmConvertSation();
		if (conversation.isGroup()) {
			// A group row shows the group's name, or its id while the group is not known here.
			EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
			holder.TxvTitle.setText(group != null ? group.getGroupName() : conversation.getUserName());
		} else {
			// A one-to-one row shows the nickname stored on the item.
			holder.TxvTitle.setText(item.getNickName());
		}
		mImageLoader.displayImage(item.getHeadUrl(), holder.ImgHead);
		// The list holds only conversations with at least one message.
		EMMessage lastMessage = conversation.getLastMessage();
		holder.TxvSummary.setText(CommonUtils.getMessageDigest(lastMessage, getContext()));
		// The age is worked out from the last message's time in milliseconds.
		holder.TxvTime.setText(DateUtil.getDaysBeforeNow(new Date(lastMessage.getMsgTime())));
		// Reset on every bind because a recycled row may now stand at another position, and the
		// shared delete listener reads the position from this tag.
		holder.TxvDelete.setTag(position);
		holder.TxvDelete.setOnClickListener(deleteListener);
		return slideView;
	}
}
