/*
 * Holds static checks only; the private constructor keeps the class from being instantiated.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.util.Msg;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The checks of the SET list of UPDATE (and of ON DUPLICATE KEY UPDATE).
 */
public final class SSQLUpdateSetList {

    private SSQLUpdateSetList() {
    }

    /**
     * Each assignment must name a field of the table, at most once.
     */
    public static void checkSetList(SSQLTable table, List<TargetedSimpleExpr> setList) throws SSQLException {
        Schema schema = table.getSchema();
        Set<String> seen = new HashSet<String>();
        for (TargetedSimpleExpr e : setList) {
            String name = e.getNameString();
            // A table with no schema skips the field check, but duplicate assignments are still
            // refused.
            if (schema != null && !schema.hasField(name)) {
                throw new SSQLException(Msg.format("Table {0} has no field {1}", table.getName(), name), e);
            }
            // Example: SET a = 1, a = 2 fails at the second assignment.
            if (!seen.add(name)) {
                throw new SSQLException(Msg.format("Field {0} is set twice", name), e);
            }
        }
    }
}
