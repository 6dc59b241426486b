/*
 * Checks the code-generation expression builders in Op and BinaryOp by running what they produce.
 * eval unparses an Expr to Java source with Janino's Unparser, compiles it with an
 * ExpressionEvaluator as a function of two int parameters a and b, and calls it, so tree grouping,
 * operator choice and operand order all show up in the numbers. Other tests look at the builder
 * results directly: the static type each node reports, the shortcuts the builders take for
 * constant booleans and double negation, and BinaryOpCalculator's interpreted arithmetic.
 */
package com.melnodor.sb.codegen.cg.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;

import java.io.StringWriter;

import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Unparser;
import org.junit.Test;

/**
 * The Java source that the operator builders produce, compiled with Janino and run on values.
 */
public class OpTest {

    /**
     * The variable names a and b must match the parameter names eval declares, because the
     * unparsed source refers to them by name.
     */
    private final VarDecl a = new VarDecl(Type.INT, "a");
    private final VarDecl b = new VarDecl(Type.INT, "b");

    /** The expression as Java source, compiled as a function of the ints a and b, applied to them. */
    private static Object eval(Expr expr, Class<?> type, int a, int b) throws Exception {
        StringWriter source = new StringWriter();
        Unparser unparser = new Unparser(source);
        // createRValue turns the expression into a Janino atom, which the unparser writes as Java
        // source text.
        unparser.unparseAtom(expr.createRValue(new OptimizationContext("test")));
        // Closing ends the unparser's output before the text is read from the StringWriter.
        unparser.close();
        ExpressionEvaluator ee = new ExpressionEvaluator();
        ee.setParameters(new String[] { "a", "b" }, new Class[] { int.class, int.class });
        // The declared type has to fit the result: boolean.class for comparisons, long.class for
        // the shifted long, String.class for concatenation.
        ee.setExpressionType(type);
        ee.cook(source.toString());
        // The ints are passed boxed, in the same order as the parameter names a, b.
        return ee.evaluate(new Object[] { a, b });
    }

    @Test
    public void arithmeticKeepsTheTreeGrouping() throws Exception {
        // a - (b + 1), (a + b) * 2 % 7, a / b, -(a - b)
        assertEquals(3, eval(Op.SUBSTRACT(a, Op.ADD(b, CG.literal(1))), int.class, 7, 3));
        // (7 + 3) * 2 % 7 = 20 % 7 = 6.
        assertEquals(6, eval(Op.MOD(Op.MULTIPLY(Op.ADD(a, b), CG.literal(2)), CG.literal(7)), int.class, 7, 3));
        // Integer division: 7 / 3 = 2.
        assertEquals(2, eval(Op.DIVIDE(a, b), int.class, 7, 3));
        // -(7 - 3) = -4, so the minus applies to the whole difference.
        assertEquals(-4, eval(new Op.UMinus(Op.SUBSTRACT(a, b)), int.class, 7, 3));
        // SUM adds all three operands: 7 + (-3) + 0 = 4.
        assertEquals(4, eval(Op.SUM(a, new Op.UMinus(b), CG.literal(0)), int.class, 7, 3));
        assertEquals("x7", eval(Op.ADD(CG.inlinedLiteral("x"), a), String.class, 7, 3));
        // the long packing of BitOpsGen: (a << 32 | b) >>> 32 is a again
        Expr packed = Op.BIT_OR(new Op.LShift(a.cast(long.class), CG.literal(32)), b);
        // Shifting right by 32 without sign drops the lower half with b, leaving 7.
        assertEquals(7L, eval(Op.UNSIGNED_RSHIFT(packed, CG.literal(32)), long.class, 7, 3));
        assertEquals(7, eval(Op.MATHMAX(a, b), int.class, 7, 3));
        // the types follow Java: byte ^ byte is an int, "x" + int a String
        VarDecl x = new VarDecl(Type.BYTE, "x");
        // Java promotes byte operands of a bitwise operator to int, and the node reports that
        // type.
        assertEquals(Type.INT, Op.BIT_XOR(x, x).getType());
        assertEquals(Type.LONG, Op.ADD(a, a.cast(long.class)).getType());
        assertEquals(Type.STRING, Op.ADD(CG.inlinedLiteral("x"), a).getType());
    }

