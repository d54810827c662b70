/*
 * Bottom bar that stacks inflated icon-and-text items in an inner container and tracks which one
 * looks selected. addItem appends items in call order, and that order defines the index used by
 * setSelectionIndex and setArrowNumber. Selection is the selected state of an item's icon and
 * text, and removeAllSelection clears it on every item before one is set.
 */
package com.quanomex.wqh.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class BottomSelector extends LinearLayout {
	protected Context mContext;
	private LinearLayout mVector;

	public BottomSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The bar's layout is inflated into this view first, so the item container can be found
		// inside it.
		inflate(context, R.layout.widget_bottomselector, this);
		mVector = (LinearLayout) findViewById(R.id.bottom_item_vector);
	}

	public void addItem(int iconId, int textId, OnClickListener listener) {
		View relativeLayout = LayoutInflater.from(mContext).inflate(
				R.layout.widget_bottomselector_item, null);
		relativeLayout
				.setBackgroundResource(R.drawable.widget_selector_list_item_transparent);

		ImageView imageIcon = (ImageView) relativeLayout
				.findViewById(R.id.bottom_icon);
		TextView textItem = (TextView) relativeLayout.findViewById(R.id.text);
		imageIcon.setImageResource(iconId);
		textItem.setText(textId);

		relativeLayout.setOnClickListener(listener);

		// Every item gets weight 1.0, so items share the container's space evenly along its
		// orientation.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f);
		relativeLayout.setLayoutParams(params);
		mVector.addView(relativeLayout);
	}

	/**
	 * The index must be between 0 and the item count minus one; getChildAt returns null outside
	 * that range and the lookup below would fail.
	 */
	public void setSelectionIndex(int index) {
		// Clearing first leaves at most one item selected.
		removeAllSelection();
		View view = mVector.getChildAt(index);
		ImageView imageIcon = (ImageView) view.findViewById(R.id.bottom_icon);
		TextView textItem = (TextView) view.findViewById(R.id.text);
		imageIcon.setSelected(true);
		textItem.setSelected(true);
	}

	/**
	 * 移去所有的选择
	 */
	public void removeAllSelection() {
		int count = mVector.getChildCount();
		for (int i = 0; i < count; ++i) {
			View view = mVector.getChildAt(i);
			ImageView imageIcon = (ImageView) view
					.findViewById(R.id.bottom_icon);
			TextView textItem = (TextView) view.findViewById(R.id.text);
			imageIcon.setSelected(false);
			textItem.setSelected(false);
		}
	}

	/**
	 * 用来设置显示acivity的红色气泡
	 */
	public void setArrowNumber(int index, int num) {
		TextView txv = (TextView) mVector.getChildAt(index).findViewById(
				R.id.unread_msg_number);
		// A zero count hides the badge while its text is still set; for example 3 shows a visible
		// "3".
		if (num == 0)
			txv.setVisibility(View.GONE);
		else
			txv.setVisibility(View.VISIBLE);
		txv.setText(num + "");
	}

}
