/*
 * Adds to QueryTypecheckInfo the two sets of field values a table write needs: those of an
 * inserted row and those of an updated row. Each is null when the query never does that kind of
 * write, and subclasses decide how the values are built.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.runtime.AppQueryTable;

/**
 * The typecheck of a query that inserts or updates rows of a table.
 */
public abstract class WriteQueryTypecheckInfo extends QueryTypecheckInfo {

    protected WriteQueryTypecheckInfo(Schema[] outputSchemas, AppQueryTable qt) {
        super(outputSchemas, qt);
    }

    /**
     * @return the field values of an inserted row, or null
     */
    public abstract NamedSimpleExprBindings getInsertValues();

    /**
     * @return the field values of an updated row, or null
     */
    public abstract NamedSimpleExprBindings getUpdateValues();
}
