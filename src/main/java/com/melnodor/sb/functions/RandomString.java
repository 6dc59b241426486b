/*
 * Implements randomstring(len), which returns a string of len letters from 'A' to 'Z'. Generated
 * code calls the static getRandomString, which draws each letter from one shared java.util.Random.
 * The result is null when len is null. The function reports itself as not pure, not cacheable and
 * not statically evaluatable, so each evaluation produces a fresh string.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

import java.util.List;

public class RandomString extends CFunction
{
    public static final String NAME = "randomstring"; //$NON-NLS-1$

    // thread-safe
    private static final java.util.Random random = new java.util.Random();

    //
    // Each character will be in the range 'A' and 'Z'.
    //
    private static final char START_CHAR = 'A';

    private static final char END_CHAR = 'Z';

    /**
     * RANGE is 'Z' - 'A' + 1 = 26, so nextInt(RANGE) yields 0 to 25.
     */
    private static final int RANGE = END_CHAR - START_CHAR + 1;

    public RandomString(Location loc, AggregateExpr len)
    {
        super(loc, CType.STRING, len);
    }

    public static String getRandomString(int len)
    {
        // A negative length gives null and zero gives the empty string, so no array is allocated
        // for either.
        if (len < 0)
            return null;
        else if (len == 0)
            return ""; //$NON-NLS-1$
        char[] chars = new char[len];
        for (int i = 0; i < len; ++i)
        {
            // Each letter is offset from 'A'; for example, nextInt returning 2 gives 'C'.
            chars[i] = (char) (START_CHAR + random.nextInt(RANGE));
        }
        return new String(chars);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional()
    {
        return false;
    }

    @Override
    public boolean isCacheable()
    {
        return false;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        CValue len = getOnlyChild().calculate(genCtxt);
        // The result starts as null and is assigned only in the branch where len is non-null.
        CVarDecl res = new CVarDecl(getLocation(), CType.STRING, null, genCtxt, CG.Null);
        // CType.INT.value unwraps the length to an int for getRandomString, and StrGen.toCV turns
        // the returned String into a string value.
        genCtxt._if(Op.NOT(len.nullExpr()), b -> b._let(res)._eq_(StrGen.toCV(getLocation(),
            CG.staticCall(RandomString.class, "getRandomString", CType.INT.value(len)))));
        return res;
    }

    @Override
    public boolean isStaticallyEvaluatable()
    {
        return false;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        // randomstring takes exactly one argument, the length.
        assert (children.size() == 1) : "Expected 1 argument for randomstring, got " + children.size(); //$NON-NLS-1$
        return new RandomString(getLocation(), children.get(0));
    }
}
