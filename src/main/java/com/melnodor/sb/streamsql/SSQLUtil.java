package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParserTokenTypes;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static methods useful in various stages of building the SSQL in-memory
 * configuration.
 */
public class SSQLUtil implements StreamSQLParserTokenTypes {

    /**
     * Static methods only; never instantiated.
     */
    private SSQLUtil() {
    }

    /**
     * Each thread has its own map, so a parser is never shared across threads. The map is keyed by
     * the exact expression text.
     */
    private static ThreadLocal<Map<String, StreamSQLParser>> parserCache = new ThreadLocal<Map<String, StreamSQLParser>>() {
        @Override
        protected synchronized Map<String, StreamSQLParser> initialValue() {
            return new HashMap<String, StreamSQLParser>();
        }
    };
    private static final Set<String> SSQL_RESERVED_WORDS;
    public static List<String> EXCLUDE_INFIX;
    static {
        // The reserved words are the quoted token names with their quotes removed, plus "time"
        // added by hand.
        Set<String> reserved = new HashSet<>(Arrays.asList(getReservedWords()));
        reserved.add("time");
        SSQL_RESERVED_WORDS = Collections.unmodifiableSet(reserved);
        EXCLUDE_INFIX = Arrays.asList("module", "java", "instances", "jdbc");
    }

