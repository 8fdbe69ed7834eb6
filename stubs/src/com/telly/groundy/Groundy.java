package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the Groundy library, which no registry here serves, written from the app's calls.
 * A request names a GroundyTask class, its arguments and its callback objects; queueUsing runs the
 * task's doInBackground on one background thread shared by all requests, one task at a time in
 * queue order (no Service).
 *
 * Callback convention: every callback object that has a public method
 * {@code onTaskEvent(String event, Bundle data)} is called on the main thread with
 * - SUCCESS, FAILURE or CANCELLED and the TaskResult's values, once doInBackground returns
 *   (an exception thrown out of doInBackground counts as FAILURE with no values);
 * - PROGRESS and a copy of the Bundle given to updateProgress, the percentage added as int
 *   "PROGRESS".
 * Objects without that method are skipped.
 */
public class Groundy {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CANCELLED = "CANCELLED";
    public static final String PROGRESS = "PROGRESS";

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "groundy");
        thread.setDaemon(true);
        return thread;
    });

    private final Class<? extends GroundyTask> taskClass;
    private final Bundle args = new Bundle();
    private final List<Object> callbacks = new ArrayList<>();

    private Groundy(Class<? extends GroundyTask> taskClass) {
        this.taskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> taskClass) {
        return new Groundy(taskClass);
    }

    public Groundy callback(Object... handlers) {
        callbacks.addAll(Arrays.asList(handlers));
        return this;
    }

    public Groundy arg(String key, long value) {
        args.putLong(key, value);
        return this;
    }

    public Groundy arg(String key, String value) {
        args.putString(key, value);
        return this;
    }

    /**
     * Queues a new instance of the task. Cancelling the returned Future makes the task's
     * isQuitting() true (a task cancelled before it starts never runs and reports nothing).
     */
    public Future<?> queueUsing(Context context) {
        GroundyTask task;
        try {
            task = taskClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + taskClass, e);
        }
        FutureTask<Void> future = new FutureTask<>(task::run, null);
        task.init(context.getApplicationContext(), new Bundle(args), new ArrayList<>(callbacks), future);
        QUEUE.execute(future);
        return future;
    }
}
