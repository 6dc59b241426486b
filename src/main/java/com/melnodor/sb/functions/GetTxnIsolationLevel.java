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
 * getTransactionIsolationLevel(): the isolation level of the module's transactions, as a string.
 */
public class GetTxnIsolationLevel extends CFunction {

    public static final String NAME = "getTransactionIsolationLevel";

    public GetTxnIsolationLevel(Location loc) {
        super(loc, CType.STRING);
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
        return CType.STRING.fromStringExpression(block,
                new MethodCall(block.getModule(), "getTransactionIsolationLevel").call("toString"));
    }

    @Override
    public GetTxnIsolationLevel copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return this;
    }
}
