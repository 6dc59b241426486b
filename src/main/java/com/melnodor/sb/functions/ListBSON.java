package com.melnodor.sb.functions;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;

/**
 * listbson(value1, ..., valueN)
 *
 * Put the values into a list and return the BSON
 * encoding of that list.
 */
public class ListBSON extends COp {

    public static final String NAME = "listbson";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    /**
     * This produces a BLOB. Each child is converted on its own, so the arguments may have
     * differing types.
     */
    private class ListBSONExpr extends CFunction {
        public ListBSONExpr(Location loc, AggregateExpr[] children) {
            super(loc, CType.BLOB, children);
        }

        @Override
        public String getFunctionName() {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Declare java.util.List used for marshalling the entries into a list
            VarDecl listDecl = new VarDecl(java.util.List.class, CG.unique("list"), new New(ArrayList.class));
            genCtxt.add(listDecl);

            // Each child is added as its external list element form, without
            // supertype coercion.
            for (AggregateExpr child : getChildren()) {
                AggregateExpr expr = child;

                // Children are calculated in argument order, so each list position matches its
                // argument position.
                CValue adderValue = expr.calculate(genCtxt);

                // Add the expression to the list
                genCtxt.add(listDecl.call("add", adderValue.toExternalListElement(genCtxt, EvalException.class)));
            }

            // Return a blob which is the composition of the assembly. This is achieved by
            // converting the java.util.List to a BSON byte array.
            CVarDecl ret = new CVarDecl(CType.BLOB);
            ret.add(genCtxt);
            // The encoded bytes go into component 0 of the BLOB result. With no arguments, an
            // empty list is encoded.
            ret.assign(genCtxt, 0, new StaticMethodCall(BSONUtil.class, "makeObjectRepItem",
                                                        listDecl));
            return ret;        }

        @Override
        public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException {
            // The children are turned back into an array with no count check, so any number of
            // arguments can be rebuilt.
            return new ListBSONExpr(getLocation(), children.toArray(new AggregateExpr[0]));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
    throws ExprException {
        return new ListBSONExpr(loc, args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // nested data with capture is not allowed
        for (TypedExpr arg : args) {
            // Checking the complete data type also catches a capture nested inside a tuple or
            // list. One such argument rules out the whole call.
            if (SchemaUtil.hasCapture(arg.getType().createCompleteDataType())) {
                return Long.MAX_VALUE;
            }
        }

        // Every other combination of argument types scores 0, including a call with no arguments.
        return 0; // capture is not there so I can handle this
    }
}
