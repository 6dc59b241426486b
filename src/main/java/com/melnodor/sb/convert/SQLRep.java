/*
 * Builds StreamSQL text in a StringBuilder through chained print calls, indenting each new line by
 * the current level. The helper printers turn schemas, table schemas, expressions, parameters and
 * FROM/INTO clauses into text through print, so all of them share its indentation. Warnings go to
 * a list for the caller. Line warnings are also held until the next println, which appends them as
 * trailing comments. The class is itself a CharSequence over the text, so one SQLRep can be
 * printed into another.
 */
package com.melnodor.sb.convert;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StreamSQL text being written, e.g. the StreamSQL form of an EventFlow
 * operator. Lines are indented by the current indent level. Problems found
 * while converting are collected as warnings; a line warning is also written as
 * a comment at the end of the current line.
 */
public class SQLRep implements CharSequence {

    private static final String INDENT = "    ";

    private final StringBuilder text = new StringBuilder();
    private final List<String> warnings = new ArrayList<String>();
    private final List<String> lineWarnings = new ArrayList<String>();
    /**
     * Number of INDENT units put at the start of each new line; decreaseIndent keeps it at zero or
     * above.
     */
    private int indent;

    /** Rewrites the text of an expression. */
    public interface StringProcessor {
        String process(String input);
    }

    /**
     * Replaces whole words (identifiers not preceded by a '.'), given as pairs of
     * word and replacement.
     */
    public static class WordSubstitutor implements StringProcessor {
        /**
         * A word is an identifier-like run of letters, digits and underscores that does not start
         * with a digit.
         */
        private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
        private final Map<String, String> replacements = new java.util.HashMap<String, String>();

        public WordSubstitutor(String[] pairs) {
            // Words and replacements are read in pairs, so an odd last element is ignored. A word
            // given twice keeps its later replacement.
            for (int i = 0; i + 1 < pairs.length; i += 2)
                replacements.put(pairs[i], pairs[i + 1]);
        }

        @Override
        public String process(String input) {
            Matcher m = WORD.matcher(input);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String r = replacements.get(m.group());
                // A word right after a '.' is a qualified member name and is left as it is. With
                // pairs {"a","b"}, the input "a + x.a" becomes "b + x.a".
                boolean qualified = m.start() > 0 && input.charAt(m.start() - 1) == '.';
                // quoteReplacement keeps '$' and '\' in the replacement literal; otherwise
                // appendReplacement would read them as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(r == null || qualified ? m.group() : r));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    /** The stream's name as a StreamSQL identifier. */
    public static String mangleStreamName(Stream stream) {
        return mangleStreamName(stream.getName());
    }

    /** The name as a StreamSQL identifier (quoted when it is a reserved word or not an identifier). */
    public static String mangleStreamName(String name) {
        return SSQLUtil.maybeQuoteIdentifier(name);
    }

    /** The table's name as a StreamSQL identifier. */
    public static String getTableName(AppQueryTable qt) {
        return SSQLUtil.maybeQuoteIdentifier(qt.getName());
    }

    public SQLRep print(CharSequence s) {
        String str = String.valueOf(s);
        // An empty string writes nothing, not even the indent. A blank print therefore cannot
        // leave stray spaces on a line. A null value arrives as the text "null" through
        // String.valueOf.
        if (str.isEmpty())
            return this;
        // Indentation is added only at the start of the text or right after a newline. With indent
        // 2, print("x") after a newline writes eight spaces and then x, while a second print on
        // the same line adds no spaces.
        if (text.length() == 0 || text.charAt(text.length() - 1) == '\n')
            for (int i = 0; i < indent; i++)
                text.append(INDENT);
        text.append(str);
        return this;
    }

    /** Ends the line, after the comments of its line warnings. */
    public SQLRep println() {
        for (String w : lineWarnings)
            text.append(" -- WARNING: ").append(w.replace('\n', ' '));
        lineWarnings.clear();
        text.append('\n');
        return this;
    }

    public SQLRep println(CharSequence s) {
        return print(s).println();
    }

    public SQLRep increaseIndent() {
        indent++;
        return this;
    }

    public SQLRep decreaseIndent() {
        // Extra decreases are ignored, so unbalanced calls cannot drive the level negative.
        if (indent > 0)
            indent--;
        return this;
    }

    public SQLRep printIdentifier(String name) {
        return print(SSQLUtil.maybeQuoteIdentifier(name));
    }

    public SQLRep printStringLiteral(String s) {
        return print(ExprUtil.quote(s));
    }

    public SQLRep printStreamName(Stream stream) {
        return print(mangleStreamName(stream));
    }

    public SQLRep printFieldType(CompleteDataType type) {
        return print(type.toHumanString());
    }

    /** The fields of the schema as "(name type, ...)". */
    public SQLRep printSchema(Schema schema) {
        print("(");
        printFields(schema);
        return print(")");
    }

    private void printFields(Schema schema) {
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (i > 0)
                print(", ");
            Schema.Field f = schema.getField(i);
            printIdentifier(f.getName()).print(" ").printFieldType(f.getCompleteDataType());
        }
    }

    /** "CREATE SCHEMA name (fields);" for a named schema. */
    public SQLRep printNamedSchemaDecl(Schema schema) {
        print("CREATE SCHEMA ").printIdentifier(schema.getName()).print(" ");
        // For a schema named s with fields a int and b string, this writes "CREATE SCHEMA s (a
        // int, b string);", with names quoted where SSQLUtil requires it.
        return printSchema(schema).print(";");
    }

