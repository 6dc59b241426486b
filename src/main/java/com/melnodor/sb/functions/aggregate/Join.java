/*
 * Concatenates the non-null string values of a group, each followed by a delimiter, and returns
 * the text with the last delimiter removed. Instead of using expression templates, it emits Java
 * code. A StringBuilder and the length of the last appended delimiter live as fields on the window
 * object; they are reset in initImpl, appended to in incrImpl and read in calculateImpl. JoinAggOp
 * scores and builds calls that have one or two string-coercible arguments, and supplies an empty
 * delimiter when only one is given. The data-class hooks register this instance under a hash, so
 * that another instance can adopt its field declarations.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Join extends AggregateFunctionBase {
    public final static String NAME = "join";
    
    public final static COp JoinAggOp = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
        				AggregateExpr[] args) throws ExprException {
            // A single argument gets EMPTY_DELIM, so the built Join always has two children.
            return new Join(loc, args[0], args.length == 2 ? args[1] : EMPTY_DELIM);
        }

     
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {            
            // Returns 0 for one or two arguments that coerce to string, and Long.MAX_VALUE for any
            // other argument count or type.
            switch (args.length) {
            case 1: break;
            case 2:  if (!Coercer.canCoerce(args[1].getType(), CType.STRING)) return Long.MAX_VALUE;
                break;
            default:
                return Long.MAX_VALUE;
            }
            if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) return Long.MAX_VALUE;
            return 0;
        }


    };
    
    private static final AggregateExpr EMPTY_DELIM = CValue.literal("");
    
    /**
     * Builder in the window object holding each value followed by its delimiter; replaced with a
     * fresh builder on each init.
     */
    private FieldDecl retStr;
    /**
     * Length of the delimiter appended last, subtracted in calculateImpl to drop the trailing
     * delimiter; starts at 0.
     */
    private FieldDecl delimLength;

    public Join(Location loc, AggregateExpr strField, AggregateExpr delim) {
        super(NAME, loc, CType.STRING, true, strField, delim);
        retStr = new FieldDecl(StringBuilder.class, CG.unique("retStr"), 2);
        addState(retStr);
        
        delimLength = new FieldDecl(Type.INT, CG.unique("delimLength"), 2, CG.literal(0));
        addState(delimLength);
    }
    
    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setupInnerDataClass(dataClass, key);
        // The hash combines the key with this aggregate's string representation; setInnerDataClass
        // computes the same hash to find the registered instance.
        int hash = prepareHash(key, getStringRepImpl());
        dataClass.putRef(hash, this);
    }
    
    @Override
    public void setInnerDataClass (DataClassWrapperGen dataClass, String key) {
        super.setInnerDataClass(dataClass, key);
        int hash = prepareHash(key, getStringRepImpl());
        // Adopts the registered instance's field declarations, so the code generated here refers
        // to the same window fields.
        Join agg = dataClass.getIns(hash, this);
        retStr = agg.retStr;
        delimLength = agg.delimLength;
    }
    
    
    @Override
    protected void initImpl(GenerationContext block) {
        block.addComment("init retStr, delimLength");
        // A new builder on each init discards any text collected for a previous window.
        block.add(retStr.assign(block.getWindowObj(), new New(StringBuilder.class)));
        block.add(delimLength.assign(block.getWindowObj(), CG.literal(0)));
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt) {
        int childCount = getChildCount();
        CValue[] vals = new CValue [childCount];
        // CValue code gen
        for (int i = 0; i < childCount; i++) {
            // Both the value and the delimiter are coerced to string before their code is
            // generated.
            vals[i] = Coercer.coerce(getChild(i), CType.STRING).calculate(genCtxt);
        }
        Expr strExpr = vals[0].toExternalExpression(genCtxt);
        // A null value appends nothing, not even a delimiter: values "a", null, "b" with "," build
        // "a,b,".
        GenerationContext ifNotNull = genCtxt.startIf(strExpr.isNotNull());        
        
        Expr retStr = this.retStr.ref(genCtxt.getWindowObj());
        VarDecl delimLength = this.delimLength.ref(genCtxt.getWindowObj());
        
        ifNotNull.add(new MethodCall(retStr, "append", strExpr));
        // The delimiter expression is produced inside the non-null branch, alongside the appends
        // that use it.
        Expr delimExpr = vals[1].toExternalExpression(ifNotNull);
        ifNotNull.add(new MethodCall(retStr, "append", delimExpr));
        // Only the latest delimiter length is kept, which is all the trailing strip needs even
        // when the delimiter differs from row to row.
        ifNotNull.add(delimLength.assign(new MethodCall(delimExpr, "length")));
    }


    /* The result is null when nothing has been appended, otherwise the
     * collected string without the trailing delimiter.
     */
    @Override
    protected CValue calculateImpl(GenerationContext block) {
        Expr retStr = this.retStr.ref(block.getWindowObj());
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(block);
        ret.assignFrom(block, CValue.NULL);
        
        // The result stays null when the builder is null or empty, for example when every value
        // was null.
        GenerationContext ifNotEmpty = block.startIf(Op.AND(retStr.isNotNull(), Op.NOT(Op.EQ(new MethodCall(retStr, "length"), CG.literal(0)))));
        
        Expr delimLength = this.delimLength.ref(block.getWindowObj());
        // Example: "a,b," has length 4, minus delimiter length 1, giving substring(0, 3), which is
        // "a,b".
        ret.assignFrom(ifNotEmpty, getType(), new MethodCall(new MethodCall(retStr , "substring", CG.literal(0), 
                Op.SUBSTRACT(new MethodCall(retStr, "length"), delimLength) ) , "toString"));
        
        return ret;
    }

    
    /* Copies this aggregate expression with the given children.
    */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // A single child gets the empty delimiter, matching instantiate.
        return new Join(getLocation(), children.get(0), (children.size() == 2 ? children.get(1) : EMPTY_DELIM) );
    }
    
    
}
