package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * getTupleId(): the id of the tuple being processed, the count kept by the module's parallel
 * root.
 */
public class GetTupleId extends CFunction {

    public static final String NAME = "getTupleId";

    public GetTupleId(Location loc) {
        super(loc, CType.LONG);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.LONG.fromExternalExpression(block,
                new MethodCall(block.getModule(), "getParallelRoot").call("getTupleId"));
    }

    @Override
    public GetTupleId copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return this;
    }
}
