/*
 * Runs a queued task's doInBackground on Groundy's background thread, turning a RuntimeException
 * into FAILURE, then posts the event and Bundle to the main thread, where each callback with a
 * public onTaskEvent(String, Bundle) is invoked reflectively; init must come before run.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Part of the Groundy stand-in (see Groundy for the callback convention): a task that runs
 * doInBackground on Groundy's background thread and reports to its callbacks on the main thread.
 */
public abstract class GroundyTask {
    private Context context;
    private Bundle args;
    private List<Object> callbacks;
    private Future<?> future;

    protected abstract TaskResult doInBackground();

    void init(Context context, Bundle args, List<Object> callbacks, Future<?> future) {
        this.context = context;
        this.args = args;
        this.callbacks = callbacks;
        this.future = future;
    }

    void run() {
        TaskResult result;
        try {
            result = doInBackground();
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = failed();
        }
        deliver(result.event, result.data);
    }

    protected Context getContext() {
        return context;
    }

    protected long getLongArg(String key, long defaultValue) {
        return args.getLong(key, defaultValue);
    }

    protected String getStringArg(String key) {
        return args.getString(key);
    }

    protected TaskResult succeeded() {
        return new TaskResult(Groundy.SUCCESS);
    }

    protected TaskResult failed() {
        return new TaskResult(Groundy.FAILURE);
    }

    protected TaskResult cancelled() {
        return new TaskResult(Groundy.CANCELLED);
    }

    /** True once the Future returned by Groundy.queueUsing has been cancelled. */
    protected boolean isQuitting() {
        return future.isCancelled();
    }

    protected void updateProgress(int progress, Bundle extraData) {
        Bundle data = extraData == null ? new Bundle() : new Bundle(extraData);
        data.putInt(Groundy.PROGRESS, progress);
        deliver(Groundy.PROGRESS, data);
    }

    private void deliver(String event, Bundle data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object callback : callbacks) {
                Method method;
                try {
                    method = callback.getClass().getMethod("onTaskEvent", String.class, Bundle.class);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                try {
                    // The callback's class need not be public, such as ATApplication.LockObject.
                    method.setAccessible(true);
                    method.invoke(callback, event, data);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        });
    }
}
