/*
 * Emits into generated code a call to isOverflowing() on the current generated object and exposes
 * its result as a boolean expression, so dynagg expressions can test whether the aggregate's cache
 * limit has been passed.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * _hasCacheOverflowed() returns true if the size of an aggregate state has exceeded the cache constraints for
 * dynagg functions with a fixed cache size.
 */
public class HasCacheOverflowed extends CFunction {
    public static final String NAME = "_hasCacheOverflowed";

    public HasCacheOverflowed(Location loc) {
        super(loc, CType.BOOL);
    }

    @Override
    public boolean isPurelyFunctional() {
        // Not purely functional because the value is read from the running object's state rather
        // than computed from arguments.
        return false;
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.BOOL.fromExternalExpression(block, new MethodCall(new This(), "isOverflowing"));
    }

    @Override
    public HasCacheOverflowed copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // No children are passed to the superclass, so there is nothing to replace and the same
        // instance is returned.
        return this;
    }
}
