/*
 * Sets up grouping and aggregation over a cursor in generated code. The constructor generates the
 * accumulator inner class for the aggregates and grouping expressions, then adds a public field on
 * the containing class holding one instance of it. wrapCursor later emits code that stashes the
 * method arguments on the object and replaces the cursor variable with an AggregateCursor wrapping
 * the old cursor and that accumulator. The accumulator's generated code reads the arguments back
 * from that stash.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.AggregateCursor;

import java.lang.reflect.Modifier;

public class AggregateCursorGen
{
    private final CMethodArguments args;
    private final FieldDecl aggregateAccumulator;

    public AggregateCursorGen(final TableConsumerGen tc,
                              CursorContext         ctxt,
                              AggregateExpr[]     aggExprs,
                              CExpr[]             groupBy,
                              Schema                resultSchema,
                              CMethodArguments      args,
                              TupleItem             argsTupleItem)
    {
        this.args = args;

        ClassDecl containingClass = ctxt.getContainingClass();

        AggregateAccumulatorGen aag =
            new AggregateAccumulatorGen(containingClass,
                                        tc,
                                        aggExprs,
                                        groupBy,
                                        resultSchema,
                                        args,
                                        argsTupleItem,
                                        ctxt.isDTMTable());
        aag.generate();

        Type aagType = aag.getType();
        // The field is initialized with a new instance, so each containing object holds one
        // accumulator.
        aggregateAccumulator = new FieldDecl(aagType,
                                             null,
                                             Modifier.PUBLIC,
                                             aagType.New());
        containingClass.add(aggregateAccumulator);

    }

    public void wrapCursor(CursorContext ctxt,
                           GenerationContext genCtxt,
                           VarDecl cursorDecl)
    {
        // The stash is emitted before the wrap, so the arguments are stored on the object that the
        // accumulator reads them back from.
        args.stashArguments(ctxt.getContainingClass(), ctxt.getObjectRef(), genCtxt);

        // The accumulator is passed as a reference to the field through the context's object
        // reference.
        ChainingCursorGen.wrapCursor(AggregateCursor.class,
                                 genCtxt,
                                  cursorDecl,
                                  aggregateAccumulator.ref(ctxt.getObjectRef()));
    }
}
