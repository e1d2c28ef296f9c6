/*
 * Static front for a pluggable crash reporter: setup installs one implementation, and logException
 * and log forward to it, doing nothing until setup has been called.
 */
package com.quadeno.labankey;

public abstract class CrashLogger {

    private static CrashLogger instance;

    public static void setup(CrashLogger crashLogger) {
        instance = crashLogger;
    }

    public static void logException(Throwable t) {
        if (instance != null) {
            instance.logInternal(t);
        }
    }

    public static void log(String message) {
        if (instance != null) {
            instance.logInternal(message);
        }
    }

    protected abstract void logInternal(String message);
    protected abstract void logInternal(Throwable t);
}
