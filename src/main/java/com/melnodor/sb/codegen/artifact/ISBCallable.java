package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.StreamBaseException;

/** Like a {@link java.util.concurrent.Callable}, but supports exceptions specified in the SB API */
interface ISBCallable<T> {
    /**
     * Builds one artifact; the result goes to the task's post-processor.
     */
    T call() throws StreamBaseException;
}
