/*
 * Compiles a stream-driven UPDATE of a table into query operators. addQueryOperator first asks the
 * PredicateInspector to split the WHERE condition into one equality per primary-key field. If that
 * works, a single write operator updates the row with that key and checks the leftover predicate
 * on the row it finds. If the planner rejects the split, addMatchingRowsUpdate builds a table read
 * and a keyed update instead, chained by an anonymous stream. In every operator, expressions bound
 * to the statement's stream handle are rewritten onto the operator's own input handle inside the
 * createOperator callback.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE table USING stream SET assignments WHERE condition: changes the rows that meet the
 * condition for each tuple of the stream.
 */
public class SSQLUpdateStatement extends SSQLTableModifyStatement {

    /**
     * The SET list, bound against the statement stream's tuple handle and rewritten for whichever
     * write operator is built.
     */
    private final List<TargetedSimpleExpr> assignments;
    /**
     * The WHERE condition: split on the primary key in the keyed path, or applied whole by the
     * read in the matching-rows path.
     */
    private final CExpr where;

    public SSQLUpdateStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt,
            List<TargetedSimpleExpr> assignments, CExpr where) {
        super(table, stream, ctxt);
        this.assignments = assignments;
        this.where = where;
    }

    /**
     * Adds a query operator updating the row whose primary key the condition gives ({@code key =
     * value} for each key field; the rest of the condition is checked on the row found). Any other
     * condition updates every row that meets it: a read of the table gives the key of each such
     * row, and the update follows for each.
     */
    @Override
    protected void addQueryOperator(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        // With no output list there is no output schema (null); otherwise the schema is validated
        // from the output expressions.
        final Schema schema = outputs == null ? null : TypecheckInfo.createValidatedSchema(this, outputs, false);
        AppQueryTable qt = table.getTable();
        // Index 0 is used as the primary index, and its key schema fixes the order of keyFields,
        // which must line up with split.getFieldValues() below.
        TableIndex primary = qt.getIndexes().get(0);
        Schema keySchema = primary.getKeySchema();
        String[] keyFields = new String[keySchema.getFieldCount()];
        for (int i = 0; i < keyFields.length; ++i) {
            keyFields[i] = keySchema.getField(i).getName();
        }
        final PredicateInspector.EqSplit split;
        try {
            // For example, with key (id), the condition id = s.id AND status = 'x' yields the
            // value s.id for id and the remaining predicate status = 'x'. A condition that gives
            // no equality for some key field makes the planner throw.
            split = new PredicateInspector(where).splitEquality(primary, qt.getTupleHandle(), keyFields);
        } catch (QueryPlanner.PlanFailedException e) {
            // The return keeps the keyed operator from being added as well.
            addMatchingRowsUpdate(app, input, output, outputs, schema, keySchema);
            return;
        }
        final List<TargetedSimpleExpr> key = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < keyFields.length; ++i) {
            // Each key value is named after its key field so the write can match it to the primary
            // key, position for position.
            key.add(split.getFieldValues()[i].createNamedSimpleExpr(keyFields[i]));
        }
        // from is the handle the assignments, key and predicate were bound to; inside the
        // callback, to is the handle of operator input 0, onto which they are rewritten.
        final TupleHandle from = stream.getTupleHandle();
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            return new TableWriteTypecheckInfo(schema, qt, QueryTypecheckInfo.WriteType.UPDATE,
                    QueryTypecheckInfo.WriteFailMode.IGNORE, null, rewrite(assignments, from, to),
                    rewrite(key, from, to), rewrite(split.getRemainingPredicate(), from, to),
                    rewrite(outputs, from, to), this);
        }, input, output);
    }

    /**
     * Reads the rows meeting the condition into a stream of the input's fields and the row's key
     * (named apart from them), and updates the row of each of its tuples by that key.
     */
    private void addMatchingRowsUpdate(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs,
            final Schema schema, Schema keySchema) throws StreamBaseException {
        final AppQueryTable qt = table.getTable();
        final Schema inSchema = input.getSchema();
        final List<Schema.Field> rowFields = new ArrayList<Schema.Field>(inSchema.fields());
        final List<String> keyNames = new ArrayList<String>();
        for (Schema.Field f : keySchema.getFields()) {
            // Generated key names never clash with input fields or with each other, because
            // underscores are only prepended. If the input already has key_id, key field id
            // becomes _key_id; if that exists too, it becomes __key_id.
            String name = "key_" + f.getName();
            while (inSchema.hasField(name)) {
                name = "_" + name;
            }
            keyNames.add(name);
            rowFields.add(new Schema.Field(name, f.getCompleteDataType()));
        }
        // Input fields come first, then key fields, so key i sits at index
        // inSchema.getFieldCount() + i. For input (a, b) and key (id), the row is (a, b, key_id)
        // and the key is at index 2.
        final Schema rowSchema = new Schema(null, rowFields);
        // The anonymous stream carries one tuple per matching row from the read operator to the
        // update operator.
        Stream rows = app.createAnonymousStream("update", this);
        rows.setSchema(rowSchema);
        final TupleHandle from = stream.getTupleHandle();
        // The read operator copies each input field through unchanged and appends the matching
        // row's key fields, read through the table's tuple handle, under their generated names;
        // the whole WHERE condition is applied here.
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            List<TargetedExpr> targets = new ArrayList<TargetedExpr>();
            for (Schema.Field f : inSchema.getFields()) {
                targets.add(new TupleFieldRef(to, f).createNamedSimpleExpr(f.getName()));
            }
            for (int i = 0; i < keyNames.size(); ++i) {
                targets.add(new TupleFieldRef(qt.getTupleHandle(), keySchema.getField(i))
                        .createNamedSimpleExpr(keyNames.get(i)));
            }
            return new TableQueryTypecheckInfo(rowSchema, qt, rewrite(where, from, to), OrderDefinition.NONE,
                    false, false, targets, false, null);
        }, input, rows);
        // The update operator takes each key from its fixed position in the row tuple and renames
        // it back to the table's key field name. Because rows begins with the input's fields under
        // the same names, the assignments and outputs can be rewritten onto it. No remaining
        // predicate is passed, because the read has already applied the condition.
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            List<TargetedSimpleExpr> key = new ArrayList<TargetedSimpleExpr>();
            for (int i = 0; i < keyNames.size(); ++i) {
                key.add(new TupleFieldRef(to, rowSchema.getField(inSchema.getFieldCount() + i))
                        .createNamedSimpleExpr(keySchema.getField(i).getName()));
            }
            return new TableWriteTypecheckInfo(schema, qt, QueryTypecheckInfo.WriteType.UPDATE,
                    QueryTypecheckInfo.WriteFailMode.IGNORE, null, rewrite(assignments, from, to), key, null,
                    rewrite(outputs, from, to), this);
        }, rows, output);
    }

    @Override
    protected String describe() {
        return "UPDATE";
    }
}
