package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.StreamBaseException;

/**
 * Runnable which supports {@link StreamBaseException}.
 */
public interface ISBRunnable {
    /**
     * Used for completion tasks, which may throw StreamBaseException.
     */
    void run() throws StreamBaseException;
}
