// Stand-in for the host platform's com.tibco.ep.dtm.ha.HighAvailabilityException (not served by any registry).
package com.tibco.ep.dtm.ha;

/**
 * A high-availability configuration request that cannot be met.
 */
public class HighAvailabilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message) {
        super(message);
    }
}
