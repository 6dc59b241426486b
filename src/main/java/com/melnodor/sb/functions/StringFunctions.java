/*
 * Implements the expression language's string functions as code generators: substring tests
 * (contains, startswith, endswith, in), regex matching, replacement and tuple extraction, message
 * formatting, and a runtime repeat helper. Each function computes its arguments' CValues into a
 * GenerationContext and emits null checks, so a null argument gives a null result. It then emits a
 * call into a runtime helper, either a java.lang.String method or SBPattern. SBPattern compiles
 * patterns through the shared StringManipulator and caches them by regex and flags. When the regex
 * argument is a string literal, CompileTimeRegex validates it while the expression is built and
 * emits it as cached state. MsgFormatOp picks a per-type formatter from formatterRegistry, which
 * the static block fills when the class loads.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolValue;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringFunctions {
    /**
     * Shared by SBPattern at run time and CompileTimeRegex at build time, so a pattern that
     * validates at build time compiles the same way when it runs.
     */
    private static final StringManipulator stringManipulator = StringManipulator.getManipulator();

    /**
     * Infix form "needle in haystack". It reuses ContainsFunction's code generation by storing its
     * children in contains order.
     */
    public static class InFunction extends ContainsFunction {
        public InFunction(Location loc, AggregateExpr needle, AggregateExpr haystack) {
            // Swaps the arguments so child 0 is the haystack and child 1 the needle. For example,
            // "b" in "abc" is stored as children ["abc", "b"] and generates "abc".contains("b").
            super(loc, haystack, needle);
        }

        @Override
        public double getPrecedence() {
            return 45;
        }

        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            return 45;
        }

        @Override
        public String getStringRepImpl() {
            // Prints the children back in source order: the needle (child 1) first, then the
            // haystack (child 0).
            return printChild(1) + " in " + printChild(0);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The children list is in stored order [haystack, needle], so it is passed reversed,
            // and the constructor swaps it back.
            return new InFunction(getLocation(), children.get(1), children.get(0));
        }

    }

    /**
     * Implements the contains(), startswith(), endswith() functions; these functions
     * take 2 arguments -- the string to examine and the string looking for.
     */
    private static abstract class BaseStringContainsFunction extends CFunction {
        /**
         * funcName is the name shown in the expression language. stringMethodName is the
         * java.lang.String method that the generated code calls on the haystack with the needle as
         * its argument.
         */
        private final String funcName;
        private final String stringMethodName;

        public BaseStringContainsFunction(Location loc, AggregateExpr haystack, AggregateExpr needle, 
                String sbFuncName, String methodName) {
            super(loc, CType.BOOL, haystack, needle);
            this.funcName = sbFuncName;
            this.stringMethodName = methodName;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public String getFunctionName() {
            return this.funcName;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            CValue haystack = getChild(0).calculate(block);
            CValue needle = getChild(1).calculate(block);
            // The result is declared in the block first, so both the null branch and the value
            // branch assign the same variable.
            CVarDecl res = new CVarDecl(getType());
            res.add(block);
            // Gives a null result if either argument is null; otherwise gives
            // haystack.<method>(needle). For example, startswith("abc", "ab") emits
            // "abc".startsWith("ab") and yields true.
            CType.BOOL.assignNullOrValue(
                    block,
                    res,
                    Op.OR(haystack.nullExpr(), needle.nullExpr()),
                    StrGen.toCG(haystack).call(stringMethodName, StrGen.toCG(needle)));
            return res;
        }

    }

    public static class ContainsFunction extends BaseStringContainsFunction {
        public ContainsFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            super(loc, haystack, needle, "contains", "contains");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ContainsFunction(getLocation(), children.get(0), children.get(1));
        }

    }

    public static class StartsWithFunction extends BaseStringContainsFunction {
        public StartsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            // The language name is all lowercase, but the Java method name is camelCase. The two
            // names therefore differ here, while for contains they are the same.
            super(loc, haystack, needle, "startswith", "startsWith");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new StartsWithFunction(getLocation(), children.get(0), children.get(1));
        }

    }

    public static class EndsWithFunction extends BaseStringContainsFunction {
        public EndsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            super(loc, haystack, needle, "endswith", "endsWith");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new EndsWithFunction(getLocation(), children.get(0), children.get(1));
        }

    }

    /**
     * Emits a run-time check that throws EvalException with the function's name when the length
     * value is negative. A length of 0 passes. The message is formatted now, at generation time,
     * and embedded as a literal.
     */
    static void checkLength(GenerationContext genCtxt, CValue lengthValue, String functionName) {
        new If()
            .addTo(genCtxt)
            .addCondition(Op.LT_0(lengthValue.toExternalExpression(genCtxt)))
            .add(new Throw(EvalException.class, CG.literal(
                    MessageFormat.format("In function {0}: length argument cannot be less than 0", functionName))));
    }

    /**
     * regextuple(tuple, regex, input): returns a tuple of the first argument's type, whose fields
     * are filled from the regex's named capture groups.
     */
    public static class RegexTuple extends COp {

        /**
         * Run-time helper called by the generated code. The whole input must match
         * (Matcher.matches, not find). Each schema field is looked up as a named group of the same
         * name. The groups that captured are gathered into a JSON object, and the tuple is set
         * from it loosely. For example, regex (?<a>\d+)-(?<b>\w+) with input "12-x" and fields a
         * and b sets a to "12" and b to "x".
         */
        public static void setTupleByRegex(Tuple tuple, String regex, String input) throws StreamBaseException {
            try {
                SBPattern pattern = new SBPattern(regex, 0);
                Schema schema = tuple.getSchema();
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    StringBuilder json = new StringBuilder();
                    json.append("{");
                    String sep = "";
                    for (Schema.Field field : schema.getFields()) {
                        try {
                            // Matcher.group(String) throws IllegalArgumentException when the regex
                            // has no group of that name; that field is logged and skipped. A null
                            // return means the group exists but did not take part in the match, so
                            // the field is left out.
                            String captured = matcher.group(field.getName());
                            if (captured != null) {
                                json.append(sep);
                                // The separator becomes ", " only after the first pair is written,
                                // so commas fall only between pairs.
                                sep = ", ";
                                json.append(Util.quote(field.getName()));
                                json.append(":");
                                json.append(Util.quote(captured));
                            }
                        } catch (IllegalArgumentException e) {
                            Msg.notice("No captured group for {0} in reg {1}",
                                    new Object[] { Util.quote(field.getName()), Util.quote(regex) });
                        }
                    }
                    json.append("}");
                    try {
                        // A conversion failure is only logged, so the caller still receives the
                        // tuple it passed in.
                        TupleJSONUtil.setTupleFromJSONLoose(tuple, json.toString());
                    } catch (StreamBaseException e) {
                        Msg.notice(e.getMessage());
                    }

                } else {
                    // On a non-matching input nothing is set on the tuple, and a notice is logged.
                    Msg.notice("Input {0} does not match {1}", new Object[] { Util.quote(input), Util.quote(regex) });
                }
            } catch (EvalException e) {
                // SBPattern reports a bad regex as EvalException; it is logged with the regex and
                // then rethrown to the caller.
                Msg.notice("Invalid regex: {0}", new Object[] { regex });
                throw e;
            }

        }

        @Override
        public String getFunctionName() {
            return "regextuple";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {

            // The result takes the first argument's tuple type; only its type is used, and a fresh
            // tuple is built each time.
            AggregateExpr tupleExpr = args[0];

            return new COp.CopBasedCExpr(loc, ctxt, tupleExpr.getType(), args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue regexStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);
                    CValue inputStr = Coercer.coerce(getChild(2), CType.STRING).calculate(genCtxt);
                    CTupleType tupleType = (CTupleType) getType();
                    CVarDecl retVal = new CVarDecl(tupleType);
                    retVal.addTo(genCtxt);
                    Expr condition = Op.OR(regexStr.nullExpr(), inputStr.nullExpr());

                    // From here on, code goes into the branch where neither the regex nor the
                    // input is null; in the null case retVal is set to null.
                    genCtxt = ExprUtil.genHandleNullCase(genCtxt, condition, retVal);

                    Schema schema = tupleType.getSchema();
                    // Emits a new, empty tuple of the target schema, created on every evaluation.
                    VarDecl tupleExpr = new VarDecl(Tuple.class, null, CG.literal(schema).call(
                            "createTuple"));
                    genCtxt.add(tupleExpr);

                    Expr inputStrExpr = StrGen.toCG(inputStr);
                    // A StreamBaseException thrown by the helper or by the tuple conversion turns
                    // the result into null instead of propagating.
                    genCtxt = genCtxt.startTry();
                    genCtxt.add(new StaticMethodCall(RegexTuple.class, "setTupleByRegex", tupleExpr,
                            StrGen.toCG(regexStr), inputStrExpr));
                    retVal.assignFrom(genCtxt, tupleType.fromExternalExpression(genCtxt, tupleExpr));
                    genCtxt = genCtxt.addCatch(new VarDecl(StreamBaseException.class));
                    retVal.setNull(genCtxt);
                    genCtxt = genCtxt.endTry();

                    return retVal;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
            };
        }

        /**
         * Accepts exactly three arguments: a tuple, then two arguments that are already exactly
         * STRING, which scores 0. No coercion is scored, so any other shape is rejected with
         * Long.MAX_VALUE.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 3)
                return Long.MAX_VALUE;
            if (!(args[0].getType() instanceof CTupleType))
                return Long.MAX_VALUE;
            if (args[1].getType() == CType.STRING && args[2].getType() == CType.STRING)
                return 0;
            return Long.MAX_VALUE;
        }

    }

    public static class RegexMatch extends RegexMatchWithFlags {

        public RegexMatch(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            // Flags 0 mean case-sensitive matching.
            super(loc, regex, input, 0);
        }

        @Override
        public String getFunctionName() {
            return "regexmatch";
        }

        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new RegexMatch(getLocation(), children.get(0), children.get(1));
        }

    }

    public static class RegexMatchIgnoreCase extends RegexMatchWithFlags {

        public RegexMatchIgnoreCase(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            // Pattern.CASE_INSENSITIVE is passed to the compiler, so regexmatch_ignorecase("abc",
            // "ABC") is true.
            super(loc, regex, input, Pattern.CASE_INSENSITIVE);
        }

        @Override
        public String getFunctionName() {
            return "regexmatch_ignorecase";
        }

        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new RegexMatchIgnoreCase(getLocation(), children.get(0), children.get(1));
        }

    }

    private static abstract class RegexMatchWithFlags<T extends RegexMatchWithFlags> extends CFunction {
        private final int flags;
        /**
         * Non-null only when the regex argument is a string literal; in that case the pattern is
         * compiled once as cached state instead of on each evaluation.
         */
        private final CompileTimeRegex compileTimeRegex;

        public RegexMatchWithFlags(Location loc, AggregateExpr regex, AggregateExpr input, int flags) throws ExprException {
            super (loc, CType.BOOL, regex, input);
            this.flags = flags;
            // Throws ExprException for an invalid literal regex, so the error is reported while
            // the expression is built, not when it runs.
            compileTimeRegex = CompileTimeRegex.createIfConstant(loc, regex, flags);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            CValue regexValue = getChild(0).calculate(block);
            CValue inputValue = getChild(1).calculate(block);
            CVarDecl returnVal = new CVarDecl(getLocation(), CType.BOOL, (String) null);
            returnVal.addTo(block);
            If ifStmt = new If();
            ifStmt.addTo(block);
            // A null input or a null regex gives a null result; the match is generated only in the
            // else branch.
            Block ifBlock = ifStmt.addCondition(Op.OR(inputValue.nullExpr(), regexValue.nullExpr()));
            returnVal.setNull(ifBlock);
            GenerationContext elseBlock = block.push(ifStmt.getElseBlock());
            Expr pattern;

            // With a literal regex, the cached-state pattern is used. Otherwise a new SBPattern is
            // built on each evaluation, which still reuses SBPattern's static cache for repeated
            // regex and flags.
            if (compileTimeRegex != null)
                pattern = compileTimeRegex.getPattern(elseBlock);
            else {
                Expr flagsExpr = CG.literal(flags);
                pattern = new VarDecl(SBPattern.class, null, new New(SBPattern.class, new Expr[] { StrGen.toCG(regexValue),
                        flagsExpr }));
                elseBlock.add(pattern);
            }
            // The whole input must match: regexmatch("a+", "aaa") is true, but regexmatch("a",
            // "cat") is false.
            returnVal.assignFrom(elseBlock, new CBoolValue(getLocation(), pattern.call("matches", inputValue.componentRefs())));
            return returnVal;
        }
    }

    /**
     * Run-time wrapper around java.util.regex.Pattern that the generated code calls for matching,
     * splitting and replacing.
     */
    public static class SBPattern {
        Pattern pattern;

        // Compiled patterns keyed by regex and flags
        private static Map<Pair<String, Integer>, Pattern> cache = Collections.synchronizedMap(new HashMap<Pair<String, Integer>, Pattern>());

        /**
         * Turns the checked EvalException into a RuntimeException, for the cached-state expression
         * emitted by CompileTimeRegex.getPattern, whose regex was already validated at build time.
         */
        public static SBPattern compileSafeSBPattern(String pattern, int flags) {
            try {
                return new SBPattern(pattern, flags);
            } catch (EvalException e) {
                throw new RuntimeException(e);
            }
        }

        public SBPattern(String pattern, int flags) throws EvalException {
            Pair<String, Integer> pair = new Pair<String, Integer>(pattern, flags);
            // The lookup and the store are separate steps, so two threads that miss at the same
            // time may each compile; the later put replaces an equal pattern. Nothing removes
            // entries, so the cache grows with each distinct regex and flags pair.
            this.pattern = cache.get(pair);
            if (this.pattern == null) {
                try {
                    this.pattern = stringManipulator.compilePattern(pattern, flags);
                    cache.put(pair, this.pattern);
                } catch (PatternSyntaxException e) {
                    // Reports syntax errors as EvalException, which callers such as
                    // setTupleByRegex catch and log.
                    throw new EvalException(Msg.format("Invalid regular expression: {0}", new Object[] { pattern }));
                }
            } else {
                Msg.debug("found pattern in cache for regex {0} with flags {1}",
                        new Object[] { Util.quote(pattern), Integer.valueOf(flags) });
            }
        }

        public boolean matches(String str) {
            Matcher m = pattern.matcher(str);
            return m.matches();
        }

        public Matcher matcher(String str) {
            return pattern.matcher(str);
        }

        /**
         * Takes the limit before the string, the reverse of Pattern.split's parameter order.
         */
        public String[] split(int limit, String str) {
            return pattern.split(str, limit);
        }

        /**
         * A negative limit replaces every match, 0 returns the value unchanged, and a positive n
         * replaces the first n matches. For example, pattern "a", value "banana", target "o" and
         * limit 2 gives "bonona". The target is a Matcher replacement string, so $ and \ act as
         * group references and escapes.
         */
        public String regexReplace(String value, String target, int limit, boolean limitNull)
                throws EvalException {

            Matcher m = pattern.matcher(value);
            if (limit < 0) {
                // negative limit means replace all
                return m.replaceAll(target);
            } else if (limit == 0) {
                // 0 means no replacements
                return value;
            }

            // If we have replacement limit:
            StringBuffer sb = new StringBuffer(value.length() + target.length() * limit);
            while (limit > 0 && m.find()) {
                m.appendReplacement(sb, target);
                limit--;
            }
            // Appends the text after the last replaced match, for example "na" in the "banana"
            // case.
            m.appendTail(sb);
            return sb.toString();
        }
    }

    /**
     * Handles a regex argument that is a string literal: it is checked while the expression is
     * built, and then emitted as per-expression cached state.
     */
    static class CompileTimeRegex {
        private final CValue regexExpr;
        private final Expr flagsExpr;
        private final String regexPattern;

        public static CompileTimeRegex createIfConstant(Location loc, AggregateExpr regex, int flags) throws ExprException {
            // Only a CStringValue literal qualifies. Any other expression returns null, and the
            // caller then compiles the pattern at run time.
            if (regex instanceof CStringValue) {
                return new CompileTimeRegex(loc, (CStringValue) regex, flags);
            } else {
                return null;
            }
        }

        public CompileTimeRegex(Location loc, CStringValue regex, int flags) throws ExprException {
            flagsExpr = CG.literal(flags);
            try {
                // A literal's static value is expected to be available, so a failure here is
                // treated as unexpected and rethrown unchecked.
                regexPattern = (String) regex.getStaticValue();
            } catch (EvalException e) {
                throw new RuntimeException(e);
            }

            regexExpr = regex;
            try {
                // Compiles only to validate and discards the result; the real compilation happens
                // through SBPattern in the emitted cached state.
                stringManipulator.compilePattern(regexPattern, flags);
            } catch (PatternSyntaxException e) {
                throw new ExprException(loc, MessageFormat.format("Invalid regular expression: {0}", regexPattern));
            }
        }

        public Expr getPattern(GenerationContext genCtxt) {
            // Registers the emitted compileSafeSBPattern call as cached state and returns the
            // expression that refers to it; the literal is converted to its external Java string
            // form.
            return genCtxt.addCachedState(SBPattern.class, CG.staticCall(SBPattern.class, "compileSafeSBPattern", CType.STRING.toExternalExpression(regexExpr, genCtxt), flagsExpr));
        }

    }

    /**
     * format(pattern, args...): formats the arguments into the pattern with MessageFormat-style
     * formatting and returns a string.
     */
    public static class MsgFormatOp extends COp {

        @Override
        protected String getFunctionName() {
            return "format";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Needs at least the pattern argument. Only the first argument's coercion to STRING is
            // rated; the remaining arguments are not scored.
            if (args.length < 1)
                return Long.MAX_VALUE;
            return Coercer.rateCoercion(args[0].getType(), CType.STRING);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new CFunction(loc, CType.STRING, args) {

                @Override
                public String getFunctionName() {
                    return MsgFormatOp.this.getFunctionName();
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    // One expression per child; index 0 is the pattern itself and is formatted
                    // like any other argument.
                    Expr[] exprs = new Expr[getChildCount()];
                    for (int i = 0; i < getChildCount(); i++) {
                        CValue v = getChild(i).calculate(genCtxt);
                        // A primitive value is boxed into an Object variable that starts as null
                        // and is assigned only when the value is not null, so a null primitive
                        // reaches the formatter as Java null.
                        if (v.getType() instanceof CPrimitiveType) {
                            VarDecl expr = new VarDecl(v.getType().getJavaObjectClass(), null, CG.Null);
                            genCtxt.add(expr);
                            genCtxt = genCtxt.startIf(new Op.Not(v.nullExpr()));
                            genCtxt.add(expr.assign(formatterRegistry.get(v.getType()).toExpr(v, genCtxt)));
                            genCtxt = genCtxt.endIf();
                            exprs[i] = expr;
                        } else if (v.getType().getDataType() == null) {
                            // It is the null literal
                            exprs[i] = CG.literal("null");
                        } else
                            exprs[i] = formatterRegistry.get(v.getType()).toExpr(v, genCtxt);
                    }

                    VarDecl str = new VarDecl(String.class, null);
                    genCtxt.add(str);
                    Try tryBlock = new Try();
                    genCtxt.add(tryBlock);
                    // An IllegalArgumentException from formatting, such as one caused by a
                    // malformed pattern, surfaces as EvalException.
                    tryBlock.promoteException(IllegalArgumentException.class, EvalException.class);
                    tryBlock.getBlock().add(str.assign(new MsgCall.MsgFormat(exprs)));
                    return CType.STRING.fromStringExpression(genCtxt, str);
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    // Copies go back through instantiate, with the ctxt captured from the original
                    // call, so they are built the same way.
                    return MsgFormatOp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[0]));
                }

            };
        }

    }

    @PureFunction
    public static String repeat(String base, int times) {
        // Widens to long and delegates to the long overload.
        return repeat(base, (long) times);
    }

    @PureFunction
    public static String repeat(String base, long times) {
        // A negative count gives null. A count of 0 gives an empty string, and repeat("ab", 3)
        // gives "ababab". A null base is appended by StringBuilder as "null", so repeat(null, 2)
        // gives "nullnull".
        if (times < 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(base);
        }
        return builder.toString();
    }

    /**
     * regexreplace(string, pattern, replacement[, limit]): replaces matches in the string, with
     * the limit rules of SBPattern.regexReplace.
     */
    public static class RegexReplaceOp extends COp {

        @Override
        protected String getFunctionName() {
            return "regexreplace";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {

            // Only the pattern argument is checked as a literal, and always with flags 0, so an
            // invalid literal regex fails at build time.
            CompileTimeRegex compileTimeRegex = CompileTimeRegex.createIfConstant(loc, args[1], 0);

            return new COp.CopBasedCExpr(loc, ctxt, CType.STRING, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public CValue calculateImpl(GenerationContext genCtxt) {
                    AggregateExpr[] args = getChildrenArray();
                    // Coerces each child to the signature for this argument count, so the limit is
                    // an INT in the four-argument form.
                    args = CTypedOp.coerce(args, RegexReplaceOp.this.getTypeSignature(args));
                    CValue stringValue = args[0].calculate(genCtxt);
                    CValue patternValue = args[1].calculate(genCtxt);
                    CValue replacement = args[2].calculate(genCtxt);
                    Expr nullExpr = Op.OR(stringValue.nullExpr(), patternValue.nullExpr());
                    // A null in any argument, including the optional limit, gives a null result.
                    nullExpr = Op.OR(nullExpr, replacement.nullExpr());
                    CValue limit;
                    if (args.length == 4) {
                        limit = args[3].calculate(genCtxt);
                        nullExpr = Op.OR(nullExpr, limit.nullExpr());

                    } else {
                        // Without a limit argument, -1 is used, which means replace all.
                        limit = CValue.literal(-1);
                    }
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                    Expr pattern;
                    if (compileTimeRegex != null) {
                        pattern = compileTimeRegex.getPattern(nonNullCtxt);
                    } else {
                        pattern = new VarDecl(SBPattern.class, null, new New(SBPattern.class, new Expr[] {StrGen.toCG(patternValue)
                            , CG.literal(0)}));
                        nonNullCtxt.add(pattern);
                    }
                    // The concatenated component references must line up with regexReplace's
                    // parameters (value, target, limit, limitNull) in that order.
                    Expr[] replaceArgs = Util.concat(stringValue.componentRefs(),replacement.componentRefs());
                    replaceArgs = Util.concat(replaceArgs, limit.componentRefs());
                    Expr replaceCall = pattern.call("regexReplace", replaceArgs);
                    VarDecl string = new VarDecl(String.class, null, replaceCall);
                    nonNullCtxt.add(string);
                    // Converts the returned Java String into the result type; a conversion failure
                    // is reported as EvalException.
                    CValue v = res.getType().fromJavaObject(nonNullCtxt, string.ref(), EvalException.class);
                    res.assignFrom(nonNullCtxt, v);
                    return res;
                }


            };
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Accepts only three or four arguments; the rest is scored against the matching
            // signature.
            if (args.length != 3 && args.length != 4)
                return Long.MAX_VALUE;
            return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
        }

        private CType[] getTypeSignature(TypedExpr[] args) {
            if (args.length == 3) {
                return new CType[] { CType.STRING, CType.STRING, CType.STRING };
            } else if (args.length == 4) {
                return new CType[] { CType.STRING, CType.STRING, CType.STRING, CType.INT };
            } else {
                // Not reached through score, which already rejects other arities.
                throw new IllegalArgumentException();
            }
        }

    }

    private static class FormatterRegistry implements DataType.Registry.Functor {
        public Expr toExpr(CValue v, GenerationContext genCtxt) {
            return v.stringExpr(genCtxt);
        }
    }

    // INT, LONG and DOUBLE are formatted as list elements; all other types use their string form
    private static final CType.Registry<FormatterRegistry> formatterRegistry = new CType.Registry<FormatterRegistry>("FormatterRegistry");
    static {
        EnumSet<DataType> nonDefault = EnumSet.of(DataType.INT, DataType.LONG, DataType.DOUBLE);
        formatterRegistry.register(EnumSet.complementOf(nonDefault), new FormatterRegistry());
        formatterRegistry.register(nonDefault, new FormatterRegistry() {

            @Override
            public Expr toExpr(CValue v, GenerationContext genCtxt) {
                return v.toExternalListElement(genCtxt, EvalException.class);
            }

        });
        // The two registrations cover complementary sets of DataTypes, so each type gets exactly
        // one formatter before registration is closed.
        formatterRegistry.finishedRegistering();
    }

    private StringFunctions() {
        // non-instantiable
    }
}
