/*
 * Two-column row inflated from chat_userinfo_item: the left label comes from a styled attribute in
 * the layout XML, and setSummaryText fills the right column at runtime.
 */
package com.quanomex.wqh.chat.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class ChatUserInfoItem extends LinearLayout {

	private TextView leftView;
	private TextView rightView;

	public ChatUserInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.chat_userinfo_item, this);

		leftView = (TextView) findViewById(R.id.text_left);
		rightView = (TextView) findViewById(R.id.text_right);

		// Index 0 is the first Widget_Setting_Info entry; the default style supplies it when the
		// XML leaves it out, and recycle must come after the read.
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.Widget_Setting_Info, 0,
				R.style.Widget_Setting_Info_Style);

		leftView.setText(t.getText(0));

		t.recycle();
	}

	public void setSummaryText(String summary) {
		rightView.setText(summary);
	}
}
