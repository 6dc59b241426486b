/*
 * Implements parsejson. The first argument is tuple-typed and only supplies the result schema, the
 * second is a JSON string, and the optional third is a timestamp format. instantiate builds an
 * expression whose code generation emits a null check on the string, then a try block. The try
 * block builds a schema literal, calls the static method named by getSetTupleMethodName on
 * getSetTupleMethodNameClass, and converts the returned external tuple into the result. Subclasses
 * change the parser by overriding those two hooks. At runtime setTupleFromJson parses directly
 * when there is no capture manager; otherwise it parses into a capture-transformed schema and maps
 * the result back through transformTuple.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * <pre>
 * Example:
 * 
 * SELECT
 *     numRows, startrow, flyer
 * FROM
 *     FILEIN,
 *     (SELECT 
 *         numRows, 
 *         parsejson(tuple(numRows int, startRow int, flyer string),
 *                     input_line, 'yyyy-MM-dd') 
 *      FROM FILEIN) AS parsed data
 * </pre>
 * 
 */
public class ParseJSON extends COp {
    public static final String NAME = "parsejson";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    /**
     * The name must match a public static method on the class returned by
     * getSetTupleMethodNameClass. The generated call passes a RuntimeEnv, a CaptureManager, a
     * Schema and two Strings, in that order.
     */
    protected String getSetTupleMethodName() {
        return "setTupleFromJson";
    }

    protected Class<? extends ParseJSON> getSetTupleMethodNameClass() {
        return ParseJSON.class;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        // The result type is the first argument's type. score rejects calls whose first argument
        // is not a CTupleType, which is what lets calculateImpl cast it.
        return new COp.CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                // Set up a few things we'll need later
                CTupleType tupleType = ((CTupleType) getType());

                // Generate this function's variable declaration
                CVarDecl ret = new CVarDecl(tupleType);
                // Declared before the null handling, which is given this variable for the
                // null-input case.
                ret.addTo(genCtxt);

                // check for null string containing json tuple
                CValue jsonStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);
                // Reassigning genCtxt makes every later step, including the timestamp format and
                // the try statement, use the context returned for the null-checked JSON string.
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, jsonStr.nullExpr(), ret);
                // optional time stamp format, null when not given
                CValue timeStampFormat =
                    getChildCount() > 2 ? Coercer.coerce(getChild(2), CType.STRING).calculate(
                        genCtxt) : new CStringValue(null);

                // Try/catch around a tuple conversion
                Try tryStmt = new Try();
                // The try goes into the post-null-check context. Its block then receives the
                // schema, the parse call and the conversion, in that order.
                genCtxt.add(tryStmt);
                Block predBlock = tryStmt.getBlock();

                // Make schema variable
                VarDecl schemaExpr = new VarDecl(Schema.class, null, CG.literal(tupleType
                    .getSchema()));
                // The schema is embedded as a literal, so the generated code does not look up the
                // type at runtime.
                predBlock.add(schemaExpr);

                Expr jsonStrExpr = StrGen.toCG(jsonStr);
                Expr timeStampFormatExpr = StrGen.toCG(timeStampFormat);
                // Generate a method call
                StaticMethodCall methodCall =
                    new StaticMethodCall(getSetTupleMethodNameClass(), getSetTupleMethodName(), genCtxt.getRuntimeEnv(),
                        genCtxt.getCaptureManager(), schemaExpr, jsonStrExpr, timeStampFormatExpr);
                // The parse result is held as an external tuple until it is converted into the
                // internal return value below.
                VarDecl tupleExpr = new VarDecl(com.melnodor.sb.Tuple.class, null, methodCall);
                predBlock.add(tupleExpr);

                // Promote exceptions from the JSON parse to a more informative exception
                tryStmt.promoteException(StreamBaseException.class, EvalException.class);

                // Pushing the try block makes the conversion land inside the try, after the parse
                // call, so ret is assigned only when parsing did not throw.
                GenerationContext innerCtxt = genCtxt.push(predBlock); // update genCtx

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
        // Accepts two or three arguments. Only the JSON argument's coercion to string is rated; a
        // third argument is coerced to string during generation, not scored here. canCoerceAll is
        // not consulted.
        if (args.length < 2 || args.length > 3) {
            return Long.MAX_VALUE;
        }
        if (!(args[0].getType() instanceof CTupleType)) {
            return Long.MAX_VALUE;
        } else {
            return Coercer.rateCoercion(args[1].getType(), CType.STRING);
        }
    }

    /**
     * Runtime entry point called from the generated code. With no capture manager the JSON is
     * parsed straight into a tuple of the caller's schema.
     */
    public static com.melnodor.sb.Tuple setTupleFromJson(RuntimeEnv env, CaptureManager captureManager,
        Schema schema, String json, String timestampFormat) throws StreamBaseException {
        if (captureManager == null) {
            com.melnodor.sb.Tuple tuple = schema.createTuple();
            TupleJSONUtil.setTupleFromJSON(tuple, json, timestampFormat);
            return tuple;
        }

        // With a capture manager, the JSON is parsed into the NEST-strategy top-level schema and
        // then converted back to the caller's schema.
        Schema transformedSchema =
            captureManager.getSchemaOfTop(CaptureTransformStrategy.NEST, null, schema);
        com.melnodor.sb.Tuple tuple = transformedSchema.createTuple();
        TupleJSONUtil.setTupleFromJSON(tuple, json, timestampFormat);

        return transformTuple(env, captureManager, transformedSchema, schema, tuple);
    }

    protected static com.melnodor.sb.Tuple transformTuple(RuntimeEnv env, CaptureManager captureManager, Schema from,
            Schema to, com.melnodor.sb.Tuple tuple)
            throws SemanticValidationException, TupleException {
        // If the capture manager has no transformer, the tuple is returned unchanged, still in the
        // transformed schema.
        FieldTransformer transformer =
            captureManager.getFullTransformerToInternal(CaptureTransformStrategy.NEST, to);
        
        if (transformer != null) {
            // The tuple populates a data class for the transformed schema. The transformer then
            // maps it onto a data class for the caller's schema, which is serialized back into a
            // tuple of that schema.
            DataClassBase transformedDataClassBase = DataClassFactories.getDataClass(from);
            DataClassBase callerDataClassBase = DataClassFactories.getDataClass(to);
            transformedDataClassBase.populateFromTuple(captureManager,tuple, env);
            callerDataClassBase = transformer.transform(transformedDataClassBase, callerDataClassBase);
            tuple = callerDataClassBase.serializeToTuple(to, captureManager);
        }
        return tuple;
    }

}
