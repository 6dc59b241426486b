/*
 * Wraps a query table of the application as a named item of a statement, taking its schema and
 * handle from the table. It also resolves an ORDER BY against the table's fields.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * A table named in a statement, under its name or an alias.
 */
public class SSQLTable extends SSQLAliasedTupleItem {

    private final AppQueryTable table;

    public SSQLTable(AppQueryTable table, String alias, Location location) {
        // NO_ALIAS counts as no alias, so the name then falls back to the table's own name.
        super(alias == null || alias.equals(AppQueryTable.NO_ALIAS) ? null : alias, location);
        this.table = table;
    }

    public AppQueryTable getTable() {
        return table;
    }

    @Override
    public String getName() {
        return getAlias() != null ? getAlias() : table.getName();
    }

    @Override
    public Schema getSchema() {
        return table.getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return table.getTupleHandle();
    }

    /**
     * @return the order (null for none) with its fields named as the rows name them: a field
     *         qualified by the name of this table stands for the bare one
     * @throws SSQLException at where, if a field is none of the table's
     */
    public OrderDefinition resolveOrder(OrderDefinition order, LocatedItem where) throws SSQLException {
        if (order == null) {
            return null;
        }
        OrderDefinition.OrderElement[] elements = order.getElements();
        for (int i = 0; i < elements.length; ++i) {
            String field = elements[i].getField();
            // Example: for a table named t, the field "t.price" becomes "price" with the same
            // direction, while "u.price" is kept and checked as written.
            if (field.startsWith(getName() + ".")) {
                field = field.substring(getName().length() + 1);
                elements[i] = new OrderDefinition.OrderElement(field, elements[i].getDirection());
            }
            // Metadata elements are not fields of the schema, so they skip the field check.
            if (!elements[i].isMetadata() && !getSchema().hasField(field)) {
                // The error is located at where, the item the caller passes, rather than at the
                // table.
                throw new SSQLException(Msg.format("ORDER BY {0}: table {1} has no such field",
                        order.getElements()[i].getField(), getName()), where);
            }
        }
        // A new definition is built from the resolved elements.
        return new OrderDefinition(elements);
    }
}
