/**
 * Stand-in for the outside widget library's AbsPopupWindow: a PopupWindow that drops down below its
 * anchor, optionally with an arrow above the content pointing at the anchor. A subclass builds the
 * content in onCreate(), which runs once, before the first show().
 */
package edu.hust.ui.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public abstract class AbsPopupWindow {

    protected View mAnchor;
    private final PopupWindow mWindow;
    private final Drawable mArrow;
    private final boolean mShowArrow;
    private boolean mCreated;
    private final Runnable mDismiss = new Runnable() {
        public void run() {
            dismiss();
        }
    };

    /**
     * @param focusable        whether the window takes focus (and the back key)
     * @param outsideTouchable whether a touch outside the window dismisses it
     * @param arrow            the arrow drawn above the content, under the anchor
     * @param showArrow        whether to draw that arrow
     */
    public AbsPopupWindow(View anchor, boolean focusable, boolean outsideTouchable, Drawable arrow, boolean showArrow) {
        mAnchor = anchor;
        mArrow = arrow;
        mShowArrow = showArrow;
        mWindow = new PopupWindow(anchor.getContext());
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setFocusable(focusable);
        mWindow.setOutsideTouchable(outsideTouchable);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Sets the content and the animation; called once, before the window first shows. */
    protected abstract void onCreate();

    protected void setAnimationStyle(int animationStyle) {
        mWindow.setAnimationStyle(animationStyle);
    }

    protected void setContentView(View content) {
        if (mShowArrow && mArrow != null) {
            LinearLayout frame = new LinearLayout(content.getContext());
            frame.setOrientation(LinearLayout.VERTICAL);
            ImageView arrow = new ImageView(content.getContext());
            arrow.setImageDrawable(mArrow);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Math.max(0, (mAnchor.getWidth() - mArrow.getIntrinsicWidth()) / 2);
            frame.addView(arrow, lp);
            frame.addView(content);
            content = frame;
        }
        mWindow.setContentView(content);
    }

    /** Dismisses the window after the given delay in milliseconds. */
    protected void handleDismiss(long delayMillis) {
        mAnchor.postDelayed(mDismiss, delayMillis);
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void show() {
        if (!mCreated) {
            mCreated = true;
            onCreate();
        }
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        mAnchor.removeCallbacks(mDismiss);
        mWindow.dismiss();
    }
}
