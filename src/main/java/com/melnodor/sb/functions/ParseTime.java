/*
 * Generates code that parses a string into a timestamp with a SimpleDateFormat pattern. An
 * optional language, region and variant build the Locale for that pattern. calculateImpl declares
 * the result and sets it null when the data or the format is null. Otherwise it picks how the
 * formatter is made: as cached state when the format (and the locale, if given) is statically
 * evaluatable, or as a local variable built on each evaluation. genLocale returns the Locale
 * expression and reports through a one-element boolean array whether all three parts are constant.
 * The parsed Date's milliseconds go to TimestampOps.Timestamp_msecs_absolute, and a ParseException
 * is promoted to EvalException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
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
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * parse_time(string, format)
 * parse_time(string, format, language, region, variant)
 * <p>
 * Returns t as specified in the given string according to the format specified by f. User's default locale is used.
 */
public class ParseTime extends CFunction
{
    public static final String NAME = "parse_time";

    private static final boolean DEBUG = false;

    /**
     * Two-argument form: child 0 is the string to parse and child 1 is the format pattern.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString)
    {
        super(loc, CType.TIMESTAMP, data, formatString);
    }

    /**
     * Five-argument form: children 2 to 4 are the language, region and variant that genLocale
     * turns into a Locale.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString,
            AggregateExpr language, AggregateExpr region, AggregateExpr variant)
    {
        super(loc, CType.TIMESTAMP, data, formatString, language, region, variant);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }
    
    @Override
    public boolean isPurelyFunctional()
    {
    	return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block)
    {
        // The result variable is declared before the If so that the null branch and the parsing
        // branch assign the same variable.
        CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);
        CValue dataValue = getChild(0).calculate(block);
        CValue fmtValue = getChild(1).calculate(block);
        If ifstmt = new If().addTo(block);
        // Only a null data or format value takes the null branch; a null locale part is handled
        // separately further down.
        IStmtContainer nullBlock = ifstmt.addCondition(Op.OR(dataValue.nullExpr(), fmtValue.nullExpr()));
        out.setNull(nullBlock);

        // From here on, all generated code goes into the else block, so parsing runs only when
        // both data and format are non-null.
        block = block.push(ifstmt.getElseBlock());

        VarDecl timeFormatDecl = null;
        Expr fmtExpr = fmtValue.toExternalExpression(block);
        // A statically evaluatable format lets the formatter be kept as cached state instead of
        // being rebuilt on every evaluation.
        if (fmtValue.isStaticallyEvaluatable())
        {
            if (getChildCount() > 2)
            {
                // The single-element array lets genLocale return the Locale expression and also
                // whether all its parts are constant.
                boolean[] localeConst = { false };
                Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), localeConst);
                // A null from genLocale means a constant locale part is null or could not be
                // evaluated statically. The generated condition tests a null literal, so it always
                // holds: the result is set null and an EvalException is thrown whenever this point
                // is reached.
                if (localeDecl == null)
                {
                    // timeFormatDecl is still declared so that the parse call generated later has
                    // a variable to refer to.
                    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    Msg.warn("Locale info is null");
                    block = block.startIf(CG.Null.isNull());
                    out.setNull(block);
                    block.add(new Throw(EvalException.class, "Locale info is null"));
                    block = block.endIf();
                }
                else if (localeConst[0])
                {
                    // Constant format and constant locale: the formatter is built once as cached
                    // state from the same pattern and Locale.
                    timeFormatDecl = block.addCachedState(SimpleDateFormat.class,
                            new New(SimpleDateFormat.class, fmtExpr, localeDecl), true);
                    // Generated code checks whether the cached formatter is null and, in that
                    // case, runs the same construction wrapped by CG.wrapInTryCatch.
                    block = block.startIf(timeFormatDecl.isNull());
                    block.add(CG.wrapInTryCatch(new New(SimpleDateFormat.class, fmtExpr, localeDecl), null,
                        false));
                    block = block.endIf();
                }
                else
                {
                    // The locale varies per evaluation, so even with a constant pattern the
                    // formatter is a local variable rebuilt each time.
                    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, fmtExpr, localeDecl)),
                        null, false));
                }
            }
            else
            {
                timeFormatDecl = block.addCachedState(SimpleDateFormat.class,
                        new New(SimpleDateFormat.class, fmtExpr), true);
                block = block.startIf(timeFormatDecl.isNull());
                block.add(CG.wrapInTryCatch(new New(SimpleDateFormat.class, fmtExpr), null, false));
                block = block.endIf();
            }
        }
        else
        {
            // The run-time format string is stored in a local variable once, and the formatter
            // constructor refers to that variable.
            fmtExpr = block.addVariable(String.class, "formatStr", fmtValue.toExternalExpression(block));

            if (getChildCount() > 2)
            {
                // A fresh array is passed because the constness result is not used here: a varying
                // format already rules out caching.
                Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), new boolean[1]);
                if (localeDecl == null)
                {
                    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    Msg.warn("Locale info is null");
                    block = block.startIf(CG.Null.isNull());
                    out.setNull(block);
                    block.add(new Throw(EvalException.class, "Locale info is null"));
                    block = block.endIf();
                }
                else
                {
                    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                    block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, fmtExpr, localeDecl)), null, false));
                }
            }
            else
            {
                // Run-time format string: build a new formatter each time.
                timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, fmtExpr)), null,
                        false));
            }
        }
        // Parsing is wrapped in a Try that promotes ParseException to EvalException, so text that
        // does not match the pattern surfaces as an evaluation error.
        Try parseTry = new Try();
        MethodCall date = timeFormatDecl.call("parse", dataValue.toExternalExpression(block));
        MethodCall msecs = date.call("getTime");
        // Date.getTime gives milliseconds since the epoch, and
        // TimestampOps.Timestamp_msecs_absolute turns those into the timestamp value.
        StaticMethodCall timestamp = new StaticMethodCall(TimestampOps.class, "Timestamp_msecs_absolute", msecs);
        parseTry.promoteException(ParseException.class, EvalException.class);
        // The Try is added after all formatter setup, so timeFormatDecl has been assigned before
        // parse is called.
        block.add(parseTry);
        // The result is assigned inside the Try block. A failed parse therefore skips the
        // assignment and the promoted EvalException propagates.
        out.assignFrom(parseTry.getBlock(), getType().fromMethodCallOpType(block.push(parseTry.getBlock()), timestamp));

        return out;
    }

    /**
     * Evaluates the three locale parts. Returns a cached Locale when all three are constant and
     * non-null, null when a constant part is null or fails static evaluation, and otherwise a
     * Locale built on each evaluation.
     */
    private static Expr genLocale(GenerationContext block, AggregateExpr langExpr, AggregateExpr regionExpr,
            AggregateExpr variantExpr, boolean[] localeConst)
    {
        CValue langValue = langExpr.calculate(block);
        CValue regionValue = regionExpr.calculate(block);
        CValue variantValue = variantExpr.calculate(block);
        Expr localeDecl;
        // This assignment both records in localeConst[0] whether every part is statically
        // evaluatable and chooses the branch.
        if (localeConst[0] = langValue.isStaticallyEvaluatable() && regionValue.isStaticallyEvaluatable()
                && variantValue.isStaticallyEvaluatable())
        {
            try
            {
                // getStaticValue can throw ExprException or EvalException. Either exception, or
                // any null part, makes genLocale return null.
                if (langValue.getStaticValue() == null || regionValue.getStaticValue() == null
                        || variantValue.getStaticValue() == null)
                    return null;
            }
            catch (ExprException e)
            {
                Msg.debug("error while statically eval locale", e);
                return null;
            }
            catch (EvalException e)
            {
                Msg.debug("error while statically eval locale", e);
                return null;
            }
            // All parts are constant, so the Locale is built once as cached state.
            localeDecl = block.addCachedState(Locale.class,
                    new New(Locale.class, langValue.toExternalExpression(block), regionValue.toExternalExpression(block),
                            variantValue.toExternalExpression(block)), false);
        }
        else
        {
            // Each part is stored in its own String local, and a new Locale is built from them on
            // each evaluation.
            localeDecl = block.addVariable(Locale.class, "localeDecl",
                    new New(Locale.class, block.addVariable(String.class, "language", langValue
                            .toExternalExpression(block)), block.addVariable(String.class, "region",
                            regionValue.toExternalExpression(block)), block.addVariable(String.class, "variant",
                            variantValue.toExternalExpression(block))));
        }
        return localeDecl;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        // Two children rebuild the basic form; any other count is treated as the five-argument
        // locale form.
        if (children.size() == 2)
        {
            return new ParseTime(getLocation(), children.get(0), children.get(1));
        }
        assert children.size() == 5 : "wrong arity, expecting 5 but got " + children.size();
        return new ParseTime(getLocation(), children.get(0), children.get(1), children.get(2), children.get(3),
                children.get(4));
    }

}
