// Stand-in for Google Analytics v3's ExceptionReporter: it sends nothing and hands the exception to
// the handler it wraps. Nothing here installs it, so MainActivity's instanceof check stays false.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Thread.UncaughtExceptionHandler original) {
        this.original = original;
    }

    /**
     * This stub drops the parser, whereas the real reporter uses it to describe exceptions it
     * sends.
     */
    public void setExceptionParser(ExceptionParser parser) {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (original != null)
            original.uncaughtException(t, e);
    }
}
