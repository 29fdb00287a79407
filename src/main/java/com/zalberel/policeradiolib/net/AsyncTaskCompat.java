/*
 * Starts an AsyncTask with plain execute below API level 11, and from there up on the shared
 * thread pool so tasks run in parallel.
 */
package com.zalberel.policeradiolib.net;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskCompat {

	@SuppressWarnings("unchecked")
	public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
		if (Build.VERSION.SDK_INT < 11) {
			task.execute(params);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

}
