/*
 * Builds a runnable query over one runtime table from a predicate string. prepare configures a
 * PreparedQueryGen for the table with no limit and no order, adds the predicate if there is one,
 * generates a RuntimePreparedQuery subclass and instantiates it reflectively with the table and
 * the argument schema.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.qt.gen.PreparedQueryGen;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Prepares queries over one runtime table: generates, compiles and instantiates the query class.
 */
public class PreparedQueryFactory {
    private final RuntimeTable table;

    public PreparedQueryFactory(RuntimeTable table) {
        this.table = table;
    }

    /**
     * @param predicate the condition on the rows (fields of the table, and of the arguments as
     *            input.name); null or empty for every row
     * @param argSchema the schema of the argument tuple; null for none
     * @return a query returning every matching row of the table
     */
    public PreparedQuery prepare(String predicate, Schema argSchema, QueryTypecheckInfo.QueryScope queryScope)
            throws StreamBaseException {
        // A missing argument schema becomes the empty schema, and that same value goes to both the
        // generator and the constructor, so the two agree on the argument tuple.
        Schema args = argSchema == null ? Schema.EMPTY_SCHEMA : argSchema;
        PreparedQueryGen gen = new PreparedQueryGen(TypecheckEnv.getBuiltinTypecheckEnv(),
                                                    table.getPlannableTable(), queryScope)
                .setArgs(args)
                .setLimit(PreparedQueryGen.NO_LIMIT)
                .setOrder(OrderDefinition.NONE)
                .setDTMTable(table);
        if (!Util.isEmpty(predicate)) {
            try {
                // A predicate that setPredicate rejects surfaces as ExprException and is rewrapped
                // with the predicate text and the table path, so the caller sees which query
                // failed.
                gen.setPredicate(predicate);
            } catch (ExprException e) {
                throw new StreamBaseException(Msg.format("Invalid predicate {0} on table {1}",
                                                         predicate, table.getPath()), e);
            }
        }
        Class<? extends RuntimePreparedQuery> clazz = gen.generate();
        try {
            // The generated class needs a public constructor taking exactly (RuntimeTable,
            // Schema); a missing constructor or one that throws arrives as a
            // ReflectiveOperationException and is reported as a StreamBaseException.
            return clazz.getConstructor(RuntimeTable.class, Schema.class).newInstance(table, args);
        } catch (ReflectiveOperationException e) {
            throw new StreamBaseException(Msg.format("Cannot create the query on table {0}", table.getPath()), e);
        }
    }
}
