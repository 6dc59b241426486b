/*
 * Generates code for a cursor that fetches a single row by primary key and routes control into
 * match, no-match or unconditional blocks. The constructor emits the lookup: a reusable key row is
 * filled, the table's primary lookup runs, an optional predicate decides valueWasFound, and a
 * cleared pooled row stands in when nothing matched. Callers add statements per case through
 * getBlockForCase, genUpdate and genUnregisterCursor. finishSetup fills the cursor register and
 * unregister calls and, in aggregate mode, feeds the row to a generated accumulator, so
 * setAggregateCursor must come before finishSetup, which assigns aggResult.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;

public class PrimaryKeyUpdater extends QueryCursor {

    /**
     * Chooses where genUpdate and genUnregisterCursor place code: FOUND the match block, NOT_FOUND
     * the no-match block, UNCONDITIONAL the try block, and NEVER a fresh block that
     * getBlockForCase does not attach anywhere.
     */
    public enum Case {
        FOUND, NOT_FOUND, UNCONDITIONAL, NEVER
    }

    /**
     * Lock cursor field on the containing class; it is registered at the start of the try block
     * and unregistered in the finally block.
     */
    private final FieldDecl cursorDecl;
    private final Block cursorRegisterBlock;
    private final Block cursorUnregisterBlock;
    private final FieldDecl keyDecl;
    private final VarDecl foundValue;
    private final VarDecl valueWasFoundDecl;
    private final VarDecl rowToReturnToRowPool;
    /**
     * Key field values computed once by keyPop; genUpdate reuses them so the new row's key is not
     * computed again.
     */
    private final CValue[] keyValues;
    private final Expr objRef;
    /**
     * Declared by setAggregateCursor; it holds the aggregate result that rowValue returns in
     * aggregate mode.
     */
    private VarDecl aggResult;

    // Looks up the row by primary key, applies the optional predicate, and
    // branches into the match or no-match block
    protected PrimaryKeyUpdater(TableConsumerGen tc, CursorContext cursorCtxt,
            RowPopulator keyPop, CExpr predicate) {
        super(tc, cursorCtxt);

        // Fields are added to the containing class and reached through objRef, which
        // PreparedQueryGen sets to the DataPackage when the query is shared, so that state is kept
        // per table.
        objRef = cursorCtxt.getObjectRef();
        cursorDecl = cursorCtxt
                .getContainingClass()
                .addField(
                        RuntimeCursor.class,
                        null,
                        b -> b.withDefault(new StaticMethodCall(
                                SynchronizedMaterializationManager.class,
                                "createLockCursor")));

        getRowNumber().reset(tryBlock(), cursorCtxt);

        // The register and unregister blocks are inserted empty and filled later by finishSetup;
        // because the same block objects are placed, the calls added later appear wherever these
        // blocks were put.
        cursorRegisterBlock = new Block();
        tryBlock().add(cursorRegisterBlock);

        cursorUnregisterBlock = new Block();
        finallyBlock().add(cursorUnregisterBlock);

        Type rowType = tc.getRowType();
        keyDecl = cursorCtxt.getContainingClass().addField(rowType, null);
        // The key row is taken from the pool only while the field is still null, so later runs
        // reuse it.
        assignIfNull(tryBlock(), keyDecl.ref(objRef), tc.newRowFromPool());
        GenerationContext genCtxt = cursorCtxt.getEnvironment().push(
                tryBlock());
        keyValues = keyPop.populate(genCtxt, keyDecl.ref(objRef));
        // Try to find a matching row
        rowToReturnToRowPool = tryBlock()._let(rowType, "rowToReturnToRowPool")
                ._eq_(CG.Null);
        tc.returnRowToPool(afterBlock(), rowToReturnToRowPool);
        foundValue = tryBlock()
                ._let(rowType, "foundValue")
                ._eq_(tc
                        .callGetPrimary(keyDecl.ref(objRef),
                                cursorCtxt.getQueryScope())
                        .cast(rowType));
        valueWasFoundDecl = tryBlock()
                ._let(boolean.class, "valueWasFound")
                ._final()
                .toVar();
        // Without a predicate any non-null lookup counts as found; with one, a row that fails the
        // predicate counts as not found and takes the no-match path.
        if (predicate == null) {
            tryBlock().add(valueWasFoundDecl.assign(foundValue.isNotNull()));
        } else {
            tryBlock()
                    ._if(foundValue.isNotNull(),
                            hasRowBlock -> {
                                GenerationContext predGenCtxt = genCtxt
                                        .push(hasRowBlock);
                                defineFields(predGenCtxt, 4);
                                Expr predTrue = predicate.calculate(
                                        predGenCtxt).asBool(false);
                                hasRowBlock.add(valueWasFoundDecl
                                        .assign(predTrue));
                            })
                    ._else(valueWasFoundDecl.assign(CG.BOOL_FALSE));
        }
        // If no value was found, take a fresh row from the pool, clear it and
        // use it both as foundValue and as the row to return to the pool
        tryBlock()._if(Op.NOT(valueWasFoundDecl),
                foundValue.assign(tc.newRowFromPool()),
                new Comment("between assignments"),
                rowToReturnToRowPool.assign(foundValue), foundValue.call("clear"));

        tryBlock()._if(valueWasFoundDecl, matchBlock())._else(noMatchBlock());
    }

    private void assignIfNull(IStmtContainer block, VarDecl field, Expr init) {
        // Emits "if (field == null) field = init;".
        block._if(field.isNull(), initBlock -> initBlock.add(field.assign(init)));
    }

    @Override
    public void setDeleteCursor() {
        // In the match block, deletes the row by its key and marks the found row for return to the
        // pool in afterBlock.
        super.setDeleteCursor();
        Block removeBlock = new Block();
        removeBlock.add(tc.callDelete(keyDecl.ref(objRef), ctxt.getQueryScope()));
        removeBlock.add(rowToReturnToRowPool.assign(foundValue));
        matchBlock().add(removeBlock);
    }

    public void genUnregisterCursor(PrimaryKeyUpdater.Case matchCase) {
        // Places the unregister block in the chosen case's block as well as in the finally block.
        getBlockForCase(matchCase).add(cursorUnregisterBlock);
    }

    @Override
    public void finishSetup(CursorContext ctxt) {
        // isWriteCursor decides whether the lock cursor is registered and unregistered as a write
        // cursor.
        cursorRegisterBlock.add(tc.callRegisterCursor(isWriteCursor(), cursorDecl.ref(ctxt.getObjectRef())));
        cursorUnregisterBlock.add(tc.callUnregisterCursor(isWriteCursor(), cursorDecl.ref(ctxt.getObjectRef())));
        super.finishSetup(ctxt);
        // In aggregate mode the match block clears the accumulator, feeds it the found row and
        // casts its only result into aggResult, which rowValue then returns.
        if (aggExprs != null) {
            ClassDecl containingClass = ctxt.getContainingClass();
            AggregateAccumulatorGen aag = new AggregateAccumulatorGen(containingClass, tc,
                    aggExprs, groupBy, resultSchema, args,
                    argsTupleItem, ctxt.isDTMTable());
            aag.generate();
            final Type aagType = aag.getType();

            FieldDecl aagInstance = containingClass.addField(aagType, null,
                    b -> b.withModifiers(ModifierBuilder::_public).withDefault(aagType.New()));
            GenerationContext genCtxt = ctxt.getEnvironment().push(matchBlock());
            // stash the query arguments for use in the match block
            args.stashArguments(ctxt.getContainingClass(), new This(), genCtxt);

            genCtxt.addAll(
                    aagInstance.call("clear"),
                    aagInstance.call("incr", foundValue),
                    this.aggResult.assign(aagInstance.call("getOnlyResult").cast(this.aggResult.getType())));
        }
    }

    /**
     * Generate the appropriate call based on the matchCase. If noMatch then do
     * insert, else do update.
     * 
     */
    public GenerationContext genUpdate(GenerationContext env,
            PrimaryKeyUpdater.Case matchCase, RowPopulator value) {
        // Statements go into a nested block inside the chosen case's block; the returned context
        // lets the caller add more code after the insert.
        GenerationContext genCtxt = env.push(getBlockForCase(matchCase));
        Block insertBlock = new Block();
        genCtxt.add(insertBlock);
        GenerationContext insertCtxt = genCtxt.push(insertBlock);

        defineMetaData(insertCtxt, 1, rowValue());
        VarDecl insertValue = insertCtxt._let(tc.getRowType(), "insertValue")._eq_(tc.newRowFromPool());
        CValue[] insertFieldValues = value.populateWithPreComputedKey(insertCtxt, insertValue, keyValues);
        // If a row was found it is passed to the insert as the existing row and then marked for
        // return to the pool; otherwise null is passed as the existing row.
        insertCtxt._if(valueWasFoundDecl,
                tc.callInsert(foundValue, insertValue),
                rowToReturnToRowPool.assign(foundValue))
                ._else(tc.callInsert(CG.Null, insertValue));

        defineMetaData(insertCtxt, 3, insertValue.ref());
        // The new field values and the old row are bound to the table's tuple item and its old
        // tuple item, so code emitted later into the returned context can refer to both.
        tc.defineFieldValues(tc.getPlannableTable(), insertFieldValues, insertCtxt);
        tc.defineFieldValues(tc.getPlannableTable().getOldTupleItem(), foundValue.ref(), insertCtxt);

        // The cursor is also unregistered at the end of the insert block.
        insertCtxt.add(cursorUnregisterBlock);
        return insertCtxt;
    }

    public Block getBlockForCase(PrimaryKeyUpdater.Case matchCase) {
        switch (matchCase) {
        case FOUND:
            return matchBlock();
        case NOT_FOUND:
            return noMatchBlock();
        case UNCONDITIONAL:
            return tryBlock();
        case NEVER:
            return new Block();
        default:
            throw new RuntimeException("Unhandled enum case " + matchCase);
        }
    }
    
    @Override
    public Expr rowValue() {
        // Gives the found row, or aggResult when aggregating; PreparedQueryGen binds its result
        // tuple to this value.
        return aggExprs == null ? foundValue : aggResult;
    }

    @Override
    public void setAggregateCursor(AggregateExpr[] aggExprs, CExpr[] groupBy, Schema resultSchema) {
        super.setAggregateCursor(aggExprs, groupBy, resultSchema);
        final Type resultType = DataClassCache.createSharedDataClass(resultSchema).getType();
        aggResult = matchBlock()._let(resultType, "aggResult").toVar();
    }
}
