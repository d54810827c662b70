/*
 * Draws the 27 letters in equal horizontal bands down the view and maps the height of each touch
 * to a band. The listener hears a letter when the finger enters a new band, and lifting or
 * cancelling clears the highlight.
 */
package com.quanomex.wqh.chat.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A–Z and "#" letter bar beside a contact list; touching or dragging over a letter tells the
 * listener that letter.
 */
public class SideBar extends View {

	/**
	 * A–Z and "#", the values the contact list uses as sort letters.
	 */
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index of the letter under the finger, -1 when not touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Each letter gets an equal band. The text is 0.7 of the band's height, and its baseline
		// sits 0.8 of the way down the band.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setTextSize(singleHeight * 0.7f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			float yPos = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Finger height as a band index. With a height of 540 each of the 27 bands is 20 px, so y
		// = 45 gives 2.25, which truncates to 2, "C". An index outside 0 to 26 is ignored.
		int c = (int) (event.getY() / getHeight() * letters.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
		} else if (c != choose && c >= 0 && c < letters.length) {
			choose = c;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
			}
		}
		invalidate();
		// Takes every touch event, so this view keeps the whole gesture.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
