package com.quanomex.wqh.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

/**
 * A list row that slides left to show its actions (txv_black and txv_delete) beside its content.
 * ListViewCompat hands it the row's touches; the listener hears when a slide starts and how it
 * ends.
 */
public class SlideView extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	private static final int HOLDER_WIDTH_DP = 140;
	private static final int SNAP_DURATION = 200;

	public interface OnSlideListener {
		/**
		 * @param view the SlideView
		 * @param status SLIDE_STATUS_START_SCROLL when a slide starts, then SLIDE_STATUS_ON (2,
		 *            opened) or SLIDE_STATUS_OFF (closed)
		 */
		void onSlide(View view, int status);
	}

	private LinearLayout mViewContent;
	private TextView mBlackView;
	private ObjectAnimator mAnimator;
	private OnSlideListener mOnSlideListener;
	private int mHolderWidth;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mSliding;

	public SlideView(Context context) {
		super(context);
		init();
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		inflate(getContext(), R.layout.slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mBlackView = (TextView) findViewById(R.id.txv_black);
		// dp to px, rounded: 140 dp at density 3 gives 420 px.
		mHolderWidth = (int) (HOLDER_WIDTH_DP * getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/** Puts the row's own view in the content area, the full width of the row. */
	public void setContentView(View view) {
		mViewContent.addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows only the delete action: the holder slides out half as far. */
	public void setHolderWidthHalf() {
		mBlackView.setVisibility(View.GONE);
		// Each call halves again, so call it once per row.
		mHolderWidth /= 2;
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/** Slides the row back closed. */
	public void shrink() {
		// Already closed: no animation and no listener call.
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/**
	 * Follows a touch on the row. Returns true while the touch is a sideways slide of this row,
	 * which the list must then not take as a scroll or a click.
	 */
	boolean onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mLastX = x;
			mSliding = false;
			if (mAnimator != null) {
				// A running snap stops, so the finger takes over from the current offset.
				mAnimator.cancel();
			}
			// Sent on every down, even for a tap that never slides.
			notifySlide(SLIDE_STATUS_START_SCROLL);
			break;
		case MotionEvent.ACTION_MOVE:
			// A slide starts once sideways travel passes the touch slop and is more than twice the
			// vertical travel. With slop 24, dx 30 and dy 10 slide, while dx 30 and dy 20 do not.
			// Once started, it lasts for the rest of the touch.
			if (!mSliding && Math.abs(x - mDownX) > mTouchSlop
					&& Math.abs(x - mDownX) > 2 * Math.abs(y - mDownY)) {
				mSliding = true;
			}
			if (mSliding) {
				// A finger moving left raises scrollX and shows the actions on the right; the
				// value is clamped to 0..mHolderWidth.
				int scrollX = (int) (getScrollX() + mLastX - x);
				scrollTo(Math.max(0, Math.min(mHolderWidth, scrollX)), 0);
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSliding) {
				// Opens past half the holder: with 420 px, scrollX 211 opens and 210 closes.
				smoothScrollTo(getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0);
			}
			break;
		}
		// False until a slide starts, so the list still scrolls and clicks for ordinary touches.
		return mSliding;
	}

	private void smoothScrollTo(int destX) {
		mAnimator = ObjectAnimator.ofInt(this, "scrollX", destX).setDuration(SNAP_DURATION);
		mAnimator.start();
		// The listener hears the end state when the animation starts, not when it ends.
		notifySlide(destX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
	}

	private void notifySlide(int status) {
		if (mOnSlideListener != null) {
			mOnSlideListener.onSlide(this, status);
		}
	}
}
