package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Substring function.  This is specified in SQL as:<br> 
 * {@literal substr(varchar, FROM from <FOR length>)}  
 * 
 * The from and for expressions take a type of integer.  Varchar is the standard string type.
 *
 */
public class SubStr extends InstanceNamedCFunction {
    static public final String NAME = "substr";

    /**
     * Pass the string from the start index to the end to a new string variable.
     * @param loc the source location of the function.
     * @param string function argument
     * @param start first index 
     */
    public SubStr(Location loc, AggregateExpr string, AggregateExpr start) {
        this(NAME, loc, string, start);
    }
    /**
     * Given a string, a start index and a length, create from the string a new string variable that
     * starts with the character at the start index and contains the given number of characters.
     * @param loc the source location of the function.
     * @param string function argument
     * @param start first index
     * @param length number of characters
     */
    public SubStr(Location loc, AggregateExpr string,
            AggregateExpr start, AggregateExpr length)
    {
        this(NAME, loc, string, start, length);
    }

    public SubStr(String fName, Location loc, AggregateExpr string, AggregateExpr start) {
        super(fName, loc, CType.STRING, string, start);
    }

    public SubStr(String fName, Location loc, AggregateExpr string,
            AggregateExpr start, AggregateExpr length)
    {
        super(fName, loc, CType.STRING, string, start, length);
    }


    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // ret is declared before null handling so that both the null branch and the normal path
        // assign to it.
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.addTo(genCtxt);

        CValue s = getChild(0).calculate(genCtxt);
        CValue startVal = getChild(1).calculate(genCtxt);
        Expr st = CType.INT.value(startVal);
        final CValue lengthVal;
        Expr l;
        if (hasChild(2)) {
            lengthVal = getChild(2).calculate(genCtxt);
            // l stays null when the length value is null, and lengthVal decides which of the later
            // branches runs.
            l = lengthVal == null ? null : CType.INT.value(lengthVal);
        } else {
            lengthVal = null;
            l = null;
        }
        // If the string, start or length is null, the result is null and none of the checks below
        // run.
        Expr isNull = Op.OR(s.nullExpr(), startVal.nullExpr());
        if (lengthVal != null)
            isNull = Op.OR(isNull, lengthVal.nullExpr());

        

        genCtxt = ExprUtil.genHandleNullCase(genCtxt, 
                isNull, ret);
        {
            // A negative start throws an EvalException naming the function.
            If ifLengthNeg = new If().addTo(genCtxt);
            ifLengthNeg.addCondition(Op.LT_0(startVal.toExternalExpression(genCtxt)))
            .add(new Throw(EvalException.class, 
                    CG.literal(MessageFormat.format(
                            "In function {0}: start argument cannot be less than 0", getFunctionName()))));

        }

        if (lengthVal != null) {
            If lengthNeg = new If().addTo(genCtxt);
            lengthNeg.addCondition(Op.LT_0(l))
            .add(new Throw(EvalException.class, 
                    CG.literal(MessageFormat.format(
                            "In function {0}: length argument cannot be less than 0", getFunctionName()))));
            If strLengthExceeded = new If().addTo(genCtxt);
            // start + length must not exceed the string length. For "hello" (5), start 2 with
            // length 3 passes (2+3=5) and length 4 throws (6).
            strLengthExceeded.addCondition(Op.GT(Op.ADD(st, l), StrGen.length(s)))
            .add(new Throw(EvalException.class, 
                    new FormatExpr(
                            "In function {0}: length argument ({1}) plus start argument ({2}) cannot exceed the string length ({3,number,#})", 
                            CG.literal(getFunctionName()), lengthVal.stringExpr(genCtxt), startVal.stringExpr(genCtxt),
                            new New(Integer.class, StrGen.length(s)))));
            // substring takes an end index, not a length
            l = Op.ADD(st, l);
        } else {
            If startExceeded = new If().addTo(genCtxt);
            // Without a length, start may equal the string length, which gives an empty string;
            // any larger start throws.
            startExceeded.addCondition(Op.GT(startVal.toExternalExpression(genCtxt), StrGen.length(s)))
            .add(new Throw(EvalException.class, 
                    new FormatExpr(
                            "In function {0}: start argument ({1}) cannot exceed the string length ({2,number,#})", 
                            CG.literal(getFunctionName()), startVal.stringExpr(genCtxt), 
                            new New(Integer.class, StrGen.length(s)))));
            // With no length given, the substring runs to the end of the string.
            l = StrGen.length(s);
        }

        ret.assignFrom(genCtxt, StrGen.substring(s, st, l));            
        return ret;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> flattenedNewChildren) throws ExprException 
            {
        // Only 2 or 3 children are valid, matching the two argument forms. Any other count throws
        // a RuntimeException.
        if (flattenedNewChildren.size() == 2)
            return new SubStr(getLocation(), 
                    flattenedNewChildren.get(0),
                    flattenedNewChildren.get(1));
        else if (flattenedNewChildren.size() == 3)
            return new SubStr(getLocation(), 
                    flattenedNewChildren.get(0),
                    flattenedNewChildren.get(1),
                    flattenedNewChildren.get(2));
        else
            throw new RuntimeException("wrong number of args");
            }
}
