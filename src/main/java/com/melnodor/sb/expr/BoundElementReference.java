/*
 * Builds the element lookup list[index], and its static factory chooses between a BSON lookup into
 * a blob and this bounds-checked list lookup. The generated code yields null when the index or the
 * list is null or the bounds check fails, and otherwise the element at the normalized index.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.op.BSONElementReference;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

/**
 * Reference element in a list.  The index as the user specified it (possibly negative)
 * is normalized into a temporary, and that normalized temp is used for the bounds check
 * and the element lookup.
 */
public class BoundElementReference extends CExpr {
    /**
     * The result type is the list's element type; the cast throws ClassCastException if src is not
     * a list type, which validateAndCreate avoids by testing isList first.
     */
    public BoundElementReference(Location loc, AggregateExpr src, AggregateExpr idx) {
        super(loc, ((CListType) src.getType()).getElementType(), src, idx);
    }

    @Override
    protected String getStringRepImpl() {
        return printChild(0) + "[" + printChild(1) + "]";
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The result variable is declared before any branch, so every path below can set it to
        // null or assign it.
        CVarDecl res = new CVarDecl(getLocation(), getType());
        res.add(genCtxt);

        CValue index = getRightChild().calculate(genCtxt);
        If ifNull = new If();
        genCtxt.add(ifNull);
        // A null index makes the whole result null; everything after this runs in the else block,
        // so the list is evaluated only when the index is non-null.
        res.setNull(ifNull.addCondition(index.nullExpr()));

        genCtxt = genCtxt.push(ifNull.getElseBlock());
        CValue list = getLeftChild().calculate(genCtxt);
        CListType listType = (CListType)list.getType();

        // Converts the index to an int expression; validateAndCreate has already coerced the index
        // child to INT.
        Expr indexExpr = CType.INT.value(index);
        Expr normalizedIndexExpr = listType.normalizeIndex(list, indexExpr);
        VarDecl normalizedIndex = new VarDecl(Type.INT, null, normalizedIndexExpr);
        genCtxt.add(normalizedIndex);

        // The first condition covers a null list, and checkBounds adds its conditions to the same
        // If, so only the final else block reads the element.
        If boundCheck = new If();
        genCtxt.add(boundCheck);
        res.setNull(boundCheck.addCondition(list.nullExpr()));
        listType.checkBounds(boundCheck, list, normalizedIndex, indexExpr, false);
        res.assignFrom(boundCheck.getElseBlock(), listType.getElementValue(list, normalizedIndex));

        return res;
    }

    /**
     * Uses the same precedence, 110, for itself and for both children.
     */
    @Override
    public double getPrecedence() {
        return 110.0;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        return 110.0;
    }

    /**
     * If "left" is a Blob, and "right" is of a valid type, use that to extract from the blob, else assume list
     */
    public static CExpr validateAndCreate(Location loc, AggregateExpr left, AggregateExpr right) throws ExprException {
        // A blob with an INT, LONG, STRING or BLOB right side becomes a BSON element reference. A
        // list needs an index that can be coerced to INT, and anything else is an error.
        if (left.getType().getDataType() == DataType.BLOB &&
                EnumSet.of(DataType.INT, DataType.LONG, DataType.STRING, DataType.BLOB).contains(right.getType().getDataType())) {
            return new BSONElementReference(loc, left, right);
        } else if (left.getType().isList()) {
            if (!Coercer.canCoerce(right.getType(), CType.INT)) {
                throw new ExprException(right.getLocation(), Msg.format("Index expression must be of type int"));
            }
            return new BoundElementReference(loc, left, Coercer.coerce(right, CType.INT));
        } else {
            throw new ExprException(left.getLocation(), "Cannot get element from non-list type");
        }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Expects exactly two children: the list, then the index.
        assert children.size() == 2;
        return new BoundElementReference(getLocation(), children.get(0), children.get(1));
    }
}
