/*
 * Slides its second child horizontally over the first by moving that child's leftMargin between
 * leftEdge and 0. The scroll methods start a ScrollTask that, on a background thread, reads
 * offsets from a shared Scroller, clamps the margin to the edges and publishes each value to the
 * UI thread, which applies it; the direction reached is kept in isRightLayoutVisible.
 */
package com.quanomex.wqh.index;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.quanomex.wqh.R;

/**
 * 显示分类主页面的自定义layout
 *
 */
public class SlidingLayout extends RelativeLayout {

	// 滑动layout的leftMargin最小值
	private int leftEdge = 0;

	// 滑动layout的leftMargin最大值
	private int rightEdge = 0;

	// 屏幕宽度
	private int screenWidth;

	// 可滑动的layout
	private View leftLayout;

	// 右边layout 是否可见
	private boolean isRightLayoutVisible;

	// 控制左边滑动的布局
	private ViewGroup.MarginLayoutParams leftLayoutParams;

	// 记录被touch的View
	private View mBindView;

	private Scroller mScroller = null;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		mScroller = new Scroller(context, new LinearInterpolator());
	}

	/**
	 * 滑动layout向右滑回, 隐藏右边layout
	 */
	public void scrollToRightLayout() {
		// Only the sign of the argument is read by ScrollTask; its size has no effect.
		new ScrollTask().execute(-30);
	}

	/**
	 * 滑动layout向左滑动, 显示出右边layout
	 */
	public void scrollToLeftLayout() {
		new ScrollTask().execute(30);
	}

	/**
	 * 判断右边layout是否可见
	 */
	public boolean isRightLayoutVisible() {
		return isRightLayoutVisible;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// 获取左边layout对象
			View topLayout = this.getChildAt(0);
			// For a 1080 px screen where dp_90 is 270 px, leftEdge is -810, so sliding fully left
			// leaves 270 px of the moving layout on screen; rightEdge stays 0.
			leftEdge = -(screenWidth - getResources().getDimensionPixelSize(
					R.dimen.dp_90));
			// 获取可滑动的layout对象
			leftLayout = this.getChildAt(1);
			leftLayoutParams = (ViewGroup.MarginLayoutParams) leftLayout
					.getLayoutParams();

			// Fixed to the screen width so the layout keeps its full width however far its margin
			// moves.
			leftLayoutParams.width = screenWidth;
			leftLayout.setLayoutParams(leftLayoutParams);
		}
	}

	private void unFocusBindView() {
		if (null != mBindView) {
			mBindView.setPressed(false);
			mBindView.setFocusable(false);
			mBindView.setFocusableInTouchMode(false);
		}
	}

	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {

			// The scroll distance is the wider of the two edges, 810 in the example above, run
			// over 1500 ms.
			int toX = Math.max(Math.abs(leftEdge), Math.abs(rightEdge));
			int leftMargin = leftLayoutParams.leftMargin;

			mScroller.startScroll(0, 0, toX, 0, 1500); // 1.5秒滑完
			while (true) {
				if (speed[0] > 0) {
					// getCurrX is the Scroller's distance from its start, not the change since the
					// last pass, so each pass moves the margin by a growing amount until a clamp
					// below ends the loop.
					leftMargin += -getCurrProgress();
				} else {
					leftMargin += getCurrProgress();
				}
				// 判断滑动是否到达最左边，如果是就滑动到最左边
				if (leftMargin < leftEdge) {
					leftMargin = leftEdge;
					break;
				}

				// 判断滑动是否到达最右边，如果是就滑动到最右边
				if (leftMargin > rightEdge) {
					leftMargin = rightEdge;
					break;
				}
				// Layout params are changed only on the UI thread, through onProgressUpdate.
				publishProgress(leftMargin);
				sleep(15);// 1.5/100秒，适当改善滑动的速度
			}

			if (speed[0] > 0) {
				// Set from the background thread once the loop has reached an edge.
				isRightLayoutVisible = true;
			} else {
				isRightLayoutVisible = false;
			}
			return leftMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			leftLayoutParams.leftMargin = leftMargin[0];
			leftLayout.setLayoutParams(leftLayoutParams);
			unFocusBindView();
			invalidate();
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			leftLayoutParams.leftMargin = leftMargin;
			leftLayout.setLayoutParams(leftLayoutParams);
		}

		public int getCurrProgress() {
			if (mScroller.isFinished() == false) {
				if (mScroller.computeScrollOffset()) {
					return mScroller.getCurrX();
				}
			}
			return -1;
		}
	}
}
