/*
 * Checks two run-time helpers directly, without running an application. The first is a CSV line
 * parser that fills a tuple of a fixed row schema; an options tuple can change its delimiter and
 * its null text. The parser is created from the row schema and the options schema, and the options
 * values are supplied later through setOptions. The second is a correlation helper that computes
 * Pearson, Spearman and Kendall coefficients from lists of doubles.
 */
package com.melnodor.sb.expr.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Arrays;

import org.junit.Test;

/**
 * The run-time parts of parsecsv and of the correlation functions.
 */
public class RuntimeHelpersTest {

    /**
     * Three fields of different types, so one parse shows quoting and conversion to string, int
     * and double at once.
     */
    private static final Schema ROW = new Schema(null, new Schema.Field[] {
            new Schema.Field("name", CompleteDataType.forString()), new Schema.Field("n", CompleteDataType.forInt()),
            new Schema.Field("d", CompleteDataType.forDouble()) });

    @Test
    public void parseCSVFillsFieldsInOrder() throws Exception {
        ParseCSVFunctionHelper p = ParseCSVFunctionHelper.create(ROW, null);
        Tuple t = ROW.createTuple();
        // The quoted first value keeps its comma, so the line yields three values, not four.
        p.parseCSV(t, "\"a,b\",3,1.5");
        assertEquals("a,b", t.getString(ROW.getField(0)));
        assertEquals(3, t.getInt(ROW.getField(1)));
        // A delta of 0 requires 1.5 to come back exactly, which it can, since 1.5 is exact in
        // binary.
        assertEquals(1.5, t.getDouble(ROW.getField(2)), 0);

        // options: another delimiter and null text; a short line leaves the rest null
        Schema options = new Schema(null, new Schema.Field[] { new Schema.Field("delimiter", CompleteDataType.forString()),
                new Schema.Field("nullstring", CompleteDataType.forString()) });
        Tuple o = options.createTuple();
        o.setString(0, ";");
        o.setString(1, "-");
        // Here setOptions precedes parseCSV, so the ';' delimiter and the '-' null text are in
        // force for the parse below.
        p = ParseCSVFunctionHelper.create(ROW, options);
        p.setOptions(o);
        t = ROW.createTuple();
        // 'x;-' gives two values: 'x' for name, and '-', which matches the null text and leaves n
        // null; d gets no value at all.
        p.parseCSV(t, "x;-");
        assertEquals("x", t.getString(ROW.getField(0)));
        assertTrue(t.isNull(1) && t.isNull(2));

        try {
            // Four values for a three-field schema are refused rather than cut short.
            p.parseCSV(ROW.createTuple(), "a;1;2;3");
            fail("too many values");
        } catch (StreamBaseException expected) {
            // refused
        }
        try {
            // Option names are checked when the helper is created: a field named separator is not
            // accepted, so create fails before any line is parsed.
            ParseCSVFunctionHelper.create(ROW, new Schema(null, new Schema.Field[] {
                    new Schema.Field("separator", CompleteDataType.forString()) }));
            fail("unknown option");
        } catch (StreamBaseException expected) {
            // refused
        }
    }

    @Test
    public void correlationCoefficients() {
        // y = x^3 is monotonic but not linear: Spearman and Kendall see a perfect order
        java.util.List<Double> x = Arrays.asList(1.0, 2.0, 3.0, 4.0, null), y = Arrays.asList(1.0, 8.0, 27.0, 64.0, 5.0);
        double pearson = CorrelationType.ofLists("PEARSON", x, y);
        assertTrue(pearson > 0.9 && pearson < 1.0);
        assertEquals(1.0, CorrelationType.ofLists("SPEARMAN", x, y), 1e-12);
        assertEquals(1.0, CorrelationType.ofLists("KENDALL", x, y), 1e-12);
        // With the null pair dropped, the second list is 4, 3, 2, 1, so every pair is discordant
        // and Kendall is -1.
        assertEquals(-1.0, CorrelationType.ofLists("KENDALL", x, Arrays.asList(4.0, 3.0, 2.0, 1.0, 0.0)), 1e-12);
        // ties share their mean rank: ranks of (1, 2, 2, 3) are (1, 2.5, 2.5, 4)
        assertEquals(1.0, CorrelationType.ofLists("SPEARMAN", Arrays.asList(1.0, 2.0, 2.0, 3.0),
                Arrays.asList(1.0, 2.5, 2.5, 4.0)), 1e-12);
        // A single point has no variance, so the coefficient is NaN rather than an exception.
        assertTrue(Double.isNaN(CorrelationType.ofLists("PEARSON", Arrays.asList(1.0), Arrays.asList(2.0))));
        // the multi form matches names loosely and correlates the selected series with each
        assertEquals(Arrays.asList(1.0, -1.0), CorrelationType.getMultiCoefficientByName("kendal", 0,
                Arrays.asList(Arrays.asList(1.0, 2.0, 3.0), Arrays.asList(3.0, 2.0, 1.0))));
    }
}
