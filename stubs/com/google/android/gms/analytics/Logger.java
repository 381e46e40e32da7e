/*
 * Stand-in for Google Analytics (Google Play services, not served by any registry): Logger, the
 * level of the analytics' own log messages.
 */
package com.google.android.gms.analytics;

public class Logger {

    public static class LogLevel {
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    private int logLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** Whether messages of the given level are logged. */
    boolean isLoggable(int level) {
        return level >= logLevel;
    }
}
