package com.melnodor.sb.functions;

import java.lang.reflect.Modifier;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.ParseCSVFunctionHelper;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * parsecsv(schemaTuple, options, csvString). The first argument supplies only the result schema.
 * The second is an options tuple or null, and the third is coerced to string.
 */
public class ParseCSV extends COp {
    public static final String NAME = "parsecsv";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        // The return type is exactly the type of the first argument.
        return new COp.CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                // Set up a few things we'll need later
                CTupleType tupleType = (CTupleType) getType();
                Schema schema = tupleType.getSchema();
                AggregateExpr optionsTuple = getChild(1);

                // Set up a field that'll hold our parser for the life of the app
                FieldDecl csvparser =
                    new FieldDecl(ParseCSVFunctionHelper.class, CG.unique("csvparser"), Modifier.PRIVATE);
                genCtxt.getEnclosingClass().add(csvparser);

                // Generate this function's variable declaration
                CVarDecl ret = new CVarDecl(tupleType, AppGenUtil.mangleUnique("retTuple"));
                ret.addTo(genCtxt);

                // Check for null string
                CValue csvIn = Coercer.coerce(getChild(2), CType.STRING).calculate(genCtxt);
                // A null input string makes the result null. The code after this runs only for
                // non-null input.
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, csvIn.nullExpr(), ret);

                // Try/catch around a tuple conversion
                Try tryStmt = new Try();
                genCtxt.add(tryStmt);
                Block predBlock = tryStmt.getBlock();
                GenerationContext innerCtxt = genCtxt.push(predBlock);

                // Create an empty tuple based on the return type of this function
                VarDecl tupleExpr = new VarDecl(com.melnodor.sb.Tuple.class, null, CG.literal(schema)
                        .call("createTuple"));
                predBlock.add(tupleExpr);

                // Check if field "csvparser" is null
                GenerationContext ifCtxt = innerCtxt.startIf(csvparser.ref().isNull());

                // If options was null, create the parser from the schema alone
                if (optionsTuple.getType() instanceof CNullType) {
                    // With null-typed options the parser is built from the schema alone, and
                    // setOptions is never called.
                    ifCtxt.add(csvparser.assign(new StaticMethodCall(ParseCSVFunctionHelper.class,
                            "create", CG.literal(schema), CG.Null)));
                } else {
                    // If options tuple provided, pass it in
                    Schema optionsSchema = ((CTupleType) optionsTuple.getType()).getSchema();
                    // Options are applied once right after creation, with values taken from this
                    // first evaluation.
                    ifCtxt.add(csvparser.assign(new StaticMethodCall(ParseCSVFunctionHelper.class,
                            "create", CG.literal(schema), CG.literal(optionsSchema))));

                    // Set the extra args on our csvparser
                    ifCtxt.add(new MethodCall(csvparser, "setOptions", optionsTuple
                            .calculate(ifCtxt).toExternalExpression(ifCtxt)));
                }

                // Otherwise, if options changed, emit code to change them
                GenerationContext elseCtxt = ifCtxt.addElse();
                // On later calls the options are re-applied only when they can vary at runtime.
                // Statically evaluatable options were already set at creation.
                if (!(optionsTuple.getType() instanceof CNullType)
                        && !optionsTuple.isStaticallyEvaluatable()) {
                    elseCtxt.add(new MethodCall(csvparser, "setOptions", optionsTuple.calculate(
                            elseCtxt).toExternalExpression(elseCtxt)));
                }

                // Generate a method call on csvparser to parse the data and create a tuple
                Expr csvInCG = StrGen.toCG(csvIn);
                // Parsing writes into tupleExpr, which is then converted to the internal return
                // value.
                predBlock.add(new MethodCall(csvparser, "parseCSV", tupleExpr, csvInCG));

                // Catch around parseCSV so it has a chance to return a more informative exception
                tryStmt.promoteException(StreamBaseException.class, EvalException.class);

                // Convert the resulting external tuple into the return value
                ret.assignFrom(innerCtxt, tupleType.fromExternalExpression(innerCtxt, tupleExpr,
                        EvalException.class));
                return ret;
            }
            
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // At least three arguments are needed, and only the first three are inspected. The cost is
        // the rating for coercing the third argument to string.
        if (args.length < 3) {
            return Long.MAX_VALUE;
        }
        if((args[0].getType() instanceof CTupleType) && 
                ((args[1].getType() instanceof CNullType) 
                        || (args[1].getType() instanceof CTupleType))) {
            return Coercer.rateCoercion(args[2].getType(), CType.STRING);
        }
        return Long.MAX_VALUE;
    }

}
