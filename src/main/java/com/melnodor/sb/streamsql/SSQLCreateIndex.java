/*
 * Adds a secondary index to a table, after checking that the table is a QueryTableImpl with a
 * schema and turning the optional method name into an IndexType.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.QueryTableImpl;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE INDEX name ON table [USING method] (fields): a secondary index of a table declared
 * before; the method (HASH or BTREE) defaults to BTREE.
 */
public class SSQLCreateIndex extends SSQLStatement {

    private final LocatedString name;
    private final SSQLTable table;
    private final String method;
    private final List<LocatedString> fields;

    public SSQLCreateIndex(LocatedString name, SSQLTable table, String method, List<LocatedString> fields) {
        this.name = name;
        this.table = table;
        this.method = method;
        this.fields = new ArrayList<LocatedString>(fields);
        setLocation(name.getLocation());
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        AppQueryTable t = table.getTable();
        // Only a QueryTableImpl with a known schema can hold the index, so any other table type,
        // or a table without a schema, fails with the index's name as location.
        if (!(t instanceof QueryTableImpl) || t.getSchema() == null) {
            throw new SSQLException(Msg.format("Table {0} can not be given index {1}", table.getName(), name), name);
        }
        IndexType type = IndexType.BTREE;
        if (method != null) {
            // A method name that maps to no IndexType, or that maps to NONE, is rejected.
            type = Util.extractEnum(IndexType.class, LocatedString.wrap(method, name));
            if (type == null || type == IndexType.NONE) {
                throw new SSQLException(Msg.format("Unknown index method {0}", method), name);
            }
        }
        QueryTableImpl qt = (QueryTableImpl) t;
        // The index is given the table's current index count as its position; for example, with 2
        // indexes already present, the new one gets 2.
        TableIndex index = TableSchema.makeIndex(t.getSchema(), fields, type, qt.getIndexes().size(), true,
                app.newExprContext());
        qt.addIndex(index);
    }
}
