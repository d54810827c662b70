/*
 * Setting row that inflates a left label, a right summary and an arrow into itself, reading the
 * label and the arrow's visibility from XML attributes.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class SettinginfoItemLayout extends LinearLayout {
    private TextView leftText;
    private TextView rightText;
    private ImageView mArrow;
    public SettinginfoItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.setting_info_item, this);
        leftText = (TextView) findViewById(R.id.text_left);
        rightText = (TextView) findViewById(R.id.text_right);
        mArrow = (ImageView) findViewById(R.id.arrow);
        // Values not set in the layout fall back to the Widget_Setting_Info_Style style resource;
        // the array must be recycled after use, as done below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Widget_Setting_Info, 
        																			0, R.style.Widget_Setting_Info_Style);
        // index 1: arrow visibility, index 0: left text
        boolean isArrowVisible = typedArray.getBoolean(R.styleable.Widget_Setting_Info_setting_arrow_visible, true);
        // GONE removes the arrow's space as well; the arrow shows when the attribute is absent.
        mArrow.setVisibility(isArrowVisible ? View.VISIBLE : View.GONE);
        leftText.setText(typedArray.getText(R.styleable.Widget_Setting_Info_setting_info_left));
        typedArray.recycle();
    }
    
    /**
     * Only the right-hand text can change after creation.
     */
    public void setSummaryText(String msg) {
    	rightText.setText(msg);
    }
}
