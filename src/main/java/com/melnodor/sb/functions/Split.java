/*
 * Implements split and regexsplit, which break a string into a list of strings at delimiter
 * matches and can take an int limit as a third argument. The two variants differ only in their
 * Pattern flags: LITERAL for split and 0 for regexsplit. Scoring and coercion share one type
 * signature, and instantiate precompiles a constant delimiter once. The generated code builds a
 * pattern, calls its split with the limit and the string components, and converts the resulting
 * list into a list of strings.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CFixedRepType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CStringType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * <code>split()</code> and <code>regexsplit()</code> functions.
 * <p/>
 * There are two variants:
 *   1. java.util.regex split
 *   2. simple literal string split.
 */
public class Split extends COp
{
    /** Name of the literal split function. */
    public static final String NAME = "split";

    /** Name of the Java regex split function. */
    public static final String NAME_REGEX = "regexsplit";

    /** Flags to Pattern. */
    private final int flags;

    /**
     * The function name reported by getFunctionName, chosen by the constructor argument rather
     * than fixed.
     */
    private final String name;

    /**
     * Constructor.
     */
    public Split(String name, boolean regexBased)
    {
        this.name = name;

        // Non-regex splitting treats the delimiter as a literal string.
        flags = regexBased ? 0 : Pattern.LITERAL;
    }

    @Override
    protected String getFunctionName()
    { return name; }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
    {
        // When the delimiter argument is constant, its pattern is built here once per node;
        // otherwise the generated code creates a new SBPattern each time it runs.
        final StringFunctions.CompileTimeRegex compileTimeRegex = StringFunctions.CompileTimeRegex.createIfConstant(loc, args[1], flags);
        return new CopBasedCExpr(loc, ctxt, CListType.forType(CType.STRING), args)
        {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                AggregateExpr[] args = getChildrenArray();
                // Arguments are coerced to the signature before evaluation, so each one has the
                // STRING, STRING or INT type that the generated calls assume.
                args = CTypedOp.coerce(args, Split.this.getTypeSignature(args)); // Make sure we have good input.
                final CValue stringValue = args[0].calculate(genCtxt);
                final CValue delimiterValue = args[1].calculate(genCtxt);
                // A missing limit becomes the literal 0, which still takes part in the null check
                // below.
                final CValue limitValue = args.length == 3 ? args[2].calculate(genCtxt) : CValue.literal(0);

                final CVarDecl res = new CVarDecl(getType());
                res.add(genCtxt);
                // A null argument gives a null result
                Expr nullExpr = Op.OR(stringValue.nullExpr(), delimiterValue.nullExpr());
                nullExpr = Op.OR(nullExpr, limitValue.nullExpr());
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                final Expr pattern;
                if (compileTimeRegex != null)
                    pattern = compileTimeRegex.getPattern(genCtxt);
                else {
                    final Expr flagsExpr = CG.literal(Split.this.flags);
                    pattern = new VarDecl(StringFunctions.SBPattern.class, null,
                            new New(
                                    StringFunctions.SBPattern.class,
                                    new Expr[] { delimiterValue.stringExpr(genCtxt), flagsExpr }
                            )
                    );
                    genCtxt.add(pattern);
                }

                // The limit comes first in the split arguments, followed by every component of the
                // string value.
                final Expr splitCall = pattern.call("split", Util.concat(CType.INT.value(limitValue), stringValue.componentRefs()));
                final VarDecl strings = new VarDecl(java.util.List.class, null, new StaticMethodCall(Arrays.class, "asList", splitCall));
                genCtxt.add(strings);
                // The java.util.List from Arrays.asList is converted into the list-of-string
                // result type, with conversion errors reported as EvalException.
                CValue v = res.getType().fromJavaObject(genCtxt, strings.ref(), EvalException.class);
                res.assignFrom(genCtxt, v);
                return res;
            }

            @Override
            public boolean isPurelyFunctional()
            { return true; }
        };
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // The last arg can be optional
        if (args.length != 2 && args.length != 3)
            return Long.MAX_VALUE;

        // The length check above ensures that getTypeSignature never reaches its
        // IllegalArgumentException from here.
        return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
    }

    private CType[] getTypeSignature(TypedExpr[] args)
    {
        if (args.length == 2)
            return (CType[]) Util.asArray(new CStringType[] { CType.STRING, CType.STRING});

         if (args.length == 3)
            return (CType[]) Util.asArray(new CFixedRepType[] { CType.STRING, CType.STRING, CType.INT});

        // Callers must first limit the argument count to two or three, as score does.
        throw new IllegalArgumentException();
    }
}
