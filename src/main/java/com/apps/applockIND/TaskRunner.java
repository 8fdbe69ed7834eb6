package com.apps.applockIND;

import android.os.AsyncTask;

public class TaskRunner {

    /**
     * Runs the task on the shared thread pool through TaskExecutor.
     */
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        TaskExecutor.executeInParallel(task, params);
    }
}
