/*
 * Describes metadata columns attached to tables. Each entry pairs an internal field name with an
 * alias, a type, a source, and a bit mask of the operations it takes part in. Constants cover
 * modification counts, row number, first time, timestamp and sequence id, and factory methods
 * build value and partition entries for a given type. Some entries override getUpdateExpression to
 * supply the expression that sets their value for a TableConsumerGen; the rest throw.
 * TABLE_METADATA lists the default entries, and filterEntries selects entries by operation mask.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetaDataEntry {

    // The string names for metadata
    public static final String SEQUENCE_ID_ALIAS = "sequenceId";
    /**
     * Each NAME is the stored field name and each ALIAS the name shown to users;
     * getFieldNameForAlias maps the alias back.
     */
    public static final String SEQUENCE_ID_NAME = "__sequence:id";

    public static final String PARTITION_ALIAS = "partition";
    public static final String PARTITION_NAME = "__partition";

    public static final String VALUE_ID_ALIAS = "valueId";
    public static final String VALUE_ID_NAME = "__value:id";

    // Helper class to create expression for count
    public static final class TableModifyCountExpr extends CExpr {
        private final TableConsumerGen tc;

        public TableModifyCountExpr(TableConsumerGen tc) {
            super(Location.NOWHERE, CType.LONG);
            this.tc = tc;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Converts the consumer's table modification count into a LONG value for generated
            // code.
            return (CType.LONG.fromExternalExpression(genCtxt, this.tc.getTableModifyCount()));
        }

        @Override
        protected String getStringRepImpl() {
            return "<generated counter expression>";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The expression has no children, so there is nothing to replace and it returns
            // itself.
            return this;
        }

    }

    // Constant metadata entries; operation bits: 1 = MODIFY, 2 = QUERY, 4 = WHERE
    public static final MetaDataEntry TABLE_MODIFY_COUNT =
        new MetaDataEntry("tableModificationCount",
            QueryMetaData.Source.OBJECT,
            QueryMetaData.TABLE_MODIFY_COUNT_TYPE,
            6);

    // This will be updated with actual value for each tuple (if this is active)
    public static final MetaDataEntry ROW_MODIFY_COUNT =
        new MetaDataEntry("_SB_rowModificationCount", "rowModificationCount", QueryMetaData.Source.TABLE,
            QueryMetaData.ROW_MODIFY_COUNT_TYPE,
            7) {
        // Stored as "_SB_rowModificationCount" but exposed under the alias "rowModificationCount";
        // the update expression is named by the alias.
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };

    /**
     * Mask 6 is QUERY|WHERE, so this entry, like FIRST_TIME, takes no part in MODIFY.
     */
    public static final MetaDataEntry ROW_NUMBER =
        new MetaDataEntry("rowNumber",
            QueryMetaData.Source.OBJECT,
            QueryMetaData.ROW_NUMBER_TYPE,
            6);

    public static final MetaDataEntry FIRST_TIME =
        new MetaDataEntry("firstTime",
            QueryMetaData.Source.OBJECT,
            CType.TIMESTAMP,
            6);

    /**
     * Mask 7 enables MODIFY, QUERY and WHERE; the update expression evaluates the Now function.
     */
    public static final MetaDataEntry TIMESTAMP =
        new MetaDataEntry("__internal_time_id__", "timestamp", QueryMetaData.Source.TABLE,
            CType.TIMESTAMP,
            7) {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            // The context uses the typecheck environment of the app that owns the consumer's
            // table.
            ExprContext ctxt = new ExprContext(tc.getPlannableTable().getOwnerApp().getTypecheckEnv());
            try {
                CExpr expr = new Now().instantiate(Location.NOWHERE, ctxt, new AggregateExpr[0]);
                return expr.createNamedSimpleExpr(getAlias());
            } catch (ExprException e) {
                // The checked expression error is wrapped so the overriding method keeps the base
                // signature.
                throw new RuntimeException(e);
            }

        }

    };

    /**
     * A new entry per call because the type varies; mask 7 covers all three operations.
     */
    public static MetaDataEntry getMatwinValueEntry(CType ctype) {
        return new MetaDataEntry(VALUE_ID_NAME, VALUE_ID_ALIAS, QueryMetaData.Source.TABLE, ctype,
            7);
    }

    public static MetaDataEntry getMatwinPartitionEntry(CType ctype) {
        return new MetaDataEntry(PARTITION_NAME, PARTITION_ALIAS, QueryMetaData.Source.TABLE, ctype,
            7);
    }

    public static final MetaDataEntry SEQ_ID =
        new MetaDataEntry(SEQUENCE_ID_NAME, SEQUENCE_ID_ALIAS, QueryMetaData.Source.TABLE, CType.LONG,
            7) {
        // Updated the same way as ROW_MODIFY_COUNT
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            // Uses the same count expression as ROW_MODIFY_COUNT, so both get the same value under
            // different aliases.
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };

    /**
     * Filled by the static block below, which runs after the constants above, so none of the added
     * entries is null.
     */
    public static final List<MetaDataEntry> TABLE_METADATA = new ArrayList<MetaDataEntry>();

    static {
        TABLE_METADATA.add(TABLE_MODIFY_COUNT);
        // ROW_MODIFY_COUNT is left out when the property is set; TIMESTAMP, SEQ_ID and FIRST_TIME
        // are never added here.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            TABLE_METADATA.add(ROW_MODIFY_COUNT);
        }
        TABLE_METADATA.add(ROW_NUMBER);
    }

    private final String name;
    private final String alias;
    private final int operations;
    private final CType ctype;
    private final QueryMetaData.Source source;

    /**
     * Uses the name as the alias as well.
     */
    private MetaDataEntry(String name, QueryMetaData.Source source, CType ctype, int operations) {
        this(name, name, source, ctype, operations);
    }

    private MetaDataEntry(String name, String alias, QueryMetaData.Source source, CType ctype, int operations) {
        this.name = name;
        this.alias = alias;
        this.operations = operations;
        this.ctype = ctype;
        this.source = source;
    }

    public int getOperations() {
        return this.operations;
    }

    public CType getCType() {
        return this.ctype;
    }

    public boolean hasOperation(int lookupOperation) {
        // True when any bit is shared: ROW_NUMBER (6) with 2 gives 2, so true; with 1 gives 0, so
        // false.
        return (lookupOperation & this.operations) > 0;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Joins the set bits in fixed order with '|'; mask 6 gives "QUERY|WHERE", and mask 0 gives an
     * empty text.
     */
    private CharSequence operationsAsString() {
        StringBuilder out = new StringBuilder();
        if ((this.operations & 1) > 0) {
            out.append("MODIFY");
        }
        if ((this.operations & 2) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("QUERY");
        }
        if ((this.operations & 4) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("WHERE");
        }
        return out;
    }

    @Override
    public String toString() {
        return Msg.format("name {0}, alias {1}, type {2}, source {3}, operations {4}",
            this.name, this.alias, this.ctype.toString(), this.source, operationsAsString());
    }

    public QueryMetaData.Source getSource() {
        return this.source;
    }

    /**
     * Return a named expression that modifies this metadata on behalf of {@link TableConsumerGen}.
     * Throws {@link UnsupportedOperationException} unless overridden.
     */
    public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
        // The message names the Java class, so base entries report MetaDataEntry rather than their
        // own name.
        throw new UnsupportedOperationException(Msg.format("Table metadata type {0} doesn't supported updating", getClass()));
    }

    public static List<MetaDataEntry> filterEntries(Collection<MetaDataEntry> values, int operations) {
        List<MetaDataEntry> entries = new ArrayList<MetaDataEntry>();
        for (MetaDataEntry ent : values) {
            // Keeps an entry when any bit overlaps: filtering TABLE_METADATA with 1 keeps only
            // ROW_MODIFY_COUNT (7), since 6 & 1 is 0.
            if ((operations & ent.operations) != 0) {
                entries.add(ent);
            }
        }
        return entries;
    }

    public Schema.Field makeField() {
        // The schema field uses the internal name, whereas fieldReference uses the alias.
        return getCType().createField(getName());
    }

    public TupleFieldRef fieldReference(Relation appTable) {
        try {
            // The metadata tuple is looked up by this entry's whole operation mask, and the field
            // is referenced by alias.
            return new TupleFieldRef(appTable.getMetaDataTupleItem(getOperations()).getTupleHandle(),
                             getCType().toField(getAlias()));
        } catch (ApplicationValidationException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getFieldNameForAlias(String alias) {
        // Value and partition entries are made per type by the factories, so their aliases are
        // matched directly.
        if (VALUE_ID_ALIAS.equals(alias)) {
            return VALUE_ID_NAME;
        }
        if (PARTITION_ALIAS.equals(alias)) {
            return PARTITION_NAME;
        }
        // Only these three constants are searched; aliases such as "rowNumber", and any unknown
        // alias, return null.
        for (MetaDataEntry entry : new MetaDataEntry[] {TIMESTAMP, SEQ_ID, ROW_MODIFY_COUNT}) {
            if (entry.getAlias().equals(alias)) {
                return entry.getName();
            }
        }
        return null;
    }
}
