/*
 * Builds relational comparison expressions (==, !=, <, <=, >, >= and the null-safe <=>) and
 * generates code that evaluates them to a BOOL. CRelOp and the OP of CNulSafeEqual rate a
 * candidate argument list through doScore. When chosen, they run processArgs, which turns a STRING
 * operand into a TIMESTAMP when every operand is one of those two types. At generation time
 * calculateImpl calculates both children, coerces them to their common super type and asks that
 * type for a compare result. That result is tested against 0 with the Java operator held in
 * javaOp. Plain comparisons propagate null unless booleanIdentity is set, while <=> treats two
 * nulls as equal and one null as unequal.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.BinaryOp;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Each subclass fixes the operator text, the class used by flip() and a precedence, and all of
 * them share the code generation below.
 */
public class CRelExpr extends CBinaryExpr {

    /**
     * A helper class for coercing args to relational operators appropriately.
     * This allows for comparisons between Strings and Timestamps by coercing the String's to Timestamps.
     *
     */
    public static class CRelOp extends CFunctionOp {
        /**
         * The constructor is looked up once per op for the given arity, and instantiate reuses it
         * for every call.
         */
        final Constructor<? extends AggregateExpr> ctor;
        final int argCount;
        final Class<? extends AggregateExpr> opClass;

        public CRelOp (final String functionName,
                       final Class<? extends AggregateExpr> opClass,
                       final int numArgs) {
            super (functionName);
            this.ctor = CClassOp.getConstructorForClass (opClass, numArgs);
            this.argCount = numArgs;
            this.opClass = opClass;
        }

        /**
         * True only when the value is known at compile time and is null; a StreamBaseException
         * while evaluating counts as not null, so at worst the warning is skipped.
         */
        private static boolean isAlwaysNull (final AggregateExpr expr) {
            try {
                return expr.isStaticallyEvaluatable() && (null == expr.getStaticValue());
            } catch (StreamBaseException ignore) {
                return false;  // assume not null
            }
        }

        @Override
        public AggregateExpr instantiate (final Location loc,
                                          final ExprContext ctxt,
                                          final AggregateExpr[] args) throws ExprException {
            // Only a warning is added and the comparison is still built; indexes 0 and 1 are read,
            // which fits the two-argument arity that score demands through argCount.
            if (isAlwaysNull (args[0]) || isAlwaysNull (args[1])){
                ctxt.addWarning (Warning.WarningKind.NULL_EXPR,
                                 loc,
                                 "Comparison to null will always return null. Consider isnull().");
            }
            // processArgs rewrites any STRING operand before the exact constructor is invoked, so
            // the stored children already have TIMESTAMP type.
            return CClassOp.instantiateExact (loc, this.ctor, processArgs (args));
        }

        @Override
        public long score (final TypedExpr[] args, final boolean canCoerceAll) {
            return doScore (args, canCoerceAll, this.argCount);
        }
    }

    /**
     * Yields Long.MAX_VALUE when the arity differs or the types share no super type, 1L << 32
     * (4294967296) for a STRING/TIMESTAMP mix, and 0 otherwise; the mix test runs before the
     * super-type loop, so such pairs get 4294967296 whatever findSuperType would say.
     */
    private static long doScore (final TypedExpr[] args, final boolean canCoerceAll, final int argCount) {
        if (args.length != argCount) {
            return Long.MAX_VALUE;
        }
        if (onlyTimestampAndString (args)) {
            return 1L << 32;
        }
        // Starts from args[0]'s type and folds in every argument, args[0] included; for (INT,
        // DOUBLE) the result is whatever findSuperType returns, and a null at any step ends the
        // search.
        CType superType = args[0].getType();
        for (final TypedExpr expr : args) {
            superType = Coercer.findSuperType (superType, expr.getType());
            if (superType == null) {
                return Long.MAX_VALUE;
            }
        }
        return 0;
    }

