/*
 * Builds an indexing expression over a BSON blob, written as list[index], whose result is another
 * BLOB. The first child gives the blob and the second the index. calculateImpl picks a BSONUtil
 * lookup by the index's data type and stores the call's result in a new BLOB variable. The
 * expression is marked purely functional and cacheable.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class BSONElementReference extends CExpr {

    public BSONElementReference(LocatedItem loc, AggregateExpr list, AggregateExpr index) {
        super(loc, CType.BLOB, list, index);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The list is evaluated before the index, so its generated code comes first.
        Expr lst = getChild(0).calculate(genCtxt).toExternalExpression(genCtxt);
        CValue index = getChild(1).calculate(genCtxt);
        Expr rawResult = null;
        // INT and LONG index by position, with the value cast to int; STRING indexes by field
        // name; BLOB indexes by a BSON value. Any other type throws a RuntimeException while code
        // is being generated, not at run time.
        switch (index.getType().getDataType()) {
        case INT:
        case LONG:
            rawResult = new StaticMethodCall(BSONUtil.class, "indexFieldByPosition", lst, index.toExternalExpression(genCtxt).cast(int.class));
            break;
        case STRING:
            rawResult = new StaticMethodCall(BSONUtil.class, "indexFieldByName", lst, index.toExternalExpression(genCtxt));
            break;
        case BLOB:
            rawResult = new StaticMethodCall(BSONUtil.class, "indexFieldByBSON", lst, index.toExternalExpression(genCtxt));
            break;
        default:
            throw new RuntimeException("Unexpected index type for BSON index");
        }
        CVarDecl result = new CVarDecl(CType.BLOB);
        result.add(genCtxt);
        result.assign(genCtxt, 0, rawResult);
        return result;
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
    protected String getStringRepImpl() {
        return getChild(0).getStringRep() + "[" + getChild(1).getStringRep() + "]";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new BSONElementReference(getLocation(), children.get(0), children.get(1));
    }

}
