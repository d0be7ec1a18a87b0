/*
 * Cancellation flag shared between threads: volatile, so a cancel on one thread is seen by the
 * next isCancelled on another, and it never resets.
 */
package com.ixlerel.dev470543.app722148;

/**
 * A CancelSignal that one thread sets and another reads.
 */
public class BasicCancelSignal implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
