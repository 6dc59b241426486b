// Stand-in for the host platform's com.kabira.platform.KeyFieldValueRangeList (not served by any registry).
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds on key fields for a range query; a field may have a lower and an upper bound.
 */
public class KeyFieldValueRangeList {
    static final class Bound {
        final String field;
        final Object value;
        final KeyComparisonOperator op;

        Bound(String field, Object value, KeyComparisonOperator op) {
            this.field = field;
            this.value = value;
            this.op = op;
        }

        @Override
        public String toString() {
            return field + (op == KeyComparisonOperator.GTE ? " >= " : " <= ") + value;
        }
    }

    final List<Bound> bounds = new ArrayList<>();

    public void add(String fieldName, Object value, KeyComparisonOperator op) {
        bounds.add(new Bound(fieldName, value, op));
    }

    @Override
    public String toString() {
        return bounds.toString();
    }
}
