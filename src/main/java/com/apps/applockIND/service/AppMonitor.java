/*
 * Lifecycle contract for a monitor: start, stop and an enabled check.
 */
package com.apps.applockIND.service;

public interface AppMonitor {
    void start();
    void stop();
    boolean isEnabled();
}
