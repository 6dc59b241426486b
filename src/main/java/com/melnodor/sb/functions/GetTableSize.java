/*
 * Implements getTableSize(name) for generated code. calculateImpl emits a null check on the name;
 * when the name is present, it emits a call to the static getTableSize with the module. The static
 * method does the table lookup and turns a StreamBaseException into an EvalException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * getTableSize(name): the number of rows of the query table of that name in the module. A null
 * name gives null; a name of no table raises an error.
 */
public class GetTableSize extends CFunction {

    public static final String NAME = "getTableSize";

    public GetTableSize(Location loc, AggregateExpr tableName) {
        super(loc, CType.INT, tableName);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isModuleInstanceRequired() {
        // Returns true because the generated call passes block.getModule() as its first argument.
        return true;
    }

    /**
     * The exact row count of the table tableName of module.
     */
    public static int getTableSize(Module module, String tableName) throws EvalException {
        try {
            // The table is looked up with CaptureTransformStrategy.NEST and counted with
            // size(true). A missing name surfaces as the StreamBaseException caught below.
            return module.getTable(tableName, CaptureTransformStrategy.NEST).size(true);
        } catch (StreamBaseException e) {
            throw new EvalException(e.getMessage(), e);
        }
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The name is calculated once, before the branch, so both branches share the same value.
        CValue name = getOnlyChild().calculate(block);
        CVarDecl res = new CVarDecl(getLocation(), getType()).add(block);
        // For a null name, the result is set to null and no table lookup is emitted on that path.
        GenerationContext ctxt = block.startIf(name.nullExpr());
        res.setNull(ctxt);
        ctxt = ctxt.addElse();
        res.assignFrom(ctxt, CType.INT,
                CG.staticCall(GetTableSize.class, "getTableSize", block.getModule(), StrGen.toCG(name)));
        // Closes the if/else; afterwards res holds either null or the row count.
        ctxt.endIf();
        return res;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new GetTableSize(getLocation(), children.get(0));
    }
}
