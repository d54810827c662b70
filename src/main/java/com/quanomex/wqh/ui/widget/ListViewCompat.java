package com.quanomex.wqh.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quanomex.wqh.R;

/**
 * A ListView whose rows may slide sideways: the touches on a row go to its SlideView (the row
 * itself, or its child R.id.slideview) too, and while that slides the list neither scrolls nor
 * clicks.
 */
public class ListViewCompat extends ListView {
	private SlideView mFocusedItemView;

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Cleared on every down, so the row from an earlier touch never gets this one.
			mFocusedItemView = null;
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION) {
				View item = getChildAt(position - getFirstVisiblePosition());
				// findViewById may return null; the instanceof test below also covers that.
				View slideView = item instanceof SlideView ? item : item.findViewById(R.id.slideview);
				if (slideView instanceof SlideView) {
					mFocusedItemView = (SlideView) slideView;
				}
			}
		}
		// The row sees every event of the touch, down included. From the moment it reports a
		// slide, the list only gets a cancel.
		if (mFocusedItemView != null && mFocusedItemView.onRequireTouchEvent(event)) {
			// The list lets go of the touch: no pressed row, no click, no scroll.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
