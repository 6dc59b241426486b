// Stand-in for the host platform's com.kabira.platform.KeyComparisonOperator (not served by any registry).
package com.kabira.platform;

/**
 * Bound of a range query on one key field.
 */
public enum KeyComparisonOperator {
    /** The field is greater than or equal to the value. */
    GTE,
    /** The field is less than or equal to the value. */
    LTE;

    boolean accepts(int comparison) {
        return this == GTE ? comparison >= 0 : comparison <= 0;
    }
}
