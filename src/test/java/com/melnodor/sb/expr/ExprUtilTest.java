/*
 * Checks that ExprUtil parses text into unbound expressions and that getStringRep prints them back
 * as text. It also checks how integer literals become int or long constants and where syntax
 * errors are located. rep wraps the text in a LocatedString, parses it and prints it again.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.util.LocatedString;

import org.junit.Test;

/**
 * Text to unbound expressions and literals, and the way back to text.
 */
public class ExprUtilTest {

    private static String rep(String text) throws ExprException {
        return ExprUtil.parseUnbound(LocatedString.wrap(text)).getStringRep();
    }

    @Test
    public void unboundTreesPrintAsParsed() throws Exception {
        // Printing normalises spacing and keeps the parentheses that precedence needs, as in (a +
        // b) * c and a - (b - c).
        assertEquals("a + b * c", rep("a+b*c"));
        assertEquals("(a + b) * c", rep("(a + b) * c"));
        assertEquals("a - (b - c)", rep("a - (b - c)"));
        assertEquals("if x then f(y, [1, 2]) else z.w[0]", rep("if x then f(y, [1,2]) else z.w[0]"));
        // between prints inside parentheses, with its and upper-cased.
        assertEquals("(x between 1 AND 2)", rep("x between 1 and 2"));
        assertTrue(ExprUtil.parseUnbound(LocatedString.wrap("a.*")).isStarExpr());
        // The optional parser returns null for blank text.
        assertEquals(null, ExprUtil.parseUnboundOptional(LocatedString.wrap("  ")));
    }

    @Test
    public void integerLiterals() throws Exception {
        // The int range ends at 2147483647 and -2147483648; one more, 2147483648, becomes a long.
        assertEquals(2147483647, ((CIntValue) ExprUtil.makeIntOrLong(LocatedString.wrap("2147483647"))).getValue());
        assertEquals(-2147483648, ((CIntValue) ExprUtil.makeIntOrLong(LocatedString.wrap("-2147483648"))).getValue());
        assertEquals(2147483648L, ((CLongValue) ExprUtil.makeIntOrLong(LocatedString.wrap("2147483648"))).getValue());
        // Hex and binary prefixes are read, and an L suffix makes a long even of 5.
        assertEquals(16, ((CIntValue) ExprUtil.makeIntOrLong(LocatedString.wrap("0x10"))).getValue());
        assertEquals(5L, ((CLongValue) ExprUtil.makeIntOrLong(LocatedString.wrap("0b101L"))).getValue());
        try {
            // A value beyond the long range is refused.
            ExprUtil.makeIntOrLong(LocatedString.wrap("99999999999999999999"));
            fail();
        } catch (ExprException expected) {
        }
    }

    @Test
    public void syntaxErrorIsLocated() {
        try {
            ExprUtil.parseUnbound(LocatedString.wrap("a +\n  * )"));
            fail();
        } catch (ExprException e) {
            assertEquals(2, e.getLocation().getLineNumber());
            assertEquals(5, e.getLocation().getColumnNumber());
        }
    }
}
