/*
 * Writes to Android logcat only when the process-wide logLevel is high enough: a message passes
 * when the current level's enum ordinal is at least the ordinal of the message's own level.
 */
package com.lorrovan.sdk;

import android.util.Log;

class Logger {

    /**
     * Shared by all callers; setLogLevel changes it for every later log call.
     */
    static Lorrovan.LogLevel logLevel = Lorrovan.LogLevel.LOG_LEVEL_INFO;

    static Lorrovan.LogLevel getLogLevel() {
        return logLevel;
    }

    static void setLogLevel(Lorrovan.LogLevel level) {
        logLevel = level;
    }

    static void logError(String tag, String message) {
        // The check relies on the declaration order of the Lorrovan.LogLevel constants, not on
        // their names.
        if (getLogLevel().ordinal() >= Lorrovan.LogLevel.LOG_LEVEL_ERROR.ordinal()) {
            Log.e(tag, message);
        }
    }

    static void logInfo(String tag, String message) {
        if (getLogLevel().ordinal() >= Lorrovan.LogLevel.LOG_LEVEL_INFO.ordinal()) {
            Log.i(tag, message);
        }
    }

}
