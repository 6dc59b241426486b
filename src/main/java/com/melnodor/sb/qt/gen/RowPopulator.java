/*
 * Places the bound expressions from a range bound at their positions in the table's hidden schema,
 * then computes their values and assigns them into a row object through the row data class. The
 * constructor resolves each position once, visible expressions first and metadata ones after,
 * coercing types where needed. Both populate methods walk the resulting parallel arrays, and
 * stringHash summarizes them.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

public class RowPopulator {
    private final Schema schema;
    private final DataClassGen rowDataClass;
    /**
     * indexes[i] is the hidden-schema position that exprs[i] fills.
     */
    private final int[] indexes;
    private final TargetedSimpleExpr[] exprs;
    /**
     * Cache for stringHash. Every field it covers is final, so the cached value stays valid.
     */
    private String hash;

    public RowPopulator(TableConsumerGen tc, List<TargetedSimpleExpr> visibleExprs, List<TargetedSimpleExpr> metadataExprs) {
        int length = visibleExprs.size() + metadataExprs.size();
        this.rowDataClass = tc.getRowDataClass();
        exprs = new TargetedSimpleExpr[length];
        indexes = new int[length];
        schema = tc.getPlannableTable().getHiddenSchema();
        int index = 0;
        index = doProcessExprs(visibleExprs, index, false);
        index = doProcessExprs(metadataExprs, index, true);
    }

    private final int doProcessExprs(List<TargetedSimpleExpr> exprs, int index, boolean needAlias) {
        for (TargetedSimpleExpr expr : exprs) {
            String name = expr.getNameString();
            // Metadata targets carry an alias, so it is resolved to the hidden field name before
            // the lookup. A negative result means no such field exists.
            indexes[index] = schema.getFieldIndex(needAlias ? MetaDataEntry.getFieldNameForAlias(expr.getNameString()) : name);
            if (indexes[index] < 0) {
                throw new IllegalArgumentException(Msg.format("No field named {0}", new Object[] { name }));
            }
            Schema.Field field = this.schema.getField(indexes[index]);
            CType fieldType = CUtil.toCType(field);
            // An expression whose type differs from its column is coerced and renamed after the
            // column, so each stored expression matches its field's type.
            this.exprs[index] = (expr.getType().equals(fieldType) ? expr
                    : Coercer.coerce(expr, fieldType).createNamedSimpleExpr(field.getName()));
            index++;
        }
        return index;
    }

    public String stringHash() {
        if (this.hash == null) {
            hash = "SCHEMA: " + this.schema.toHumanString() + ", DCB: " + this.rowDataClass.getKey() +
                    ", INDICES: " + Arrays.hashCode(this.indexes) + ", EXPRS: " + ExprUtil.toString(this.exprs);
        }
        return this.hash;
    }

    public DataClassGen getRowDataClass() {
        return this.rowDataClass;
    }

    public CValue[] populate(GenerationContext genCtxt, Expr object) {
        // Sized to the whole hidden schema, so slots without an expression stay null. If two
        // expressions share a position, the later one wins.
        CValue[] ret = new CValue[this.schema.getFieldCount()];
        for (int i = 0; i < exprs.length; i++) {
            int index = this.indexes[i];
            CValue value = this.exprs[i].calculate(genCtxt);
            ret[index] = value;
            this.rowDataClass.assignValue(genCtxt, index, object, value);
        }
        return ret;
    }

    public CValue[] populateWithPreComputedKey(GenerationContext genCtxt, Expr object, CValue[] keyFields) {
        CValue[] ret = new CValue[this.schema.getFieldCount()];
        for (int i = 0; i < exprs.length; i++) {
            int index = this.indexes[i];
            // keyFields is indexed by schema position, and a non-null entry replaces the computed
            // value. It must be longer than the largest index used.
            CValue value = (keyFields[index] == null ? this.exprs[i].calculate(genCtxt) : keyFields[index]);
            ret[index] = value;
            this.rowDataClass.assignValue(genCtxt, index, object, value);
        }
        return ret;
    }
}
