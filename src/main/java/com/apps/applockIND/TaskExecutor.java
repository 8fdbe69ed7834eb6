/*
 * Runs an AsyncTask on the shared thread pool, so several tasks can run at once rather than one
 * after another.
 */
package com.apps.applockIND;

import android.os.AsyncTask;

public class TaskExecutor {
    TaskExecutor() {
    }

    public static <Params, Progress, Result> void executeInParallel(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
