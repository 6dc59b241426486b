/*
 * Shared base for the insert and replace statements. The constructor checks the column list
 * against the select's targets and against the table's schema. addQueryOperator routes the select
 * into an anonymous stream that feeds a query operator, which writes each tuple as a table row.
 * Subclasses choose the write-fail mode and may supply update assignments. Those assignments and
 * any returned outputs are rewritten from the select's handle and the statement's stream handle
 * onto the operator's own input handle.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * INSERT or REPLACE INTO table [(columns)] SELECT ...: writes a row made of the select's targets
 * (in the order of the columns if given, else by name) for each tuple of the select's stream.
 */
public abstract class SSQLAbstractInsertStatement extends SSQLTableModifyStatement {

    protected final List<String> columns;
    protected final SSQLAbstractSelect input;
    protected final List<TargetedExpr> values;

    protected SSQLAbstractInsertStatement(AST location, SSQLTable table, List<String> columns,
            SSQLAbstractSelect input, List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException {
        super(table, input.getStream(), returningCtxt);
        setLocation(location);
        // The columns are copied, so later changes to the caller's list do not alter the
        // statement. Null becomes an empty list, which means fields are matched by target name.
        this.columns = columns == null ? Collections.<String>emptyList() : new ArrayList<String>(columns);
        this.input = input;
        this.values = target;
        Schema row = table.getSchema();
        // A column list must pair one-to-one with the targets: naming (a, b) with a select of
        // three values fails here. With no column list, any number of targets is accepted.
        if (!this.columns.isEmpty() && this.columns.size() != target.size()) {
            throw new SSQLException(Msg.format("{0} columns are named, but the select gives {1} values",
                    this.columns.size(), target.size()), LocUtil.fromAST(location));
        }
        // Each written field must exist in the table, named either by the column in the same
        // position or by the target's own name. When the table has no schema yet, no name is
        // checked.
        for (int i = 0; i < target.size(); ++i) {
            String name = this.columns.isEmpty() ? target.get(i).getNameString() : this.columns.get(i);
            if (row != null && !row.hasField(name)) {
                throw new SSQLException(Msg.format("Table {0} has no field {1}", table.getName(), name),
                        target.get(i));
            }
        }
    }

    /**
     * @return what happens when a row of the same primary key is in the table already
     */
    protected abstract QueryTypecheckInfo.WriteFailMode getWriteFailMode();

    /**
     * @return the assignments to the row of the same primary key, or null
     */
    protected List<TargetedSimpleExpr> getUpdateValues() {
        // Subclasses that return a list have it rewritten onto the operator's input handle in
        // addQueryOperator, in the same way as the outputs.
        return null;
    }

    /**
     * Builds the select into an intermediate stream, and a query operator writing a row made of
     * its fields for each of its tuples.
     */
    @Override
    protected void addQueryOperator(SSQLApplication app, Stream in, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        // When there are no returned outputs, the operator gets a null output schema.
        final Schema schema = outputs == null ? null : TypecheckInfo.createValidatedSchema(this, outputs, false);
        final Schema rowSchema = input.getOutputSchema();
        // The select writes into this anonymous stream, whose name starts with insert_, and the
        // query operator reads from it. The stream's schema is the select's output schema.
        Stream rows = app.createAnonymousStream("insert", this);
        rows.setSchema(rowSchema);
        input.modifyApp(app, rows);
        // Expressions can refer to the select's output through inter or to the statement's stream
        // through from. Both are rewritten to the operator's input handle to, inter first and then
        // from.
        final TupleHandle inter = input.getInputHandle();
        final TupleHandle from = stream.getTupleHandle();
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            List<TargetedSimpleExpr> row = new ArrayList<TargetedSimpleExpr>();
            // One assignment per field of the select's output, in field order. Field i goes to
            // columns.get(i) when a column list was given, otherwise to the table field with the
            // same name.
            for (int i = 0; i < rowSchema.getFieldCount(); ++i) {
                Schema.Field f = rowSchema.getField(i);
                row.add(new TupleFieldRef(to, f).createNamedSimpleExpr(columns.isEmpty() ? f.getName() : columns.get(i)));
            }
            // The write type is always INSERT; what happens on a key conflict comes from
            // getWriteFailMode, and the two null arguments are passed through as given.
            return new TableWriteTypecheckInfo(schema, table.getTable(), QueryTypecheckInfo.WriteType.INSERT,
                    getWriteFailMode(), row, rewrite(rewrite(getUpdateValues(), inter, to), from, to), null, null,
                    rewrite(rewrite(outputs, inter, to), from, to), this);
        }, rows, output);
    }
}
