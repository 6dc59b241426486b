package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Location;

/**
 * A table named in a statement, under its name or an alias.
 */
public class SSQLTable extends SSQLAliasedTupleItem {

    private final AppQueryTable table;

    public SSQLTable(AppQueryTable table, String alias, Location location) {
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
}
