package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Adapts an aggregate operator to a function over a list: the wrapped
 * aggregate is run over the elements of the list and its result returned.
 */

public class CAggregateOpToListOpAdapter extends COp {

    /**
     * Wrapped aggregate operator. It is always given exactly one argument, whose type is the
     * list's element type.
     */
    private final COp op;

    private final String functionName;

    private final boolean purelyFunctional;

    public CAggregateOpToListOpAdapter(String functionName, COp op, boolean isPurelyFunctional) {
        this.functionName = functionName;
        this.op = op;
        this.purelyFunctional = isPurelyFunctional;
    }

    @Override
    protected String getFunctionName() {
        return functionName;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Only a single list argument is accepted; the wrapped operator then decides on the
        // element type.
        if (args.length != 1) {
            return Long.MAX_VALUE;
        }

        CType argType = args[0].getType();
        if (!argType.isList()) {
            return Long.MAX_VALUE;
        }

        // Score the wrapped operator against a dummy argument of the element type.
        return op.score(new TypedExpr[] { createDummyAggregateArg(argType) },
                        canCoerceAll);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
            AggregateExpr[] args) throws ExprException
    {
        assert args.length == 1;

        return new ExprImpl(loc, ctxt, args[0]);
    }

    private AggregateExpr createInnerAgg(Location loc, ExprContext ctxt, AggregateExpr arg)
        throws ExprException
    {
        return op.instantiate(loc, ctxt, new AggregateExpr[] { arg });
    }

    private AggregateExpr createDummyInnerAgg(ExprContext ctxt, CType type)
        throws ExprException
    {
        return createInnerAgg(Location.NOWHERE, ctxt, createDummyAggregateArg(type));
    }

    // Null value of the list's element type, standing in for the op's argument.
    private AggregateExpr createDummyAggregateArg(CType type) {
        // Callers must pass a list type, or the cast fails. score() checks isList() before calling
        // this.
        CListType listType = (CListType)type;
        CType elementType = listType.getElementType();
        return elementType.createNullValue();
    }

    /**
     * Function expression that runs the inner aggregate over the list argument.
     */
    private class ExprImpl extends InstanceNamedCFunction {
        private final ExprContext exprCtxt;

        public ExprImpl(Location loc, ExprContext ctxt, AggregateExpr list)
            throws ExprException
        {
            // The result type is found by instantiating the inner aggregate over a null element,
            // because only the aggregate knows its return type.
            super(CAggregateOpToListOpAdapter.this.getFunctionName(), loc,
                  createDummyInnerAgg(ctxt, list.getType()).getType(),
                  list);

            exprCtxt = ctxt;
        }

        /**
         * res = null if the list is null, otherwise:
         *   init(state);
         *   for each element: incr(element);
         *   res = calculate(state);
         *   release(state);
         */
        @Override
        protected CValue calculateImpl(GenerationContext parentContext) {
            CValue list;
            CListType listType;

            // Child is the list, get it and its type
            {
                list = getChild(0).calculate(parentContext);
                listType = (CListType)list.getType();
            }

            // decl ret type in same scope as the child list, so that its defined
            // when it's returned.
            CVarDecl res;
            {
                res = new CVarDecl(getLocation(), getType());
                res.addTo(parentContext);
            }

            // A null list yields a null result.
            If nullCheck;
            GenerationContext nonNullCtxt;
            {
                nullCheck = new If();
                parentContext.add(nullCheck);

                // The null branch sets res to null; everything that follows is generated inside
                // the else block.
                Block nullBlock = nullCheck.addCondition(list.nullExpr());

                getType().setNull(nullBlock, res);

                nonNullCtxt = parentContext.push(nullCheck.getElseBlock());
            }

            // Loop counters
            VarDecl listLen;
            {
                listLen = listType.createLengthInElementsDecl(list, nonNullCtxt);
            }

            VarDecl elementIndex = new VarDecl(Type.INT);
            {
                nonNullCtxt.add(elementIndex);
            }

            AggregateExpr agg;
            {
                try {
                    // The aggregate's argument is the element at elementIndex, so each loop
                    // iteration feeds it one element.
                    agg = createInnerAgg(getLocation(), exprCtxt,
                                         listType.getElementValue(list, elementIndex));
                } catch (ExprException e) {
                    // calculateImpl declares no ExprException, so it is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }

            // The inner aggregate's state lives in a data class held by a
            // field of the enclosing class.
            ClassDecl enclosingClass = parentContext.getEnclosingClass();
            DataClassWrapperGen dataClass = DataClassWrapperGen.createDataClassWrapper(enclosingClass, null);
            {
                // The inner aggregate's state fields are set up in the data class before
                // populate() generates it.
                agg.setupInnerDataClass(dataClass, "");
                dataClass.populate();
            }

            FieldDecl stateDecl;
            {
                // A final field of the enclosing class, created once per instance. The same state
                // object is reused on every evaluation, which is why init() must run before each
                // loop.
                stateDecl = new FieldDecl(dataClass.getType(), null, Modifier.FINAL, dataClass.New());
                enclosingClass.add(stateDecl);
            }

            GenerationContext aggCtxt;
            {
                aggCtxt = nonNullCtxt.pushWindow(stateDecl.ref());
            }

            // The state is initialised once, incremented for each element,
            // and then the result is calculated from it.
            agg.init(aggCtxt);

            For elementLoop;
            GenerationContext loopCtxt;
            {
                elementLoop = CListType.createElementLoop(elementIndex, listLen, nonNullCtxt);
                // The loop body is pushed from aggCtxt, so incr() sees the state window while the
                // loop itself sits in the non-null block.
                loopCtxt = aggCtxt.push(elementLoop);
            }

            agg.incr(loopCtxt);
            CValue calced;
            {
                // Calculated after the loop, outside it, so the result reflects every element.
                calced = agg.calculate(aggCtxt, false);
            }

            {
                res.assignFrom(aggCtxt, calced);
            }

            {
                // Released only after the result has been copied into res.
                agg.release(aggCtxt);
            }

            return res;
        }

        @Override
        public boolean isPurelyFunctional() {
            // Purity comes from the constructor flag, not from the wrapped aggregate.
            return purelyFunctional;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException
        {
            // The copy keeps the original expression context.
            return new ExprImpl(getLocation(), exprCtxt, children.get(0));
        }
    }

    @Override
    public String toString() {
        return "list_adapter(" + op.toString() + ")";
    }
}
