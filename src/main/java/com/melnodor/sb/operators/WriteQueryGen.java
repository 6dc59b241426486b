/*
 * Writes one table row per input tuple through a PrimaryKeyUpdater cursor. setupGenQuery must run
 * first to put the cursor in write mode and keep it. genQuery then fills the cursor's blocks for
 * the found, not-found or unconditional case, adds the cursor to the input method and finishes its
 * setup. Each write block evaluates the values with the table's update metadata appended, then
 * calls the outputs.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.RowPopulator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates a query operator that writes a row of a table for each input tuple: the row of the
 * input's primary key is looked up with a {@link PrimaryKeyUpdater}, and the insert or update
 * values are written in the cases the write type and the write fail mode choose. The outputs
 * follow each write (after the cursor is released), with the table's fields holding the new row.
 */
public class WriteQueryGen extends QueryGenerator {
    private final TableWriteTypecheckInfo ti;
    private PrimaryKeyUpdater cursor;

    public WriteQueryGen(TableWriteTypecheckInfo typecheckInfo) {
        ti = typecheckInfo;
    }

    @Override
    protected void setupGenQuery(QueryCursor cursor) {
        // The cursor is switched to write mode before it is kept, and the cast requires a
        // PrimaryKeyUpdater.
        cursor.setWriteCursor();
        this.cursor = (PrimaryKeyUpdater) cursor;
    }

    @Override
    protected void genQuery(GenerationContext inputGenCtxt, CExpr limit) {
        boolean insert = ti.getWriteType() == WriteType.INSERT;
        // An insert writes when the key is not found and an update writes when it is found; the
        // fail mode decides what happens in the other case.
        PrimaryKeyUpdater.Case writeCase = insert ? PrimaryKeyUpdater.Case.NOT_FOUND : PrimaryKeyUpdater.Case.FOUND;
        PrimaryKeyUpdater.Case otherCase = insert ? PrimaryKeyUpdater.Case.FOUND : PrimaryKeyUpdater.Case.NOT_FOUND;
        WriteFailMode failMode = ti.getWriteFailMode();
        // FORCE writes the insert values whether or not the row exists, for either write type.
        if (failMode == WriteFailMode.FORCE) {
            write(inputGenCtxt, PrimaryKeyUpdater.Case.UNCONDITIONAL, ti.getInsertValues());
        } else {
            write(inputGenCtxt, writeCase, insert ? ti.getInsertValues() : ti.getUpdateValues());
            // An insert that finds the row updates it, and an update that finds no row inserts
            // one.
            if (failMode == WriteFailMode.UPDATE && insert) {
                write(inputGenCtxt, otherCase, ti.getUpdateValues());
            } else if (failMode == WriteFailMode.INSERT && !insert) {
                write(inputGenCtxt, otherCase, ti.getInsertValues());
            } else if (failMode == WriteFailMode.OUTPUT_NO_MATCH) {
                // OUTPUT_NO_MATCH writes nothing in the other case. The cursor is unregistered
                // there, and the outputs see the found row, or a cleared one.
                GenerationContext genCtxt = inputGenCtxt.push(cursor.getBlockForCase(otherCase));
                cursor.genUnregisterCursor(otherCase);
                defineFoundRow(genCtxt);
                callOutputs(genCtxt, ti.getOutputExprs());
            }
        }
        // The cursor goes into the method of input 0 after all its case blocks are filled, and
        // finishSetup comes last.
        GenerationContext methodContext = newGenerationContext(0);
        if (limit != null) {
            cursor.setLimit(limit);
        }
        methodContext.add(cursor);
        cursor.finishSetup(getCursorContext());
    }

    /**
     * Defines the table's fields and its old tuple as the row found (a cleared row if none).
     */
    private void defineFoundRow(GenerationContext genCtxt) {
        cursor.defineFields(genCtxt, 2);
        tc.defineFieldValues(tc.getPlannableTable().getOldTupleItem(), cursor.rowValue(), genCtxt);
    }

    /**
     * Writes the values (and the table's metadata updates) in the block of the case, then outputs.
     */
    private void write(GenerationContext inputGenCtxt, PrimaryKeyUpdater.Case matchCase,
            NamedSimpleExprBindings values) {
        if (values == null) {
            // A mode that needs values the typecheck did not give fails generation with the
            // operator's explanation.
            throw new IllegalStateException(ti.getExplanation() + ": no values to write");
        }
        GenerationContext genCtxt = inputGenCtxt.push(cursor.getBlockForCase(matchCase));
        // Only the found case defines the existing row; the other cases write without it.
        if (matchCase == PrimaryKeyUpdater.Case.FOUND) {
            defineFoundRow(genCtxt);
        }
        List<NamedSimpleExprBinding> all = new ArrayList<NamedSimpleExprBinding>(values.getBindings());
        // The table's metadata update is written together with the row's values.
        all.add(QueryMetaData.getMetaDataForUpdate(tc, 1));
        RowPopulator pop = tc.createRowPopulator(new NamedSimpleExprBindings(all.toArray(new NamedSimpleExprBinding[0])));
        GenerationContext written = cursor.genUpdate(genCtxt, matchCase, pop);
        // Outputs run in the block genUpdate returns, after the write.
        callOutputs(written, ti.getOutputExprs());
    }
}
