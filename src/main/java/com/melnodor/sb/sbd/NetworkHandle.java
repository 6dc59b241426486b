/*
 * Describes what a server tracks for each client connection: its id and whether it is closed, with
 * a closed handle reporting the status it was closed with.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Status;

/**
 * The state a server keeps for one client connection.
 */
public interface NetworkHandle {
    ByteString getConnectionId();

    /** Closes the handle; only the first call has an effect. */
    void close(Status status);

    boolean isClosed();

    /**
     * @return the status given to {@link #close}, {@link Status#OK} while open
     */
    Status getStatus();
}
