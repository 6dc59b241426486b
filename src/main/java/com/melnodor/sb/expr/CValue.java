package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Generated code representation of a type of {@link DataType}
 *
 */
public abstract class CValue extends CExpr {

    protected CValue(Location loc, CType type) {
        super(loc, type);
    }

    /**
     * Expression that directly references a declaration bound to this CValue.
     * @param i index of the declaration
     * @return expression for the i'th declaration
     */
    public abstract Expr componentRef(int i);

    /**
     * Yields one reference per declaration, in declaration order; a value with no declarations
     * gets the shared constant empty array instead of a new one.
     */
    public Expr[] componentRefs() {
        int rsz = getDeclCount();
        if (rsz == 0) return Expr.EMPTY_EXPR_ARRAY;
        Expr[] ret = new Expr[rsz];
        for (int i = 0; i < rsz; ++i) {
            ret[i] = componentRef(i);
        }
        return ret;
    }

    /**
     * Creates an expression that evaluates to true if this VarDecl represents
     * a null value. Null value may be the internal representation of a null value
     *
     * @return null expression
     */
    public final Expr nullExpr() {
        return getType().nullExpr(this);
    }

    /**
     * A computed value is known at compile time only when it is a literal; other values (fields,
     * variables) are known only at run time.
     */
    @Override
    public boolean isStaticallyEvaluatable() {
        return isLiteral();
    }

    @Override
    protected final CValue calculateImpl(GenerationContext genCtxt) {
        // A value is already computed, so evaluating it emits no statements and creates no
        // declaration.
        return this; // do not need to create decl here
    }

    /**
     * Create a generated code representation of an value
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(int value) { return literal(Location.NOWHERE, value); }

    /**
     * Create a generated code representation of an value
     * @param loc location
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Location loc, int value) { return new CIntValue(loc, value); }

    /**
     * Create a generated code representation of an value
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(double value) { return literal(Location.NOWHERE, value); }

    /**
     * Create a generated code representation of an value
     * @param loc location
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Location loc, double value) { return new CDoubleValue(loc, value); }

    /**
     * Create a generated code representation of an value
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(long value) { return literal(Location.NOWHERE, value); }

    /**
     * Create a generated code representation of an value
     * @param loc location
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Location loc, long value) { return new CLongValue(loc, value); }

    /**
     * Create a generated code representation of an value
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(boolean value) { return literal(Location.NOWHERE, value); }

    /**
     * Create a generated code representation of an value
     * @param loc location
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Location loc, boolean value) { return new CBoolLiteralValue(loc, value); }

    /**
     * Create a generated code representation of an value
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Timestamp value) { return literal(Location.NOWHERE, value); }

    /**
     * Create a generated code representation of an value
     * @param loc location
     * @param value value
     * @return generated code representation
     */
    public static CValue literal(Location loc, Timestamp value) { return new CTimestampLiteralValue(loc, value); }

    /**
     * Create a generated code representation of an value
     * @param view value
     * @return generated code representation
     */
    public static CValue literal(ByteArrayView view) {
        // Blob literals are built only from a view; BLOB is not in SUPPORTED_LITERALS and the
        // Object-based literal factory rejects it.
        return new CBlobLiteralValue(Location.NOWHERE, CType.BLOB, view);
    }

    public static CValue literal(String value) { return literal(Location.NOWHERE, value); }

    public static CValue literal(Location loc, String string) { return new CStringValue(loc, string); }

    /**
     * These are exactly the data types the Object-based literal factory switches on; a type added
     * here needs a matching case there.
     */
    public static final EnumSet<DataType> SUPPORTED_LITERALS =
        EnumSet.of(DataType.BOOL,
                   DataType.DOUBLE,
                   DataType.INT,
                   DataType.LONG,
                   DataType.STRING,
                   DataType.TIMESTAMP);

