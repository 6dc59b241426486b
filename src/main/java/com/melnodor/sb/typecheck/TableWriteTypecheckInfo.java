/*
 * Checks and prepares a query that writes one table row by primary key, all at construction, and
 * then answers code generation from the stored results. The constructor completes the insert and
 * update values to one value per table field, checking each field name and type. It then picks the
 * primary key values, in key-field order, from the key list or, failing that, from the insert
 * list, and any missing name, type or key value throws TypecheckException. getPlan wraps the key
 * values in a plan that looks the row up through the table's primary key updater, with the
 * optional predicate. WriteQueryGen takes this object to generate the write, and nothing here
 * changes after construction.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.WriteQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The typecheck of a query operator that writes one row of a table for each input tuple. The row
 * is found by its primary key (the key values are computed from the input); an insert writes the
 * insert values when there is no such row, an update writes the update values over the row when
 * there is one. The write fail mode says what happens otherwise: nothing (IGNORE), the row is
 * updated (UPDATE) or inserted (INSERT), the insert values overwrite whatever is there (FORCE), or
 * the targets are output with no write (OUTPUT_NO_MATCH). The targets are output for each row
 * written, with the table's fields holding the new row and its old tuple the row before.
 */
public class TableWriteTypecheckInfo extends WriteQueryTypecheckInfo {
    private final WriteType writeType;
    private final WriteFailMode failMode;
    private final NamedSimpleExprBindings insertValues;
    private final NamedSimpleExprBindings updateValues;
    private final List<TargetedSimpleExpr> key;
    private final CExpr predicate;
    private final List<TargetedExpr> targets;

    /**
     * @param outputSchema the schema of the output, or null for none
     * @param writeType insert or update
     * @param failMode what to do when the write type does not apply; null for IGNORE
     * @param insert the values of an inserted row by field name (fields not given are null), or
     *        null if the query never inserts
     * @param update the values assigned to the fields of an updated row (fields not given keep
     *        their value), or null if the query never updates
     * @param key the values of the primary key fields, named by field; null to take them from the
     *        insert values
     * @param predicate the condition the found row must also meet, or null
     * @param targets the output expressions, or null
     * @throws TypecheckException if a value names no field of the table, or a primary key field
     *         has no value
     */
    public TableWriteTypecheckInfo(Schema outputSchema, AppQueryTable qt, WriteType writeType, WriteFailMode failMode,
            List<TargetedSimpleExpr> insert, List<TargetedSimpleExpr> update, List<TargetedSimpleExpr> key,
            CExpr predicate, List<TargetedExpr> targets, LocatedItem where) throws TypecheckException {
        super(outputSchema == null ? new Schema[0] : new Schema[] { outputSchema }, qt);
        this.writeType = writeType;
        // A null fail mode becomes IGNORE, so getWriteFailMode and getExplanation never see null.
        this.failMode = failMode == null ? WriteFailMode.IGNORE : failMode;
        // Missing insert fields default to null, while missing update fields keep the row's
        // current value. Either way, each binding covers every field of the table.
        this.insertValues = insert == null ? null : complete(insert, false, where);
        this.updateValues = update == null ? null : complete(update, true, where);
        this.predicate = predicate;
        this.targets = targets == null ? Collections.<TargetedExpr>emptyList() : targets;
        // Key values are looked up by field name in the key list if one was given, else in the
        // insert list. If both are null, the map is empty and the first key field throws below.
        Map<String, TargetedSimpleExpr> byName = byName(key != null ? key : insert);
        this.key = new ArrayList<TargetedSimpleExpr>();
        // The first index serves as the primary key, and its key fields set the order of the
        // stored key list. For example, with key schema (region, id) and key values given as id
        // then region, region is stored first and id second.
        for (Schema.Field f : qt.getIndexes().get(0).getKeySchema().getFields()) {
            TargetedSimpleExpr e = byName.get(f.getName());
            // Every primary key field needs a value, because getPlan populates the whole key from
            // this list.
            if (e == null) {
                throw new TypecheckException(where, Msg.format("No value is given for field {0} of the primary key of table {1}",
                        f.getName(), qt.getName()));
            }
            this.key.add(e);
        }
    }

