/*
 * A title bar view that inflates its own layout into itself and offers setters to change what each
 * slot shows. The left and right slots each show either an icon or a text, and the centre shows
 * either a plain title or a row of two tab buttons. Each icon or text setter makes its own view
 * visible and hides the other one, so the last call decides what a slot shows. Callers attach
 * click listeners to the left slot, the right slot, the right text or either tab button.
 */
package com.quanomex.wqh.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

/**
 * ActionBar for Application or Activity.
 *
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Values for setTitleStatus: TEXT shows the single title, BTN shows the two-button tab row in
     * its place.
     */
    public final static int TITLE_STATUS_TEXT = 0;
    public final static int TITLE_STATUS_BTN = 1;
    /**
     * Values for setVisibleStatus, which controls the right slot container and the right text
     * separately.
     */
    public final static int VISIBLE_STATUS_NONE = 0;
    public final static int VISIBLE_STATUS_ICON = 1;
    public final static int VISIBLE_STATUS_TEXT = 2;
    /**
     * The context passed to the constructor; onClick casts it to Activity, and setRightTextColor
     * reads resources through it.
     */
    protected Context mContext;
    private RelativeLayout bgWhiteLayout;
    private ImageView leftIcon;
    private RelativeLayout rightHalf;
    private ImageView rightIcon;
    private TextView rightText;

    //左边文字说明
    private TextView leftText;
    //标题
    private TextView title;
    private RelativeLayout leftHalf;//左侧布局包括：左按钮[返回按钮，取消按钮]，左文字
    private LinearLayout titleTab;//包含两个button
    private Button item1;
    private Button item2;
    private TextView txvLeftIconText;

    /**
     * Inflates the layout into this view before any findViewById call, because every child lookup
     * below depends on those views already being attached.
     */
    public TitleBar(Context c, AttributeSet attrs) {
        super(c, attrs);
        mContext = c;
        inflate(c, R.layout.widget_titlebar, this);
        bgWhiteLayout = (RelativeLayout) findViewById(R.id.bg_white);
        leftHalf = (RelativeLayout) findViewById(R.id.left_half);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        txvLeftIconText = (TextView) findViewById(R.id.left_icon_text);
        //左边文字说明
        leftText = (TextView) findViewById(R.id.left_text);
        //标题
        title = (TextView) findViewById(R.id.title);
        rightHalf = (RelativeLayout) findViewById(R.id.right_half);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightText = (TextView) findViewById(R.id.right_text);

        titleTab = (LinearLayout) findViewById(R.id.title_tab);
        item1 = (Button) findViewById(R.id.title_item_1);
        item2 = (Button) findViewById(R.id.title_item_2);

        // Reads attributes from the XML tag, using R.style.Widget_TitleBar_Style as the default
        // style, so a layout that sets no titleText still gets the style's value, or no text if
        // the style has none.
        TypedArray t = c.obtainStyledAttributes(attrs, R.styleable.Widget_TitleBar, 0, R.style.Widget_TitleBar_Style);
        title.setText(t.getText(R.styleable.Widget_TitleBar_titleText));

        // The TypedArray must be recycled once its values are read and must not be used after this
        // call.
        t.recycle();
    }

    /**
     * Only a click on the left slot does anything: it finishes the host screen, so the
     * constructor's context must be an Activity or the cast throws ClassCastException.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_half:// 默认左侧包括左按钮【返回，取消】，左文字，这些都属于逻辑功能
                Activity activity = (Activity) mContext;
                activity.finish();
            default:
                break;
        }
    }

    public void setTitle(String msg) {
        title.setText(msg);
    }

    public void setTitle(int resourceId) {
        title.setText(resourceId);
    }

    /**
     * Takes colour values, not resource ids. It also makes the background layout visible, so
     * calling it is what turns the coloured background on.
     */
    public void setColor(int color, int titleColor, int otherFontColor) {
        bgWhiteLayout.setBackgroundColor(color);
        bgWhiteLayout.setVisibility(View.VISIBLE);
        title.setTextColor(titleColor);
        leftText.setTextColor(otherFontColor);
        rightText.setTextColor(otherFontColor);
    }

    /**
     * Shows the icon and hides the right text, so a later setRightText or setRightTextCharSequence
     * call switches back to text.
     */
    public void setRightIcon(int resourceId) {
        rightIcon.setImageResource(resourceId);
        rightText.setVisibility(View.GONE);
        rightIcon.setVisibility(View.VISIBLE);
    }

    /**
     * This listener is attached to the whole right container, whereas setRightTextOnClickListener
     * attaches only to the text view.
     */
    public void setRightOnClickListener(OnClickListener listener) {
        rightHalf.setOnClickListener(listener);
    }

    /**
     * Same effect as setRightText, except that it takes a string instead of a string resource id.
     */
    public void setRightTextCharSequence(String msg) {
        rightText.setText(msg);
        rightText.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.GONE);
    }

    public void setRightText(int resourceId) {
        rightText.setText(resourceId);
        rightText.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.GONE);
    }

    public void setRightTextOnClickListener(OnClickListener listener) {
        rightText.setOnClickListener(listener);
    }

    /**
     * Shows the left text and hides the left icon; setLeftIcon does the reverse.
     */
    public void setLeftTextCharSequence(String msg) {
        leftText.setText(msg);
        leftText.setVisibility(View.VISIBLE);
        leftIcon.setVisibility(View.GONE);
    }

    public void setLeftText(int resourceId) {
        leftText.setText(resourceId);
        leftText.setVisibility(View.VISIBLE);
        leftIcon.setVisibility(View.GONE);
    }

    public void setLeftIcon(int resourceId) {
        leftIcon.setImageResource(resourceId);
        leftText.setVisibility(View.GONE);
        leftIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The caption next to the left icon is set separately and only ever made visible here; the
     * icon and text setters do not hide it.
     */
    public void setLeftIconText(String str) {
        txvLeftIconText.setText(str);
        txvLeftIconText.setVisibility(View.VISIBLE);
    }

    public void setLeftOnClickListener(OnClickListener listener) {
        leftHalf.setOnClickListener(listener);
    }

    /**
     * For example, VISIBLE_STATUS_ICON shows the right container and hides the right text, while
     * VISIBLE_STATUS_TEXT does the opposite. Any value other than the three constants changes
     * nothing.
     */
    public void setVisibleStatus(int status) {
        switch (status) {
            case VISIBLE_STATUS_NONE:
                rightHalf.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                break;
            case VISIBLE_STATUS_ICON:
                rightHalf.setVisibility(View.VISIBLE);
                rightText.setVisibility(View.GONE);
                break;
            case VISIBLE_STATUS_TEXT:
                rightHalf.setVisibility(View.GONE);
                rightText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Switches the centre between the plain title and the tab row. Any status other than the two
     * constants leaves both as they are.
     */
    public void setTitleStatus(int status) {
        switch (status) {
            case TITLE_STATUS_TEXT:
                title.setVisibility(View.VISIBLE);
                titleTab.setVisibility(View.GONE);
                break;
            case TITLE_STATUS_BTN:
                title.setVisibility(View.GONE);
                titleTab.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setItem1OnClickListener(OnClickListener listener) {
        item1.setOnClickListener(listener);
    }

    public void setItem2OnClickListener(OnClickListener listener) {
        item2.setOnClickListener(listener);
    }

    /**
     * Marks one tab as selected. The chosen button gets a fixed colour and a fixed background, and
     * the other gets the selector text colour and background so it still reacts to presses. For
     * example, id 1 gives item2 the fixed look and item1 the selector. Ids other than 0 and 1 are
     * ignored.
     */
    public void setItemSelected(int id) {
        switch (id) {
            case 0:
                item1.setTextColor(getResources().getColor(R.color.bg_color_1));
                item1.setBackgroundResource(R.drawable.chat_title_item_bg);
                item2.setTextColor(getResources().getColorStateList(R.drawable.chat_selector_title_text));
                item2.setBackgroundResource(R.drawable.chat_title_item_selector);
                break;
            case 1:
                item1.setTextColor(getResources().getColorStateList(R.drawable.chat_selector_title_text));
                item1.setBackgroundResource(R.drawable.chat_title_item_selector);
                item2.setTextColor(getResources().getColor(R.color.bg_color_1));
                item2.setBackgroundResource(R.drawable.chat_title_item_bg);
                break;
        }
    }

    /**
     * Unlike setColor, this takes a colour resource id and resolves it through the context's
     * resources.
     */
    public void setRightTextColor(int colorId) {
        rightText.setTextColor(mContext.getResources().getColor(colorId));
    }
}
