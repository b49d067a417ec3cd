package com.obnebex.novods;

/**
 * These are Message.what codes for the handler; the sender thread posts SUCCESS after each send
 * cycle.
 */
final class STATUS_CODE {
    public static final int SUCCESS = 1;
    public static final int FAIL = 2;
}
