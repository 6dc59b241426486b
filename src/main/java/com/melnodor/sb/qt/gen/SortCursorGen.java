/*
 * Builds a comparator class for a sort order over a table's row data class and hidden schema,
 * stores an instance in a field of the cursor's containing class, and later wraps cursors in
 * SortCursor using that field. The constructor must run before wrapCursor, since wrapCursor refers
 * to the field it adds.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.SortCursor;

import java.util.Comparator;

public class SortCursorGen {
    private final FieldDecl comparator;

    public SortCursorGen(TableConsumerGen tc, CursorContext ctxt, OrderDefinition order) {
        MainClassDecl mainClassDecl = ctxt.getContainingClass().getTopClassDecl().getMainClassDecl();
        final ComparatorGen cg = new ComparatorGen(mainClassDecl, tc.getRowDataClass(), tc.getPlannableTable().getHiddenSchema());
        final Type comparatorClass = cg.makeComparator(order);
        // When makeComparator returns null, a no-op comparator is stored instead of a new instance
        // of a generated class.
        this.comparator=new FieldDecl(Comparator.class, null, 0,
                comparatorClass==null ?
                        ComparatorGen.getNoopComparatorExpr() :
                        comparatorClass.New());
        ctxt.getContainingClass().add(comparator);
    }

    public void wrapCursor(CursorContext ctxt, GenerationContext genCtxt, VarDecl cursorDecl) {
        ChainingCursorGen.wrapCursor(SortCursor.class, genCtxt, cursorDecl, comparator.ref(ctxt.getObjectRef()));
    }
}
