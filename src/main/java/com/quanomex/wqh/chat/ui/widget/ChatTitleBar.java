/*
 * Title bar that inflates chat_titlebar into itself and offers setters for its left half, right
 * half and two middle buttons. Each side's icon and text share one slot, so each setter shows one
 * and hides the other, and the last call wins. setItemSelected swaps the highlighted and selector
 * styles between the two buttons. setVisibleStatus chooses which right-side view is shown. onClick
 * casts the context to Activity to finish it.
 */
package com.quanomex.wqh.chat.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class ChatTitleBar extends RelativeLayout implements OnClickListener {

	/**
	 * Values for setVisibleStatus: NONE hides the right half and its text, ICON shows the right
	 * half with its text hidden, and TEXT hides the right half but shows the text view.
	 */
	public static final int VISIBLE_STATUS_NONE = 0;
	public static final int VISIBLE_STATUS_ICON = 1;
	public static final int VISIBLE_STATUS_TEXT = 2;

	/**
	 * Kept so onClick can finish the host, which works only if the context is an Activity.
	 */
	protected Context mContext;

	private RelativeLayout mBg;
	private RelativeLayout mLeftHalf;
	private ImageView mLeftIcon;
	private TextView mLeftText;

	private Button mButton1;
	private Button mButton2;

	private RelativeLayout mRightHalf;
	private ImageView mRightIcon;
	private TextView mRightText;

	public ChatTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		inflate(context, R.layout.chat_titlebar, this);

		mBg = (RelativeLayout) findViewById(R.id.bg_white);

		mLeftHalf = (RelativeLayout) findViewById(R.id.left_half);

		mLeftIcon = (ImageView) findViewById(R.id.left_icon);
		mLeftText = (TextView) findViewById(R.id.left_text);

		mButton1 = (Button) findViewById(R.id.title_item_1);
		mButton2 = (Button) findViewById(R.id.title_item_2);

		mRightHalf = (RelativeLayout) findViewById(R.id.right_half);

		mRightIcon = (ImageView) findViewById(R.id.right_icon);
		mRightText = (TextView) findViewById(R.id.right_text);

		TypedArray t = context.obtainStyledAttributes(attrs,
				R.styleable.Widget_TitleBar, 0, R.style.Widget_TitleBar_Style);

		t.recycle();
	}

	/**
	 * Only the left half's id finishes the host; any other id is ignored. This runs only for views
	 * that have this bar set as their click listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_half:
			((Activity) mContext).finish();
			break;
		}
	}

	/**
	 * Position 0 gives mButton1 the solid background and fixed color and gives mButton2 the
	 * selector styling; position 1 reverses this; any other value leaves both buttons as they are.
	 */
	public void setItemSelected(int position) {
		switch (position) {
		case 0:
			mButton1.setTextColor(getResources().getColor(R.color.bg_color_1));
			mButton1.setBackgroundResource(R.drawable.chat_title_item_bg);

			mButton2.setTextColor(getResources().getColorStateList(
					R.drawable.chat_selector_title_text));
			mButton2.setBackgroundResource(R.drawable.chat_title_item_selector);
			break;

		case 1:
			mButton1.setTextColor(getResources().getColorStateList(
					R.drawable.chat_selector_title_text));
			mButton1.setBackgroundResource(R.drawable.chat_title_item_selector);

			mButton2.setTextColor(getResources().getColor(R.color.bg_color_1));
			mButton2.setBackgroundResource(R.drawable.chat_title_item_bg);

		default:
			break;
		}
	}

	public void setItem1OnClickListener(OnClickListener onClickListener) {
		mButton1.setOnClickListener(onClickListener);
	}

	public void setItem2OnClickListener(OnClickListener onClickListener) {
		mButton2.setOnClickListener(onClickListener);
	}

	/**
	 * Makes the bg_white layer visible in bgColor and sets otherFontColor on both side texts.
	 */
	public void setColor(int bgColor, int titleTextColor, int otherFontColor) {
		mBg.setBackgroundColor(bgColor);
		mBg.setVisibility(View.VISIBLE);

		mLeftText.setTextColor(otherFontColor);
		mRightText.setTextColor(otherFontColor);
	}

	public void setRightIcon(int resId) {
		mRightIcon.setImageResource(resId);

		mRightText.setVisibility(View.GONE);
		mRightIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * The listener goes on the whole right half, so the icon and the text share one click target.
	 */
	public void setRightOnClickListener(OnClickListener listener) {
		mRightHalf.setOnClickListener(listener);
	}

	public void setRightTextCharSequence(String msg) {
		mRightText.setText(msg);

		mRightText.setVisibility(View.VISIBLE);
		mRightIcon.setVisibility(View.GONE);
	}

	public void setRightText(int resId) {
		mRightText.setText(resId);

		mRightText.setVisibility(View.VISIBLE);
		mRightIcon.setVisibility(View.GONE);
	}

	/**
	 * On the left side, text and icon also exclude each other: each left setter shows its own view
	 * and hides the other.
	 */
	public void setLeftTextCharSequence(String msg) {
		mLeftText.setText(msg);

		mLeftText.setVisibility(View.VISIBLE);
		mLeftIcon.setVisibility(View.GONE);
	}

	public void setLeftText(int resId) {
		mLeftText.setText(resId);

		mLeftText.setVisibility(View.VISIBLE);
		mLeftIcon.setVisibility(View.GONE);
	}

	public void setLeftIcon(int resId) {
		mLeftIcon.setImageResource(resId);

		mLeftText.setVisibility(View.GONE);
		mLeftIcon.setVisibility(View.VISIBLE);
	}

	public void setLeftOnClickListener(OnClickListener listener) {
		mLeftHalf.setOnClickListener(listener);
	}

	public void setVisibleStatus(int status) {
		switch (status) {
		case VISIBLE_STATUS_NONE:
			mRightHalf.setVisibility(View.GONE);
			mRightText.setVisibility(View.GONE);
			break;

		case VISIBLE_STATUS_ICON:
			mRightHalf.setVisibility(View.VISIBLE);
			mRightText.setVisibility(View.GONE);
			break;

		case VISIBLE_STATUS_TEXT:
			mRightHalf.setVisibility(View.GONE);
			mRightText.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
}
