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
 * getStorageMethod(): the storage method of the module's data (in memory or in transactional
 * memory), as a string.
 */
public class GetStorageMethod extends CFunction {

    public static final String NAME = "getStorageMethod";

    public GetStorageMethod(Location loc) {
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
                new MethodCall(block.getModule(), "getStorageMethod").call("toString"));
    }

    @Override
    public GetStorageMethod copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return this;
    }
}
