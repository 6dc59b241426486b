/*
 * Resolves the tobson function to a per-type node that converts its one argument to a BSON blob.
 * score accepts exactly one argument whose complete data type has no capture. instantiate then
 * builds a BasicToBSON node naming the BSONUtil method to call: makeNull for a null-typed
 * argument, otherwise the method a static registry maps to the argument's data type. The generated
 * code stores BSONUtil.NULL when the runtime value is null and otherwise calls the chosen method
 * on the value's external form.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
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
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class ToBSON extends COp 
{
    /**
     * Convert the given value to BSON (Binary JSON), producing a blob.
     */
    public static final String NAME = "tobson";
    @Override
    protected String getFunctionName() {
        return NAME;
    }

    /*
     * When generating the expression, we need to call the right method in BSONUtil
     * according to the type of the child value.
     */
    private static class BasicToBSON extends CFunction {

        /**
         * Name of the static BSONUtil method the generated code calls; fixed per node and carried
         * over by copyWithDifferentChildren.
         */
        private final String utilMethodName;

        public BasicToBSON(Location loc, AggregateExpr child, String utilMethodName) {
            super(loc, CType.BLOB, child);
            this.utilMethodName = utilMethodName;
        }
        @Override
        public String getFunctionName() {
            // Reports the outer function's name, so every typed variant appears as tobson.
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CVarDecl result = new CVarDecl(CType.BLOB);
            CValue child = getOnlyChild().calculate(genCtxt);
            result.addTo(genCtxt);
            // Opens a generated if on the child's null flag; startIf, addElse and endIf must run
            // in this order, each returning the context for the next branch.
            genCtxt = genCtxt.startIf(child.nullExpr());
            
            result.assign(genCtxt, 0, new StaticVarRef(BSONUtil.class, "NULL"));
            genCtxt = genCtxt.addElse();
            // The non-null branch passes the child's external form to the chosen method, with
            // EvalException given as the exception class for conversion errors.
            result.assign(genCtxt, 0, new StaticMethodCall(
                    BSONUtil.class, utilMethodName, 
                    child.toExternalListElement(genCtxt, EvalException.class)));

            genCtxt = genCtxt.endIf();
            return result;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> flattenedNewChildren) throws ExprException {
            return new BasicToBSON(getLocation(), 
                    flattenedNewChildren.get(0),
                    utilMethodName);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

    }

    /**
     * Lets the registry map a data type to a factory for BasicToBSON nodes bound to one method
     * name.
     */
    private static class MakeExpr implements DataType.Registry.Functor {
        String utilMethodName;
        public MakeExpr(String utilMethodName) {
            this.utilMethodName = utilMethodName;
        }

        public AggregateExpr getExpr(Location loc, AggregateExpr arg) {
            return new BasicToBSON(loc, arg, utilMethodName);
        }
    }

    // the BSONUtil method used depends on the type of the argument
    private static DataType.Registry<MakeExpr> registry = new DataType.Registry<MakeExpr>();
    static {
        registry.register(DataType.INT, new MakeExpr("makeInt"));
        registry.register(DataType.LONG, new MakeExpr("makeLong"));
        registry.register(DataType.DOUBLE, new MakeExpr("makeDouble"));
        registry.register(DataType.BOOL, new MakeExpr("makeBool"));
        registry.register(DataType.TIMESTAMP, new MakeExpr("makeTimestamp"));
        registry.register(DataType.STRING, new MakeExpr("makeString"));
        registry.register(DataType.BLOB, new MakeExpr("makeBlob"));
        // Tuples, lists and functions all share makeObjectRepItem rather than having their own
        // methods.
        registry.register(DataType.TUPLE, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.LIST, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.FUNCTION, new MakeExpr("makeObjectRepItem"));
        // This entry throws instead of building a node; score rejects capture types, so a scored
        // call does not reach it.
        registry.register(DataType.CAPTURE, new MakeExpr(""){
           @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg) {
                throw new RuntimeException("Captures in BSON not supported");
            } 
        });

        // Called after the last entry, before instantiate uses registry.get.
        registry.finishedRegistering();
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
            AggregateExpr[] args) throws ExprException {
        // Null-typed arguments are handled before the registry lookup, producing a node that calls
        // makeNull.
        if (args[0].getType() instanceof CNullType)
            return new MakeExpr("makeNull").getExpr(loc, args[0]);
        else
            return registry.get(args[0].getType().getDataType()).getExpr(loc, args[0]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Any argument count other than one, or a type for which SchemaUtil.hasCapture is true,
        // scores Long.MAX_VALUE; otherwise the score is 0.
        if (args.length == 1 && ! SchemaUtil.hasCapture(args[0].getType().createCompleteDataType()))
            return 0;
        else
            return Long.MAX_VALUE;
    }
}
