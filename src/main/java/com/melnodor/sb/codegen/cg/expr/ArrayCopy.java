/*
 * Expresses a call to Util.arraycopy with source, source position, destination, destination
 * position and length in that order.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.util.Util;

public class ArrayCopy
        extends StaticMethodCall {
    public ArrayCopy(final Expr src, final Expr srcPos, final Expr dest,
                     final Expr destPos, final Expr length) {
        super(Util.class, "arraycopy", src, srcPos, dest, destPos, length);
    }
}
