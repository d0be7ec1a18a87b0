/*
 * Request-code counter shared by the whole process.
 */
package com.ixlerel.dev470543.app722148;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of this process uses.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The increment is atomic, so each thread gets its own code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
