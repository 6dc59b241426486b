/*
 * Groups abstract CValue bases, each fixing how one kind of value renders its expression-language
 * string. Typed nulls render as the type followed by "()". Function values defer to their
 * CFunction, and expression-backed values wrap the Expr text in the type. Coerced values show the
 * target type around the source type and its rendering, and they are purely functional exactly
 * when their source is. Internal values refuse to render at all.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * Holder for abstract base classes of CValue implementations.
 */
public class AbstractCValues
{
    /**
     * The private constructor keeps this a pure holder; only the nested classes are meant to be
     * extended.
     */
    private AbstractCValues() {}

    /** Abstract base class for typed null literal values. */
    public static abstract class CTypedNullValue extends CValue
    {
        protected CTypedNullValue (final Location loc, final CType type) {
            super (loc, type);
        }
        @Override
        protected String getStringRepImpl () {
            return getType ().toString() + "()";
        }
        @Override
        public boolean isLiteral () {
            // As a literal with a fixed null runtime value, it is independent of the environment
            // passed in.
            return true;
        }
        @Override
        public Object calculateCurrentValue (final RuntimeEnv env) {
            return null;
        }
    }

    /** Abstract base class for calling a CFunction with arguments. */
    public static abstract class CFunctionValue extends CValue {
        private final CFunction function;

        protected CFunctionValue (final CFunction fcn, final Location loc, final CType type) {
            super(loc, type);
            this.function = fcn;
        }

        @Override
        protected String getStringRepImpl() {
            // Only the function's own rendering is used; the type passed to the constructor is not
            // added.
            return this.function.getStringRep();
        }
    }

    /** Abstract base class for values that are backed by an Expr. */
    public static abstract class CExpressionValue extends CValue
    {
        private final Expr expr;

        protected CExpressionValue (final Location loc, final CType type, final Expr expr) {
            super (loc, type);
            this.expr = expr;
        }
        protected Expr getExpr () {
            return this.expr;
        }
        @Override
        protected String getStringRepImpl () {
            return getType ().toString() + "(" + this.expr.toString () + ")";
        }
    }

    public static abstract class CCoercedValue extends CValue
    {
        private final CValue from;
        protected CCoercedValue (final Location loc, final CType type, final CValue from) {
            super (loc, type);
            this.from = from;
        }
        @Override
        protected String getStringRepImpl () {
            // If the target type prints as double, the source type as int and the source renders
            // as 3, this yields double(int(3)).
            return getType ().toString() + "(" + this.from.getType ().toString () + "(" + this.from.getStringRep () + "))";
        }
        @Override
        public boolean isPurelyFunctional () {
            return from.isPurelyFunctional ();
        }
    }

    /** Abstract base class for an internal implementation value that is not visible via the expression language. */
    public static abstract class CInternalValue extends CValue
    {
        protected CInternalValue (final Location loc, final CType type) {
            super (loc, type);
        }

        @Override
        protected String getStringRepImpl() {
            // Any attempt to print such a value fails at runtime with the concrete class name, so
            // callers must not request a string for internal values.
            throw new RuntimeException (Msg.format ("This is an internal value which has no public expression language string representation of type: {0}",
                                                    getClass ().getName ()));
        }
    }
}