    /**
     * Create a generated code representation of a literal of a particular dataType
     * @param loc location
     * @param obj an Object of the appropriate dataType
     * @param typ literal's type
     * @return generated code representation
     */
    public static CValue literal(Location loc, Object obj, CType typ) {
        // A null object yields the type's null value for every type, including those the switch
        // below would reject.
        if (obj == null) return typ.createNullValue();
        switch (typ.getDataType()) {
            // Each cast requires the exact boxed class for the data type; for example, an Integer
            // passed for LONG throws ClassCastException.
            case BOOL:      return literal(loc, ((Boolean)    obj).booleanValue());
            case DOUBLE:    return literal(loc, ((Double)     obj).doubleValue());
            case INT:       return literal(loc, ((Integer)    obj).intValue());
            case LONG:      return literal(loc, ((Long)       obj).longValue());
            case STRING:    return literal(loc,               (String) obj);
            case TIMESTAMP: return literal(loc,               (Timestamp) obj);
            default:        throw new UnsupportedOperationException(MessageFormat.format("No support for {0} literals", typ.getDataType().getName()));
        }
    }

    /**
     * Takes a StreamBase expression and a set of variables and names and evaluates it
     * returning a CValue for it.
     * This is not generally useful from within an actual EvalExpr. This is useful
     * for getting canonical values without expression overhead.
     * @param genCtxt generation context to create new declarations on.
     * @param expr Expression from set of defined variables.
     * @param ctxt ExpressionContext to compile the expression from.
     * @return a CValue representing the result of the expression.
     */
    public static CValue eval(GenerationContext genCtxt,
                              String expr, ExprContext ctxt) {
        try {
            // ExprException is rethrown unchecked, so callers never have to declare it.
            return ctxt.parse(expr, (String) null).calculate(genCtxt);
        } catch (ExprException ex) {
            // TODO: better error handling
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deprecated.
     * @deprecated provide a {@link GenerationContext} instead
     */
    @Deprecated
    public static CValue eval(IStmtContainer block,
                              String expr, ExprContext ctxt) {
        return eval(new GenerationContext(block, null), expr, ctxt);
    }

    /**
     * Takes a StreamBase expression and a set of CValues
     * and names and evaluates it returning a CValue for it.
     * @param genCtxt generation context to create new declarations on.
     * @param expr Expression - "{0}", "{1}", ... are replaced by the names of the values
     * @param values values bound to the variables a0, a1, ...
     * @return A CValue representing the result of the expression.
     */
    public static CValue eval(GenerationContext genCtxt,
                              String expr, CValue... values) {
        // A fresh context holds only these values, named a0, a1, and so on. For example, with two
        // values, "{0} + {1}" is evaluated as "a0 + a1".
        int valCnt = values.length;
        String[]     names = new String[valCnt];
        ExprContext  ctxt  = new ExprContext(new TypecheckEnv());
        for (int i = 0; i < valCnt; ++i) {
            // The assignment fills names[i] with the same name that is registered as the variable.
            ctxt.addVariable(names[i] = "a" + Integer.toString(i),
                             values[i]);
        }
        // The cast spreads the names as separate format arguments rather than passing the array as
        // one argument.
        return eval(genCtxt, Msg.format(expr, (Object[])names), ctxt);
    }

    public static CValue nullValue(CType type) {
        return type.createNullValue();
    }

    public static CValue nullValue(Schema.Field f) {
        return CUtil.toCType(f).createNullValue();
    }

    /**
     * Wraps a simple expression in a CValue
     * @param type generated type of the expression
     * @param value expression
     * @return value wrapping expression
     */
    public static CValue simple(CType type, Expr value) {
        return simple(Location.NOWHERE, type, value);
    }

    /**
     * Wraps a simple expression in a CValue
     * @param loc location
     * @param type generated type of the expression
     * @param value expression
     * @return value wrapping expression
     */
    public static CValue simple(Location loc, CType type, Expr value) {
        // Boolean-typed expressions get the boolean-specific wrapper; every other type gets the
        // generic simple wrapper.
        return type instanceof CBoolType
               ? new CBoolValue(loc, value)
               : new CSimpleValue(loc, type, value);
    }

    // default null value
    public static final CValue NULL = new CNullValue(Location.NOWHERE);

    /**
     * Creates the null value of the given type.
     * @param toType type domain
     * @return null value of the type
     */
    public static CValue createNullValue(CType toType) {
        return toType.createNullValue();
    }

    /**
     * Wraps <code>getType().hashExpr(block, this)</code>
     * @param block statement container
     * @return &gt;&gt;hash 32&lt;&lt;int
     */
    public Expr hashExpr(IStmtContainer block) {
        return getType().hashExpr(block, this);
    }

    /**
     * Wraps <code>getType().hashExprFlat(outerBlock, block, this, parentNotNullExpr)</code>
     * @param block statement container
     * @param parentNotNullExpr always true if function is to be called from cg
     * @return &gt;&gt;hash 32&lt;&lt;int
     */
    public Expr hashExprFlat(IStmtContainer outerBlock, IStmtContainer block, Expr parentNotNullExpr) {
        // With assertions enabled, this fails unless code refactoring is allowed; the block is the
        // assertion message.
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : block;
        return getType().hashExprFlat(outerBlock, block, this, parentNotNullExpr);
    }

    /**
     * Convenience wrapper for <code>getType().equalsExpr(this, other, genCtxt)</code>
     * @param other other
     * @return comparison Expr
     */
    public Expr equalsExpr(CValue other, GenerationContext genCtxt) {
        return getType().equalsExpr(this, other, genCtxt);
    }

    /**
     * Convenience wrapper for <code>getType().compareToExpr(this, other, genCtxt)</code>
     * @param other other
     * @param genCtxt generation context
     * @return comparison Expr
     */
    public Expr compareToExpr(CValue other, GenerationContext genCtxt) {
        return getType().compareToExpr(this, other, genCtxt);
    }

    /**
     * Convenience wrapper for <code>getType().compareToExprWithReturn(this, other, genCtxt)</code>
     * @param other other
     * @param genCtxt generation context
     * @return comparison Expr
     */
    public Expr compareToExprWithReturn(CValue other, GenerationContext genCtxt) {
        return getType().compareToExprWithReturn(this, other, genCtxt);
    }

    /**
     * Simple Expression converter - sometimes needed to provide simple generated code expressions
     * to expressions that have their own storage - it's the content we are interested in.
     * @param genCtxt generation context
     * @return string representation of the value of this decl.
     */
    public Expr stringExpr(GenerationContext genCtxt) {
        return getType().stringExpr(this, genCtxt);
    }

    /**
     * Utility to convert a number of declarations to simplified expressions, to pass to external facing
     * api.
     */
    public static Expr[] toNormalizedSimpleExpressions(IStmtContainer block, CValue[] values) {
        // The array is only iterated, so an empty array yields an empty result.
        return toNormalizedSimpleExpressions(block, Util.iter(values));
    }

    /**
     * Utility to convert a number of declarations to simplified expressions, to pass to external facing
     * api.
     */
    public static Expr[] toNormalizedSimpleExpressions(IStmtContainer block, Iterable<CValue> values) {
        // The components of all values are flattened in order. For example, values with 2 and 1
        // declarations give 3 expressions.
        List<Expr> ret = new ArrayList<Expr>();
        for (CValue value : values) {
            // Normalization may emit statements into block and return a different value; the
            // component count is taken from the returned value.
            value = value.normalize(block);
            final int declCount = value.getDeclCount();
            for (int j = 0; j < declCount; ++j) {
                ret.add(value.componentRef(j));
            }
        }
        return ret.toArray(new Expr[ret.size()]);
    }

    /**
     * Convenience method to get a boolean value out of a boolean declaration.
     * @return simple Expr representing the boolean value of this decl.
     */
    public Expr asPrimitiveBool() { return asBool(false); }

    public Expr asBool(boolean valueIfNull) {
        // Only BOOL values are accepted; any other type throws before any expression is built.
        if (!getType().equals(CType.BOOL)) {
            throw new IllegalArgumentException(Msg.format("Expression does not return a boolean value. Returns {0}.",
                                           getType()));
        }
        Expr isTrue = toExternalExpression(null);
        // When valueIfNull is true, a null counts as true through OR(isNull, isTrue). When it is
        // false, the plain converted expression is returned and null is not tested here.
        if (valueIfNull) {
            Expr isNull = nullExpr();
            return Op.OR(isNull, isTrue);
        }
        return isTrue;
    }

    /**
     * collectExternalExpressions throws in this class, so callers should check this flag first. It
     * is false unless overridden.
     */
    public boolean collectExternalExpressionsImplemented() {
        return false;
    }

    public Expr[] collectExternalExpressions(Expr targetedObj) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Wrapper around <code>getType().toExternalExpressionFlat()</code>
     */
    public Expr toExternalExpressionFlat(StmtSequence varDecls, GenerationContext genCtxt, Expr cond) {
        return getType().toExternalExpressionFlat(varDecls, this, genCtxt, cond);
    }


    /**
     * Wraps <code>getType().toExternalExpression(this, genCtxt, RuntimeException.class)</code>
     * @param genCtxt generation context
     * @return external java object representation
     */
    public Expr toExternalExpression(GenerationContext genCtxt) {
        return getType().toExternalExpression(this, genCtxt, RuntimeException.class);
    }

    public Expr toExternalExpression(GenerationContext genCtxt, Class<?> targetType) {
        // Conversion failures are always promoted to RuntimeException in these overloads.
        return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
    }

    public Expr toExternalExpression(GenerationContext genCtxt, ParameterizedType targetType) {
        return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
    }

    /**
     * Wraps <code>getType().toJavaObject(this, genCtxt, promoteExceptionsTo, targetType)</code>
     * @param genCtxt generation context
     * @param promoteExceptionsTo exception type to promote conversion exception to. RuntimeException works best.
     * @return external java object representation
     */
    public Expr toExternalListElement(GenerationContext genCtxt,
                                      Class<? extends Throwable> promoteExceptionsTo,
                                      Class<?> targetType) {
        return getType().toJavaObject(this, genCtxt, promoteExceptionsTo, targetType);
    }

    /**
     * Wraps <code>getType().toJavaObject(this, genCtxt, promoteExceptionsTo)</code>
     * @param genCtxt generation context
     * @param promoteExceptionsTo exception type to promote conversion exception to. RuntimeException works best.
     * @return external java object representation
     */
    public Expr toExternalListElement(GenerationContext genCtxt,
                                      Class<? extends Throwable> promoteExceptionsTo) {
        return getType().toJavaObject(this, genCtxt, promoteExceptionsTo);
    }

    /**
     * Wrapper around <code>getType().toExternalExpressionFlat()</code>
     */
    public Expr toExternalListElementFlat(StmtSequence varDecls, GenerationContext genCtxt,
                                          Class<? extends Throwable> promoteExceptionsTo,
                                          Expr cond) {
        // This produces the same expression as toExternalExpressionFlat for the same arguments.
        return getType().toExternalExpressionFlat(varDecls, this, genCtxt, cond);
    }

    @Override
    public CValue copyWithDifferentChildren(List<AggregateExpr> children) {
        // A value is a leaf with no aggregate children, so the same instance is returned.
        assert children.isEmpty();
        return this;
    }

    /**
     * Normalize into primitive family.
     * A given type needs to implement exactly one primitive family in order to support copy.
     * This is usually fairly obvious, and comes up primarily for non-boolean types. To hold ints and bytes
     * for example, you probably want to store up to java ints or longs. At a lower level,
     * primitive types are also subject to normalization.
     *
     * @param block Statement container
     * @return CValue with normalized (same instance returned if normalization is not needed)
     */
    public CValue normalize(IStmtContainer block) {
        // The same instance is returned when the type needs no normalization, so callers can
        // compare identity to detect a change.
        if (getType().needsNormalization()) {
            return getType().normalize(block, this);
        }
        return this;
    }

    public int getModificationCount() {
        // The base value is never modified and always reports zero.
        return 0;
    }

}
