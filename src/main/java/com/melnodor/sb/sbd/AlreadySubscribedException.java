/*
 * Reports an attempt to subscribe a logical name to one stream while it is already subscribed to
 * another.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * A connection subscribed under a logical name already used for another stream.
 */
public class AlreadySubscribedException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AlreadySubscribedException(String logicalPath, String existingStream, String requestedStream) {
        // The message names the logical path, the stream it is on and the stream that was refused.
        super(Msg.format("{0} is already subscribed to stream {1}; unable to subscribe it to stream {2}",
            logicalPath, existingStream, requestedStream));
    }
}
