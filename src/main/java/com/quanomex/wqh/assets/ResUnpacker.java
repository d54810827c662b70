package com.quanomex.wqh.assets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanomex.wqh.BangApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens databases that ship in the app's assets.
 */
public class ResUnpacker {

	/**
	 * Copies the asset database into the app's database folder the first time, then opens the
	 * copy with the given SQLiteDatabase open flags.
	 */
	public static SQLiteDatabase getDatabase(String asset, int flags) {
		Context context = BangApplication.getAppContext();
		File file = context.getDatabasePath(asset);
		// Only existence is checked, so once copied, the file is kept even if the asset later
		// changes.
		if (!file.exists()) {
			// The database folder does not exist before the app's first database.
			file.getParentFile().mkdirs();
			File part = new File(file.getPath() + ".part");
			try {
				InputStream in = context.getAssets().open(asset);
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				// A failed copy leaves only the .part file, which the next attempt overwrites.
				throw new RuntimeException(e);
			}
			// Renamed only when complete, so a broken copy is never taken for the database.
			part.renameTo(file);
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, flags);
	}
}
