/*
 * Pairs each process outcome with the integer that SystemExit hands to its exit hook through
 * getValue.
 */
package org.lorlerix.utils;

/**
 * The process exit codes.
 */
public enum StatusCode {
    SUCCESS(0),
    ERROR(1),
    PRE_STEP_FAILURE(2);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
