/*
 * Cooperative stop request that a running job polls.
 */
package com.ixlerel.dev470543.app722148;

/**
 * Asks a running job (a cache map load or save) to stop; the job polls isCancelled.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
