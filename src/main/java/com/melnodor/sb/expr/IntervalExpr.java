/*
 * Holds an interval either as a known constant or as a coerced expression whose value generated
 * code stores in a public field of an operator's state class. The second constructor parses and
 * coerces the text, then evaluates the result once to get the typecheck value. Until
 * initializeValue declares the field, getValue returns the typecheck constant. After that it
 * returns a read of the field, and reCalculateValue can assign the same field again later.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Optional;

/**
 * An interval (window size, metronome period, heartbeat slack ...) given as an expression. A
 * constant expression is known at typecheck; any other one (using dynamic variables) is computed
 * when the operator starts and kept in a field of the operator's state object, and its value at
 * typecheck is that of the variables' initial values.
 */
public class IntervalExpr implements LocatedItem {

    private final Location location;
    private final CExpr expr;
    private final Interval typecheckValue;
    private final String fieldName;
    /**
     * Created by initializeValue only for a non-constant expression and then shared with
     * reCalculateValue and getValue; null means no state field exists.
     */
    private CFieldDecl field;

    /** The constant interval. */
    public IntervalExpr(Interval constant) {
        this.location = constant.getLocation();
        this.typecheckValue = constant;
        this.expr = constant.value();
        // No field name is kept, because initializeValue only needs one for an expression that is
        // not statically evaluatable.
        this.fieldName = null;
    }

    /**
     * @param text the expression
     * @param name the name of the state field holding a non-constant value
     * @param type the type the interval has (the expression is coerced to it)
     */
    public IntervalExpr(ExprContext ctxt, LocatedString text, Optional<?> name, CType type)
            throws EvalException, ExprException {
        this.location = text.getLocation();
        CExpr e = ctxt.parse(text);
        if (type == CType.TIMESTAMP && (e.getType() == CType.INT || e.getType() == CType.LONG || e.getType() == CType.DOUBLE)) {
            // A number is a time interval in seconds, as the interval's text form (Interval) reads it.
            e = ctxt.parse(LocatedString.wrap("seconds(" + text.getString() + ")", text.getLocation()));
        }
        // Checked before coercing so that a type mismatch is reported as an
        // IntervalFormatException located at the interval's own text.
        if (!Coercer.canCoerce(e.getType(), type)) {
            throw new IntervalFormatException(Msg.format("The interval \"{0}\" has type {1}; it must be a {2}",
                    text.getString(), e.getType(), type), text);
        }
        this.expr = Coercer.coerce(e, type);
        // Parses the coerced expression rather than e, so the typecheck value already has the
        // target type.
        this.typecheckValue = Interval.parse(expr, text.getLocation(), RuntimeEnv.DEFAULT_STATIC);
        // Without a given name, the field name is built from "interval_" plus the text and passed
        // through Util.makeJavaSafe.
        this.fieldName = name.isPresent() ? name.get().toString() : Util.makeJavaSafe("interval_" + text.getString());
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public Interval getIntervalEvaluatedForTypecheck() {
        return typecheckValue;
    }

    public CType type() {
        return expr.getType();
    }

    public boolean isStaticallyEvaluatable() {
        return expr.isStaticallyEvaluatable();
    }

    /** The expression as written. */
    public String getExprString() {
        return expr.getStringRep();
    }

    /** Declares the state field of a non-constant interval and computes it into the field. */
    public void initializeValue(ClassDecl stateClass, Expr stateRef, GenerationContext genCtxt) {
        // A constant is returned directly by getValue, so it needs no field and no generated
        // assignment.
        if (isStaticallyEvaluatable()) {
            return;
        }
        // The guard keeps repeated calls from declaring the field a second time; they only
        // generate the assignment again.
        if (field == null) {
            field = new CFieldDecl(expr.getType(), fieldName, Modifier.PUBLIC);
            field.addTo(stateClass);
        }
        reCalculateValue(genCtxt, stateRef);
    }

    /** Computes the interval again into the state field; returns the context after it. */
    public GenerationContext reCalculateValue(GenerationContext genCtxt, Expr stateRef) {
        // Before initializeValue has declared the field, this generates nothing and returns the
        // context unchanged.
        if (field != null) {
            field.select(stateRef).assignFrom(genCtxt, expr.calculate(genCtxt));
        }
        return genCtxt;
    }

    /** The interval: the constant, or the state field of the state object. */
    public CValue getValue(Expr stateRef) {
        // For a dynamic interval read before initializeValue, this is the value computed from the
        // variables' initial values.
        if (field == null) {
            return typecheckValue.value();
        }
        return field.select(stateRef);
    }

    @Override
    public String toString() {
        return getExprString();
    }
}
