/*
 * Turns one range-bound spec per index key field into what a range scan over that index needs: the
 * number of leading key fields bounded by a value, the expressions that fill a key row, and a
 * residual predicate for conditions the key row does not carry. The constructor does all the work
 * in one ordered pass. getRowPopulator hands the visible and metadata expression lists to a
 * RowPopulator, which places them in the row.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public final class RangeBound {
    private final PlannableTable qt;
    private final CExpr extraPredicate;
    private final TableIndex index;
    /**
     * Hold one expression per spec between them, split by whether the spec names a visible field
     * or a metadata alias.
     */
    private final List<TargetedSimpleExpr> visibleExprs, metadataExprs;
    /**
     * Count of specs before the first begin/end spec, since only those contribute their bound
     * value to the key row.
     */
    private final int prefixLength;

    /**
     * Phase of the constructor's walk over specs. It starts in EQUALITY, moves to COMPARISON at
     * the first relational spec and to EXTRA_ALL at the first begin/end spec, and never moves
     * back.
     */
    enum BuildingState {
        EQUALITY,
        COMPARISON,
        EXTRA_ALL
    }

    public RangeBound(PlannableTable qt, TableIndex index, RangeBoundSpec[] rangeBoundSpecs) {
        this.qt = qt;
        this.index = index;
        // Exactly one spec per key field, so spec order matches key field order.
        if (index.getKeySchema().getFieldCount() != rangeBoundSpecs.length) {
            throw new IllegalArgumentException(Msg.format("Number of range bounds {0} doesn't match number of key fields {1}",
                    rangeBoundSpecs.length, index.getKeySchema().getFieldCount()));
        }
        this.visibleExprs = new ArrayList<>(rangeBoundSpecs.length);
        this.metadataExprs = new ArrayList<>(rangeBoundSpecs.length);
        List<CExpr> predicateComponents = new ArrayList<CExpr>(rangeBoundSpecs.length);
        BuildingState state = BuildingState.EQUALITY;
        int prefixLength = 0;
        for (RangeBoundSpec r : rangeBoundSpecs) {
            // A name is metadata only if the visible schema lacks it and it resolves as an alias,
            // so a visible field shadows a same-named alias.
            boolean isMetadataExpr = !qt.getSchema().hasField(r.getField()) && isMetadataExpr(r.getField());
            List<TargetedSimpleExpr> listToAdd = (isMetadataExpr ? metadataExprs : visibleExprs);
            switch (state) {
                case EQUALITY: {
                    // A begin/end spec leaves this key slot open with a typed null, and every
                    // later field is handled in EXTRA_ALL.
                    if (r.getOp().isBeginEnd()) {
                        listToAdd.add(createNullExpr(r, isMetadataExpr));
                        state = BuildingState.EXTRA_ALL;
                        break;
                    } else {
                        prefixLength++;
                        listToAdd.add(createTargetedExpr(r));
                        if (r.getOp().isExclusive()) {
                            predicateComponents.add(this.createPredicateComponent(r, isMetadataExpr));
                        }
                    }
                    // Example: specs [a, b, c], where a is neither begin/end, exclusive nor
                    // relational, b is relational and exclusive, and c is begin/end. a sets prefix
                    // 1 and stays in EQUALITY. b sets prefix 2, adds a predicate on b and moves to
                    // COMPARISON. c adds a null and moves to EXTRA_ALL, so prefixLength is 2 and
                    // the predicate tests b only.
                    if (r.getOp().isRelational()) {
                        state = BuildingState.COMPARISON;
                    }
                    break;
                }
                case COMPARISON: {
                    if (r.getOp().isBeginEnd()) {
                        listToAdd.add(createNullExpr(r, isMetadataExpr));
                        state = BuildingState.EXTRA_ALL;
                        break;
                    } else {
                        prefixLength++;
                        listToAdd.add(createTargetedExpr(r));
                        // After a relational spec, every bounded field also gets a predicate
                        // component, whatever its op.
                        predicateComponents.add(this.createPredicateComponent(r, isMetadataExpr));
                    }
                    break;
                }
                case EXTRA_ALL: {
                    // Past a begin/end spec the key slot is always null, so a non-begin/end spec
                    // is enforced only through the predicate.
                    listToAdd.add(createNullExpr(r, isMetadataExpr));
                    if (!r.getOp().isBeginEnd()) {
                        predicateComponents.add(this.createPredicateComponent(r, isMetadataExpr));
                    }
                    break;
                }
            }
        }
        this.prefixLength = prefixLength;
        this.extraPredicate = PredicateInspector.andTogether(predicateComponents);
    }

    public RowPopulator getRowPopulator(TableConsumerGen tc) {
        return new RowPopulator(tc, visibleExprs, metadataExprs);
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public CExpr getExtraPredicate() {
        return extraPredicate;
    }

    private boolean isMetadataExpr(String field) {
        return MetaDataEntry.getFieldNameForAlias(field) != null;
    }

    /**
     * Builds the comparison "field op bound". A metadata alias is typed from the hidden-schema
     * field it resolves to and read through the metadata tuple item. A visible field must match an
     * index field and is read through the table's tuple handle.
     */
    private CExpr createPredicateComponent(RangeBoundSpec r, boolean isMetadata) {
        final TupleFieldRef lhs;
        if (isMetadata) {
            try {
                String name = MetaDataEntry.getFieldNameForAlias(r.getField());
                Schema.Field field = qt.getHiddenSchema().getField(name);
                CType type = CUtil.toCType(field.getCompleteDataType());
                TupleHandle metadataHandle = qt.getMetaDataTupleItem(4).getTupleHandle();
                lhs = new TupleFieldRef(type, metadataHandle, r.getField());
            } catch (TupleException e) {
                throw new IllegalArgumentException("Missing field " + r.getField());
            }
        } else {
            Schema.Field field = this.findMatchingIndexField(r.getField());
            lhs = new TupleFieldRef(qt.getTupleHandle(), field);
        }

        return r.getOp().createComparison(lhs, r.getBound());
    }

    /**
     * A lookup ExprException and a null result both become IllegalArgumentException, so callers
     * always receive a non-null field.
     */
    private Schema.Field findMatchingIndexField(String name) {
        Schema.Field field = null;
        try {
            field = index.findMatchingIndexField(LocatedString.wrap(name));
        } catch (ExprException e) {
            throw new IllegalArgumentException("Missing field " + name, e);
        }
        if (field == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return field;
    }

    /**
     * Names the bound expression after the matched index field, so it targets that key column.
     */
    private TargetedSimpleExpr createTargetedExpr(RangeBoundSpec r) {
        try {
            String fieldName = this.findMatchingIndexField(r.getField()).getName();
            NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(fieldName, r.getBound().getLocation()));
            return new TargetedSimpleExpr(r.getBound().getLocation(), r.getBound(), target);
        } catch (ExprException e) {
            throw new IllegalArgumentException(Msg.format("Invalid expression {0} for range bound {1}",
                    r.getBound().getStringRep(), r), e);
        }
    }

    /**
     * Produces a null of the field's type for an open key slot. A metadata alias is resolved only
     * for the type lookup, and the target keeps the alias, which RowPopulator resolves again.
     */
    private TargetedSimpleExpr createNullExpr(RangeBoundSpec r, boolean isMetadataExpr) {
        Schema.Field field;
        try {
            String fieldName = r.getField();
            if (isMetadataExpr) {
                fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
                field = this.qt.getHiddenSchema().getField(fieldName);
            } else {
                field = this.findMatchingIndexField(r.getField());
            }
        } catch (TupleException e) {
            throw new IllegalArgumentException(Msg.format("Invalid field name {0} for range bound {1}",
                    r.getField(), r));
        }

        CExpr nullExpr = CUtil.toCType(field).createNullValue();
        NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(r.getField(), r));
        try {
            return new TargetedSimpleExpr(r.getLocation(), nullExpr, target);
        } catch (ExprException e) {
            throw new IllegalArgumentException(Msg.format("Invalid null expression for range bound {1}",
                    nullExpr, r));
        }
    }

}
