package com.melnodor.sb;

/**
 * A scheduled task that can be cancelled before it runs.
 */
public interface Cancellable {
    /**
     * Cancels the task; it does not run if it has not started yet.
     */
    void cancel();
}
