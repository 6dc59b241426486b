/*
 * Compiles foldleft and foldright calls into generated code that carries an accumulator through
 * one or more lists. score checks that the first argument is a function accepting the initial
 * value plus one element from each list. It checks this with the initial value's type and again
 * with the function's own return type. instantiate then takes the result type from that function
 * and builds a CFoldListExpr. At generation time the expression checks that the lists have equal
 * lengths, loops over the indices and replaces the accumulator with the function's result on each
 * pass.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the EPL list folding functions:
 * foldleft
 * foldright
 */
public class FoldList extends CFunctionOp {
    public static final String NAME_LEFT = "foldleft";
    public static final String NAME_RIGHT = "foldright";

    /**
     * Set by the constructor; true uses the default counter loop, while false passes false as the
     * extra startForCounter argument, which is the only point where the two folds differ.
     */
    private boolean foldleft;

    /**
     * Represents an Aggregate that accumulates into a value.
     */
    private class CFoldListExpr extends InstanceNamedCFunction {

        public CFoldListExpr(Location loc, CType retType, AggregateExpr[] args) {
            // Takes its name from the enclosing FoldList, so it reports foldleft or foldright
            // according to how that operator was constructed.
            super(FoldList.this.getFunctionName(), loc, retType, args);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Starts at -1 and is handed to the length check below, and the loop then uses it as
            // its bound; the lists are children 2 onward, so a call with an initial value and two
            // lists gives numLists = 4 - 2 = 2.
            VarDecl listLength = new VarDecl(Type.INT, CG.unique("lstLen"), CG.literal(-1)).addTo(genCtxt);
            int numLists = getChildCount() - 2;
            CValue[] inlistValues = CAnyListOp.genCheckListArgsLengthsEqual(genCtxt,
                                                                            getChildrenArray(),
                                                                            2,
                                                                            getChildCount(),
                                                                            listLength);



            // The function and the starting accumulator are each evaluated once into variables
            // before the loop; the initial value is coerced to the fold's result type so each
            // later assignment of the function's result fits the same variable.
            CVarDecl function = new CVarDecl(getChild(0).getType(), CG.unique("foldfunc"), genCtxt, getChild(0).calculate(genCtxt));
            CVarDecl ret = new CVarDecl(getType(), CG.unique("ret"), genCtxt, getType().coerceFrom(getChild(1).calculate(genCtxt)));
            CValue[] args = new CValue[numLists + 1];
            if (foldleft)
                genCtxt = genCtxt.startForCounter(CG.literal(0), listLength);
            else
                genCtxt = genCtxt.startForCounter(CG.literal(0), listLength, false);
            // Slot 0 of every call carries the running accumulator and slots 1..numLists the
            // current element of each list, matching the f1, f2, ... order of the input schema.
            args[0] = ret;
            for (int i = 0; i < numLists; i++) {
                CListType lType = (CListType)inlistValues[i].getType();
                // Each element variable starts as null and is filled only when its list is
                // non-null, so a null list passes null elements to the function instead of being
                // indexed.
                CVarDecl argVar = new CVarDecl(lType.getElementType(), null, genCtxt, CValue.NULL);
                GenerationContext ifCtxt = genCtxt.startIf(Op.NOT(inlistValues[i].nullExpr()));
                CValue listElement = lType.getElementValue(inlistValues[i], genCtxt.getForCounter());
                argVar.assignFrom(ifCtxt, lType.getElementType(), listElement.toExternalExpression(ifCtxt));
                ifCtxt.endIf();
                args[1+i] = argVar;
            }
            CExpr funcCall = new CFunctionCallExpr(Location.NOWHERE, function, args);
            // Overwriting ret with each call's result is what chains the steps; after the loop ret
            // holds the last result.
            ret.assignFrom(genCtxt, funcCall.calculate(genCtxt));
            genCtxt = genCtxt.endFor();
            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            // As an inner class, the copy keeps the same enclosing FoldList and so the same
            // direction and name.
            return new CFoldListExpr(getLocation(), getType(), children.toArray(new AggregateExpr[0]));
        }
    }

