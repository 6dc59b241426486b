/*
 * Checks the type rules of expressions at several levels. Coercer rates the cost of converting one
 * type to another and finds the common type of two types. ExprContext gives types to parsed
 * expressions over a set of input fields, and simplify folds constants. The standard operator and
 * function tables choose among overloads and report failures with their location. tuple builds a
 * one-field tuple type so the field name and type can be varied separately.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.TextLocation;

import org.junit.Test;

/**
 * The type rules of expressions: implicit widening, common types, and the types bound
 * expressions get.
 */
public class TypeRulesTest {

    /**
     * The rate that rateCoercion returns for a conversion that is not allowed.
     */
    private static final long NO = Long.MAX_VALUE;

    private static CTupleType tuple(String name, CompleteDataType t) {
        return CTupleType.forSchema(new Schema(null, new Schema.Field[] { new Schema.Field(name, t) }));
    }

    @Test
    public void wideningAndCommonTypes() {
        // A lower rate is preferred, so int to long beats int to double; narrowing long to int and
        // int to string are not allowed, while null converts to any type, timestamp included.
        assertTrue(Coercer.rateCoercion(CType.INT, CType.LONG) < Coercer.rateCoercion(CType.INT, CType.DOUBLE));
        assertEquals(NO, Coercer.rateCoercion(CType.LONG, CType.INT));
        assertEquals(NO, Coercer.rateCoercion(CType.INT, CType.STRING));
        assertTrue(Coercer.canCoerce(CType.NULL, CType.TIMESTAMP));

        // findSuperType gives the wider of two types, maps a null type to the other one, and
        // returns null when there is no common type.
        assertEquals(CType.LONG, Coercer.findSuperType(CType.INT, CType.LONG));
        assertEquals(CType.DOUBLE, Coercer.findSuperType(CType.DOUBLE, CType.LONG));
        assertEquals(CType.STRING, Coercer.findSuperType(CType.NULL, CType.STRING));
        assertNull(Coercer.findSuperType(CType.INT, CType.STRING));
        assertNull(Coercer.findSuperType(CType.BOOL, CType.TIMESTAMP));

        CListType ints = CListType.forType(CType.INT);
        // Lists widen element by element, so list(int) and list(double) meet at list(double), but
        // a list and a scalar have none; forType gives equal types for equal elements.
        assertEquals(CListType.forType(CType.DOUBLE), Coercer.findSuperType(ints, CListType.forType(CType.DOUBLE)));
        assertNull(Coercer.findSuperType(ints, CType.INT));
        assertEquals(ints, CListType.forType(CType.INT));

        // Tuples convert field by field only when names match: a int to a long is allowed, but
        // renaming to b or narrowing long to int is not.
        CTupleType aInt = tuple("a", CompleteDataType.forInt());
        assertTrue(Coercer.canCoerce(aInt, tuple("a", CompleteDataType.forLong())));
        assertEquals(NO, Coercer.rateCoercion(aInt, tuple("b", CompleteDataType.forLong())));
        assertEquals(NO, Coercer.rateCoercion(tuple("a", CompleteDataType.forLong()), aInt));
    }

    @Test
    public void boundExpressionsGetTheirTypes() throws Exception {
        ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
        // Fields i, l and s can be named bare or through the prefix input, as input.l shows.
        ctxt.addFieldReferences(new TupleHandle("in"), new Schema(null, new Schema.Field[] {
                new Schema.Field("i", CompleteDataType.forInt()),
                new Schema.Field("l", CompleteDataType.forLong()),
                new Schema.Field("s", CompleteDataType.forString()) }), "input");

        // int + long widens to long, and both branches of the if meet at long.
        assertEquals(CType.LONG, ctxt.parse("i + l").getType());
        assertEquals(CType.LONG, ctxt.parse("if i > 0 then i else input.l").getType());
        // Comparing with null is typed bool.
        assertEquals(CType.BOOL, ctxt.parse("s == null").getType());
        // Division is double even for int and long.
        assertEquals(CType.DOUBLE, ctxt.parse("i / l").getType());
        try {
            // The location given with the text carries the file name into the error.
            ctxt.parse(LocatedString.wrap("i * s", new Location("f.sbapp")));
            fail("int * string must be refused");
        } catch (ExprException e) {
            assertEquals("f.sbapp", e.getLocation().getFileName());
        }
        try {
            // Indexing a string is refused with a message naming non-list.
            ctxt.parse("s[0]");
            fail("only lists and blobs have elements");
        } catch (ExprException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("non-list"));
        }
        try {
            // An unknown name raises MissingVariableException.
            ctxt.parse("nosuchfield + 1");
            fail();
        } catch (ExprContext.MissingVariableException expected) {
        }
    }

    @Test
    public void constantsFoldToLiterals() throws Exception {
        ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
        // simplify folds the constants: 2 * 3L = 6L, plus 1 gives 7L, a long literal.
        AggregateExpr e = ctxt.parse("1 + 2 * 3L").simplify();
        assertTrue(e.isLiteral());
        assertEquals(7L, e.getStaticValue());
        assertEquals(CType.LONG, e.getType());
    }

    @Test
    public void opTableLookup() throws Exception {
        ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
        Location loc = new TextLocation("f.sbapp", 3, 7);
        // '+' (token 38) is both numeric plus and string concat: int + long picks the long plus
        CExpr plus = CStandardOps.get().find(loc, new ExprToken(38), ctxt,
                new AggregateExpr[] { CValue.literal(1), CValue.literal(2L) }, null);
        // With an int and a long literal the lookup picks the long overload, so the result is
        // long.
        assertEquals(CType.LONG, plus.getType());
        COpTable<String> functions = CStandardFunctions.get();
        // abs keeps its argument's type: int for -1, double for 1.5.
        assertEquals(CType.INT, functions.find(loc, "abs", ctxt, new AggregateExpr[] { CValue.literal(-1) }, null).getType());
        assertEquals(CType.DOUBLE, functions.find(loc, "abs", ctxt, new AggregateExpr[] { CValue.literal(1.5) }, null).getType());
        try {
            // A wrong argument count is reported at the location passed to find.
            functions.find(loc, "abs", ctxt, new AggregateExpr[] { CValue.literal(1), CValue.literal(1) }, null);
            fail("abs takes one argument");
        } catch (ExprException e) {
            assertEquals(loc, e.getLocation());
        }
        try {
            // A null literal converts equally well to each of the three numeric overloads, so no
            // best match exists and the lookup fails.
            functions.find(loc, "abs", ctxt, new AggregateExpr[] { CValue.NULL }, null);
            fail("abs(null) matches int, long and double equally");
        } catch (ExprException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ambiguous: 3 overloads"));
        }
        try {
            ctxt.parse(LocatedString.wrap("1 + nosuchfunction(2)", new Location("f.sbapp")));
            fail();
        } catch (ExprException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchfunction"));
            assertEquals("f.sbapp", e.getLocation().getFileName());
            assertEquals(1, e.getLocation().getLineNumber());
            assertEquals(5, e.getLocation().getColumnNumber());
        }
    }
}
