/*
 * Emits code that reads and writes typed values through a ByteBuffer expression by building method
 * calls on it. Primitives use the absolute get/put forms that take an offset. Bulk copies first
 * set the buffer's position and then use the relative array get/put. Generated code therefore
 * moves that buffer's position as a side effect.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

public class ByteBufferOpGenerator implements ByteOpGenerator {
    private final Expr buf;

    public ByteBufferOpGenerator(Expr buf) {
        this.buf = buf;
    }

    public Expr getPrimitive(Type type, Expr off) {
        return buf.call("get" + getTypeName(type), off);
    }

    private String getTypeName(Type type) {
        // Byte maps to an empty suffix because ByteBuffer's byte accessors are the plain get(int)
        // and put(int, byte).
        if (type.equals(Type.BYTE)) {
            return "";
        } else {
            String name = type.getName();
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
    }

    public void getArray(IStmtContainer block, Expr off, Expr out) {
        // The relative get reads from the current position, so position must be set before it
        // runs. It then fills all of out.
        block.add(buf.call("position", off));
        block.add(buf.call("get", out));
    }

    public void putPrimitive(Type type, IStmtContainer block, Expr off, Expr value) {
        block.add(buf.call("put" + getTypeName(type), off, value));
    }

    public void putArray(IStmtContainer block, Expr off, Expr value, Expr valueOff, Expr valueLen) {
        block.add(buf.call("position", off));
        block.add(buf.call("put", value, valueOff, valueLen));
    }

    public Expr getArray() {
        // ByteBuffer.array() and arrayOffset() work only for array-backed buffers; otherwise they
        // throw at runtime.
        return buf.call("array");
    }

    public Expr getArrayOffset() {
        return buf.call("arrayOffset");
    }
}
