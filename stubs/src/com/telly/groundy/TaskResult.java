package com.telly.groundy;

import android.os.Bundle;

/**
 * Part of the Groundy stand-in (see Groundy): the outcome of a GroundyTask (SUCCESS, FAILURE or
 * CANCELLED) and the values handed on to the callbacks.
 */
public class TaskResult {
    final String event;
    final Bundle data = new Bundle();

    TaskResult(String event) {
        this.event = event;
    }

    public TaskResult add(String key, long value) {
        data.putLong(key, value);
        return this;
    }

    public TaskResult add(String key, String value) {
        data.putString(key, value);
        return this;
    }
}
