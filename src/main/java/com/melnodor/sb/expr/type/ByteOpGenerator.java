package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

/**
 * An abstraction for dealing with generation of accessors for a data type
 * stored in some sort of byte buffer. Allows generic routines that can operate
 * on ByteBuffer or byte[] to be written.
 */
public interface ByteOpGenerator {
	
    /**
     * Return an expression that retrieves an value of the specified type at
     * the specified offset.
     * 
     * @param type the desired type, must be one of: byte, short, char,
     *             int, long, float, double.
     * @param off the expression for the offset.
     */
    Expr getPrimitive(Type type, Expr off);

    /**
     * Return an expression for the array backing this core
     */
    Expr getArray();

    /**
     * Return an expression for the offset for this core
     */
    Expr getArrayOffset();
    
    /**
     * Copy bytes from this underlying byte buffer to the indicated array.
     * 
     */
    void getArray(IStmtContainer block, Expr off, Expr out);
    
    /**
     * Add the appropriate method calls to put the specified value at the
     * specified offset within the underlying buffer
     * 
     * @param type the type of the value to put, must be one of: byte, short,
     *             char, int, long, float, double.
     * @param block the block to add calls to.
     * @param off the expression for the offset.
     * @param value the expression for the value to put.
     */
    void putPrimitive(Type type, IStmtContainer block, Expr off, Expr value);

    /**
     * Adds calls that copy valueLen bytes of value, starting at valueOff, into the underlying
     * buffer at offset off.
     */
    void putArray(IStmtContainer block, Expr off, Expr value, Expr valueOff, Expr valueLen);

}
