package com.quanomex.wqh;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AppUtils {

	/**
	 * Maps a JSON response onto a bean whose public fields carry the JSON keys.
	 */
	public static <T> T getBean(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}

	/**
	 * Turns the toString form of a map, e.g. "{id=3.0, title=Lesson}" (what an untyped Object
	 * field holds after Gson has read a JSON object), back into JSON text. Every value becomes a
	 * JSON string; Gson reads "3.0" back into an int field.
	 */
	public static String string2Json(String str) {
		JsonObject json = new JsonObject();
		String body = str.trim();
		// Strips the outer braces, so str must start with "{" and end with "}"; "{}" gives "{}".
		body = body.substring(1, body.length() - 1);
		if (body.length() > 0) {
			// A pair starts after ", " followed by a key and "="; a value may itself hold ", ".
			for (String pair : body.split(", (?=\\w+=)")) {
				// Splits at the first '=', so a value may itself contain '='.
				int index = pair.indexOf('=');
				json.addProperty(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return json.toString();
	}

	/**
	 * Sizes the view to the given width and a height that keeps the standardWidth:standardHeight
	 * ratio, rounded to the nearest pixel.
	 */
	public static void setViewHeight(View view, int width, float standardWidth, float standardHeight) {
		ViewGroup.LayoutParams vp = view.getLayoutParams();
		vp.width = width;
		// Adding 0.5 before the cast rounds to nearest, e.g. width 1080 at 4:3 gives 1080 / 4 * 3
		// = 810.
		vp.height = (int) (width / standardWidth * standardHeight + 0.5);
		view.setLayoutParams(vp);
	}
}