    /** "CREATE TABLE SCHEMA name (fields, PRIMARY KEY (k) USING type, ...);". */
    public SQLRep printNamedTableSchemaDecl(String name, TableSchema tableSchema) {
        print("CREATE TABLE SCHEMA ").printIdentifier(name).print(" (");
        printFields(tableSchema.getSchema());
        for (TableIndex index : tableSchema.getIndexes()) {
            // Each index follows the fields inside the same parentheses, for example "(a int,
            // PRIMARY KEY (a) USING HASH)" when the index type's enum name is HASH.
            print(index.isPrimary() ? ", PRIMARY KEY (" : ", SECONDARY KEY (");
            Schema keys = index.getKeySchema();
            for (int i = 0; i < keys.getFieldCount(); i++) {
                if (i > 0)
                    print(", ");
                printIdentifier(keys.getField(i).getName());
            }
            print(") USING ").print(index.getType().name());
        }
        return print(");");
    }

    public SQLRep print(SBExpr expr) {
        return print(expr.getStringRep());
    }

    public SQLRep print(SBExpr expr, Operator op) {
        return print(expr);
    }

    /** "expr AS name". */
    public SQLRep print(TargetedExpr expr, Operator op) {
        return print(expr.getExpr()).print(" AS ").printIdentifier(expr.getName().toString());
    }

    /** The expressions separated by commas. */
    public SQLRep print(Iterable<? extends SBExpr> exprs, Operator op) {
        boolean first = true;
        for (SBExpr e : exprs) {
            if (!first)
                print(", ");
            first = false;
            print(e, op);
        }
        return this;
    }

    /**
     * The expressions separated by commas, each rewritten by the processors (null:
     * none) and, when a schema is given, named after the schema's field of the
     * same position.
     */
    public SQLRep print(List<? extends SBExpr> exprs, Operator op, Schema schema,
                        StringProcessor first, StringProcessor second) {
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0)
                print(", ");
            SBExpr e = exprs.get(i);
            String s = e.getStringRep();
            // The processors run in order, first then second, on the expression's string form,
            // before anything is printed.
            if (first != null)
                s = first.process(s);
            if (second != null)
                s = second.process(s);
            print(s);
            // The schema's name at the same position wins; a TargetedExpr keeps its own name only
            // past the schema's end. With exprs [a+1, b] and schema (x, y, z), this writes "a+1 AS
            // x, b AS y".
            if (schema != null && i < schema.getFieldCount())
                print(" AS ").printIdentifier(schema.getField(i).getName());
            else if (e instanceof TargetedExpr)
                print(" AS ").printIdentifier(((TargetedExpr) e).getName().toString());
        }
        return this;
    }

    public SQLRep printIntervalExpr(IntervalExpr interval) {
        return print(String.valueOf(interval));
    }

    public SQLRep printTargetList(TargetList targets, Operator op) {
        return print(targets.toString());
    }

    /** The parameters of a Java operator as " (name = value, ...)"; nothing when there are none. */
    public SQLRep printPropertyValueParams(Map<String, JavaTypecheckInfo.PropertyValue> params) {
        // A null or empty map writes nothing, not even the parentheses.
        if (params == null || params.isEmpty())
            return this;
        print(" (");
        boolean first = true;
        for (Map.Entry<String, JavaTypecheckInfo.PropertyValue> e : params.entrySet()) {
            if (!first)
                print(", ");
            first = false;
            printIdentifier(e.getKey()).print(" = ");
            JavaTypecheckInfo.PropertyValue v = e.getValue();
            // String values are printed as quoted literals; any other value is printed as its
            // expression text, unquoted. The parameters come out in the map's iteration order.
            if (v.isString())
                printStringLiteral(v.getStringValue());
            else
                print(v.getCExprValue());
        }
        return print(")");
    }

    /** "FROM input, ..." for the operator's input streams. */
    public SQLRep printFrom(Operator op) {
        print("FROM ");
        for (int i = 0; i < op.getInputCount(); i++) {
            if (i > 0)
                print(", ");
            printStreamName(op.getInput(i).getStream());
        }
        return this;
    }

    /** "INTO output, ..." for the operator's output streams. */
    public SQLRep printInto(Operator op) {
        print("INTO ");
        for (int i = 0; i < op.getOutputCount(); i++) {
            if (i > 0)
                print(", ");
            printStreamName(op.getOutput(i).getStream());
        }
        return this;
    }

    /** " FROM inputs INTO outputs". */
    public SQLRep printFromInto(Operator op) {
        print(" ");
        printFrom(op);
        // An operator without outputs gets only its FROM clause.
        if (op.getOutputCount() > 0)
            print(" ").printInto(op);
        return this;
    }

    /** Records a problem of the conversion. */
    public void warn(String message) {
        warnings.add(message);
    }

    /** Records a problem and notes it in a comment at the end of the current line. */
    public void addLineWarning(String message) {
        warnings.add(message);
        // A line warning is also counted as an ordinary warning, so getAllWarnings includes it
        // whether or not println has written it yet.
        lineWarnings.add(message);
    }

    public int getWarningCount() {
        return warnings.size();
    }

    public List<String> getAllWarnings() {
        // This is a read-only view, so warnings added later still show through it.
        return Collections.unmodifiableList(warnings);
    }

    // ---------------------------------------------------------------- CharSequence

    @Override
    public int length() {
        // The CharSequence methods read the text built so far, without any pending line warnings.
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
