/*
 * Generates code for format_time, which turns a time value into a string using a date format
 * pattern and, with a third argument, a time zone ID. When the pattern (and time zone) are
 * constants, the constructors try building the formatter through Util.newDateFormat, so bad
 * constants fail at compile time. calculateImpl emits null checks on every argument and gets a
 * SimpleDateFormat either from cached state or from a variable built on each evaluation. It then
 * stores the result of format applied to the value's toDate() in the output.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Expression for format_time()
 */
public class FormatTime extends CFunction  {

    /** Function name */
    public static final String NAME = "format_time";

    /**
     * Constructs a two argument FormatTime expression.
     */
    public FormatTime(Location loc, AggregateExpr data, AggregateExpr formatExpr) throws ExprException {
        super(loc, CType.STRING, data, formatExpr);
        
        // check to be sure the format patterns are valid
        if (formatExpr.isStaticallyEvaluatable()) {
            try {
                // Only compile-time constants can be checked here; an IllegalArgumentException,
                // EvalException or NullPointerException from building the formatter is rethrown as
                // an ExprException at the call's location.
                Util.newDateFormat((String)formatExpr.getStaticValue());
            } catch (IllegalArgumentException | EvalException  | NullPointerException e) {
                throw new ExprException(loc, e);
            }
        } 
    }

    /**
     * Constructs a three argument FormatTime expression.
     */
    public FormatTime(Location loc, AggregateExpr data, AggregateExpr formatExpr, AggregateExpr timezoneID) throws ExprException {
        super(loc, CType.STRING, data, formatExpr, timezoneID);
        
     // check to be sure the format patterns are valid
        if (formatExpr.isStaticallyEvaluatable()) {
            // if the timezoneID is static we check it, otherwise, we can't
            if (timezoneID.isStaticallyEvaluatable()) {
                try {
                    Util.newDateFormat((String)formatExpr.getStaticValue(), (String)timezoneID.getStaticValue());
                } catch (IllegalArgumentException | EvalException | NullPointerException e) {
                    throw new ExprException(loc, e);
                }
            } else {
                try {
                    Util.newDateFormat((String)formatExpr.getStaticValue());
                } catch (IllegalArgumentException | EvalException | NullPointerException e) {
                    throw new ExprException(loc, e);
                }
            }
        } 
    }

    public String getFunctionName() {
        return NAME;
    }
    
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);

        CValue dataValue   = getChild(0).calculate(block);
        CValue fmtValue    = getChild(1).calculate(block);
        
        If ifstmt = new If().addTo(block);
        // A null time value or a null pattern makes the result null and skips formatting;
        // everything after this is generated in the else branch.
        IStmtContainer nullBlock = ifstmt.addCondition(Op.OR(dataValue.nullExpr(), fmtValue.nullExpr()));
        out.setNull(nullBlock);
        
        block = block.push(ifstmt.getElseBlock());
        Expr timeFormatExpr;
        if (getChildCount() == 3) {
            
            CValue tzValue   = getChild(2).calculate(block);
            
            // The time zone is evaluated inside the non-null branch and checked the same way, so a
            // null zone also gives a null result.
            block = block.startIf(tzValue.nullExpr());
            out.setNull(block);
            block = block.addElse();

            Expr newDateFormatExpr = new StaticMethodCall(Util.class, "newDateFormat", StrGen.toCG(fmtValue), StrGen.toCG(tzValue));
            if (fmtValue.isStaticallyEvaluatable() && tzValue.isStaticallyEvaluatable()) {
                // When every input is constant the formatter is built once and kept as cached
                // state, instead of on every evaluation.
                timeFormatExpr = block.addCachedState(SimpleDateFormat.class, newDateFormatExpr);
            } else {
                // A runtime pattern needs a new formatter each time; the variable starts as null
                // and its assignment is wrapped by CG.wrapInTryCatch.
                VarDecl dateFormatDecl = block.addVariable(SimpleDateFormat.class, "dateFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(dateFormatDecl.assign(newDateFormatExpr), null, false));
                timeFormatExpr = dateFormatDecl;
            }
        } else {
            
            Expr newDateFormatExpr = new StaticMethodCall(Util.class, "newDateFormat", StrGen.toCG(fmtValue));
            if (fmtValue.isStaticallyEvaluatable()) {
                timeFormatExpr = block.addCachedState(SimpleDateFormat.class, newDateFormatExpr);
            } else {
                VarDecl dateFormatDecl = block.addVariable(SimpleDateFormat.class, "dateFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(dateFormatDecl.assign(newDateFormatExpr), null, false));
                timeFormatExpr = dateFormatDecl;
            }
            
        }
        
        
        // The value's external form is converted with toDate() before formatting, and StrGen.toCV
        // turns the resulting Java string back into the output value.
        MethodCall timeString = timeFormatExpr.call("format", dataValue.toExternalExpression(block)
                                                                                .call("toDate"));
        
        out.assignFrom(block, StrGen.toCV(timeString));
        
        return out;
    }

    @Override
    public FormatTime copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Two children rebuild the two-argument form; any other count is treated as the
        // three-argument form, and either constructor repeats the constant validation.
        if (children.size() == 2) {
            return new FormatTime(getLocation(), children.get(0), children.get(1));
        }
        return new FormatTime(getLocation(), children.get(0), children.get(1), children.get(2));
    }

}
