/*
 * Turns expression source text into unbound expressions, assignment targets and complete types: it
 * runs the StreamSQL lexer and parser on the text and hands the resulting syntax tree to the
 * walker. One shared helper turns recognition errors into located ExprExceptions. The walker calls
 * back into the literal parsers here to build constants from integer, double, string, boolean and
 * null tokens. Further helpers bind expression lists, build schemas, render expressions as text
 * and emit small pieces of generated code.
 */
package com.melnodor.sb.expr;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry points of the expression parser (text to unbound expressions, targets and types), the
 * literal parsing the walker calls, and small helpers shared by the expression and code
 * generation classes.
 */
public class ExprUtil {

    /** Whether string forms quote names that are reserved words or not plain identifiers. */
    private static final ThreadLocal<Boolean> HANDLE_EXOTIC_IDENTIFIERS = new ThreadLocal<Boolean>() {
        // The flag is per thread and starts false, so names print unquoted until
        // setIsHandleExoticIdentifiers(true) runs on that same thread, and it stays set there
        // until changed.
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private ExprUtil() {
    }

    private static StreamSQLParser parser(CharSequence text) {
        return new StreamSQLParser(new StreamSQLLexer(new StringReader(text.toString())));
    }

    /** The location against which the parsed nodes are located: null for text from nowhere. */
    private static Location outer(CharSequence text) {
        Location loc = LocUtil.fromCharSequence(text);
        // Text without a real location maps to null, which callers pass to the walker as the outer
        // location and which syntaxError checks before refining.
        return loc == Location.NOWHERE ? null : loc;
    }

    /** A syntax error, located at the offending token within the text. */
    private static ExprException syntaxError(CharSequence text, Exception e) {
        // A TokenStreamRecognitionException carries a RecognitionException in recog, so that inner
        // exception is taken out to reach its line, column and message; any other exception leaves
        // re null.
        RecognitionException re = e instanceof TokenStreamRecognitionException
                ? ((TokenStreamRecognitionException) e).recog
                : e instanceof RecognitionException ? (RecognitionException) e : null;
        Location loc = outer(text);
        // A line of 0 or less means the error has no position. Otherwise the line and column
        // refine the text's own location, or stand alone when the text has none, and NOWHERE is
        // used only when neither exists.
        if (re != null && re.getLine() > 0) {
            TextLocation at = new TextLocation(null, re.getLine(), re.getColumn());
            loc = loc == null ? at : loc.refineLocation(at);
        }
        String message = re != null ? re.getMessage() : e.getMessage();
        return new ExprException(loc == null ? Location.NOWHERE : loc,
                Msg.format("Syntax error in \"{0}\": {1}", text, message), e);
    }

    /** Parses one expression (it may carry an "as" target) into its unbound form. */
    public static SBExpr parseUnbound(LocatedString text) throws ExprException {
        try {
            StreamSQLParser p = parser(text);
            // standalone_expr builds the tree inside the parser and the walker reads it back
            // through getAST, so these calls must stay in this order.
            p.standalone_expr();
            return new StreamSQLWalker().expr(p.getAST(), outer(text));
        } catch (RecognitionException e) {
            throw syntaxError(text, e);
        } catch (TokenStreamException e) {
            throw syntaxError(text, e);
        }
    }

    /** As {@link #parseUnbound}, but null or blank text gives null. */
    public static SBExpr parseUnboundOptional(LocatedString text) throws ExprException {
        // Because of the trim, whitespace-only text counts as absent: "  " gives null without
        // running the parser.
        if (text == null || text.toString().trim().isEmpty()) {
            return null;
        }
        return parseUnbound(text);
    }

    /** Parses a (possibly qualified) target name such as "a", "a.b" or "a.*". */
    public static AsTarget parseAsTarget(LocatedString name) throws TypecheckException {
        try {
            StreamSQLParser p = parser(name);
            p.standalone_name();
            return new StreamSQLWalker().qualified_name(p.getAST(), outer(name));
        } catch (RecognitionException e) {
            // Every failure, whether syntax or walker, reaches callers as a TypecheckException
            // wrapping the ExprException, not as the ExprException itself.
            throw new TypecheckException(syntaxError(name, e));
        } catch (TokenStreamException e) {
            throw new TypecheckException(syntaxError(name, e));
        } catch (ExprException e) {
            throw new TypecheckException(e);
        }
    }

    /** Parses a type such as "int", "list(string)" or "(a int, b double)". */
    public static CompleteDataType parseCompleteType(Location loc, String typeString,
            SchemaUtil.SchemaProvider provider) throws StreamBaseException {
        LocatedString text = LocatedString.wrap(typeString, loc);
        try {
            StreamSQLParser p = parser(text);
            p.toplevel_field_type();
            return new StreamSQLWalker().toplevel_field_type(p.getAST(), provider);
        } catch (RecognitionException e) {
            throw syntaxError(text, e);
        } catch (TokenStreamException e) {
            throw syntaxError(text, e);
        }
    }

    /** Parses the comma-separated expressions and binds them as {@link #bindExprs} does. */
    public static AggregateExpr[] parseAndBindProjection(String projection, ExprContext ctxt,
            boolean isAgg) throws EvalException {
        List<SBExpr> parsed;
        // Any parse failure, checked or unchecked, is rethrown as an EvalException that quotes the
        // projection text.
        try {
            parsed = SSQLUtil.parseExprList(projection);
        } catch (Exception e) {
            throw new EvalException(Msg.format("Error parsing projection string \"{0}\", caused by {1}",
                    projection, e.toString()), e);
        }
        return bindExprs(parsed, ctxt, isAgg);
    }

    /** Binds already parsed expressions; with isAgg each must be an aggregate expression. */
    public static AggregateExpr[] bindExprs(List<SBExpr> exprs, ExprContext ctxt, boolean isAgg)
            throws EvalException {
        // The result keeps the order of exprs: index i holds the binding of the i-th expression.
        AggregateExpr[] ret = new AggregateExpr[exprs.size()];
        int i = 0;
        try {
            for (SBExpr expr : exprs) {
                // i is incremented only after a successful binding, so when bindSingle throws, the
                // catch quotes exactly the failing expression; if the third fails, i is 2 and
                // exprs.get(2) is reported.
                ret[i] = expr.bindSingle(ctxt);
                // This EvalException is not caught by the ExprException handler below, so it
                // reaches the caller unwrapped.
                if (isAgg && !ctxt.isAggregateExpr(ret[i])) {
                    throw new EvalException(Msg.format(
                            "Expression \"{0}\" at index {1} is not a proper aggregate expression", expr, i));
                }
                i++;
            }
        } catch (ExprException e) {
            throw new EvalException(Msg.format("Error binding expression \"{0}\", caused by {1}",
                    exprs.get(i), e.toString()), e);
        }
        return ret;
    }

    /**
     * An integer literal, possibly negative, in decimal, 0x hex, 0b binary or 0-led octal, with an
     * optional L suffix: an int when it fits and has no suffix, else a long.
     */
    public static CValue makeIntOrLong(LocatedString literal) throws ExprException {
        String text = literal.toString();
        // A trailing l or L forces a long and is stripped before the digits are read.
        boolean isLong = text.endsWith("l") || text.endsWith("L");
        BigInteger value = parseInteger(isLong ? text.substring(0, text.length() - 1) : text, literal.getLocation());
        // bitLength leaves out the sign bit, so anything under 32 bits fits an int. For example,
        // 2147483647 (31 bits) stays an int, 2147483648 (32 bits) becomes a long, and -2147483648
        // (31 bits) stays an int. With a suffix this branch is skipped, so 10L is the long 10.
        if (!isLong && value.bitLength() < 32) {
            return CValue.literal(literal.getLocation(), value.intValue());
        }
        // A value of 64 or more bits, such as 9223372036854775808, is rejected even with an L
        // suffix.
        if (value.bitLength() < 64) {
            return CValue.literal(literal.getLocation(), value.longValue());
        }
        throw new ExprException(literal.getLocation(), Msg.format("Integer literal out of range: {0}", text));
    }

    private static BigInteger parseInteger(String text, Location loc) throws ExprException {
        // The minus sign is removed before the prefix checks so a radix prefix after it still
        // counts: -0x10 reads as -16.
        boolean negative = text.startsWith("-");
        String s = negative ? text.substring(1) : text;
        int radix = 10;
        // The length checks keep a bare prefix intact: "0x" is parsed whole as decimal and fails,
        // and a lone "0" is read in base 10.
        if (s.length() > 2 && (s.startsWith("0x") || s.startsWith("0X"))) {
            radix = 16;
            s = s.substring(2);
        } else if (s.length() > 2 && (s.startsWith("0b") || s.startsWith("0B"))) {
            radix = 2;
            s = s.substring(2);
        } else if (s.length() > 1 && s.startsWith("0")) {
            radix = 8;
            s = s.substring(1);
        }
        try {
            BigInteger v = new BigInteger(s, radix);
            return negative ? v.negate() : v;
        } catch (NumberFormatException e) {
            throw new ExprException(loc, Msg.format("Invalid integer literal: {0}", text));
        }
    }

    /** An int, for counts and sizes written in statements. */
    public static int parseInt(String text, Location loc) throws ExprException {
        BigInteger v = parseInteger(text, loc);
        // The same int range as makeIntOrLong, but with no suffix handling: in "10L" the L is an
        // invalid digit.
        if (v.bitLength() >= 32) {
            throw new ExprException(loc, Msg.format("Integer literal out of range: {0}", text));
        }
        return v.intValue();
    }

    public static CValue parseInt(Location outerLoc, AST ast) throws ExprException {
        // The literal goes through makeIntOrLong, so an L suffix or a value past the int range
        // gives a long here.
        return makeIntOrLong(LocUtil.wrap(outerLoc, ast));
    }

    public static CValue parseLong(Location outerLoc, AST ast) throws ExprException {
        LocatedString s = LocUtil.wrap(outerLoc, ast);
        String text = s.toString();
        // The last character is dropped before parsing, whatever it is, and the remainder must
        // have fewer than 64 bits.
        BigInteger v = parseInteger(text.substring(0, text.length() - 1), s.getLocation());
        if (v.bitLength() >= 64) {
            throw new ExprException(s.getLocation(), Msg.format("Long literal out of range: {0}", text));
        }
        return CValue.literal(s.getLocation(), v.longValue());
    }

    public static CValue parseDouble(Location outerLoc, AST ast) throws ExprException {
        LocatedString s = LocUtil.wrap(outerLoc, ast);
        String text = s.toString();
        if (text.endsWith("d") || text.endsWith("D")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            return CValue.literal(s.getLocation(), Double.parseDouble(text));
        } catch (NumberFormatException e) {
            throw new ExprException(s.getLocation(), Msg.format("Invalid double literal: {0}", s));
        }
    }

    /** A quoted string literal: the quotes go and the escapes are resolved. */
    public static CValue parseString(Location outerLoc, AST ast) {
        return CValue.literal(LocUtil.fromAST(outerLoc, ast), Util.unquote(ast.getText()));
    }

    public static CValue parseTrue(Location outerLoc, AST ast) {
        return CValue.literal(LocUtil.fromAST(outerLoc, ast), true);
    }

    public static CValue parseFalse(Location outerLoc, AST ast) {
        return CValue.literal(LocUtil.fromAST(outerLoc, ast), false);
    }

    public static CValue parseNull(Location outerLoc, AST ast) {
        return new CNullValue(LocUtil.fromAST(outerLoc, ast));
    }

    /** The text as a string literal that the parser reads back as the same text. */
    public static String quote(String text) {
        return Util.quote(text);
    }

    public static void setIsHandleExoticIdentifiers(boolean handle) {
        HANDLE_EXOTIC_IDENTIFIERS.set(handle);
    }

    /** The name as written in an expression: quoted as #"..." when needed and asked for. */
    public static String handleExoticIdentifier(String name) {
        // Quoting happens only on threads that turned it on; elsewhere the name comes back as
        // given, even a reserved word.
        return HANDLE_EXOTIC_IDENTIFIERS.get() ? SSQLUtil.maybeQuoteIdentifier(name) : name;
    }

    public static String toString(CExpr expr) {
        return expr == null ? "null" : expr.getStringRep();
    }

    public static String toString(List<SBExpr> exprs) {
        StringBuilder b = new StringBuilder();
        for (SBExpr e : exprs) {
            // The separator goes before every item but the first, so an empty list gives an empty
            // string.
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(e.getStringRep());
        }
        return b.toString();
    }

    public static String toString(AggregateExpr[] exprs) {
        StringBuilder b = new StringBuilder();
        for (AggregateExpr e : exprs) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(e.getStringRep());
        }
        return b.toString();
    }