    /**
     * Instantiates an Aggregate with a given name.
     * @param name external name of Function.
     */
    public FoldList(String name, boolean left) {
        super(name);
        this.foldleft = left;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Argument 0 is the function; a builtin's return type depends on its argument types, so it
        // is resolved from the input schema and the arguments are rewritten into function form,
        // while a declared function type already names its return type.
        AggregateExpr fnArg = args[0];
        Schema functionInputSchema = getFunctionInputSchema(args);
        CType retType;
        if (fnArg.getType() instanceof CBuiltinType) {
            CBuiltinType builtType = (CBuiltinType) fnArg.getType();
            retType = builtType.getReturnType(functionInputSchema);
            args = CAnyListOp.convertBuiltinArgsToFunctions(args, 0, functionInputSchema, retType);
        } else {
            CFunctionType fnType = (CFunctionType) fnArg.getType();
            retType = fnType.getReturnType();
        }

        return new CFoldListExpr(loc, retType, args);
    }

    private Schema getFunctionInputSchema(TypedExpr[] args) throws ExprException {
        // Field f1 holds the initial value's type and fields f2, f3, ... the element types of the
        // lists in argument positions 2, 3, ...; a non-list argument in those positions throws.
        ArrayList<Schema.Field> inputSchemaFields = new ArrayList<Schema.Field>(args.length - 1);
        inputSchemaFields.add(new Schema.Field("f1", args[1].getType().createCompleteDataType()));
        for (int i = 2; i < args.length; i++) {
            TypedExpr lst = args[i];
            if (lst.getType().getDataType() != DataType.LIST) {
                throw new ExprException(Location.NOWHERE, "Expected list type. Got " + lst.getType());
            }
            CompleteDataType type = lst.getType().createCompleteDataType().getElementType();
            inputSchemaFields.add(new Schema.Field("f" + i, type));
        }
        return new Schema(null, inputSchemaFields);
    }

    /**
     * Scores the function argument against the accumulator and list element types, both as
     * given and with the accumulator typed as the function's return type.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // A fold needs at least a function, an initial value and one list.
        if (args.length < 3)
            return Long.MAX_VALUE;
        TypedExpr fn = args[0];
        Schema fromInputSchema = null;
        try {
            fromInputSchema = getFunctionInputSchema(args);
            CType fnRetType = null;
            if (fn.getType() instanceof CBuiltinType) {
                CBuiltinType builtType = (CBuiltinType) fn.getType();
                fnRetType = builtType.getReturnType(fromInputSchema);
            } else if (fn.getType().getDataType() == DataType.FUNCTION) {
                CFunctionType fType = (CFunctionType) fn.getType();
                fnRetType = fType.getReturnType();
            }
            CFunctionType fromFnType = new CFunctionType(fromInputSchema, fnRetType);
            // This first score only rules out a function that cannot take the initial value; a
            // compatible one falls through, and the returned score comes from the second check.
            long score = CFunctionType.scoreTypeForFunctionCall(fn.getType(), fromFnType);
            if (score == Long.MAX_VALUE)
                return Long.MAX_VALUE;
            // The accumulator passed to the function after the first step has the function's
            // return type, so we need to score to that as well:
            ArrayList<Schema.Field> inputSchemaFields = new ArrayList<Schema.Field>(args.length - 1);
            inputSchemaFields.add(new Schema.Field("f1", fnRetType.createCompleteDataType()));
            for (int i = 1; i < fromInputSchema.getFieldCount(); i++) {
                Schema.Field fld = fromInputSchema.getField(i);
                inputSchemaFields.add(new Schema.Field(fld.getName(), fld.getCompleteDataType()));
            }
            Schema altInputSchema = new Schema(null, inputSchemaFields);
            return CFunctionType.scoreTypeForFunctionCall(fn.getType(), new CFunctionType(altInputSchema, fnRetType));
        } catch (ExprException e) {
            // A non-list argument found while building the schema makes this candidate unusable
            // rather than raising an error.
            return Long.MAX_VALUE;
        }

    }
}
