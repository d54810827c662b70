/*
 * A settings row widget that inflates its own layout and fills its title and left icon from XML
 * attributes, with a default style supplying fallbacks.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class SettingMainNormalLayout extends RelativeLayout{
	protected Context mContext;
	private TextView mTitle;
	private ImageView mImageIcon;
	public SettingMainNormalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflate(context, R.layout.setting_main_normal_widget, this);
		mImageIcon = (ImageView) findViewById(R.id.image);
		mTitle = (TextView) findViewById(R.id.content);
		// Attributes missing from the tag fall back to Widget_Setting_Main_Style; the typed array
		// is recycled once both values are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget_Setting_Main, 0, R.style.Widget_Setting_Main_Style);
		mTitle.setText(a.getText(R.styleable.Widget_Setting_Main_setting_title));
		Drawable bit = a.getDrawable(R.styleable.Widget_Setting_Main_setting_icon);
		// Without an icon attribute, the image view keeps the background its layout gave it.
		if(null != bit){
			mImageIcon.setBackgroundDrawable(bit);
		}
		a.recycle();
	}
	
	/**
	 * Shows text on the right and hides the right icon in its place, as the verification row on
	 * the settings hub uses it.
	 */
	public void setRightText(String text){
		((TextView)findViewById(R.id.right_text)).setText(text);
		((TextView)findViewById(R.id.right_text)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.right_icon)).setVisibility(View.GONE);
	}

	/**
	 * Same as the String form, but takes a string resource id.
	 */
	public void setRightText(int id){
		((TextView)findViewById(R.id.right_text)).setText(id);
		((TextView)findViewById(R.id.right_text)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.right_icon)).setVisibility(View.GONE);
	}

}
