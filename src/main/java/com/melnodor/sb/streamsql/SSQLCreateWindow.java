/*
 * Represents a StreamSQL window definition by wrapping a runtime Window. One constructor creates a
 * new window from its size and advance clauses and checks each against the window's type. The
 * other looks up a window the app already has by name. After construction, the setters and isXSet
 * queries forward directly to that same Window object, so options applied here change the object
 * the app returned.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.Optional;

public class SSQLCreateWindow extends SSQLStatement {

    /** The underlying window spec that this delegates to */
    private final Window spec;

    /**
     * Name used to refer to the window: the new window's name, or the looked-up window's name in
     * the second constructor. It is returned by getWindowName.
     */
    private final LocatedString windowReferenceString;

    /**
     * Build the underlying window spec and register it with the application.
     * 
     * @param app
     *            The application being build
     * @param name
     *            Name of the window
     * @param type
     *            Type of the window
     * @param sizeAST
     *            The "SIZE X TIME" clause
     * @param advanceAST
     *            The "ADVANCE Y TIMEUNITS" clause; may be null
     * @param isPartial
     *            True iff a PARTIAL keyword follows the window definition;
     *            {@code null} specifies "default behavior"
     * @throws SSQLException
     *             An error occurred
     * @throws ExprException
     */
    public SSQLCreateWindow(App app, LocatedString name,
            final Loc<WindowTypes> type, SBExpr sizeAST, SBExpr advanceAST,
            final Boolean isPartial)
            throws SSQLException, ExprException {
        // Location given to any StreamBaseException below. It starts at the size clause, so
        // failures in addWindow or in the size check point there. It is moved to the advance
        // clause just before that clause is checked.
        LocatedItem errorTarget = sizeAST;
        try {
            LocatedString size = null;
            if (sizeAST != null){
                size = LocatedString.wrap(sizeAST.getStringRep(), sizeAST);
            }
            String advanceString = advanceAST == null ? null : advanceAST.getStringRep();
            LocatedString advance = null;
            // An advance written as the literal null, in any letter case, is handled the same as
            // no advance clause at all.
            if (advanceString != null && !advanceString.equalsIgnoreCase("null")) {
                advance = LocatedString.wrap(advanceString, advanceAST);
            }

            ExprContext intervalCtxt = app.newExprContext();

            // The window must exist before the interval checks, because checkIntervalValue reads
            // the window type back through spec.
            spec = app.addWindow(name, type, size, advance);
            checkIntervalValue(size, intervalCtxt);
            errorTarget = advanceAST;
            checkIntervalValue(advance, intervalCtxt);

            // A null value leaves the window's default partial setting untouched.
            if (isPartial != null) {
                spec.setPartial(isPartial);
            }
        } catch (StreamBaseException e) {
            throw new SSQLException(e, errorTarget);
        }

        // Indicate the appropriate location
        setLocation(Location.superSet(new LocatedItem[]{name, type, sizeAST, advanceAST}));
        this.windowReferenceString = name;
    }

    /**
     * Refers to an existing window instead of creating one. It fails when the app returns no
     * window for that name.
     */
    public SSQLCreateWindow(App app, LocatedString otherWindow) throws SSQLException {
        this.windowReferenceString = otherWindow;
        this.spec = app.getWindow(otherWindow);
        if (spec == null) {
            throw new SSQLException(MessageFormat.format("Could not find window {0}", otherWindow), otherWindow);
        }
        setLocation(otherWindow.getLocation());
    }

    /**
     * Check to make sure the size/advance string is valid and conforms to the
     * type
     * 
     * @param intervalString
     *            The string to check
     * @param ctxt
     * @throws ExprException
     * @throws EvalException
     * @throws TypecheckException
     */
    private void checkIntervalValue(LocatedString intervalString,
            ExprContext ctxt) throws ExprException, EvalException,
            TypecheckException {
        // An absent size or advance clause passes without any check.
        if (intervalString == null) {
            return;
        }

        // TIME windows check the string as a TIMESTAMP interval and TUPLE windows as an INT count,
        // while VALUE windows skip the check. Building the IntervalExpr is what parses and
        // type-checks the string, and the object is not kept.
        switch (this.getType().getValue()) {
        case TIME:
            new IntervalExpr(ctxt, intervalString, Optional.empty(), CType.TIMESTAMP);
            break;
        case TUPLE:
            new IntervalExpr(ctxt, intervalString, Optional.empty(), CType.INT);
            break;
        case VALUE:
            break;
        default:
            // Any other window type fails, and the error is reported at the type's location.
            throw new TypecheckException(getType(),
                    Msg.format("Unknown window type: \"{0}\"", String.valueOf(getType())));
        }
    }

    public void setValidAlways(boolean validAlways) {
        this.spec.setValidAlways(validAlways);
    }

    public void setOffset(SBExpr s_expr) throws ExprException,
            TypecheckException {
        // The offset is stored as the expression's source text, wrapped with that expression's
        // location.
        LocatedString offset = LocatedString.wrap(s_expr.getStringRep(), s_expr);
        spec.setOffset(offset);
    }

    public LocatedString getWindowName() {
        return this.windowReferenceString;
    }

    public void setTimeout(LocatedString timeout) throws TypecheckException,
            ExprException {
        spec.setTimeout(timeout);
    }
    
    public void setEmitInterval(SBExpr t) {
        spec.setEmitInterval(t);
    }
    
    /**
     * Each isXSet query reports whether the matching value on the window is non-null; for example,
     * this one is true once an emit interval has been set.
     */
    public boolean isEmitIntervalSet() {
        return spec.getEmitInterval() != null;
    }
    
    public void setEmitPredicate(SBExpr predicate) {
        spec.setEmitPredicate(predicate);
    }
    
    public boolean isEmitPredicateSet() {
        return spec.getEmitPredicate() != null;
    }
    
    public void setOpen(SBExpr predicate) {
        spec.setOpen(predicate);
    }
    
    public boolean isOpenSet() {
        return spec.getOpen() != null;
    }
    
    public void setClose(SBExpr predicate) {
        spec.setClose(predicate);
    }
    
    public boolean isCloseSet() {
        return spec.getClose() != null;
    }

    public void setByValueField(LocatedString byValueField) {
        spec.setByValueField(byValueField);
    }

    public void addPartitionAttribute(LocatedString window) {
        spec.addPartitionAttribute(window);
    }

    @Override
    public SSQLStatement setLocationFrom(AST n) {
        // The location is copied onto the window too, so the statement and its window report the
        // same place.
        super.setLocationFrom(n);
        spec.setLocation(this.getLocation());
        return this;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
    }

    public Loc<WindowTypes> getType() {
        return spec.getType();
    }
    
    public Window getWindow() {
        return this.spec;
    }

}
