package com.quanomex.wqh.utils;

import android.os.AsyncTask;

/**
 * The app's background task: doInBackground runs off the UI thread, onPreExecute and
 * onPostExecute on it, as execute(Params...) starts it.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
}
