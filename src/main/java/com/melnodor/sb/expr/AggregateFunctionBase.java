/*
 * Provides the shared code-generation skeleton for aggregate functions that keep per-group state
 * in a generated data class. Subclasses declare state slots with addCState or addState and nested
 * aggregates with addMember. Then one of the setupInnerDataClass or setInnerDataClass methods
 * binds every slot to the data class and recurses into members and children. After binding, the
 * final init, incr, decr and merge methods walk members when the matching hook allows, then
 * children, then call the subclass's own Impl method. The CState accessors work only once a data
 * class has been bound.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.op.AggregateFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class AggregateFunctionBase extends AggregateFunction {
    /**
     * Fixed at construction and returned by the final canUnderflow method.
     */
    private final boolean canUnderflow;
    /**
     * Raw field declarations, added to the data class only by setupInnerDataClass, after members
     * and children have been set up.
     */
    private final List<FieldDecl> stateDecls = new ArrayList<FieldDecl>();
    /**
     * Typed state slots; their data-class indices are filled in when a data class is bound.
     */
    private final List<CState> cStates = new ArrayList<CState>();
    /**
     * Nested aggregates driven alongside the children; the should* hooks decide whether each phase
     * reaches them.
     */
    private List<AggregateExpr> members = new ArrayList<AggregateExpr>(2);

    /**
     * Null until setInnerDataClass or setupInnerDataClass has been called.
     */
    private DataClassWrapperGen dataClass;

    /**
     * One state slot of this aggregate, held in the outer instance's data class at dataClassIndex.
     */
    public class CState {
        private final CType type;
        private final String comment;
        private int dataClassIndex;

        private CState(CType type, String comment) {
            this.type = type;
            this.comment = comment;
        }

        /**
         * Emits an assignment into this slot of obj; it dereferences the outer dataClass, so it
         * fails with a NullPointerException until a data class is bound.
         */
        public void assign(GenerationContext block, Expr obj, CValue value) {
            dataClass.assignValue(block, dataClassIndex, obj, value);
        }

        public CType getType() {
            return type;
        }

        /**
         * Returns an assignable reference to this slot on obj, with the same binding precondition
         * as assign.
         */
        public CLValue ref(Expr obj) {
            return dataClass.getValue(obj, dataClassIndex);
        }

        public int getDataClassIndex() {
            return dataClassIndex;
        }
    }

    @Override
    public final boolean canUnderflow() {
        return canUnderflow;
    }

    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // Once a data class is bound, the expression is returned unchanged, so the instance that
        // carries the bound slot indices stays in the tree.
        if (dataClass != null) {
            return this;
        } else {
            return super.simplifyImpl();
        }
    }

    /**
     * Binds each non-simple aggregate and numbers only those: for [simple, complex, complex] the
     * keys are "0" and "1", because simple expressions consume no number.
     */
    public static void setupInnerDataClass(List<? extends AggregateExpr> aggregates, DataClassWrapperGen dataClass) {
        int i = 0;
        for (AggregateExpr expr : aggregates) {
            if (!expr.isSimpleExpr()) {
                expr.setupInnerDataClass(dataClass, "" + i++);
            }
        }
    }

    /**
     * Array form of the same numbering as the List overload.
     */
    public static void setupInnerDataClass(AggregateExpr[] aggregates, DataClassWrapperGen dataClass) {
        int i = 0;
        for (AggregateExpr expr : aggregates) {
            if (!expr.isSimpleExpr()) {
                expr.setupInnerDataClass(dataClass, "" + i++);
            }
        }
    }

    /**
     * Hashes keyRoot and leafRep joined by an underscore, e.g. "sum" and "x" give
     * "sum_x".hashCode().
     */
    public int prepareHash(String keyRoot, String leafRep) {
        return (keyRoot + "_" + leafRep).hashCode();
    }

    /**
     * Uses the same numbering as setupInnerDataClass, but calls setInnerDataClass on each
     * non-simple aggregate.
     */
    public static void setInnerDataClass(AggregateExpr[] exprs, DataClassWrapperGen dataClass) {
        int i = 0;
        for (AggregateExpr expr : exprs) {
            if (!expr.isSimpleExpr()) {
                expr.setInnerDataClass(dataClass, "" + i++);
            }
        }
    }

    /**
     * Binds to an existing layout: slots get indices from pretendToAddField, and no class comment,
     * managed fields or state declarations are added. Members are keyed key_memberN and children
     * key_childN, so key "0" gives "0_member0" and "0_child1". A second call keeps the first
     * binding and, with assertions on, only checks that the new data class has the same class.
     */
    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        if (this.dataClass == null) {
            this.dataClass = dataClass;
            for (CState state : cStates) {
                state.dataClassIndex = dataClass.pretendToAddField(state.getType());
            }
            {
                int i = 0;
                for (AggregateExpr aggExpr : members) {
                    aggExpr.setInnerDataClass(dataClass, new StringBuilder(key).append("_member").append(i++).toString());
                }
            }
            {
                int i = 0;
                for (AggregateExpr child : getChildren()) {
                    child.setInnerDataClass(dataClass, new StringBuilder(key).append("_child").append(i++).toString());
                }
            }
        } else {
            assert this.dataClass.getClass().equals(dataClass.getClass()) : "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    /**
     * Builds the layout. It comments the class with this expression's text, adds a managed field
     * per CState in registration order, recurses into members and then children using the same key
     * scheme, and adds the raw state declarations last. Repeat calls keep the first binding and
     * only assert that the class matches.
     */
    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        if (this.dataClass == null) {
            this.dataClass = dataClass;
            dataClass.getClassDecl().addComment("expr: " + getStringRep());

            for (CState state : cStates) {
                state.dataClassIndex = dataClass.addManagedField(state.getType(), state.comment);
            }
            {
                int i = 0;
                for (AggregateExpr aggExpr : members) {
                    aggExpr.setupInnerDataClass(dataClass, new StringBuilder(key).append("_member").append(i++).toString());
                }
            }
            {
                int i = 0;
                for (AggregateExpr child : getChildren()) {
                    child.setupInnerDataClass(dataClass, new StringBuilder(key).append("_child").append(i++).toString());
                }
            }
            dataClass.addFields(getStateDecls());
        } else {
            assert this.dataClass.getClass().equals(dataClass.getClass()) : "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    public AggregateFunctionBase(String functionName, Location loc, CType type, boolean canUnderflow, AggregateExpr... children) {
        super(functionName, loc, type, children);
        this.canUnderflow = canUnderflow;
    }

    public void addMember(AggregateExpr aggregate) {
        members.add(aggregate);
    }

    /**
     * Returns a new array of the declared fields, in the order addState received them.
     */
    public FieldDecl[] getStateDecls() {
        return stateDecls.toArray(new FieldDecl[stateDecls.size()]);
    }

    public void addState(FieldDecl field) {
        stateDecls.add(field);
    }

    /**
     * Must be called before a data class is bound, since only slots present at binding time
     * receive a data-class index.
     */
    public CState addCState(CType type, String comment) {
        CState state = new CState(type, comment);
        cStates.add(state);
        return state;
    }

    /**
     * Initializes children first, then members if shouldInitMembers allows, and this function's
     * own state last.
     */
    @Override
    public final void init(GenerationContext block) {
        for (AggregateExpr child : getChildren()) {
            child.init(block);
        }
        if (shouldInitMembers()) {
            initMembers(block);
        }
        initImpl(block);
    }

    protected final void incrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.incr(genCtxt);
        }
    }

    protected final void decrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.decr(genCtxt);
        }
    }

    protected final void mergeMembers(GenerationContext genCtxt, StateRetriever retriever) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.merge(genCtxt, retriever);
        }
    }

    protected final void initMembers(GenerationContext block) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.init(block);
        }
    }

    @Override
    public void release(GenerationContext block) {
        // nop
    }

    /**
     * Do standard aggregate processing. Call incr() for any subexpressions,
     * and then update the state for this expression. Calls the _impl version
     * which should be overridden for custom behaviour.
     */
    @Override
    public final void incr(GenerationContext genCtxt) {
        // Routes through the generation context's incrOnce, passing this expression; incrOnce
        // below carries out the actual update order.
        genCtxt.incrOnce(this);
    }

    /**
     * Updates members if shouldIncrMembers allows, then children, and calls incrImpl last.
     */
    @Override
    public final void incrOnce(GenerationContext genCtxt) {
        if (shouldIncrMembers()) {
            incrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.incr(genCtxt);
        }
        incrImpl(genCtxt);
    }

    /**
     * Do standard aggregate processing. Call decr() for any subexpressions,
     * and then update the state for this expression. Calls the _impl version
     * which should be overridden for custom behaviour.
     */
    @Override
    public final void decr(GenerationContext genCtxt) {
        // Members are decremented only if a subclass overrides shouldDecrMembers, which is false
        // here.
        if (shouldDecrMembers()) {
            decrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.decr(genCtxt);
        }
        decrImpl(genCtxt);
    }

    /**
     * This Expr overload also throws by default; merge passes whatever the retriever returns, and
     * Java picks the overload from that value's static type.
     */
    protected void mergeImpl(GenerationContext genCtxt, Expr state) {
        throw new UnsupportedOperationException(MessageFormat.format("merge not supported for {0}",
                getClass()));
    }


    /**
     * Merges members only when shouldMergeMembers is overridden to true, then children. It then
     * merges this function's state from the retriever: the unmanaged state if usesUnmanagedState
     * holds, otherwise the state at getStateIndex.
     */
    @Override
    public final void merge(GenerationContext genCtxt, StateRetriever retriever) {
        if (shouldMergeMembers()) {
            mergeMembers(genCtxt, retriever);
        }
        for (AggregateExpr child : getChildren()) {
            child.merge(genCtxt, retriever);
        }
        if (usesUnmanagedState()) {
            mergeImpl(genCtxt, retriever.getUnmanagedState());
        } else {
            mergeImpl(genCtxt, retriever.getState(getStateIndex()));
        }
    }

    /**
     * By default members take part in init and incr but not in decr or merge; subclasses change
     * this by overriding these hooks.
     */
    protected boolean shouldIncrMembers() {
        return true;
    }

    protected boolean shouldDecrMembers() {
        return false;
    }

    protected boolean shouldMergeMembers() {
        return false;
    }

    protected boolean shouldInitMembers() {
        return true;
    }

    protected abstract void initImpl(GenerationContext genCtxt);
    protected abstract void incrImpl(GenerationContext genCtxt);

    /**
     * Subclasses that support decr must override this; the default throws
     * UnsupportedOperationException naming the concrete class.
     */
    protected void decrImpl(GenerationContext genCtxt) {
        throw new UnsupportedOperationException(MessageFormat.format(
                "Decr not supported for {0}", this.getClass()));
    }

    protected void mergeImpl(GenerationContext genCtxt, CValue mergeState) {
        throw new UnsupportedOperationException(MessageFormat.format("merge not supported for {0}",
                getClass()));
    }

    @Override
    protected abstract CValue calculateImpl(GenerationContext genCtxt);

    /**
     * Delegates to the reference's assignFrom, emitting the code into block.
     */
    protected final void assignState(GenerationContext block, CLValue state, CValue value) {
        state.assignFrom(block, value);
    }
}
