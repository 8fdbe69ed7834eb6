/*
 * Tagged info, warning and debug logging calls whose bodies are empty, so they output nothing.
 */
package com.apps.applockIND.utils;

public class AppLogger {


    public static void logInfo(String tag, String message) {
    }


    public static void logWarning(String tag, String message) {
    }


    public static void logDebug(String tag, String message) {
    }

}
