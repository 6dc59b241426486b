package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.util.BitOps;

/**
 * Static method calls for inline code to
 * operate on bitsets, and to compress numbers.
 *
 * @see com.melnodor.sb.util.BitOps
 *
 */
public final class BitOpsGen {

    /**
     * A constant representing the value that indicates that an offset-length
     * pair specifies an invalid offset and length (equivalent to Java "null".)
     */
    public static final Expr NULL_OFFLEN = CG.literal(-1L);

    /**
     * Generate an expression that computes the number of <code>step</code>-sized steps required to cover
     * <code>size</code>.
     */
    public static Expr countStepsInSize(Expr step, Expr size) {
        // Ceiling division, valid for a positive step. For step 4 and size 10 this gives (10 + 4 -
        // 1) / 4 = 13 / 4 = 3, and a size of 0 gives 0.
        return Op.DIVIDE(Op.SUM(size, step, CG.literal(-1)), step);
    }

    /**
     * Round the given expression up to the next word boundary.
     *
     * @param i An expression.
     * @return An expression.
     */
    public static Expr roundToWord(Expr i) {
        // Adds 3 and then clears the two low bits, giving the next multiple of 4. For example 5
        // becomes 8 & ~3 = 8, 8 becomes 11 & ~3 = 8, and 0 stays 0.
        return Op.BIT_AND(Op.ADD(i, CG.literal(3)), CG.literal(~3));
    }

    /**
     * Integer expression to represent number of bytes required to hold <code>numBits</code>
     * bits.  This differs from {@link #roundToWord(Expr)} in that the input is
     * a number of bits, and not a number of bytes.
     *
     * @param numBits The number of bits to use.
     * @return An expression representing the number of bytes required.
     */
    public static Expr bytesRequiredForBits(Expr numBits) {
        // A bit occupies 1/8th of a byte
        return Op.DIVIDE(Op.ADD(numBits, CG.literal(7)), CG.literal(8));
    }

    /* Test a bit in the set */
    public static Expr testBit(Expr bytes, Expr off, Expr bitIndex) {
        return new StaticMethodCall(BitOps.class, "testBit", bytes, off, bitIndex);
    }

    public static Stmt setBit(Expr bytes, Expr off, VarDecl bitIndex /* @inout */) {
        return new StaticMethodCall(BitOps.class, "setBit", bytes, off, bitIndex);
    }

    /* Clear a bit in the set */
    public static Stmt unsetBit(Expr bytes, VarDecl off, VarDecl bitIndex /* @inout */) {
        return new StaticMethodCall(BitOps.class, "unsetBit", bytes, off, bitIndex);
    }

    /**
     * Code to pack an offset and length pair into a {@code long}.
     *
     * @param offset An offset expression of type {@code int}.
     * @param length A length expression of type {@code int}.
     *
     * @return An expression of type {@code long}.
     */
    public static Expr makeOffLen(Expr offset, Expr length) {
        // Offset goes in the high 32 bits and length in the low 32. The offset is widened to long
        // before the shift because a Java int shift by 32 would shift by 0. For example, offset 2
        // and length 5 pack to 0x0000000200000005.
        return Op.BIT_OR(new Op.LShift(offset.cast(long.class), CG.literal(32)), length);
    }

    /**
     * Code to unpack the offset from a {@code long} representing a packed offset/length
     * pair.
     *
     * @param offLen An expression representing a packed offset/length pair.
     * @return An expression of {@code int}.
     */
    public static Expr offsetFromOffLen(Expr offLen) {
        // The unsigned shift brings the high word down without sign extension, and the int cast
        // then keeps exactly those 32 offset bits.
        return Op.UNSIGNED_RSHIFT(offLen, CG.literal(32)).cast(int.class);
    }

    /**
     * Code to unpack the length from a {@code long} representing a packed offset/length
     * pair.
     *
     * @param offLen An expression representing a packed offset/length pair.
     * @return An expression of {@code int}.
     */
    public static Expr lengthFromOffLen(Expr offLen) {
        // The narrowing cast keeps only the low 32 bits, which hold the length.
        return offLen.cast(int.class);
    }

    /**
     * Code to generate an expression which determines whether the given packed offset/length {@code long}
     * represents null.
     *
     * @param offLen An offset-length pair.
     * @return An expression of {@code boolean}.
     *
     */
    public static Expr isOffLenNull(Expr offLen) {
        // NULL_OFFLEN has all 64 bits set, so it is the one packed value tested as null. Unpacking
        // it would give -1 for both offset and length.
        return Op.EQ(NULL_OFFLEN, offLen);
    }

    public static Expr encodeDouble(Expr d) {
        return new StaticMethodCall(BitOps.class, "encodeDouble", d);
    }

    public static Expr decodeDouble(Expr encoded) {
        return new StaticMethodCall(BitOps.class, "decodeDouble", encoded);
    }

    public static Expr encodeInt(Expr i) {
        return new StaticMethodCall(BitOps.class, "encodeInt", i);
    }

    public static Expr decodeInt(Expr encoded) {
        return new StaticMethodCall(BitOps.class, "decodeInt", encoded);
    }

    public static Expr encodeLong(Expr l) {
        return new StaticMethodCall(BitOps.class, "encodeLong", l);
    }

    public static Expr decodeLong(Expr encoded) {
        return new StaticMethodCall(BitOps.class, "decodeLong", encoded);
    }

}