    /** The expression under any wrappers. */
    public static AggregateExpr unwrap(AggregateExpr expr) {
        while (expr instanceof WrappedCExpr) {
            expr = ((WrappedCExpr) expr).getUnwrappedVersion();
        }
        return expr;
    }

    /** Rethrows the error located at the given place unless it already has a location. */
    public static void throwWithLocation(SSQLException e, Location loc) throws SSQLException {
        // A location already on the exception wins over loc, and a null loc leaves it as it is;
        // either way the same exception is thrown.
        if (!e.hasLocation() && loc != null) {
            e.setLocation(loc);
        }
        throw e;
    }

    public static void throwWithLocation(SSQLException e, AST ast) throws SSQLException {
        throwWithLocation(e, LocUtil.fromAST(ast));
    }

    /** A schema with one field per expression, named by each expression's name. */
    public static Schema createSchema(String name, Location loc, AggregateExpr[] exprs) throws ExprException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            AggregateExpr e = exprs[i];
            // An unnamed expression is named after its index, so the third expression, if it has
            // no name, becomes field _2.
            String fieldName = e.getName() != null ? e.getName().toString() : "_" + i;
            fields.add(new Schema.Field(fieldName, e.getType().createCompleteDataType(), e.getLocation()));
        }
        return new Schema(name, fields);
    }

    public static Schema createSchema(AggregateExpr[] exprs) throws ExprException {
        return createSchema(null, Location.NOWHERE, exprs);
    }

    /** The schema of a bound target list: a field per target, in order. */
    public static Schema schemaFor(List<TargetedSimpleExpr> exprs, boolean anonymous)
            throws ApplicationValidationException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
        for (TargetedSimpleExpr e : exprs) {
            fields.add(new Schema.Field(e.getNameString(), e.getType().createCompleteDataType(), e.getLocation()));
        }
        return validated(fields, anonymous);
    }

    /** A schema with fields f0, f1, ... of the given types. */
    public static Schema schemaFor(CType[] types, boolean anonymous) throws ApplicationValidationException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(types.length);
        for (int i = 0; i < types.length; i++) {
            fields.add(new Schema.Field("f" + i, types[i].createCompleteDataType()));
        }
        return validated(fields, anonymous);
    }

    private static Schema validated(List<Schema.Field> fields, boolean anonymous)
            throws ApplicationValidationException {
        // Each name is compared exactly against all earlier ones, so two targets both named a fail
        // with a duplicate-name error before any schema is built; the f0, f1, ... names of the
        // type form never collide.
        List<String> seen = new ArrayList<String>();
        for (Schema.Field f : fields) {
            if (seen.contains(f.getName())) {
                throw new ApplicationValidationException(Msg.format("Duplicate field name \"{0}\"", f.getName()));
            }
            seen.add(f.getName());
        }
        return new Schema(anonymous ? null : "", fields);
    }

    /** A string expression formatting the arguments (generated expressions or constants) into format. */
    public static Expr msgFormat(IStmtContainer block, String format, Object... args) {
        Expr[] exprs = new Expr[args.length];
        for (int i = 0; i < args.length; i++) {
            // Arguments that are not generated expressions become string literals of their
            // String.valueOf form: 5 becomes "5" and null becomes "null".
            exprs[i] = args[i] instanceof Expr ? (Expr) args[i] : CG.literal(String.valueOf(args[i]));
        }
        return new FormatExpr(format, exprs);
    }

    /**
     * Emits "if (nullTest) result = null; else { ... }" into genCtxt and returns the context of the
     * else block, where the caller computes the non-null result.
     */
    public static GenerationContext genHandleNullCase(GenerationContext genCtxt, Expr nullTest, CLValue result) {
        If ifNull = new If();
        result.setNull(ifNull.addCondition(nullTest));
        // The else block is captured before the If is appended to genCtxt's block. The caller
        // fills it through the returned context, whose parent is genCtxt.
        GenerationContext nonNull = genCtxt.push(ifNull.getElseBlock());
        genCtxt.add(ifNull);
        return nonNull;
    }

    /** A string operand of a timestamp comparison, converted with the timestamp() function. */
    public static AggregateExpr forceTimestampConversion(AggregateExpr stringArg) throws ExprException {
        // timestamp is resolved as a builtin function in a fresh context over the builtin
        // typecheck environment, so the caller's own environment plays no part.
        return CStandardFunctions.get().findAggregate(stringArg.getLocation(), "timestamp",
                new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv()), new AggregateExpr[] { stringArg });
    }
}
