/*
 * Parses a JDBC operator's SQL once, in the constructor, into literal text parts and the
 * substitution expression texts between them. It also sorts the statement by its first word into a
 * query, a stored procedure call or neither. typecheck then binds the expression texts in an
 * ExprContext and fixes the result set schema, reading it from the database when none is given. So
 * getExpressions and getResultSetSchema hold bound results only after typecheck has run. The SQL
 * getters rebuild the statement from the same parts, with ? markers or MessageFormat slots.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The statement of a JDBC operator. The SQL text may hold substitution expressions in braces,
 * e.g. <code>select * from t where id = {input.id}</code>; each is evaluated per tuple and given
 * to the statement as a parameter (the statement is prepared with <code>?</code> in its place).
 * Quoted SQL text and the JDBC escapes (<code>{call ...}</code>, <code>{? = call ...}</code>,
 * <code>{fn ...}</code>, <code>{d ...}</code>, ...) are kept as they are.
 */
public class Evaluator {

    /** Time allowed for reading the result set metadata when no timeout is configured. */
    private static final long DEFAULT_TYPECHECK_TIMEOUT_MS = 60000L;

    /** The first words of statements that return rows. */
    private static final List<String> SELECT_WORDS = Arrays.asList("select", "with", "values", "show",
            "describe", "desc", "explain", "table");

    /** The words that may open a JDBC escape in braces. */
    private static final List<String> ESCAPE_WORDS = Arrays.asList("call", "?", "fn", "d", "t", "ts", "oj",
            "escape", "limit");

    private final LocatedString sql;
    private final DataSourceInfo dataSourceInfo;
    private final int queryTimeoutMs;
    private final Schema explicitSchema;
    /**
     * getSchemaBuilder hands out this same builder, so the runtime shares the one that readSchema
     * uses.
     */
    private final SchemaBuilder schemaBuilder = new SchemaBuilder();

    /** SQL text around the substitutions: one more entry than exprTexts. */
    private final List<String> textParts = new ArrayList<String>();
    /**
     * Holds the trimmed expression texts in source order; text i sits between textParts i and i+1.
     */
    private final List<String> exprTexts = new ArrayList<String>();

    private final boolean select;
    private final boolean useCallableStatements;
    private final boolean usePrepareCall;
    private final int outputColumn;

    /**
     * Stays empty until typecheck replaces it with the bound expressions.
     */
    private CExprList expressions = new CExprList();
    private Schema resultSetSchema;

    /**
     * @param sql the SQL text, with substitution expressions in braces
     * @param dataSourceInfo the data source the statement runs against
     * @param queryTimeoutMs the timeout of the statement in milliseconds; 0 for that of the data
     *            source
     * @param explicitSchema the schema of the result set given by the user, or null to read it from
     *            the database
     */
    public Evaluator(LocatedString sql, DataSourceInfo dataSourceInfo, int queryTimeoutMs, Schema explicitSchema)
            throws TypecheckException {
        this.sql = sql;
        this.dataSourceInfo = dataSourceInfo;
        this.queryTimeoutMs = queryTimeoutMs;
        this.explicitSchema = explicitSchema;
        // split runs first, so unbalanced braces or quotes fail construction before the statement
        // is classified.
        split(sql.getString(), sql);

        String head = sql.getString().trim();
        String firstWord;
        // Only a leading brace escape is examined here. In "{? = call f(?)}" the ? sets
        // outputColumn to 1, the ? and = are stripped, and the first word "call" selects
        // prepareCall.
        if (head.startsWith("{")) {
            String inner = head.substring(1).trim();
            outputColumn = inner.startsWith("?") ? 1 : 0;
            if (outputColumn != 0) {
                inner = inner.substring(1).trim();
                inner = inner.startsWith("=") ? inner.substring(1).trim() : inner;
            }
            firstWord = firstWord(inner);
            usePrepareCall = firstWord.equals("call");
            useCallableStatements = usePrepareCall;
        } else {
            outputColumn = 0;
            firstWord = firstWord(head);
            usePrepareCall = firstWord.equals("call");
            // Outside braces, exec and execute also count as stored procedure calls run with
            // execute(), but they are not prepared with prepareCall; inside braces only call
            // counts.
            useCallableStatements = usePrepareCall || firstWord.equals("exec") || firstWord.equals("execute");
        }
        // an explicit result set schema says that the statement returns rows
        select = useCallableStatements || explicitSchema != null || SELECT_WORDS.contains(firstWord);
    }

