// Stand-in for the host platform's com.kabira.platform.KeyOrderedBy (not served by any registry).
package com.kabira.platform;

/**
 * Order of the results of a query over an ordered key.
 */
public enum KeyOrderedBy {
    ASCENDING,
    DESCENDING
}
