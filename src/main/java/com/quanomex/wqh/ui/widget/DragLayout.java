/*
 * Stacks three children (top, middle, bottom) and lets the user drag the top or bottom one
 * vertically through a ViewDragHelper. Dragging either panel shifts the other two by the same
 * amount, so the stack moves as one. Releasing a panel may switch status, notify the listener and
 * smooth-slide to the open or closed position. showBottom records which of the two layouts
 * onLayout draws and gates touch interception.
 */
package com.quanomex.wqh.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 三段视图的上下拖拽布局
 * 
 */
public class DragLayout extends FrameLayout {
	/**
	 * Assigned from children 0, 1 and 2 in onFinishInflate, so the layout needs these three
	 * children in that order.
	 */
	private View topView;
	private View middleView;
	private View bottomView;
	private ViewDragHelper helper;
	int downY;
	int moveY;
	private int moveY2;
	private int downY2;
	private int downX2;
	private int moveX2;
	/**
	 * True after cmdClose, when the bottom panel sits at the top; read by onLayout and
	 * onInterceptTouchEvent.
	 */
	private boolean showBottom;
	/**
	 * Target top edge for drags and slides; set from getTop in onSizeChanged and reset to 0 on
	 * every layout.
	 */
	private int index;
	/**
	 * Starts null; comparing against it keeps each open or close callback from firing twice in a
	 * row.
	 */
	private Status status;
	private int screemHeight;
	private int topHeight;
	private int width;
	private int midHieght;
	private int lastY;
	private int lastX;

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragLayout(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		topView = this.getChildAt(0);
		middleView = this.getChildAt(1);
		bottomView = this.getChildAt(2);
	}

	private void init(Context context) {
		helper = ViewDragHelper.create(this, new DragCallBack());

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		System.out.println("onDraw");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		System.out.println("onMeasure");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sizes are captured here, and the panel heights come from their measured values, for use
		// in clamping and layout.
		screemHeight = this.getBottom();
		index = this.getTop();
		width = w;
		topHeight = topView.getMeasuredHeight();
		midHieght = middleView.getMeasuredHeight();
	}

	public class DragCallBack extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the top and bottom panels can be grabbed; the middle one only moves along.
			return child == topView || child == bottomView;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {

			// The top panel is held between the upper bound index and the lower bound screemHeight
			// - topHeight - midHieght - getTop(); for example getTop 0, screemHeight 1000,
			// topHeight 600 and midHieght 500 give the range -100 to 0, so a proposed -200 returns
			// -100.
			if (child == topView) {
				if (top >= index) {
					top = index;
				}
				if (top <= screemHeight - topHeight - midHieght - getTop()) {
					top = screemHeight - topHeight - midHieght - getTop();
				}
			}
			// The bottom panel may not move above index; downward moves pass unchanged.
			if (child == bottomView) {
				if (top <= index) {
					top = index;
				}

			}

			return top;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return super.getViewVerticalDragRange(child);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			// The other two panels are re-laid by the same dy, so the three stay stacked without
			// gaps.
			if (changedView == topView) {
				middleView.layout(0, middleView.getTop() + dy, width,
						middleView.getBottom() + dy);
				bottomView.layout(0, bottomView.getTop() + dy, width,
						bottomView.getBottom() + dy);
			} else if (bottomView == changedView) {
				topView.layout(0, topView.getTop() + dy, width,
						topView.getBottom() + dy);
				middleView.layout(0, middleView.getTop() + dy, width,
						middleView.getBottom() + dy);
			}
			super.onViewPositionChanged(changedView, left, top, dx, dy);
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			super.onViewReleased(releasedChild, xvel, yvel);
			// Releasing the top panel while moving up or still closes the stack if the middle
			// panel's top is above topHeight plus this view's top.
			if (releasedChild == topView && yvel <= 0) {
				if (middleView.getTop() < topHeight + getTop() && status != Status.Close) {
					status = Status.Close;
					if (listener != null)
						listener.onClose();
					cmdClose();
				}
			} else if (releasedChild == bottomView && yvel >= 0) {
				if (status != Status.Open) {
					if (yvel < 0) {
						return;
					}
					status = Status.Open;
					if (listener != null)
						listener.onOpen();
					cmdOpen();
				}
			}

		}
	}

	/**
	 * postInvalidateOnAnimation starts the computeScroll loop that drives the slide frame by
	 * frame.
	 */
	public void cmdOpen() {
		showBottom = false;
		helper.smoothSlideViewTo(topView, 0, index);
		ViewCompat.postInvalidateOnAnimation(this);

	}

	public void cmdClose() {
		showBottom = true;
		helper.smoothSlideViewTo(bottomView, 0, index);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		System.out.println("onLayout");
		// Reset on every layout, so drag targets are 0 in this view's coordinates from then on.
		index = 0;
		super.onLayout(changed, left, top, right, bottom);
		// With showBottom set (closed), the panels keep the closed stack: the bottom one at the top
		// and the other two above it.
		if (showBottom) {
			topView.layout(0, -topHeight - midHieght, width, -midHieght);
			middleView.layout(0, -midHieght, width, 0);
			bottomView.layout(0, 0, width, screemHeight);
		} else {
			// Open stack: with topHeight 300, midHieght 100 and screemHeight 1000, the top panel
			// spans 0 to 300, the middle 300 to 400 and the bottom 400 to 1400.
			topHeight = topView.getMeasuredHeight();
			topView.layout(0, 0, width, topHeight);
			middleView.layout(0, topHeight, width, topHeight + midHieght);
			bottomView.layout(0, topHeight + midHieght, width, topHeight + screemHeight
					+ midHieght);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			Math.abs(x - lastX);
			Math.abs(y - lastY);
			break;

		default:
			break;
		}
		lastX = x;
		lastY = y;
		// Every event goes to the helper; returning true keeps this view receiving the rest of the
		// gesture.
		helper.processTouchEvent(event);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY2 = (int) ev.getY();
			downX2 = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			moveY2 = (int) ev.getY();
			moveX2 = (int) ev.getX();
			break;
		}
		// Checks run only when closed or when the finger has moved down or not at all; for
		// example, down at 500 and move at 520 give -20 and pass.
		if (showBottom || downY2 - moveY2 <= 0) {
			int dx = Math.abs(downX2 - moveX2);
			int dy = Math.abs(downY2 - moveY2);
			// 纵向滑动为主时，不让父view拦截
			if (dx < dy) {
				requestDisallowInterceptTouchEvent(true);
			}
			// Leftward movement lets the helper decide; otherwise the down point moves to the
			// current point, so later checks measure from here.
			if (downX2 - moveX2 > 0) {
				flag = helper.shouldInterceptTouchEvent(ev);
			} else {
				downX2 = moveX2;
				downY2 = moveY2;
				flag = super.onInterceptTouchEvent(ev);
			}
		}
		return flag;
	}

	@Override
	public void computeScroll() {
		// continueSettling stays true while a slide is running, so each frame schedules the next.
		if (helper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public enum Status {
		Open, Close, Sliding;
	}

	/**
	 * Called from onViewReleased before the slide animation starts.
	 */
	public interface WebViewListener {
		void onOpen();

		void onClose();
	}

	private WebViewListener listener;

	/**
	 * May be left unset; both callbacks are null-checked before use.
	 */
	public void setListener(WebViewListener listener) {
		this.listener = listener;
	}

}