    /**
     * Return an array of just the strings which are quoted
     * 
     * @param words
     *            The list of possibly quoted string
     * @return Just the quoted strings
     */
    private static final String[] onlyQuotedStrings(String[] words) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            assert (words[i] != null);
            // For example "\"select\"" becomes "select", and unquoted token names are skipped.
            if (words[i].startsWith("\"") && words[i].endsWith("\"")) {
                result.add(words[i].substring(1, words[i].length() - 1));
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Return an array of the reserved words in the StreamSQL Grammar
     * 
     * @return An array of reserved words in the language
     */
    public static final String[] getReservedWords() {
        return onlyQuotedStrings(StreamSQLParser._tokenNames);
    }

    /**
     * Case-insensitive; word must not be null.
     */
    public static boolean isReservedWord(String word) {
        word = word.toLowerCase();
        return SSQL_RESERVED_WORDS.contains(word);
    }

    /**
     * Return whether the identifier may be used in infix notation: it must be
     * neither a reserved word nor one of {@link #EXCLUDE_INFIX}.
     */
    public static boolean fairGameForInfix(String identifier) {
        if (isReservedWord(identifier)) {
            return false;
        }
        // Compared in lower case, so "Module" is excluded as well.
        if (EXCLUDE_INFIX.contains(identifier.toLowerCase())) {
            return false;
        }
        return true;
    }

    /**
     * Convert the AST node and try to return an integer
     * 
     * @param stringValue
     *            The node with a string value
     * @return The integer value
     * @throws SSQLException
     *             The string for the AST was not a valid integer
     */
    public static final int parseInt(AST stringValue) throws SSQLException {
        // Non-numeric text or out-of-range values, such as "2147483648", are reported at the node.
        try {
            return Integer.parseInt(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(Msg.format(
                    "an invalid integer value was encountered \"{0}\"",
                    stringValue.getText()), stringValue);
        }
    }

    /**
     * Convert the AST node and try to return a double
     * 
     * @param stringValue
     *            The node with a string value
     * @return The double value
     * @throws SSQLException
     *             The string for the AST was not a valid double
     */
    public static final double parseDouble(AST stringValue)
            throws SSQLException {
        try {
            // Follows Double.parseDouble, so text such as "1e3" or "NaN" is accepted.
            return Double.parseDouble(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(
                    Msg.format(
                            "an invalid floating-point value was encountered \"{0}\"",
                            stringValue.getText()), stringValue);
        }
    }

    /**
     * Create a new schema from the provided information
     * 
     * @param locationAST
     *            AST to get location information from (may be null)
     * @param name
     *            Name of the schema (may be null)
     * @param fields
     *            Fields that should be defined in the schema
     * @return The new schema
     * @throws SSQLException
     *             Incorrect schema name, field names
     */
    public static final Schema newSchema(AST locationAST, String name,
            List<Schema.Field> fields, List<Schema> parentSchemas)
            throws SSQLException {
        try {
            // An IllegalArgumentException while building is reported at locationAST, and a
            // StreamBaseException without a location.
            Schema ret = new Schema(name, fields);

            // With no parent schemas the plain schema is returned. Otherwise it is combined with
            // the parents.
            if (Util.isEmpty(parentSchemas)) {
                return ret;
            }
            return SchemaUtil.createSchema(name, ret, parentSchemas,
                    LocUtil.fromAST(locationAST));
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e.getMessage(), locationAST);
        } catch (StreamBaseException ex) {
            throw new SSQLException(ex);
        }
    }

    /**
     * Return the scope named by {@code scopePublic}, or else by
     * {@code scopePrivate}; if both are null, return {@code null}
     * 
     * @param scopePublic
     * @param scopePrivate
     * @throws SSQLException
     */
    public static com.melnodor.sb.runtime.Module.Scope parseScope(
            AST scopePublic, AST scopePrivate) throws SSQLException {

        // PUBLIC wins when both are given. The name is upper-cased to match the enum, so "private"
        // maps to PRIVATE, and an unknown name is reported at the scope node.
        AST scope = scopePublic;
        if (scope == null) {
            scope = scopePrivate;
        }
        if (scope == null) {
            return null;
        }
        try {
            return com.melnodor.sb.runtime.Module.Scope.valueOf(scope.getText().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e, LocUtil.fromAST(scope));
        }
    }

    /**
     * Push a pair of names into {@code mdd}
     * 
     * @param mdd
     *            The MDD to update
     * @param dispatchString
     *            The type of dispatch
     * @param outerName
     *            The outer name
     * @param innerName
     *            The inner name
     * @param onExpr_
     *            The ON expression; may be null
     */
    public static void applyFromPairHelper(SSQLApplication app,
            ModuleDispatchDescriptor mdd, LocatedString dispatchString,
            LocatedString outerName, LocatedString innerName, SBExpr onExpr_,
            boolean allowTables) throws SSQLException {
        // An unknown dispatch name is rejected first. When no type results, the descriptor's
        // default is used.
        Loc<ModuleDispatchDescriptor.DispatchType> dispatchType = null;
        if (!Util.fitsEnum(ModuleDispatchDescriptor.DispatchType.class,
                dispatchString)) {
            throw new SSQLException(MessageFormat.format(
                    "Unknown dispatch type: {0}", dispatchString),
                    dispatchString);
        }
        if (!Util.isEmpty(dispatchString)) {
            dispatchType = Util.extractEnumLoc(
                    ModuleDispatchDescriptor.DispatchType.class, dispatchString,
                    null);
        }

        if (dispatchType == null) {
            dispatchType = mdd.getDefaultDispatchType();
        }

        Item outer = app.getItem(outerName);

        if (outer instanceof Stream) {
            Stream outerStream = (Stream) outer;

            // Checks the ON clause before any context is built. SIMPLE, BROADCAST and ROUND_ROBIN
            // reject one. NAME and NUMERICAL need one unless the descriptor has a data-parallel
            // key.
            switch (Loc.unwrap(dispatchType)) {
            case SIMPLE:
            case BROADCAST:
            case ROUND_ROBIN:
                if (onExpr_ != null) {
                    throw new SSQLException(
                            "Unexpected ON expression for this dispatch type",
                            onExpr_);
                }
                break;

            case NAME:
            case NUMERICAL:
                if (onExpr_ == null && Util.isEmpty(mdd.getDataParallelKey())) {
                    throw new SSQLException(MessageFormat.format(
                            "Missing ON expression for {0} dispatch", dispatchType.toString()
                                    .toLowerCase()), dispatchType);
                }
                break;
            default:
                throw new RuntimeException("Unknown dispatch type");
            }

            // The ON expression is bound against the outer stream's fields, so that stream must
            // have a schema.
            ExprContext ctxt = app.newExprContext();
            if (outerStream.getSchema() == null) {
                throw new SSQLException(MessageFormat.format(
                        "Stream {0} has no schema defined",
                        outerStream.getName()), outerStream);
            }
            ctxt.addFieldReferences(outerStream); 
            

            try {
                switch (Loc.unwrap(dispatchType)) {
                case SIMPLE:
                    mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(outerName,
                            innerName));
                    break;
                case BROADCAST:
                    mdd.addPort(new ModuleDispatchDescriptor.BroadcastStreamDispatch(outerName,
                            innerName));
                    break;
                case ROUND_ROBIN:
                    mdd.addPort(new ModuleDispatchDescriptor.RoundRobinStreamDispatch(outerName,
                            innerName));
                    break;
                case NAME:
                    // The data-parallel key serves as the ON expression; the check above ensures
                    // one of the two is present.
                    if (onExpr_ == null) {
                        onExpr_ = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                    }
                    mdd.addPort(new ModuleDispatchDescriptor.NameStreamDispatch(outerName, innerName,
                            onExpr_, ctxt, (String) Loc.unwrap((Loc) outerName)));
                    break;
                case NUMERICAL:
                    if (onExpr_ == null) {
                        onExpr_ = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                    }
                    mdd.addPort(new ModuleDispatchDescriptor.NumericalStreamDispatch(outerName,
                            innerName, onExpr_, ctxt, (String) Loc.unwrap((Loc) outerName)));
                    break;
                default:
                    throw new RuntimeException("Unknown dispatch type");
                }
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else if (outer instanceof Relation && allowTables) {

            // Table case
            try {
                mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(outerName, innerName));
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else {
            // The message reads, for example, Unknown stream or table "x" when tables are allowed.
            throw new SSQLException(MessageFormat.format(
                    "Unknown stream {0}\"{1}\"", allowTables ? "or table " : "",
                    outerName), outerName);
        }
    }

    /**
     * Parse a string as though it is a comma separated list of expressions,
     * returning a list of the expressions gotten.
     * 
     * @param projectionStr
     *            The expressions to parse
     * @return The list of expressions
     * @throws SSQLException
     *             Parsing errors occurred
     * @throws RecognitionException
     *             The string could not be parsed
     * @throws TokenStreamException
     *             The string could not be properly tokenized
     * @throws TypecheckException
     *             In very special cases, the walker doesn't detect the error,
     *             but passes it along to the call.
     */
    public static List<SBExpr> parseExprList(String projectionStr)
            throws SSQLException, RecognitionException, TokenStreamException,
            TypecheckException {
        // Only parsers that have already run expr_list are cached, so a parse failure caches
        // nothing. A cache hit reuses the parsed tree, and a fresh walker turns it into
        // expressions.
        StreamSQLParser parser = parserCache.get().get(projectionStr);
        if (parser == null) {
            parser = new StreamSQLParser(new StreamSQLLexer(new StringReader(
                    projectionStr)));
            parser.expr_list();
            parserCache.get().put(projectionStr, parser);
        }
        return new StreamSQLWalker().expr_list(parser.getAST());
    }

    /**
     * Parse a string as though it is a comma separated list of expressions,
     * returning an array of AggregateExprs. Any failure is reported as an
     * EvalException.
     * 
     * @param projectionStr
     *            The expression to parse
     * @param ctxt
     *            The context to apply to each of the expressions
     * @param isAgg
     *            The expected type of the returned expressions
     * @return Array of bound expressions
     */
    public static AggregateExpr[] parseAndBindProjection(
            String projectionStr, AggregateContext ctxt, boolean isAgg)
            throws EvalException {
        int exprSize = 0;
        // Any failure, including a non-aggregate expression, is rethrown as an EvalException
        // naming the text and its cause.
        try {

            List<SBExpr> parsedProj = parseExprList(projectionStr);
            exprSize = parsedProj.size();
            AggregateExpr[] ret = new AggregateExpr[exprSize];
            int i = 0;
            for (SBExpr expr : parsedProj) {
                ret[i] = expr.bindSingle(ctxt);
                // When isAgg is set, every bound expression must be an aggregate. The reported
                // index counts from 0.
                if (isAgg && !ctxt.isAggregateExpr(ret[i])) {
                    throw new EvalException(
                            Msg.format(
                                    "Expression \"{0}\" at index {1} in the projection is not a proper aggregate expression",
                                    expr, i));
                }
                i++;
            }
            return ret;
        } catch (Exception e) {
            throw new EvalException(Msg.format(
                    "Error parsing projection string \"{0}\", caused by {1}",
                    projectionStr, e.toString()), e);
        }
    }

    /**
     * Build an INSERT or REPLACE statement for the given table and input.
     * 
     * @param replace
     *            True when we are executing a REPLACE (not INSERT) statement
     * @param table
     *            The table being modified. This must not be null.
     * @param columns
     *            Names of the columns being modified
     * @param input
     *            The select expression for the modified values of the insert
     * @param returningCtxt
     *            The context used for the "returning" expressions; it is
     *            populated with references to the table and the input
     * @param updateCtxt
     *            The context populated with references to the old table tuple
     *            and the input
     * @param location
     *            Location of the entire insert statement
     * @return The new statement
     */
    public static SSQLAbstractInsertStatement replaceOrInsert(boolean replace,
            SSQLTable table, List<String> columns, SSQLAbstractSelect input,
            ExprContext returningCtxt, ExprContext updateCtxt, AST location)
            throws SSQLException, ExprException {

        // enable references to the table and intermediate results
        returningCtxt.addFieldReferences(table.getTable(),
                table.getTable().getSchema(), table.getName());
        // The returning context sees the table's tuple, and the update context its old tuple, both
        // under the table's name.
        updateCtxt.addFieldReferences(table.getTable().getOldTupleItem(),
                table.getTable().getSchema(), table.getName());

        // Both contexts then get the same table, input and intermediate references.
        finishPreparingContext(table, input, returningCtxt);
        finishPreparingContext(table, input, updateCtxt);

        List<TargetedExpr> target = input.getTargets();

        try {
            SSQLAbstractInsertStatement ret;
            if (replace) {
                ret = new SSQLReplaceStatement(location, table, columns, input,
                        target, returningCtxt);
            } else {
                ret = new SSQLInsertStatement(location, table, columns, input,
                        target, returningCtxt);
            }
            return ret;
        } catch (SSQLException e) {
            ExprUtil.throwWithLocation(e, location);
            return null; // not reached
        }
    }

    private static void finishPreparingContext(SSQLTable table,
            SSQLAbstractSelect input, ExprContext returningCtxt)
            throws ExprException {
        // Adds table references, the input's own references, and the input handle under
        // "_SB_intermediate".
        QueryMetaData.addFieldReferences(table.getTable(), returningCtxt, 2);
        input.populateWithInputReferences(returningCtxt);
        returningCtxt.addFieldReferences(input.getInputHandle(),
                input.getOutputSchema(), "_SB_intermediate");
    }

    /**
     * Add a TupleFieldRef for every field in s to {@code entries}
     * 
     * @param entries
     *            List to populate with named expressions of the form "@s.field"
     * @param s
     *            the schema who's fields should be extracted
     * @param handle
     *            The handle to which the references should be prepended
     */
    public static void addTupleFields(List<TargetedSimpleExpr> entries,
            Schema s, TupleHandle handle, Location loc) {
        // Adds one named reference per field, in schema order, each named after its field.
        for (int i = 0; i < s.getFieldCount(); i++) {
            Schema.Field sf = s.getField(i);
            entries.add((TargetedSimpleExpr) new TupleFieldRef(loc, handle, sf)
                    .createNamedExpr(sf.getName()));
        }
    }

    /**
     * Reserved words, such as "time", and invalid identifiers are quoted and prefixed with "#".
     * Other names are returned unchanged.
     */
    public static String maybeQuoteIdentifier(String identifierName) {
        if (isReservedWord(identifierName) || !Util.isValidIdentifier(identifierName)) {
            return "#" + ExprUtil.quote(identifierName);
        } else {
            return identifierName;
        }
    }

}
