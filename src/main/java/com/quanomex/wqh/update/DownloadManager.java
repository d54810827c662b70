/*
 * Shows a progress dialog that cannot be dismissed by back or outside taps, then streams the URL
 * on a worker thread into update.apk in the app's external files directory, posting each percent
 * step to the main thread. When the stream ends and Cancel was not pressed, the dialog closes and
 * the file goes to the package installer. A failure ends in a toast; a cancel ends silently.
 * showDownloadDialog must come first, since it creates the dialog and progress bar that download's
 * posted runnables use.
 */
package com.quanomex.wqh.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.quanomex.wqh.R;
import com.quanomex.wqh.utils.IToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's apk behind a progress dialog, then hands it to the installer.
 */
public class DownloadManager {
	private final Context mContext;
	private final String mDlUrl;
	/**
	 * Bound to the main looper, so runnables posted from the download thread may touch the dialog
	 * and progress bar.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog mDialog;
	private ProgressBar mProgress;
	/**
	 * Written by the Cancel button on the UI thread and read by the download loop on the worker
	 * thread; volatile makes the write visible there.
	 */
	private volatile boolean mCancelled;

	public DownloadManager(Context context, String dlUrl) {
		mContext = context;
		mDlUrl = dlUrl;
	}

	public void showDownloadDialog() {
		View view = View.inflate(mContext, R.layout.update_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(view)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The loop checks this before each read, so the download stops after the
						// current buffer.
						mCancelled = true;
					}
				}).setCancelable(false).create();
		mDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		final File apk = new File(mContext.getExternalFilesDir(null), "update.apk");
		boolean done = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mDlUrl).openConnection();
			final int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int read = 0;
			int count;
			while (!mCancelled && (count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				read += count;
				// The multiplication is done in long to avoid int overflow, e.g. 4096 of 8192
				// bytes gives 409600 / 8192 = 50. An unknown length (-1) shows 0.
				final int percent = length > 0 ? (int) (read * 100L / length) : 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setProgress(percent);
					}
				});
			}
			out.close();
			in.close();
			connection.disconnect();
			// A cancelled loop also ends normally, so cancellation must be checked here to keep
			// the installer from starting.
			done = !mCancelled;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean success = done;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDialog.dismiss();
				if (success) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} else if (!mCancelled) {
					IToastUtils.showMsg(mContext, "下载失败");
				}
			}
		});
	}
}
