/*
 * Picks a parallel instance from a key: the generated code computes the absolute value of the
 * key's int value modulo the instance count.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;

/**
 * Keyed dispatching, based on the key's int value modulo the module count.
 */
public class NumericalKeyDispatcher extends NumericalDispatcher {

    private CExpr parallelKey;

    public NumericalKeyDispatcher(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, CExpr key) {
        super(moduleReferenceGen, dispatchDescriptor);
        this.parallelKey = key;
    }


    @Override
    public Expr generateDispatchNumber(GenerationContext genCtxt, Expr module) {
        // The key is coerced to int at generation time; the result describes the generated value,
        // not a constant.
        CValue dataValue = Coercer.coerce(parallelKey, CType.INT).calculate(genCtxt);
        Expr intValue = CType.INT.value(dataValue, CG.literal(0));
        // Taking the modulo before abs keeps the magnitude below the count; for example, key -7
        // with 3 instances gives -7 % 3 = -1, and abs gives slot 1, while key 7 also gives slot 1.
        intValue = Op.MOD(intValue, getModuleDeclGen().getParallelInstanceCount());
        return new StaticMethodCall(Math.class, "abs", intValue);
    }
}