    @Test
    public void comparisonsAndLogic() throws Exception {
        // Holds when 0 <= a < b: true for (2, 3), false for (3, 3) because 3 < 3 fails.
        Expr between = Op.AND(Op.GTE(a, CG.literal(0)), Op.LT(a, b));
        assertEquals(true, eval(between, boolean.class, 2, 3));
        assertEquals(false, eval(between, boolean.class, 3, 3));
        // With (5, 1) a is not 0 but b > 0, so true; with (5, -1) both sides fail.
        assertEquals(true, eval(Op.OR(Op.EQ_0(a), Op.GT_0(b)), boolean.class, 5, 1));
        assertEquals(false, eval(Op.OR(Op.EQ_0(a), Op.GT_0(b)), boolean.class, 5, -1));
        // 9 <= 3 is false, so the ternary yields b, which is 3.
        assertEquals(3, eval(Op.TERNARY(Op.LTE(a, b), a, b), int.class, 9, 3));
        assertEquals(true, eval(Op.NOT(Op.EQ(a, b)), boolean.class, 1, 2));
        // BinaryOp.getInstance maps the operator text
        assertEquals(false, eval(BinaryOp.getInstance("<=>", a, b), boolean.class, 1, 2));
        // Operands keep the argument order, so this is b - a = 1 - 3 = -2.
        assertEquals(-2, eval(BinaryOp.getInstance("-", b, a), int.class, 3, 1));
    }

    @Test
    public void trivialCasesAreFolded() {
        // The folding cases return existing instances, so assertSame checks identity, not just an
        // equal result.
        Expr cond = Op.LT(a, b);
        assertSame(CG.BOOL_FALSE, Op.AND(CG.BOOL_FALSE, cond));
        assertSame(cond, Op.AND(CG.BOOL_TRUE, cond));
        assertSame(CG.BOOL_TRUE, Op.OR(CG.BOOL_TRUE, cond));
        assertSame(cond, Op.OR(cond, CG.BOOL_FALSE));
        assertSame(cond, Op.NOT(Op.NOT(cond)));
        assertSame(CG.BOOL_FALSE, Op.NOT(CG.BOOL_TRUE));
        // A negated equality becomes a NotEqual node rather than a NOT around an Equal.
        assertTrue(Op.NOT(Op.EQ(a, b)) instanceof Op.NotEqual);
        assertSame(a, Op.TERNARY(CG.BOOL_TRUE, a, b));
    }

    @Test
    public void interpretedArithmeticFollowsJava() {
        // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE, as int addition does in Java.
        assertEquals(Integer.MIN_VALUE,
                Op.BinaryOpCalculator.calculate("+", Integer.MAX_VALUE, Type.INT, 1, Type.INT));
        // An int times a long is computed as a long: 3 * 1000000000 = 3000000000, which no int
        // could hold.
        assertEquals(3000000000L, Op.BinaryOpCalculator.calculate("*", 3, Type.INT, 1000000000L, Type.LONG));
        // With a double operand the division is floating point, 5 / 2.0 = 2.5, while the int pair
        // below truncates to 2.
        assertEquals(2.5, Op.BinaryOpCalculator.calculate("/", 5, Type.INT, 2.0, Type.DOUBLE));
        assertEquals(2, Op.BinaryOpCalculator.calculate("/", 5, Type.INT, 2, Type.INT));
        // A String operand makes + a concatenation: "a" + 1 = "a1".
        assertEquals("a1", Op.BinaryOpCalculator.calculate("+", "a", Type.STRING, 1, Type.INT));
    }
}
