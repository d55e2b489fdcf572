// Stand-in for Google Analytics (Play services), whose service can't be had here: trackers accept the hits the app builds
// and write them to the Android log (tag "GAv4").
// getDescription gives "ExceptionClass (@Class:method:line) {threadName}" from the exception's root cause.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement e = trace[0];
            String className = e.getClassName();
            sb.append(" (@").append(className.substring(className.lastIndexOf('.') + 1)).append(':')
                    .append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
        }
        if (threadName != null)
            sb.append(" {").append(threadName).append('}');
        return sb.toString();
    }
}
