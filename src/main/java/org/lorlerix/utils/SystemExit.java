package org.lorlerix.utils;

import java.util.function.IntConsumer;

/**
 * Ends the process with a status code, through a hook that tests can replace.
 */
public final class SystemExit {

    /**
     * Volatile, so a handler a test sets on one thread is seen by the thread that exits.
     */
    private static volatile IntConsumer exitHandler = System::exit;

    private SystemExit() {
    }

    public static void exit(StatusCode code) {
        exitHandler.accept(code.getValue());
    }

    /** Replaces the exit hook; null restores {@code System.exit}. */
    public static void setExitHandler(IntConsumer handler) {
        exitHandler = handler == null ? System::exit : handler;
    }
}
