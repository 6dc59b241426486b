/*
 * Counts distinct combinations of argument values. For each row, the child values are set into a
 * key built from the shared data class keyClass, and the key is added to the HashSet seen. counter
 * rises only when add reports a new element. setupInnerDataClass creates keyClass and registers
 * this instance under a hash; setInnerDataClass copies keyClass, counter and seen from the
 * registered instance. keyClass is null until one of these runs, so one must come before incrImpl.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

import java.util.HashSet;
import java.util.List;

/** Count distinct groups of values.
 *
 */
public class CountDistinct extends AggregateFunctionBase{
	public static final String NAME="count_distinct";
	
    public static final COp COUNT_DISTINCT_OPS = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new CountDistinct(loc, args);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Zero arguments are rejected; any positive number of arguments of any types matches.
            if (args.length == 0)
                return Long.MAX_VALUE;  // can't handle zero args
            else
                return 0;       // can handle any number of args
        }
    };

    // A class to represent the key stored in the seen set.
    private DataClassGen keyClass;
    /**
     * Number of distinct keys seen so far; initImpl resets it to 0.
     */
    private FieldDecl counter = new FieldDecl(Type.INT, null, 1);
    /**
     * Holds every key added since the last init; it is created once in the constructor and
     * cleared, not replaced, on init.
     */
    private FieldDecl seen;

    public CountDistinct(Location loc, AggregateExpr[] args) {
        super(NAME, loc, CType.INT, true, args);
        addState(counter);
        seen = new FieldDecl(HashSet.class, null, 1, new New(HashSet.class));
        addState(seen);
    }

    @Override
    protected void initImpl(GenerationContext genCtxt) {
        // Resetting the counter and clearing the set together keeps the counter equal to the
        // number of keys in the set.
        genCtxt.add(counter.assign(genCtxt.getWindowObj(), CG.literal(0)));
        genCtxt.add(seen.ref(genCtxt.getWindowObj()).call("clear"));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt) {
        VarDecl key = keyClass.newVarDecl(null);
        genCtxt.add(key);
        final int childCount = getChildCount();
        CValue[] vals = new CValue[childCount];
        for (int i = 0; i < childCount; ++i) {
            // Child values are collected in child order and passed to callSetFields in that order.
            vals[i] = getChild(i).calculate(genCtxt);
        }
        keyClass.callSetFields(genCtxt, key, new CExprList(vals));
        
        If i = new If();
        genCtxt.add(i);
        // Set.add returns true only for a key not already present, so the counter rises once per
        // new combination. For example, rows (a,1), (a,1), (b,1) leave it at 2.
        Block notSeen = i.addCondition(seen.ref(genCtxt.getWindowObj()).call("add", key));
        notSeen.add(new Op.PreIncr(counter.ref(genCtxt.getWindowObj())));
        
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        return CValue.simple(CType.INT, counter.ref(genCtxt.getWindowObj()));
    }
    
    
    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setupInnerDataClass(dataClass, key);
        // The hash combines the caller's key with this aggregate's string form, and
        // setInnerDataClass recomputes it to find the registered instance.
        int hash = prepareHash(key, getStringRepImpl());
        CType[] types = CUtil.toCTypes(getChildren());

        // The key class's field types follow the children's types in order.
        keyClass = DataClassCache.createSharedDataClass(types);

        dataClass.putRef(hash, this);
    }

    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setInnerDataClass(dataClass, key);
        int hash = prepareHash(key, getStringRepImpl());
        // Adopting the registered instance's keyClass, counter and seen makes this instance's
        // generated code refer to the same fields.
        CountDistinct ins = dataClass.getIns(hash, this);
        keyClass = ins.keyClass;
        counter = ins.counter;
        seen = ins.seen;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException {
        // The copy starts with no keyClass until setupInnerDataClass or setInnerDataClass runs on
        // it.
        return new CountDistinct(getLocation(), children.toArray(new AggregateExpr[0]));
    }
}
