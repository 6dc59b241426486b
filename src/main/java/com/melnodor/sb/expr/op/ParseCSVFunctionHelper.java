/*
 * Turns one CSV line into a tuple's fields for parsecsv. A caller gets an instance from create,
 * which checks the option field names, calls setOptions to build the format, then calls parseCSV
 * for each line. Until setOptions is called, the default format applies. The format lives in a
 * mutable field, so an instance always parses with the options set last.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;

/**
 * The run-time part of parsecsv(schemaTuple, options, csvString): parses one line of CSV into
 * the fields of a tuple, in order. The options tuple may hold the string fields delimiter, quote
 * and escape (their first characters are used) and nullstring (the text of a null field); a
 * field of it that is null keeps the default, a comma, a double quote, no escape and "null".
 * A line with fewer values than fields leaves the rest null; one with more is an error.
 */
public class ParseCSVFunctionHelper {

    /**
     * The option names are compared with lower-cased field names, so the match ignores case.
     */
    private static final String DELIMITER = "delimiter", QUOTE = "quote", ESCAPE = "escape",
            NULL_STRING = "nullstring";

    private final Schema schema;
    /**
     * Each setOptions call replaces the whole format.
     */
    private CSV.FormatInfo format = CSV.DEFAULT_FORMAT;

    private ParseCSVFunctionHelper(Schema schema) {
        this.schema = schema;
    }

    /**
     * A parser into tuples of schema; optionsSchema, if not null, is that of the options tuple,
     * whose field names must be known options.
     */
    public static ParseCSVFunctionHelper create(Schema schema, Schema optionsSchema) throws StreamBaseException {
        if (optionsSchema != null) {
            for (int i = 0; i < optionsSchema.getFieldCount(); i++) {
                // Lower-cased, so a field named Delimiter is accepted.
                String name = optionsSchema.getField(i).getName().toLowerCase();
                if (!name.equals(DELIMITER) && !name.equals(QUOTE) && !name.equals(ESCAPE) && !name.equals(NULL_STRING)) {
                    throw new StreamBaseException(Msg.format(
                            "parsecsv: unknown option \"{0}\"; the options are {1}, {2}, {3} and {4}",
                            optionsSchema.getField(i).getName(), DELIMITER, QUOTE, ESCAPE, NULL_STRING));
                }
            }
        }
        return new ParseCSVFunctionHelper(schema);
    }

    /**
     * Takes the options of the tuple (null for the defaults).
     */
    public void setOptions(Tuple options) throws StreamBaseException {
        // Starting from the defaults means an option that is absent or null keeps its default
        // value.
        char delimiter = CSV.DEFAULT_FORMAT.getDelimiter();
        char quote = CSV.DEFAULT_FORMAT.getQuote();
        Character escape = CSV.DEFAULT_FORMAT.getEscape();
        String nullString = CSV.DEFAULT_FORMAT.getNullString();
        if (options != null) {
            Schema s = options.getSchema();
            for (int i = 0; i < s.getFieldCount(); i++) {
                if (options.isNull(i)) {
                    continue;
                }
                String name = s.getField(i).getName().toLowerCase();
                // The value is taken through toString, so a field that is not a string is used by
                // its text.
                String value = options.getField(i).toString();
                if (name.equals(NULL_STRING)) {
                    // nullstring is handled before the empty check, so an empty null string is
                    // allowed and makes empty values null.
                    nullString = value;
                    continue;
                }
                // An empty delimiter, quote or escape has no first character to take.
                if (value.isEmpty()) {
                    throw new StreamBaseException(Msg.format("parsecsv: the option {0} is empty", name));
                }
                // Names other than the four fall through with no effect here; create rejects them
                // earlier.
                if (name.equals(DELIMITER)) {
                    delimiter = value.charAt(0);
                } else if (name.equals(QUOTE)) {
                    quote = value.charAt(0);
                } else if (name.equals(ESCAPE)) {
                    // Only the first character is used; for example, a delimiter of "||" acts as
                    // "|".
                    escape = value.charAt(0);
                }
            }
        }
        // The constructor takes the quote before the delimiter.
        format = new CSV.FormatInfo(quote, delimiter, nullString, escape);
    }

    /**
     * Sets the fields of tuple, of the parser's schema, from the values of the line csv.
     */
    public void parseCSV(Tuple tuple, String csv) throws StreamBaseException {
        // Parsed with the current format, so options take effect only if they are set before this
        // call.
        String[] values = CSV.readCSVLine(csv, format);
        // Extra values are an error; fewer values are allowed.
        if (values.length > schema.getFieldCount()) {
            throw new StreamBaseException(Msg.format("parsecsv: {0} values for the {1} fields of {2}",
                    values.length, schema.getFieldCount(), schema.toHumanString()));
        }
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field f = schema.getField(i);
            if (i >= values.length || values[i] == null || values[i].equals(format.getNullString())) {
                tuple.setNull(f);
            } else {
                // The text is converted to the field's type with the same format.
                tuple.setFromString(f, values[i], format);
            }
        }
    }
}
