/*
 * Turns a CREATE MATERIALIZED WINDOW statement into a table and three operators. A sequence
 * operator numbers each tuple of the source stream into an anonymous stream. One query operator
 * inserts every numbered tuple into the table. A second query operator deletes the rows that have
 * fallen out of the window. The table, its primary key and both queries all rely on one row
 * schema: the source fields followed by the long sequence field.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.SequenceTypecheckInfo;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CREATE [OUTPUT] MATERIALIZED WINDOW name AS stream [window]: a table holding the tuples of the
 * stream still in the window, which queries read as they read a table. The tuples are numbered
 * (in a field windowSequence, the primary key) by a sequence operator; a query operator inserts each,
 * and another deletes those before the first tuple of the oldest window that holds the newest
 * one: with SIZE n ADVANCE m TUPLES (m being n if not given), the windows open every m tuples and
 * hold n.
 */
public class SSQLCreateMaterializedWindow extends SSQLStatement {
    /** The field numbering the tuples. */
    private static final String SEQUENCE = "windowSequence";

    /**
     * The parsed statement, which gives the name, the source stream with its window, and the
     * storage method.
     */
    private final SSQLMaterializedWindowDefinition def;
    /**
     * Read only in modifyApp, where it picks the table's visibility, so makeOutputTable must be
     * called before modifyApp.
     */
    private boolean isOutput;

    public SSQLCreateMaterializedWindow(SSQLApplication app, SSQLMaterializedWindowDefinition def)
            throws SSQLException {
        this.def = def;
        // More than one window is rejected here, so modifyApp only ever looks at the window at
        // index 0.
        if (def.getSource().getWindows().size() > 1) {
            throw new SSQLException(Msg.format("Materialized window {0} can have only one window", def.getName()),
                    def.getSource().stream);
        }
    }

    public String getName() {
        return def.getName();
    }

    /**
     * Shares the window with the modules around this one.
     */
    public void makeOutputTable() {
        isOutput = true;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        SSQLStream source = def.getSource().stream;
        // An empty window list leaves window null, and the check below reports that as a missing
        // tuple window.
        Window window = def.getSource().getWindows().isEmpty() ? null : def.getSource().getWindows().get(0).getWindow();
        // Only an unpartitioned TUPLE window with a size is accepted, because the delete predicate
        // below is built from the size and advance alone.
        if (window == null || !Loc.equalsValue(window.getType(), WindowTypes.TUPLE) || window.getSize() == null
                || !window.getPartitionAttributes().isEmpty()) {
            throw new SSQLException(Msg.format("Materialized window {0} needs a window of a number of tuples",
                    def.getName()), source);
        }
        // The sequence field is appended after a copy of the source fields, so it is always the
        // last field of the row.
        List<Schema.Field> fields = new ArrayList<Schema.Field>(source.getSchema().fields());
        fields.add(Schema.createField(DataType.LONG, SEQUENCE));
        final Schema row = new Schema(null, fields);
        // The key indexes the sequence field alone and is the table's only index.
        TableIndex key = new IndexImpl(0, new Schema(null, row.getField(SEQUENCE)),
                IndexType.BTREE, true, this);
        LocatedString name = LocatedString.wrap(def.getName(), this);
        final ConcreteQueryTable table = new ConcreteQueryTable(app, name, "materialized window", row,
                def.getStorageMethod(), Collections.singletonList(key), TableVisibility.fromSharedExposed(isOutput, false),
                null);
        // the numbering starts again with the application, and so do the rows
        table.setTruncate(true);
        // Registers the table as the application's materialized window under the statement's name.
        new AppMaterializedWindow(app, name, table, null);
        app.addData(table);

        // This stream carries the full row schema, which lets the insert below copy every row
        // field by name from its input.
        Stream numbered = app.createAnonymousStream("window", this);
        numbered.setSchema(row);
        createOperator(app, "sequence", new SequenceTypecheckInfo(Collections.singletonList(source.getSchema()),
                LocatedString.wrap(SEQUENCE, this), StorageMethod.HEAP), source.getStream(app),
                numbered);
        // Inserts each numbered tuple as a whole row, with the IGNORE fail mode for a row whose
        // key is already present.
        createOperator(app, "query", op -> {
            List<TargetedSimpleExpr> values = new ArrayList<TargetedSimpleExpr>();
            for (Schema.Field f : row.getFields()) {
                values.add(new TupleFieldRef(inputHandle(op, 0), f).createNamedSimpleExpr(f.getName()));
            }
            return new TableWriteTypecheckInfo(null, table, QueryTypecheckInfo.WriteType.INSERT,
                    QueryTypecheckInfo.WriteFailMode.IGNORE, values, null, null, null, null, this);
        }, numbered, null);
        // The size and advance are pasted as text into an expression, and each is wrapped in
        // parentheses so the arithmetic binds as written.
        String size = "(" + window.getSize() + ")";
        // With no ADVANCE the advance equals the size, so the windows do not overlap.
        String advance = window.getAdvance() == null ? size : "(" + window.getAdvance() + ")";
        // Deletes the rows older than the first tuple of the oldest window that holds each new
        // tuple, using the same true/false flags that the DELETE statement passes.
        createOperator(app, "query", op -> {
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences("input", op.getInput(0));
            ctxt.addFieldReferences("row", table);
            // the first of the oldest window holding tuple n: the first multiple of the advance past n - size
            String first = "long((input." + SEQUENCE + " - " + size + " + " + advance + ") / " + advance + ") * " + advance;
            // Example: with size 5, advance 2 and input sequence 10, (10 - 5 + 2) / 2 = 3.5
            // becomes 3, and 3 * 2 = 6, so rows below 6 are deleted and 6 through 10 remain, five
            // rows. With size 5, no advance and sequence 7, (7 - 5 + 5) / 5 becomes 1, so rows
            // below 5 are deleted.
            return new TableQueryTypecheckInfo(null, table, ctxt.parse("row." + SEQUENCE + " < " + first),
                    OrderDefinition.NONE, true, false, null, false, null);
        }, numbered, null);
    }
}
