// Stand-in for the host platform's com.kabira.platform.highavailability.PartitionNotFound (not served by any registry).
package com.kabira.platform.highavailability;

/**
 * No partition of the given name.
 */
public class PartitionNotFound extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PartitionNotFound(String message) {
        super(message);
    }
}
