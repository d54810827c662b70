package com.quanomex.wqh.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class IBitmapUtils {

	/**
	 * Decodes the image file, halving its size as often as needed to keep it within
	 * maxNumOfPixels pixels and, while its shorter side stays at least minSideLength, as often as
	 * that allows. -1 leaves a bound out.
	 */
	public static Bitmap getBitmapFromPath(String path, int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image's bounds into options and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		int sampleSize = 1;
		// The long cast keeps a large width times height from overflowing int. Example: 4000x3000
		// with maxNumOfPixels 1000000 gives 12M, then 3M, then 750k, so sampleSize is 4. With
		// minSideLength 700, the side goes 1500, then 750, then 375, so it stops at 4.
		while ((maxNumOfPixels > 0 && (long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels)
				|| (minSideLength > 0 && Math.min(width, height) / (sampleSize * 2) >= minSideLength)) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// sampleSize is always a power of two, and each step halves both sides.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales the bitmap to exactly width by height pixels.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The bitmap as JPEG bytes, the form in which images are uploaded.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 of 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The file path of an image that the gallery picker returned as a content Uri.
	 */
	public static String getPathFromUri(Activity activity, Uri uri) {
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Column 0 is DATA, the only column asked for. The path stays null when there is
				// no cursor or no row.
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
