/*
 * Emits code that replaces a cursor variable with a new instance of a ChainingCursor subclass
 * built around the cursor it held.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.qt.runtime.ChainingCursor;

public class ChainingCursorGen
{
    private ChainingCursorGen(){}

    public static void wrapCursor(Class<? extends ChainingCursor> cursor,
                                  IStmtContainer block,
                                  VarDecl cursorDecl,
                                  Expr... args)
    {
        // The current cursor always goes first and the extra arguments follow; two extras a and b
        // give the array {cursor, a, b}.
        Expr[] combined = new Expr[args.length+1];
        combined[0] = cursorDecl.ref();
        System.arraycopy(args, 0, combined, 1, args.length);

        // The constructor reads the old cursor before the assignment stores the wrapping cursor in
        // the same variable.
        block.add(cursorDecl.assign(new New(cursor, combined)));
    }

}
