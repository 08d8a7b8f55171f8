/*
 * Static logging wrapper over android.util.Log that prefixes every tag with Perk_ and filters
 * messages by one process-wide level. Info, warning and debug calls log only when the current
 * level's number is at least their own, so the default ERROR level suppresses all three, while e
 * always logs. logErrorOrThrow logs as an error but throws instead when the level is ASSERTION.
 */
package com.jalsafen.util;

import android.support.annotation.NonNull;
import android.util.Log;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class PerkLogger {

    @Keep
    @KeepName
    public enum LogLevel {
        /**
         * Higher numbers enable more output; e.g. at INFO (2) warnings and info messages log but
         * DEGUG (3) messages do not, and at ASSERTION (4) all of them log.
         */
        ERROR(0),
        WARNING(1),
        INFO(2),
        DEGUG(3),
        ASSERTION(4);

        public int level;

        LogLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Shared by all callers and threads; setLogLevel changes it for the whole process.
     */
    private static LogLevel logLevel = LogLevel.ERROR;

    @NonNull
    private static String prefixTag(@NonNull String tag) {
        return "Perk_" + tag;
    }

    public static void logErrorOrThrow(@NonNull String tag, String message) {
        logErrorOrThrow(tag, message, null);
    }

    // Logs an error, or throws when the log level is ASSERTION
    public static void logErrorOrThrow(@NonNull String tag, String message, Throwable throwable) {
        // The RuntimeException carries the given throwable as its cause, and nothing is logged in
        // this case.
        if (LogLevel.ASSERTION == logLevel) {
            throw new RuntimeException(message, throwable);
        }

        Log.e(prefixTag(tag), message, throwable);
    }

    public static void i(@NonNull String tag, String message) {
        i(tag, message, null);
    }

    public static void i(@NonNull String tag, String message, Throwable throwable) {
        if (LogLevel.INFO.level <= logLevel.level) {
            Log.i(prefixTag(tag), message, throwable);
        }
    }

    public static void w(@NonNull String tag, String message) {
        w(tag, message, null);
    }

    public static void w(@NonNull String tag, String message, Throwable throwable) {
        if (LogLevel.WARNING.level <= logLevel.level) {
            Log.w(prefixTag(tag), message, throwable);
        }
    }

    public static void d(@NonNull String tag, String message) {
        d(tag, message, null);
    }

    public static void d(@NonNull String tag, String message, Throwable throwable) {
        if (LogLevel.DEGUG.level <= logLevel.level) {
            Log.d(prefixTag(tag), message, throwable);
        }
    }

    public static void e(@NonNull String tag, String message) {
        e(tag, message, null);
    }

    public static void e(@NonNull String tag, String message, Throwable throwable) {
        Log.e(prefixTag(tag), message, throwable);
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel logLevel) {
        PerkLogger.logLevel = logLevel;
    }
}
