package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * {@link CFunctionCallExpr} that is generated as a tail call: instead of a
 * direct call, the arguments are loaded and a tail-call flag is set.
 *
 */
public class CTailCallExpr extends CFunctionCallExpr {

    /**
     * Constructs a new CTailCallExpr with the given CFunctionCallExpr as its base.
     */
    public CTailCallExpr(CFunctionCallExpr basedOn) {
        // Reuses the function and arguments of the call being turned into a tail call.
        super(basedOn.getLocation(), basedOn.function, basedOn.args);
    }

    /**
     * Private constructor, used by copyWithDifferentChildren.
     */
    private CTailCallExpr(Location loc, CExpr function, AggregateExpr[] args) {
        super(loc, function, args);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        //Get the function reference (and do a null check on it)
        CValue funValue = function.calculate(genCtxt);
        // The null check runs before any argument is loaded, so a null function fails before the
        // tail-call flag is set.
        nullGuard(genCtxt, funValue);

        //Make the arg and result data classes
        DataClassGen arg = DataClassCache.createSharedDataClass(((CFunctionType) function.getType()).getArgumentSchema());
        // Holds a single field of the return type, which is why the result is read from index 0.
        DataClassGen result = DataClassCache.createSharedDataClass(new CType[] { ((CFunctionType) function.getType()).getReturnType() });

        // Load the arguments into the input data class
        loadArgDataClass(genCtxt, arg, (Expr)genCtxt.getProperty("INPUT_DC_KEY"));

        //At this point the arguments are ready, so set the flag telling
        //the emitted run code to do a tailcall
        VarDecl doTailcall = (VarDecl) genCtxt.getProperty("DO_TAILCALL_KEY");
        // Set only after all arguments are stored, so the emitted run code sees complete inputs
        // when it performs the call.
        genCtxt.add(doTailcall.assign(CG.literal(true)));

        //Return the value held in the output data class
        return result.getValue((Expr)genCtxt.getProperty("OUTPUT_DC_KEY"), 0);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Children are expected as the function first, followed by the arguments in order.
        CFunctionCallExpr ret = new CTailCallExpr(
                getLocation(),
                (CExpr) children.get(0),
                children.subList(1, children.size()).
                toArray(new AggregateExpr[0]));
        return ret;
    }
}
