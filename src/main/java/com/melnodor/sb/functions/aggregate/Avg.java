/*
 * Defines the avg aggregate and an avgif variant as a BasicAgg built from expression strings over
 * a (sum, count) state tuple. Incr and decr add or remove one non-null value, and the result
 * divides sum by count. The aggregate-state and merge strings let partial states be built and
 * combined. Null inputs change neither field, so an empty or all-null window yields null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * <p>
 * Computes the arithmetic mean of the incoming values. Input values that are null are skipped in
 * the computation. If the number of non-"null" values in the input is 0, the return value is
 * "null".
 */
public class Avg extends BasicAgg {
    
    public static final String NAME = "avg";
    
    public static final String NAME_AVG_IF = "avgif";
    
    /**
     * avgif(value, condition) rewrites to avg(if condition then value else null). Rows whose
     * condition is false become nulls, which avg skips.
     */
    public static final COp AVG_IF = new COp() {
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Matches only two arguments, a std-devable first and a BOOL second, and scores them
            // 0. Every other shape scores Long.MAX_VALUE.
            switch(args.length) {
                case 2:
                    if(args[0].getType().isStdDevable() 
                            && args[1].getType().equals(CType.BOOL)) 
                        return 0;
                    else break;
                default:
                    return Long.MAX_VALUE;
            }
            
            return Long.MAX_VALUE;
        }
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            
            AggregateExpr arg = 
		new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
            return new Avg(loc, arg);
        }
        protected String getFunctionName() {
            return NAME_AVG_IF;
        }
    };

    // Note: the avg of int or long values is computed as a double.
    private static CType makeType(AggregateExpr arg) {
        CType type = arg.getType();
        if (type.equals(CType.INT) || type.equals(CType.LONG))
            type = CType.DOUBLE;
        return type;
    }

    /**
     * The sum field uses the result type, so int or long input is summed as double, while count
     * stays int.
     */
    private static CTupleType makeStateType(AggregateExpr arg) {
        CompleteDataType sumType = makeType(arg).createCompleteDataType();
        Schema.Field sumField = new Schema.Field("sum", sumType);
        Schema.Field countField = new Schema.Field("count", CompleteDataType.forInt());
        return CTupleType.forSchema(new Schema(null, new Schema.Field[] { sumField, countField }));
    }

    /**
     * Construct an Avg object.
     */
    public Avg(Location loc, AggregateExpr field) {
        super(NAME, loc, field, makeType(field), false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Sum starts null rather than zero so the result expression can tell that no value has
        // arrived yet.
        return new CTupleValue(getLocation(), makeStateType(args[0]), new CValue[] { makeType(args[0]).createNullValue(),
                new CIntValue(getLocation(), 0) });
    }

    @Override
    protected String getIncrExprImpl() {
        // The first non-null value replaces a null sum, and a null argument leaves both fields as
        // they are. For example, inputs 2, null, 4 give sum 6 and count 2.
        return MessageFormat.format("tuple( "
                + "(if isnull({0}.sum) then {1} else "
                + "if isnull({1}) then {0}.sum else " + "{0}.sum + {1}) as sum, "
                + "if isnull({1}) then {0}.count else {0}.count + 1 as count)", "_state", "_arg");
    }

    @Override
    protected String getDecrExprImpl() {
        // Mirrors incr: a value removed from a null sum gives its negation, and count drops only
        // for non-null values.
        return MessageFormat.format("tuple( "
                + "(if isnull({0}.sum) then -{1} else "
                + "if isnull({1}) then {0}.sum else " + "{0}.sum - {1}) as sum, "
                + "if isnull({1}) then {0}.count else {0}.count - 1 as count)", "_state", "_arg");
    }

    @Override
    protected String getResultExprImpl() {
        // Both null checks keep an empty window from dividing by zero. With sum 6 and count 2 the
        // result is 3.
        return MessageFormat.format("if isnull({0}.sum) then null else if {0}.count==0 then null else {0}.sum/{0}.count", "_state");
    }

    @Override
    protected String getAggStateExprImpl() {
        return MessageFormat.format("tuple(sum({1}) as sum, count({1}) as count)", "_state", "_arg");
    }

    @Override
    protected String getMergeExprImpl() {
        // A null sum on either side defers to the other side, and counts simply add. Merging (6,
        // 2) with (4, 1) gives (10, 3).
        return MessageFormat
                .format(
                        "tuple(if isnull({0}.sum) then {1}.sum else "
                                + "if isnull({1}.sum) then {0}.sum else {0}.sum + {1}.sum as sum, "
                                + "{0}.count + {1}.count as count)",
                        "_state1", "_state2");
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new Avg(getLocation(), children.get(0));
    }
}
