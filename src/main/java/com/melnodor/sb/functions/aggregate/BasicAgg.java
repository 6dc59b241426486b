/*
 * Provides the base for aggregates whose behaviour is given by expression strings: an initial
 * state value plus incr, decr, result, aggregate-state and merge strings. The strings are fetched
 * once when the object is built. During code generation they are parsed and evaluated with _state,
 * _arg and similar names bound to the window's stored state and arguments. Two generated slots
 * back each instance: the state itself and an initted flag, which decides whether the result is
 * computed from the live state or from the starting value.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.dynagg.IDynamicAggregation;
import com.melnodor.sb.util.Location;

/**
 * <p>A "simple" aggregate function defined by a set of expression
 * strings for the initial state, incr, decr, result, aggregate state
 * and merge.</p>
 */
public abstract class BasicAgg extends AggregateFunctionBase implements
IDynamicAggregation 
{
    
    /**
     * Arguments in order. A single null argument becomes an empty array, and slot i is bound as
     * _arg for i = 0 and as _arg1, _arg2 and so on after that.
     */
    protected final AggregateExpr[] args;
    
    /**
     * Per-window flag slot that calculateImpl reads to choose between the live state and the
     * starting state.
     */
    protected final CState initted;
    /**
     * Per-window slot holding the current state. Its type is taken from the initial state value.
     */
    protected final CState state;
    private final CValue startingState;
    private final String incrExpr;
    private final String decrExpr;
    private final String resultExpr;
    private final String aggExpr;
    private final String mergeExpr;
    
    // abstract methods each have a different purpose.  Most of these deal 
    // w/ the expression string generation to "do stuff"
    protected abstract CValue getInitialStateImpl();
    protected abstract String getIncrExprImpl();
    protected abstract String getDecrExprImpl();
    protected abstract String getResultExprImpl();
    protected abstract String getAggStateExprImpl();
    protected abstract String getMergeExprImpl();
    
    protected void comment(IStmtContainer block, String comment) {
        block.add(new Comment(getClass().getName() + ": " + comment));
    }
    protected static CValue createNull(AggregateExpr arg) {
        return CValue.createNullValue(arg.getType());
    }
    
    protected BasicAgg(String functionName,
            Location loc, 
            AggregateExpr arg,
            CType resultType,
            boolean canUnderflow)
    {
        // Passing null for the argument gives an aggregate with no _arg bindings.
        this(functionName, loc, arg == null ? new AggregateExpr[0] 
            : new AggregateExpr[] { arg}, resultType, canUnderflow);
    }
        
    protected BasicAgg(String functionName,
                       Location loc, 
                       AggregateExpr[] args,
                       CType resultType,
                       boolean canUnderflow)
    {
        super(functionName, loc, resultType, canUnderflow, args);
        this.args = args;
        // The initial-state hook runs first, then incr, decr, result, aggregate-state and merge.
        // All of them run inside the constructor, so subclass fields are not yet set and any
        // derived data must be computed lazily by the first hook.
        this.startingState = getInitialStateImpl();
        this.incrExpr = getIncrExprImpl();
        this.decrExpr = getDecrExprImpl();
        this.resultExpr = getResultExprImpl();
        this.aggExpr = getAggStateExprImpl();
        this.mergeExpr = getMergeExprImpl();
        // Slots are added after the strings. The state slot's type comes from getInitialState, so
        // the starting value fixes the stored type.
        this.initted = addCState(CType.BOOL, functionName + " - initted? ");
        this.state = addCState(getInitialState().getType(), 
            functionName + " - initial state ");
    }

    protected BasicAgg(String functionName, 
        Location loc,
        AggregateExpr[] args,
        CType resultType,
        CValue initialState,
        String incr,
        String decr,
        String agg,
        boolean canUnderflow)
    {
        super(functionName, loc, resultType, canUnderflow, args);
        this.args = args;
        // Here the initial state and the incr, decr and aggregate-state strings come from the
        // caller. Only the result and merge strings still come from the hooks.
        this.startingState = initialState;
        this.incrExpr = incr;
        this.decrExpr = decr;
        this.aggExpr = agg;
        this.resultExpr = getResultExprImpl();
        this.mergeExpr = getMergeExprImpl();
        this.initted = addCState(CType.BOOL, functionName + " - initted? ");
        this.state = addCState(getInitialState().getType(), 
            functionName + " - initialState ");
    }

    // This class does the work to make an actual plugin that is merely 
    // a wrapper around a set of expressions, one for each method below
    public String getIncrExpr() {return incrExpr;}
    public String getDecrExpr() {return decrExpr;}
    public String getResultExpr() {return resultExpr;}
    public String getAggStateExpr() {return aggExpr;}
    public String getMergeExpr() {return mergeExpr;}

    // BasicAgg keeps a separate "initted" flag next to this state; it is
    // reset on init and set on every incr, decr and merge
    public CValue getInitialState() {return startingState;}
    
    public AggregateExpr getExpr() {return this;} 

    protected void initImpl(GenerationContext genCtxt) {
        // Reset order: the flag goes to false, then the state goes back to the starting value, so
        // calculate reports the starting result until the next update.
        this.initted.assign(genCtxt, 
                genCtxt.getWindowObj(), 
                CValue.literal(false));
        this.state.assign(genCtxt, 
                genCtxt.getWindowObj(), 
                getInitialState());
    }
    
    protected void incrImpl(GenerationContext genCtxt) {
        genIncrOrDecrImpl(genCtxt, Action.INCR, getIncrExpr());
    }

    protected void decrImpl(GenerationContext genCtxt) {
        genIncrOrDecrImpl(genCtxt, Action.DECR, getDecrExpr());
    }

    private enum Action{
        INCR,
        DECR
    }
    /**
     * Shared by incr and decr. The expression runs with _state bound to the live slot and each
     * argument computed for the current row, and its value is written back into the slot.
     */
    private void genIncrOrDecrImpl(GenerationContext genCtxt, Action action, String expr) {
        
        Expr obj = genCtxt.getWindowObj();
        ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        ctxt.addVariable("_state", state.ref(obj));
        if (args != null) {
            for(int i=0; i<args.length; i++) {
                ctxt.addVariable("_arg" + (i==0 ? "" : i), 
                        args[i].calculate(genCtxt));
            }
        }
        genCtxt.addComment(action + ": " + expr);
        final CValue newValue = CValue.eval(genCtxt, expr, ctxt);
        this.state.assign(genCtxt, obj, newValue);
        // The flag is set after the state write, so a window is marked initted only once it holds
        // a computed state.
        initted.assign(genCtxt, obj, CValue.literal(true));
    }

    public int getStateIndex() {
        return state.getDataClassIndex();
    }
    
    /**
     * Binds the live state as _state1 and the passed-in state as _state2, evaluates the merge
     * string and stores the outcome as the new state.
     */
    protected void mergeImpl(GenerationContext genCtxt, CValue state2) {
        
        Expr obj = genCtxt.getWindowObj();
        ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        ctxt.addVariable("_state1", state.ref(obj));
        ctxt.addVariable("_state2", state2);
        final CValue newValue = CValue.eval(genCtxt, getMergeExpr(), ctxt);
        this.state.assign(genCtxt, obj, newValue);
        initted.assign(genCtxt, obj, CValue.literal(true));    
    }

    
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // check the flag: if it isn't there, return the vanilla value of 
        // getResult, otherwise run the result stuff
        comment(genCtxt, "calculate " + getStringRep());
        // Declared before the branch so both arms assign the same variable, which is what the
        // method returns.
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(genCtxt);

        try {
            genCtxt = genCtxt.startIf(
                    initted.ref(
                            genCtxt.getWindowObj()).toExternalExpression(genCtxt));
            // evaluate the result expression against the live state
            ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            ctxt.addVariable("_state", state.ref(
                            genCtxt.getWindowObj()));
            AggregateExpr resultCExpr = ctxt.parse(getResultExpr());
            ret.assignFrom(genCtxt, resultCExpr.calculate(genCtxt));
            AppGenUtil.debugMessage(genCtxt,
                "Evaluated {0} to get {1}", getStringRep(), ret);
            // Before any update, the result string is evaluated against the starting value
            // instead. For Avg that state has a null sum, so the result is null.
            genCtxt = genCtxt.addElse();
            
            // doesn't evaluate against live state run against raw value
            ExprContext ctxt1 = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            ctxt1.addVariable("_state",  getInitialState());
            AggregateExpr resultCExpr1 = ctxt1.parse(getResultExpr());
            ret.assignFrom(genCtxt,
                            resultCExpr1.calculate(genCtxt));
            AppGenUtil.debugMessage(genCtxt,
                "Evaluated {0} against default state to get {1}", getStringRep(), ret);
            
            genCtxt = genCtxt.endIf();
            return ret;
        } catch (ExprException e) {
            // Failures to parse the result string surface as unchecked exceptions, since this
            // method declares none.
            throw new RuntimeException(e);
        }
    }
}
