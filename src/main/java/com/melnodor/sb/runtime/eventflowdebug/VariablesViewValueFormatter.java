/*
 * Builds short display strings for tuples, lists and blobs in a debugger variables view. Tuples at
 * or under the length limit print in full. Longer ones print their first few fields through a
 * custom field formatter that collapses nested and binary fields to name={…} and cuts strings
 * short. Lists show a capped number of elements, and blobs render as text or spaced hex up to a
 * caller-given limit. An ellipsis marks anything dropped, and failures during formatting come back
 * as the exception's text instead of being thrown.
 */
package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.StringManipulator;

import java.util.List;

public class VariablesViewValueFormatter {

    /**
     * Compared with getTupleLength(); a tuple at or below this is returned as tuple.toString()
     * without abbreviation.
     */
    public static final int MAX_TUPLE_LENGTH = 64;
    public static final int MAX_TUPLE_FIELDS_FORMATTED = 5;
    public static final int MAX_LIST_ELEMENTS_FORMATTED = 10;
    public static final int MAX_STRING_LENGTH = 32;

    private static final String HEX_CHARS = "0123456789ABCDEF";
    /**
     * Unicode horizontal ellipsis, appended wherever output was cut short.
     */
    private static final String ELLIPSIS = "\u2026";

    /* Short tuples are shown in full; longer ones are abbreviated. */
    public static String stringForTuple(Tuple tuple) {

        if(tuple == null)
            return "null";

        int length = tuple.getTupleLength();
        if(length <= MAX_TUPLE_LENGTH)
            return tuple.toString();

        StringBuilder out = new StringBuilder();
        try {

            Schema schema = tuple.getSchema();
            Schema.Field[] fields = schema.getFields();
            int fieldCount = fields.length;

            String nullString = "null";
            // Quote is a double quote, the separator is a comma, and null values print as "null".
            CSV.FormatInfo format = new CSV.FormatInfo('\"', ',', nullString, null);

            // Adapter that drops the verbose flag and forwards the remaining arguments to
            // formatField, so only its abbreviation rules apply.
            TupleUtil.DebuggerFieldFormatter customFieldFormatter = new TupleUtil.DebuggerFieldFormatter() {
                public String formatFieldValue(Schema.Field field, Object fieldValue, CSV.FormatInfo format, boolean verbose,
                        boolean showTupleId, String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
                    return formatField(field, fieldValue, format, showTupleId, nullString, hexEncodeBlobs,
                            quoteNullStrings);
                }
            };

            // format only the first few fields
            int numFieldsFormatted = Math.min(fieldCount, MAX_TUPLE_FIELDS_FORMATTED);
            for (int i = 0; i < numFieldsFormatted; i++) {
                // Appends field i into the shared builder, passing the custom formatter so nested
                // and long string fields are shortened.
                TupleUtil.appendStringForField(tuple, schema, i, out, customFieldFormatter, format, false, false, nullString, false, true);
            }

            // For example, a schema of 8 fields formats fields 0 to 4, then adds ",…" to show that
            // 3 were skipped.
            if(numFieldsFormatted < fieldCount) {
                out.append(',');
                out.append(ELLIPSIS);
            }

            return out.toString();

        } catch (Exception e) {
            return e.toString();
        }
    }

    private static String formatField(Schema.Field field, Object fieldValue, CSV.FormatInfo format, boolean showTupleId,
            String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
        try {
            DataType type = field.getDataType();
            // Only tuple, list, capture, blob and string fields get custom text here; any other
            // type leaves the switch and gets null.
            switch (type) {
                case TUPLE:
                case LIST:
                case CAPTURE:
                case BLOB:
                    // Nested or binary content is never expanded; only the field name and an
                    // ellipsis are shown.
                    return field.getName() + "={" + ELLIPSIS + "}";
                case STRING:
                    return abbreviateIfNecessary((String) fieldValue);
            }
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    private static String abbreviateIfNecessary(String s) {
        int stringLen = s.length();
        if(stringLen <= MAX_STRING_LENGTH)
            return s;

        // For example, a 40-character string becomes its first 32 characters followed by the
        // ellipsis.
        return s.substring(0, MAX_STRING_LENGTH) + ELLIPSIS;
    }

    public static String stringForList(List<?> list) {
        if(list == null)
            return "null";

        try {
            Tuple.TupleFormatter formatter = Tuple.getTupleFormatter();
            StringBuilder out = new StringBuilder();
            out.append('[');
            int length = list.size();
            // For example, a 15-element list prints elements 0 to 9 and then ",…".
            int numElementsFormatted = Math.min(length, MAX_LIST_ELEMENTS_FORMATTED);
            for (int i = 0; i < numElementsFormatted; i++) {
                if(i > 0)
                    out.append(',');

                Object element = list.get(i);
                if(element == null)
                    out.append("null");
                else {
                    // Known scalar types go through the shared tuple formatter so they match tuple
                    // output, and strings get the same 32-character cut.
                    if(element instanceof String)
                        out.append(abbreviateIfNecessary((String)element));
                    else if(element instanceof Integer)
                        out.append(formatter.formatInt((Integer)element));
                    else if(element instanceof Long)
                        out.append(formatter.formatLong((Long)element));
                    else if(element instanceof Boolean)
                        out.append(formatter.formatBool((Boolean)element));
                    else if(element instanceof Double)
                        out.append(formatter.formatDouble((Double)element));
                    else if(element instanceof Timestamp)
                        out.append(formatter.formatTimestamp((Timestamp)element));
                    else
                        out.append(element.getClass().getSimpleName()); //other types show their class name
                }
            }

            if(numElementsFormatted < length) {
                out.append(',');
                out.append(ELLIPSIS);
            }

            out.append(']');
            return out.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static String stringForBlob(ByteArrayView blob, boolean asAscii, int maxCharLen) {
        if(blob == null)
            return "null";

        try {
            if(asAscii) {
                StringManipulator sms = StringManipulator.getManipulator();
                // The ellipsis is added only when the blob's byte count is greater than
                // maxCharLen.
                String res = sms.bytesToString(blob.array(), blob.offset(), blob.length(), maxCharLen);
                if(blob.length() > maxCharLen)
                    return res + ELLIPSIS;
                else
                    return res;
            }
            else {
                StringBuilder sb = new StringBuilder();
                byte[] bytes = blob.array();
                int offset = blob.offset();
                int len = blob.length();
                sb.append("blob{len: ").append(len).append(",data: ");
                // Hex output covers at most maxCharLen bytes; for example, 5 bytes with a limit of
                // 3 give "blob{len: 5,data: 0A 1B 2C…}".
                int limit = Math.min(len, maxCharLen);
                for(int i=0; i < limit; i++) {
                    byte b = bytes[offset + i];
                    if(i > 0)
                        sb.append(' ');
                    // Masking before the shift keeps the sign-extended int in range 0 to 15; byte
                    // -1 gives (0xff & 0xf0) >> 4 = 15, which prints as 'F'.
                    sb.append(HEX_CHARS.charAt((b & 0xf0) >> 4))
                      .append(HEX_CHARS.charAt(b & 0x0f));
                }
                if (len > maxCharLen) {
                    sb.append(ELLIPSIS);
                }
                sb.append('}');
                return sb.toString();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }
}
