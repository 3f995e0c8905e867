/*
 * Formats a crash as one line for the analytics library's uncaught-exception reporting, using only
 * the first stack frame.
 */
package com.elteza.muslim.others;

import com.google.analytics.tracking.android.ExceptionParser;

/**
 * Describes an uncaught exception for Analytics: class, message, where it was thrown (first
 * stack frame's class.method:line) and the thread, e.g.
 * "java.lang.NullPointerException: x at com.elteza.muslim.MainActivity.onCreate:120 {main}".
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String threadName, Throwable t) {
        // A null message is concatenated as "null".
        String s = t.getClass().getName() + ": " + t.getMessage();
        StackTraceElement[] trace = t.getStackTrace();
        // An empty trace drops the location part. A frame without line information gives a
        // negative line number.
        if (trace.length > 0)
            s += " at " + trace[0].getClassName() + "." + trace[0].getMethodName() + ":" + trace[0].getLineNumber();
        return s + " {" + threadName + "}";
    }
}
