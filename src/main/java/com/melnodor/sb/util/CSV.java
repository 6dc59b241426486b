/*
 * Splits one line of delimited text into fields, and writes fields in a form that readCSVLine
 * splits the same way. Both directions are driven by a FormatInfo, which fixes the quote,
 * delimiter, null text and optional escape. The reader walks the line once with a single index,
 * choosing per field between a quoted scan and an unquoted scan.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading and writing lines of delimited values (comma- or tab-separated).
 * A field may be enclosed in quotes, inside which the delimiter stands for
 * itself and a doubled quote for one quote. An unquoted field equal to the
 * format's null string reads as null.
 */
public final class CSV {

    /** How values are delimited, quoted and written when null. */
    public static class FormatInfo {
        private final char quote;
        private final char delimiter;
        private final String nullString;
        private final Character escape;

        /**
         * @param quote the quote character
         * @param delimiter the field separator
         * @param nullString the text of a null value (null: none)
         * @param escape a character that makes the next one stand for itself
         *        inside quotes (null: none)
         */
        public FormatInfo(char quote, char delimiter, String nullString, Character escape) {
            this.quote = quote;
            this.delimiter = delimiter;
            this.nullString = nullString;
            this.escape = escape;
        }

        public char getQuote() {
            return quote;
        }

        public char getDelimiter() {
            return delimiter;
        }

        public String getNullString() {
            return nullString;
        }

        public Character getEscape() {
            return escape;
        }
    }

    /** Comma-separated, double quotes, "null" for null. */
    public static final FormatInfo DEFAULT_FORMAT = new FormatInfo('"', ',', "null", null);

    /** Tab-separated, double quotes, "null" for null. */
    public static final FormatInfo TAB_FORMAT_INFO = new FormatInfo('"', '\t', "null", null);

    private CSV() {
    }

    /**
     * Splits a line into its fields; a blank line gives no fields.
     *
     * @throws StreamBaseException if a quoted field is not closed
     */
    public static String[] readCSVLine(String line, FormatInfo f) throws StreamBaseException {
        List<String> ret = new ArrayList<String>();
        if (line == null || line.trim().isEmpty())
            return new String[0];
        StringBuilder field = new StringBuilder();
        int i = 0, n = line.length();
        while (true) {
            field.setLength(0);
            boolean quoted = false;
            int start = i;
            // Blanks before an opening quote are skipped so that a field like  "a" is still read
            // as quoted; when the delimiter is itself a blank, skipping would swallow it, so
            // nothing is skipped.
            while (i < n && line.charAt(i) == ' ' && f.getDelimiter() != ' ')
                i++;
            // The quoted scan runs to the matching closing quote; reaching the end of the line
            // first is the only error the reader raises.
            if (i < n && line.charAt(i) == f.getQuote()) {
                quoted = true;
                i++;
                while (true) {
                    if (i >= n)
                        throw new StreamBaseException(Msg.format("Unterminated quoted field in: {0}", line));
                    char c = line.charAt(i);
                    // An escape as the last character has nothing after it to protect, so it is
                    // left to the branches below.
                    if (f.getEscape() != null && c == f.getEscape() && i + 1 < n) {
                        field.append(line.charAt(i + 1));
                        i += 2;
                    } else if (c == f.getQuote()) {
                        // Two quotes in a row stand for one quote in the value, e.g. "a""b" reads
                        // as a"b; a single quote ends the field.
                        if (i + 1 < n && line.charAt(i + 1) == f.getQuote()) {
                            field.append(c);
                            i += 2;
                        } else {
                            i++;
                            break;
                        }
                    } else {
                        field.append(c);
                        i++;
                    }
                }
                // Anything between the closing quote and the next delimiter is dropped, so "ab"x,c
                // gives ab and c.
                while (i < n && line.charAt(i) != f.getDelimiter())
                    i++;
            } else {
                // An unquoted field starts over at start, so the blanks skipped above stay part of
                // its text.
                i = start;
                while (i < n && line.charAt(i) != f.getDelimiter())
                    field.append(line.charAt(i++));
            }
            String value = field.toString();
            // Only an unquoted field can match the null text; "null" in quotes stays the string
            // null under the default formats.
            ret.add(!quoted && value.equals(f.getNullString()) ? null : value);
            if (i >= n)
                break;
            // If this delimiter was the last character, the next pass reads an empty field, so
            // a,b, gives a, b and an empty string.
            i++; // the delimiter
        }
        return ret.toArray(new String[0]);
    }

    /**
     * Appends a field: null as the format's null string (quoted if quoteNullString),
     * a value in quotes when alwaysQuote is set or when it holds the delimiter, a
     * quote, a line break or edge blanks, or equals the null string.
     */
    public static void writeField(StringBuilder out, FormatInfo f, boolean alwaysQuote, String value, boolean quoteNullString) {
        if (value == null) {
            // A format with no null text writes null as an empty, unquoted field, which the reader
            // returns as an empty string rather than null.
            String s = f.getNullString() == null ? "" : f.getNullString();
            if (quoteNullString && f.getNullString() != null)
                out.append(f.getQuote()).append(s).append(f.getQuote());
            else
                out.append(s);
            return;
        }
        // A value equal to the null text is quoted so that it is not read back as null.
        boolean quote = alwaysQuote || value.equals(f.getNullString()) || needsQuotes(value, f);
        if (!quote) {
            out.append(value);
            return;
        }
        out.append(f.getQuote());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each quote inside the value is written twice, which readCSVLine turns back into one.
            if (c == f.getQuote())
                out.append(c);
            out.append(c);
        }
        out.append(f.getQuote());
    }

    private static boolean needsQuotes(String v, FormatInfo f) {
        // An empty value is written bare, giving an empty field that reads back as an empty
        // string.
        if (v.isEmpty())
            return false;
        if (v.charAt(0) == ' ' || v.charAt(v.length() - 1) == ' ')
            return true;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == f.getDelimiter() || c == f.getQuote() || c == '\n' || c == '\r')
                return true;
        }
        return false;
    }
}
