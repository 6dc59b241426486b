/*
 * Registers a function whose call builds an expression object by reflection. The constructor is
 * found once, when the op is created, from the number of argument types. Each call then prepends
 * the location to the coerced arguments and invokes that constructor. Exceptions from the
 * constructor are unwrapped so that callers see what the expression class threw.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * An operator implemented by an expression class: a call with arguments of the listed types
 * (coerced to them) creates the class through its public constructor taking a
 * {@link Location} and one {@link AggregateExpr} per argument.
 */
public class CClassOp extends CTypedOp {

    private final Constructor<? extends AggregateExpr> ctor;

    public CClassOp(String functionName, Class<? extends AggregateExpr> opClass, CType[] types) {
        // Null types are treated as no arguments. The constructor lookup reads this.types after
        // the superclass has stored the array.
        super(functionName, types == null ? new CType[0] : types);
        this.ctor = getConstructorForClass(opClass, this.types.length);
    }

    /**
     * The public constructor of opClass taking a Location and numArgs AggregateExprs. A class
     * without one is a programming error, reported with an IllegalArgumentException.
     */
    public static Constructor<? extends AggregateExpr> getConstructorForClass(Class<? extends AggregateExpr> opClass,
            int numArgs) {
        // For numArgs 2 the signature looked up is (Location, AggregateExpr, AggregateExpr), and
        // only a public constructor matches.
        Class<?>[] params = new Class<?>[numArgs + 1];
        params[0] = Location.class;
        Arrays.fill(params, 1, params.length, AggregateExpr.class);
        try {
            return opClass.getConstructor(params);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "{0} has no public constructor taking a Location and {1} expressions", opClass.getName(), numArgs), e);
        }
    }

    /**
     * Creates the expression with ctor. An ExprException or unchecked exception thrown by the
     * constructor passes through as is; anything else becomes an ExprException at loc.
     */
    public static AggregateExpr instantiateExact(Location loc, Constructor<? extends AggregateExpr> ctor,
            AggregateExpr[] args) throws ExprException {
        Object[] ctorArgs = new Object[args.length + 1];
        ctorArgs[0] = loc;
        // The location fills slot 0, and the arguments follow in order.
        System.arraycopy(args, 0, ctorArgs, 1, args.length);
        try {
            return ctor.newInstance(ctorArgs);
        } catch (InvocationTargetException e) {
            // A checked exception other than ExprException is wrapped at loc. ExprException,
            // RuntimeException and Error are rethrown unwrapped.
            Throwable cause = e.getCause();
            if (cause instanceof ExprException) {
                throw (ExprException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ExprException(loc, cause);
        } catch (InstantiationException | IllegalAccessException e) {
            // These reflection failures mean the class or its constructor could not be used, and
            // they are reported at the call's location.
            throw new ExprException(loc, e);
        }
    }

    @Override
    public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return instantiateExact(loc, ctor, args);
    }

    @Override
    public String toString() {
        // The function name is followed by its argument types in brackets.
        return getFunctionName() + Arrays.toString(types);
    }
}
