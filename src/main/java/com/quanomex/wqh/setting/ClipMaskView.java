package com.quanomex.wqh.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the picture around the square that SettingClipPictureActivity cuts out of the screen as
 * the head image: side h/2, left (w - h/2)/2, top h/4. The square itself stays clear.
 */
public class ClipMaskView extends View {
	private final Paint mMaskPaint = new Paint();

	public ClipMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Black with alpha 0xaa, about two thirds opaque.
		mMaskPaint.setColor(0xaa000000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int side = height / 2;
		int left = (width - side) / 2;
		// E.g. 1080×1920: side 960, left 60, top 480. The four rects cover the rest without
		// overlap.
		int top = height / 4;
		canvas.drawRect(0, 0, width, top, mMaskPaint);
		canvas.drawRect(0, top + side, width, height, mMaskPaint);
		canvas.drawRect(0, top, left, top + side, mMaskPaint);
		canvas.drawRect(left + side, top, width, top + side, mMaskPaint);
	}
}
