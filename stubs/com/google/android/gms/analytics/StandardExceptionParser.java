/*
 * Stand-in for Google Analytics (Google Play services, not served by any registry):
 * StandardExceptionParser, a short description of an exception for an exception hit.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    private final Collection<String> additionalPackages;

    /**
     * additionalPackages name the packages whose stack frames the description prefers; with null
     * it uses the top frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        this.additionalPackages = additionalPackages;
    }

    /**
     * "ExceptionClass (@Class:method:line) {threadName}", for the root cause of the throwable.
     */
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement frame = pickFrame(cause.getStackTrace());
        if (frame != null) {
            String className = frame.getClassName();
            description.append(" (@")
                    .append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber())
                    .append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private StackTraceElement pickFrame(StackTraceElement[] frames) {
        if (frames.length == 0) {
            return null;
        }
        if (additionalPackages != null) {
            for (StackTraceElement frame : frames) {
                for (String pkg : additionalPackages) {
                    if (frame.getClassName().startsWith(pkg)) {
                        return frame;
                    }
                }
            }
        }
        return frames[0];
    }
}
