/*
 * Generates the code for a windowed count of distinct values: each window object holds a HashSet
 * of values seen and an int counter kept equal to the number of entries in that set. incrImpl and
 * decrImpl emit code that adds or removes the single argument and moves the counter only when the
 * set actually changes, and a null argument is stored as a null set element so it counts once.
 * copyState and unCopyState move the set through a list in the serialisable data-class state, and
 * both merge methods take the union of the sets and reset the counter to its size.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;

/**
 * Provides "_count_distinct()" function
 *
 */
@Deprecated
public class CountDistinctDynAgg extends AggregateFunctionBase
{
    // arity is unlimited, we handle coercion ourselves.
    public static final String NAME = "_count_distinct";
    /**
     * Any call with at least one argument scores 0, and a call with none does not match. Only the
     * first argument is used.
     */
    public static final COp COUNT_DISTINCT_OPS = new COp() {

            @Override
            protected String getFunctionName() {
                return NAME;
            }
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                return new CountDistinctDynAgg(loc, args[0]);
            }
            @Override
            public long score(TypedExpr[] args, boolean canCoerceAll) {
                return (args.length == 0 ? Long.MAX_VALUE : 0);
            }
        };

    /**
     * Generated public int on the window object; calculateImpl returns it as the result.
     */
    private FieldDecl counter = new FieldDecl(Type.INT, null, Modifier.PUBLIC);
    private FieldDecl seen;
    /**
     * List-typed copy of seen in the data-class state, used only by copyState and unCopyState.
     */
    private CState serialisable;

    public CountDistinctDynAgg(Location loc, AggregateExpr args)
    {
        super(CountDistinctDynAgg.NAME, loc, CType.INT, true, args);
        addState(counter);
        seen = new FieldDecl(HashSet.class, null, Modifier.PUBLIC,
                             new New(HashSet.class));
        addState(seen);
        serialisable = addCState(CListType.forType(args.getType()),
                                 CountDistinctDynAgg.NAME + " - serialisable state");
    }

    @Override
    protected void initImpl(GenerationContext genCtxt)
    {
        // The emitted code resets both fields, so a reused window object starts from an empty set
        // and a count of 0.
        genCtxt.add(counter.assign(genCtxt.getWindowObj(), CG.literal(0)));
        genCtxt.add(seen.ref(genCtxt.getWindowObj()).call("clear"));
    }

    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt)
    {
        Expr seenExpr = seen.ref(genCtxt.getWindowObj());
        Expr counterExpr = counter.ref(genCtxt.getWindowObj());

        // The child is evaluated once into a fresh local, so the null test and the add use the
        // same value.
        CVarDecl arg = new CVarDecl(getOnlyChild().getType(),
                                    CG.unique("arg"),
                                    genCtxt,
                                    getOnlyChild().calculate(genCtxt));

        genCtxt = genCtxt.startIf(Op.NOT(arg.nullExpr()));
        // HashSet.add returns true only for a value not yet present, so adding 5 twice raises the
        // counter once.
        genCtxt = genCtxt.startIf(seenExpr.call("add", arg.toExternalExpression(genCtxt)));
        genCtxt.add(new Op.PreIncr(counterExpr));
        genCtxt = genCtxt.endIf();
        genCtxt = genCtxt.addElse();
        
        // Null arguments share one null element; the first null adds 1 and later nulls add
        // nothing.
        genCtxt = genCtxt.startIf(seenExpr.call("add", CG.Null));
        genCtxt.add(new Op.PreIncr(counterExpr));
        genCtxt = genCtxt.endIf();
        
        genCtxt.endIf();
    }

    @Override
    protected void decrImpl(GenerationContext genCtxt)
    {
        Expr seenExpr = seen.ref(genCtxt.getWindowObj());
        Expr counterExpr = counter.ref(genCtxt.getWindowObj());

        CVarDecl arg = new CVarDecl(getOnlyChild().getType(),
                                    CG.unique("arg"),
                                    genCtxt,
                                    getOnlyChild().calculate(genCtxt));

        genCtxt = genCtxt.startIf(Op.NOT(arg.nullExpr()));
        // remove returns false when the value is absent, and the emitted code then throws
        // UnderflowException instead of decrementing.
        genCtxt = genCtxt.startIf(seenExpr.call("remove", arg.toExternalExpression(genCtxt)));
        genCtxt.add(new Op.PreDecr(counterExpr));
        genCtxt = genCtxt.addElse();
        genCtxt.add(new Throw(UnderflowException.class,
                              CG.Null,
                              CG.literal("underflow in " + CountDistinctDynAgg.NAME)));
                // Closes the inner if/else, so the next else belongs to the outer null test.
                genCtxt = genCtxt.endIf();
        genCtxt = genCtxt.addElse();
        genCtxt = genCtxt.startIf(seenExpr.call("remove", CG.Null));
        genCtxt.add(new Op.PreDecr(counterExpr));
        genCtxt = genCtxt.addElse();
        genCtxt.add(new Throw(UnderflowException.class,
                              CG.Null,
                              CG.literal("underflow in " + CountDistinctDynAgg.NAME)));
        genCtxt = genCtxt.endIf();        
        genCtxt.endIf();
    }

    @Override
    public final boolean usesUnmanagedState()
    {
        return true;
    }
    
    @Override // StateHandler
    public void copyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever)
    {
        // The set is flattened to an Object array before being converted into the list-typed state
        // slot.
        VarDecl array = new VarDecl(Type.OBJECT_ARRAY, CG.unique("arrayState"),
                                    seen.ref(obj).call("toArray"));
        genCtxt.add(array);

        // Copy into dataclass
        retriever.getState(obj, serialisable.getDataClassIndex())
            .assignFrom(genCtxt, serialisable.getType(), array);
    }

    @Override // StateHandler
    public void unCopyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever)
    {
        CLValue list = retriever.getState(obj, serialisable.getDataClassIndex());
        CType childType = getOnlyChild().getType();
        Type arrayType;
        // Timestamps use an array of their value class; other types use an array of their external
        // expression type.
        if (CType.TIMESTAMP.equals(childType))
            arrayType = Type.forClass(childType.getValueClass()).array();
        else
            arrayType = childType.getExternalExpressionType().array();
        
        VarDecl stateList;
        try {
            stateList = new VarDecl(arrayType, CG.unique("arrayState"),
                                    list.toExternalListElement(genCtxt,
                                            EvalException.class, arrayType.toClass()));
        } catch (ClassNotFoundException e) {
            // Above specifically uses arrayType, which is statically known
            throw new StreamBaseRuntimeException("Error generating uncopy ", e);
        }
        genCtxt.add(stateList);

        // A null stored list leaves seen and counter as they were.
        genCtxt = genCtxt.startIf(stateList.isNotNull());
        
        // The set is rebuilt with the array length as its initial capacity before it is refilled.
        genCtxt.add(seen.ref(obj).assign(new New(HashSet.class, new Expr[]{stateList.field("length")})));

        For forExpr = For.fromArray(genCtxt, stateList);
        forExpr.add(seen.ref(obj).call("add", forExpr.getElement()));
        genCtxt.add(forExpr);

        // Set counter based on size of seen.
        genCtxt.add(counter.ref(obj).assign(seen.ref(obj).call("size")));

        genCtxt = genCtxt.endIf();
    }

    @Override
    protected void mergeImpl(GenerationContext genCtxt, Expr state2)
    {
        Expr obj = genCtxt.getWindowObj();
        // Takes the union instead of adding the counts, so a value seen in both windows counts
        // once: {1,2} merged with {2,3} gives 3.
        genCtxt.add(seen.ref(obj).call("addAll", seen.ref(state2)));
        genCtxt.add(counter.ref(obj).assign(seen.ref(obj).call("size")));
    }

    @Override
	public void mergeUnmagedState(GenerationContext genCtxt, Expr source) {
        Expr target = genCtxt.getWindowObj();
        genCtxt.add(seen.ref(target).call("addAll", seen.ref(source)));
        // Same union and recount as mergeImpl, applied from a source object given directly.
        genCtxt.add(counter.ref(target).assign(seen.ref(target).call("size")));
	}
    
    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        return CValue.simple(CType.INT, counter.ref(genCtxt.getWindowObj()));
    }

    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key)
    {
        super.setupInnerDataClass(dataClass, key);
        // Registers this instance in the data class under a hash of the key and this aggregate's
        // string form; setInnerDataClass looks it up with the same hash.
        int hash = prepareHash(key, getStringRepImpl());
        dataClass.putRef(hash, this);
    }

    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key)
    {
        super.setInnerDataClass(dataClass, key);
        int hash = prepareHash(key, getStringRepImpl());
        CountDistinctDynAgg ins = dataClass.getIns(hash, this);
        // Adopts the field declarations of the registered instance, so generated code refers to
        // the same counter and seen fields.
        counter = ins.counter;
        seen = ins.seen;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException
    {
        // Only the first child is kept, as in the constructor.
        return new CountDistinctDynAgg(getLocation(), children.get(0));
    }
}