    /**
     * If either argument is a TIMESTAMP while the other argument is a STRING,
     * force the STRING argument to be converted to a TIMESTAMP.
     *
     * @param args the arguments, which should be boundExprs
     * @return the converted boundExprs
     * @throws ExprException from the timestamp conversion.
     */
    protected static AggregateExpr[] processArgs (final AggregateExpr[] args) throws ExprException {
        // A fresh array is built so the caller's array is left untouched; for (TIMESTAMP, STRING)
        // only index 1 is replaced, and any other mix returns the same array.
        if (onlyTimestampAndString (args)) {
            final AggregateExpr newArgs[] = new AggregateExpr[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i].getType().getDataType() == DataType.STRING) {
                    final AggregateExpr stringArg = args[i];
                    newArgs[i] = ExprUtil.forceTimestampConversion (stringArg);
                } else {
                    newArgs[i] = args[i];
                }
            }
            return newArgs;
        }

        return args;
    }

    /**
     * True if args contain only Strings and Timestamps, with at least one of each
     */
    private static boolean onlyTimestampAndString (final TypedExpr[] args) {
        // Examples: (STRING, TIMESTAMP) gives true, (STRING, STRING) gives false, (STRING, INT)
        // returns false at the INT, and an empty array gives false.
        boolean timestamp = false;
        boolean string = false;
        for (final TypedExpr arg : args) {
            if (arg.getType().getDataType() == DataType.STRING) {
                string = true;
            } else if (arg.getType().getDataType() == DataType.TIMESTAMP) {
                timestamp = true;
            } else {
                return false;
            }
        }
        return string && timestamp;
    }

    /**
     * Serves both as the Java operator emitted against the compareTo result and as the text in the
     * string form, equality and hash.
     */
    protected final String javaOp;

    /**
     * Class whose (Location, AggregateExpr, AggregateExpr) constructor flip() calls with the
     * children swapped; LT names GT, so a < b becomes b > a.
     */
    private final Class<? extends CRelExpr> flipped;
    /**
     * When true, the generated result is true or false from the comparison alone, without the null
     * test on the operands.
     */
    protected final boolean booleanIdentity;

    protected CRelExpr (final Location loc, final AggregateExpr left, final AggregateExpr right,
                        final String javaOp, final Class<? extends CRelExpr> flipped, final double precedence) {
        this (loc, left, right, javaOp, flipped, precedence, false);
    }

    protected CRelExpr (final Location loc, final AggregateExpr left, final AggregateExpr right,
                        final String javaOp, final Class<? extends CRelExpr> flipped, final double precedence, final boolean boolNullAware) {
        // The result type is always BOOL, whatever the operand types.
        super (loc, CType.BOOL, left, right, precedence);
        this.javaOp = javaOp;
        this.flipped = flipped;
        booleanIdentity = boolNullAware;
    }

    @Override
    public boolean isPurelyFunctional() {
        return getLeftChild().isPurelyFunctional() && getRightChild().isPurelyFunctional();
    }

    @Override
    protected String getStringRepImpl() {
        return printChild (0) + ' ' + this.javaOp + ' ' + printChild (1);
    }

    @Override
    public boolean exprEquals (final TypedExpr o) {
        if (o instanceof CRelExpr) {
            final CRelExpr that = (CRelExpr) o;
            // The operator has to match as well, so a < b and a <= b over the same children are
            // not equal.
            return super.exprEquals (o) && Util.equals (this.javaOp, that.javaOp);
        }
        return false;
    }

    /**
     * A separate flag is kept because a computed hash may itself be 0.
     */
    private int hashVal = 0;
    private boolean computed = false;

    @Override
    public int exprHashCode() {
        if (this.computed) {
            return this.hashVal;
        }
        this.computed = true;
        // After the first call the cached value is returned, so it reflects the children and
        // operator as they were at that moment.
        return this.hashVal = super.exprHashCode() ^ this.javaOp.hashCode();
    }

    @Override
    protected CValue calculateImpl (final GenerationContext block) {
        final CValue l = getLeftChild().calculate (block);
        final CValue r = getRightChild().calculate (block);
        final CType superType = Coercer.findSuperType (l.getType(), r.getType());

        // If either operand's static type is NULL, a null BOOL is returned and no comparison code
        // is emitted; this holds even when booleanIdentity is set.
        if (l.getType().equals (CType.NULL) || r.getType().equals (CType.NULL)) {
            return getType().createNullValue(); // CG early exit
        }

        final CValue superL = superType.coerceFrom (l);
        final CValue superR = superType.coerceFrom (r);
        final Expr compareRes = superType.compareToExpr (superL, superR, block);
        // The compare result is tested against literal 0 with the operator; LT emits compareRes <
        // 0 and GE emits compareRes >= 0.
        final Expr boolRes = BinaryOp.getInstance (this.javaOp, compareRes, CG.literal (0));
        final CVarDecl ret = new CVarDecl (getLocation(), getType()).addTo (block);
        // Identity mode stores plain true or false.
        if (this.booleanIdentity) {
            block.add (ret.assign (0, Op.TERNARY(boolRes, CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR)));
        } else {
            // Otherwise ret becomes null when either operand's null expression holds, else the
            // boolean comparison result.
            CType.BOOL.assignNullOrValue (block, ret, Op.OR (l.nullExpr(), r.nullExpr()), boolRes);
        }
        return ret;
    }

    public CRelExpr flip() {
        try {
            // Reflection requires a public constructor with exactly this signature on the flipped
            // class; each reflective failure is rethrown as an unchecked RuntimeException.
            final Constructor<? extends CRelExpr> c = this.flipped.getConstructor (Location.class, AggregateExpr.class, AggregateExpr.class);
            return c.newInstance (getLocation(), getRightChild(), getLeftChild());
        } catch (SecurityException e) {
            throw new RuntimeException (e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException (e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException (e);
        } catch (InstantiationException e) {
            throw new RuntimeException (e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException (e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException (e);
        }
    }

    // ======================================================================

    public static class CNulSafeEqual extends CRelExpr {

        /**
         * Accepts exactly two arguments, scored like every other relational operator.
         */
        public static final CFunctionOp OP = new CFunctionOp ("<=>") {
            @Override
            public long score (TypedExpr[] args, boolean canCoerceAll) {
                return CRelExpr.doScore (args, canCoerceAll, 2);
            }

            @Override
            public AggregateExpr instantiate (Location location, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {

                // STRING operands are turned into TIMESTAMP here, as CRelOp does, before the
                // expression is built.
                args = CRelExpr.processArgs (args);
                return new CNulSafeEqual (location, args[0], args[1]);
            }

        };

        public CNulSafeEqual (final Location loc, final AggregateExpr left, final AggregateExpr right) {
            // Passes itself as the flipped class because <=> is symmetric; precedence 55 matches
            // Equal.
            super (loc, left, right, "<=>", CNulSafeEqual.class, 55.0);
        }


        @Override
        public CRelExpr flip(){
            // Builds the swapped expression directly instead of through the reflective lookup in
            // the base flip().
            return new CNulSafeEqual (getLocation(), getRightChild(), getLeftChild());
        }

        @Override
        protected CValue calculateImpl (GenerationContext block) {
            final CValue l = getLeftChild().calculate (block);
            final CValue r = getRightChild().calculate (block);
            final CType superType = Coercer.findSuperType (l.getType(), r.getType());

            // A static true is only possible when both sides are statically NULL; with one NULL
            // side the runtime branches below decide.
            if (l.getType().equals (CType.NULL) && r.getType().equals (CType.NULL)) {
                return CValue.literal (true); // CG early exit
            }

            final CValue superL = superType.coerceFrom (l);
            final CValue superR = superType.coerceFrom (r);

            final CVarDecl ret = new CVarDecl (getLocation(), getType()).addTo (block);
            // Null flags go into final locals so each null expression is emitted once and then
            // reused by the branches.
            final VarDecl leftNull = new VarDecl (Type.BOOLEAN, null, superL.nullExpr()).setFinal();
            final VarDecl rightNull = new VarDecl (Type.BOOLEAN, null, superR.nullExpr()).setFinal();

            block.add (leftNull);
            block.add (rightNull);


            // Branch table: exactly one side null gives false, both null gives true, and neither
            // gives compareTo == 0; so (null, 5) is false, (null, null) is true and (3, 3) is
            // true.
            block = block.startIf (Op.NOT (Op.EQ (leftNull, rightNull)));
            ret.assignFrom (block, CValue.literal (false)); // fast out

            block = block.addElseIf (Op.AND (leftNull, rightNull));
            ret.assignFrom (block, CValue.literal (true));

            block = block.addElse();
            block.add (ret.assign (0, Op.TERNARY(
                            Op.EQ_0 (superType.compareToExpr (superL, superR, block)),
                            CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR)));
            // block is reassigned at each step because startIf, addElseIf and addElse return the
            // context to emit into, and endIf returns the enclosing one.
            block = block.endIf();

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren (final List<AggregateExpr> children) throws ExprException {
            // Rebuilt as CNulSafeEqual so the null-safe code generation survives the copy.
            return new CNulSafeEqual (getLocation(), children.get (0), children.get (1));
        }

    }

    public static class Equal extends CRelExpr {
        public Equal (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, "==", Equal.class, 55); }
    }

    public static class NotEqual extends CRelExpr {
        public NotEqual (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, "!=", NotEqual.class, 50); }
    }

    /**
     * LT/GT and LE/GE name each other for flip(), while Equal and NotEqual name themselves; == has
     * precedence 55, != has 50 and ordering operators have 60.
     */
    public static class LT extends CRelExpr {
        public LT (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, "<" , GT.class, 60); }
    }

    public static class LE extends CRelExpr {
        public LE (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, "<=", GE.class, 60); }
    }

    public static class GT extends CRelExpr {
        public GT (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, ">" , LT.class, 60); }
    }

    public static class GE extends CRelExpr {
        public GE (final Location loc, final AggregateExpr left, final AggregateExpr right)
                                                                { super (loc, left, right, ">=", LE.class, 60); }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren (final List<AggregateExpr> children) throws ExprException {
        // The copy is a plain CRelExpr that keeps the operator, flipped class, precedence and
        // identity flag, so its generated code matches the subclass it replaces.
        return new CRelExpr (getLocation(), children.get (0), children.get (1), this.javaOp, this.flipped,
                        getPrecedence(), this.booleanIdentity);
    }


    public AggregateExpr createIdentityVersion() throws ExprException{
        // Same children and operator with booleanIdentity set, so the generated code gives true or
        // false without null propagation.
        return new CRelExpr (getLocation(), getLeftChild(), getRightChild(), this.javaOp, this.flipped, getPrecedence(), true);
    }

}
