/*
 * Wraps a failure of a sync-thread task, naming the task in the message.
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.runtime.ModuleRunnable;

/**
 * A task run by a module's sync thread failed.
 */
public class SyncThreadException extends EvalException {
    private static final long serialVersionUID = 1L;

    public SyncThreadException(ModuleRunnable task, Throwable cause) {
        // The message takes the cause's own message; a null cause gives the text "null", not an
        // exception.
        super("sync thread task " + task + " failed: " + (cause == null ? null : cause.getMessage()), cause);
    }
}
