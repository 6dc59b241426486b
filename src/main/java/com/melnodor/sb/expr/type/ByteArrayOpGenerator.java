/*
 * Generates code that reads and writes typed values in a byte[] that is itself an expression in
 * the generated program. A single byte is indexed directly. Any other primitive becomes a
 * get<Type>/put<Type> call on the helper expression, passing the array and the offset. Bulk copies
 * become System.arraycopy statements. The reported array offset is the literal 0 because the array
 * is used from its start.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;

/**
 * A util to generate accessor calls for a data type stored in a byte buffer.
 */
public class ByteArrayOpGenerator implements ByteOpGenerator {
    private final Expr byteArrayUtils;
    private final Expr array;

    public ByteArrayOpGenerator(Expr byteArrayUtils, Expr array) {
        this.byteArrayUtils = byteArrayUtils;
        this.array = array;
    }

    public Expr getPrimitive(Type type, Expr off) {
        if (type.equals(Type.BYTE)) {
            return new Op.ArrayRef(array, off);
        } else {
            // The call name is built from the capitalised type name, so an int read at off becomes
            // byteArrayUtils.getInt(array, off).
            return byteArrayUtils.call("get" + getTypeName(type), array, off);
        }
    }

    public void putPrimitive(Type type, IStmtContainer block, Expr off, Expr value) {
        if (type.equals(Type.BYTE)) {
            block.add(new Op.ArrayRef(array, off).assign(value));
        } else {
            block.add(byteArrayUtils.call("put" + getTypeName(type), array, off, value));
        }
    }

    private String getTypeName(Type type) {
        String name = type.getName();
        // Turns a lower-case type name such as "int" into "Int". An empty name would make
        // charAt(0) throw.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public void getArray(IStmtContainer block, Expr off, Expr out) {
        // Copies exactly out.length bytes, starting at off in the backing array, into out from
        // index 0.
        block.add(new StaticMethodCall(System.class, "arraycopy", array, off, out, CG.literal(0), new Length(out)));
    }

    public void putArray(IStmtContainer block, Expr off, Expr value, Expr valueOff, Expr valueLen) {
        block.add(new StaticMethodCall(System.class, "arraycopy", value, valueOff, array, off, valueLen));
    }
    
    public Expr getArray() {
        return array;
    }

    public Expr getArrayOffset() {
        return CG.literal(0);
    }
}
