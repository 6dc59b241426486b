/*
 * Base class for argument-less functions read from the running module. Subclasses pass a name, a
 * result type and two method names, and calculateImpl chains those two calls on the module
 * reference and converts the result from its external form.
 */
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
 * A function of no arguments whose value the module instance gives: module.method().then(), as
 * a value of the function's type.
 */
abstract class ModuleCallFunction extends CFunction {

    private final String name;
    private final String method;
    /**
     * method is called on the module, then is called on whatever method returns; both are plain
     * method names in the generated code.
     */
    private final String then;

    ModuleCallFunction(Location loc, CType type, String name, String method, String then) {
        super(loc, type);
        this.name = name;
        this.method = method;
        this.then = then;
    }

    @Override
    public String getFunctionName() {
        return name;
    }

    @Override
    public boolean isModuleInstanceRequired() {
        // The generated code needs the module reference from the block, so these functions need a
        // module instance to evaluate.
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // fromExternalExpression turns the returned object into the declared type, for example a
        // long for getTupleId.
        return getType().fromExternalExpression(block, new MethodCall(block.getModule(), method).call(then));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // With no children there is nothing to replace, so the same node is returned.
        return this;
    }
}
