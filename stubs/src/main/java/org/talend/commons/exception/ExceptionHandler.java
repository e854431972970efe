package org.talend.commons.exception;

/**
 * Stand-in for the host IDE's error reporting: writes to the standard error.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static void process(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void log(String message) {
        System.err.println(message);
    }
}