    /**
     * Skips leading white space and opening parentheses, so "(select a from t) union ..." gives
     * "select". It takes letters only and lower-cases them with the root locale, so the default
     * locale cannot change the result; it gives "" when no letter follows.
     */
    private static String firstWord(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == '(' || Character.isWhitespace(s.charAt(i)))) {
            i++;
        }
        int start = i;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        return s.substring(start, i).toLowerCase(Locale.ROOT);
    }

    /**
     * Splits the SQL text into the text parts and the substitution expressions.
     */
    private void split(String text, LocatedItem loc) throws TypecheckException {
        // part collects the literal text since the last substitution; escapes counts the JDBC
        // escape braces still open, so that their closing } is accepted.
        StringBuilder part = new StringBuilder();
        int escapes = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // A quoted run is copied up to the next quote of the same kind, with no backslash
            // handling. A doubled quote, as in 'it''s', is read as two adjacent runs, which gives
            // the same text.
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new TypecheckException(loc, Msg.format("Unterminated quote in SQL: {0}", text));
                }
                part.append(text, i, end + 1);
                i = end + 1;
            } else if (c == '{' && ESCAPE_WORDS.contains(escapeWord(text, i + 1))) {
                escapes++;
                part.append(c);
                i++;
            } else if (c == '{') {
                // The expression ends at its matching brace; the text before it closes the current
                // part and is stored.
                int end = closingBrace(text, i + 1);
                if (end < 0) {
                    throw new TypecheckException(loc, Msg.format("Unterminated '{' in SQL: {0}", text));
                }
                String expr = text.substring(i + 1, end).trim();
                if (expr.isEmpty()) {
                    throw new TypecheckException(loc, Msg.format("Empty substitution expression in SQL: {0}", text));
                }
                textParts.add(part.toString());
                part.setLength(0);
                exprTexts.add(expr);
                i = end + 1;
            } else {
                // A } outside quotes that closes no open escape is rejected.
                if (c == '}') {
                    if (escapes == 0) {
                        throw new TypecheckException(loc, Msg.format("Unmatched '}' in SQL: {0}", text));
                    }
                    escapes--;
                }
                part.append(c);
                i++;
            }
        }
        // The last part is added even when empty, which keeps textParts one longer than exprTexts;
        // "select 1" gives one part and no expressions.
        textParts.add(part.toString());
    }

    /**
     * @return the word (or "?") that starts at i after white space, in lower case
     */
    private static String escapeWord(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        // A ? is returned at once whatever follows it, so {?=call f} counts as an escape.
        if (i < text.length() && text.charAt(i) == '?') {
            return "?";
        }
        int start = i;
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            i++;
        }
        // a word that goes on (e.g. "{date_col}" or "{d.x}") is an expression, not an escape
        if (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            return "";
        }
        return text.substring(start, i).toLowerCase(Locale.ROOT);
    }

    /**
     * @return the index of the brace that closes an expression starting at i, or -1
     */
    private static int closingBrace(String text, int i) {
        // depth counts nested braces inside the expression. Quoted runs inside it are skipped,
        // with a backslash skipping the next character, so braces in strings do not count; an
        // unclosed quote or brace gives -1.
        int depth = 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                for (i++; i < text.length() && text.charAt(i) != c; i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }

    /**
     * Binds the substitution expressions in the context and finds the schema of the result set:
     * the explicit one, none for a statement that returns no rows, else that the database reports.
     *
     * @return the schema of the result set
     */
    public Schema typecheck(ExprContext ctxt) throws TypecheckException {
        // The registry is built with the data source's quoteStrings setting and maps each
        // expression's data type to the placeholder literal used in the SQL for the fallbacks.
        JdbcFieldRegistry registry = new JdbcFieldRegistry(dataSourceInfo.quoteStrings());
        CExprList exprs = new CExprList(exprTexts.size());
        List<String> emptyValues = new ArrayList<String>(exprTexts.size());
        for (String text : exprTexts) {
            CExpr expr;
            try {
                // Each text is parsed with the SQL's location, and a parse error is rethrown
                // naming the substitution in braces.
                expr = ctxt.parse(LocatedString.wrap(text, sql));
            } catch (ExprException e) {
                throw new TypecheckException(sql, Msg.format("SQL substitution '{'{0}'}': {1}", text, e.getMessage()), e);
            }
            try {
                // An expression type that the registry cannot map fails typecheck and is rethrown
                // at the SQL's location.
                emptyValues.add(registry.get(expr.getType().getDataType()).getEmptyStringVal());
            } catch (TypecheckException e) {
                throw new TypecheckException(sql, e.getMessage(), e);
            }
            exprs.add(expr);
        }
        // Assigned only after every expression binds, so a failure leaves the previous list in
        // place.
        expressions = exprs;

        if (explicitSchema != null) {
            resultSetSchema = explicitSchema;
        } else if (!select) {
            // A statement that returns no rows gets a schema with no fields, and the database is
            // not contacted.
            resultSetSchema = new Schema(null, new Schema.Field[0]);
        } else {
            // Only this branch opens a connection; the SQL is filled with one placeholder literal
            // per expression for the fallbacks.
            resultSetSchema = readSchema(join(emptyValues));
        }
        return resultSetSchema;
    }

    /**
     * Reads the schema of the result set from the database; the statement is prepared with
     * parameters, and the fallbacks (which run it) use the SQL with placeholder values.
     */
    private Schema readSchema(String sqlWithValues) throws TypecheckException {
        String name = dataSourceInfo.getDataSourceName();
        Connection conn;
        try {
            // A TypecheckException from getConnection keeps its own message; any other
            // StreamBaseException is reported as a connection failure at the SQL's location.
            conn = dataSourceInfo.getConnection();
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(sql, Msg.format("Cannot connect to data source {0}: {1}", name, e.getMessage()), e);
        }
        long timeout = getTypecheckTimeoutMs();
        // In the finally block, ok decides whether the connection goes back through
        // releaseConnection or is dropped through actuallyReleaseConnection; it becomes true only
        // once the schema has been read.
        boolean ok = false;
        try {
            // Both texts are passed: the ? form for preparing and the placeholder form for the
            // fallbacks. The timeout and failure messages are formatted here for
            // makeSchemaFromSelect to use.
            Schema schema = schemaBuilder.makeSchemaFromSelect(getSQLForPreparedStatement(), sqlWithValues, sql, conn, timeout,
                    Msg.format("Timed out after {0} ms reading the result set of the SQL on data source {1}",
                            String.valueOf(timeout), name),
                    Msg.format("Cannot read the result set of the SQL on data source {0}", name));
            ok = true;
            return schema;
        } catch (SQLException e) {
            throw new TypecheckException(sql, Msg.format("Invalid SQL expression ''{0}'': {1}", sql.getString(), e.getMessage()), e);
        } finally {
            if (ok) {
                dataSourceInfo.releaseConnection(conn);
            } else {
                // after a failure or a timeout (the background thread may still use it) it is dropped
                dataSourceInfo.actuallyReleaseConnection(conn);
            }
        }
    }

    /**
     * Tries the statement's timeout first, which itself falls back to the data source's query
     * timeout in ms. Next comes the data source's timeout in seconds, then 60 s. For example, with
     * both query timeouts at 0 and a data source timeout of 30, it gives 30000.
     */
    private long getTypecheckTimeoutMs() {
        if (getQueryTimeoutMs() > 0) {
            return getQueryTimeoutMs();
        }
        if (dataSourceInfo.getTimeout() > 0) {
            return dataSourceInfo.getTimeout() * 1000L;
        }
        return DEFAULT_TYPECHECK_TIMEOUT_MS;
    }

    /**
     * @return the text parts joined by the given values
     */
    private String join(List<String> values) {
        // values must hold one entry fewer than textParts; with textParts ["select * from t where
        // id = ", ""] and values ["?"], the result is select * from t where id = ?.
        StringBuilder sb = new StringBuilder(textParts.get(0));
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i)).append(textParts.get(i + 1));
        }
        return sb.toString();
    }

    /**
     * @return whether the statement returns rows (a query, a stored procedure call, or a statement
     *         with an explicit result set schema)
     */
    public boolean isSelect() {
        return select;
    }

    /**
     * @return the SQL with a parameter marker in place of each substitution expression
     */
    public String getSQLForPreparedStatement() {
        // Adds one ? per substitution, in the order of exprTexts; a ? already in the text, as in
        // {? = call ...}, is kept as well.
        List<String> marks = new ArrayList<String>(exprTexts.size());
        for (int i = 0; i < exprTexts.size(); i++) {
            marks.add("?");
        }
        return join(marks);
    }

    /**
     * @return the SQL as a {@link java.text.MessageFormat} pattern with <code>{n}</code> in place
     *         of substitution expression n, for the drivers that take the values as SQL text
     */
    public String getPreformattedSql() {
        // Each text part has ' doubled and braces quoted, so MessageFormat prints them literally,
        // and slot {n} goes between parts n and n+1. For example, where s = 'x' and id =
        // {input.id} gives where s = ''x'' and id = {0}.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < textParts.size(); i++) {
            if (i > 0) {
                sb.append('{').append(i - 1).append('}');
            }
            sb.append(textParts.get(i).replace("'", "''").replace("{", "'{'").replace("}", "'}'"));
        }
        return sb.toString();
    }

    /**
     * @return the substitution expressions, bound by {@link #typecheck}
     */
    public CExprList getExpressions() {
        return expressions;
    }

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    /**
     * @return whether the statement is a stored procedure call, run with execute()
     */
    public boolean getUseCallableStatements() {
        return useCallableStatements;
    }

    /**
     * @return whether the statement is prepared with prepareCall
     */
    public boolean getUsePrepareCall() {
        return usePrepareCall;
    }

    /**
     * @return the parameter index of the result of <code>{? = call ...}</code>, else 0
     */
    public int getOutputColumn() {
        return outputColumn;
    }

    public Schema getResultSetSchema() {
        return resultSetSchema;
    }

    /**
     * @return whether the result set schema was given, so columns are read by name
     */
    public boolean getUserSpecifiedColumnNames() {
        return explicitSchema != null;
    }

    public SchemaBuilder getSchemaBuilder() {
        return schemaBuilder;
    }

    /**
     * @return the timeout of the statement in milliseconds, 0 for none
     */
    public int getQueryTimeoutMs() {
        // The statement's own timeout wins. Otherwise the data source's value is clamped to
        // 0..Integer.MAX_VALUE, so a negative value means none and 3000000000 gives 2147483647.
        if (queryTimeoutMs > 0) {
            return queryTimeoutMs;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, dataSourceInfo.getQueryTimeoutMs()));
    }
}