    private static Map<String, TargetedSimpleExpr> byName(List<TargetedSimpleExpr> exprs) {
        // A later expression with the same name replaces an earlier one, so a duplicated name
        // keeps its last value.
        Map<String, TargetedSimpleExpr> ret = new HashMap<String, TargetedSimpleExpr>();
        // A null list gives an empty map, which the constructor relies on when neither key nor
        // insert values are given.
        if (exprs != null) {
            for (TargetedSimpleExpr e : exprs) {
                ret.put(e.getNameString(), e);
            }
        }
        return ret;
    }

    /**
     * @return a value for every field of the table: the given one, else the field's current value
     *         (keep) or null
     */
    private NamedSimpleExprBindings complete(List<TargetedSimpleExpr> given, boolean keep, LocatedItem where)
            throws TypecheckException {
        Schema schema = qt.getSchema();
        Map<String, TargetedSimpleExpr> byName = byName(given);
        // Names are checked before filling in because the loop below visits only the table's
        // fields. Without this check, a value for an unknown field would simply never be looked
        // at.
        for (String name : byName.keySet()) {
            if (!schema.hasField(name)) {
                throw new TypecheckException(where, Msg.format("Table {0} has no field {1}", qt.getName(), name));
            }
        }
        List<TargetedSimpleExpr> all = new ArrayList<TargetedSimpleExpr>();
        for (Schema.Field f : schema.getFields()) {
            TargetedSimpleExpr e = byName.get(f.getName());
            if (e == null) {
                // When keep is set (update), the field of the current row is read through the
                // table's tuple handle, so an unassigned field is written back unchanged.
                // Otherwise (insert), a null of the field's type is made.
                e = keep ? new TupleFieldRef(qt.getTupleHandle(), f).createNamedSimpleExpr(f.getName())
                        : CUtil.toCType(f).createNullValue().createNamedSimpleExpr(f.getName());
            } else if (!Coercer.canCoerce(e.getType(), CUtil.toCType(f))) {
                throw new TypecheckException(where, Msg.format("Cannot coerce {0} of type {1} to type {2}", f.getName(),
                        e.getType(), CUtil.toCType(f)));
            }
            all.add(e);
        }
        // The values are in table field order and are bound to the table.
        return new NamedSimpleExprBindings(new NamedSimpleExprBinding(qt, all));
    }

    public WriteType getWriteType() {
        return writeType;
    }

    public WriteFailMode getWriteFailMode() {
        return failMode;
    }

    @Override
    public NamedSimpleExprBindings getInsertValues() {
        return insertValues;
    }

    @Override
    public NamedSimpleExprBindings getUpdateValues() {
        return updateValues;
    }

    @Override
    public String getExplanation() {
        // Any write type other than INSERT is described as "Updates". For IGNORE the third
        // argument is empty; for any other mode it is " (else ", then the first of the mode's
        // alternative names, then ")".
        return Msg.format("{0} a row of table {1} by its primary key{2}\n",
                writeType == WriteType.INSERT ? "Inserts" : "Updates", qt.getName(),
                failMode == WriteFailMode.IGNORE ? "" : " (else " + failMode.altNames().get(0) + ")");
    }

    /**
     * @return the plan that looks the row up by the primary key values
     */
    @Override
    public QueryPlan getPlan() {
        // Built anew on each call from the stored key list, which is already in primary key order.
        final NamedSimpleExprBindings keyValues = new NamedSimpleExprBindings(new NamedSimpleExprBinding(qt, key));
        // The plan populates a row from the key values and asks for the primary key updater over
        // it, passing the predicate, which is null when the found row needs no further test.
        return (tc, ctxt) -> tc.getPrimaryKeyUpdater(ctxt, tc.createRowPopulator(keyValues), predicate);
    }

    @Override
    public CExprList getOutputExprs() {
        // Writes have no aggregate form, so the targets always become the output expressions, and
        // an empty target list gives an empty CExprList.
        return new CExprList(new ArrayList<CExpr>(targets));
    }

    @Override
    public OpGenerator createGenerator() {
        return new WriteQueryGen(this);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return qt.getStorageMethod();
    }
}
