/*
 * Generates, for one query table, a listener class whose notifyTableDelta turns each table change
 * into a tuple of a delta stream and sends it on. The tuple layout follows the stream schema:
 * either a single "data" row field, or separate "old" and "new" row fields. The tuple passes
 * through a loop buffer, then the callback either enqueues it when the current thread does not
 * hold the parallel root's lock, or passes it through directly by a call added later as a forward
 * runnable. A listener instance is stored in a field, created and registered in the OPERATORS init
 * block, and unregistered in the shutdown block.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operators.LoopBufferGen;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Modifier;

public class DeltaStreamListenerGen
{
    private final QueryTableGen qt;
    private final Stream deltaStream;

    public DeltaStreamListenerGen(QueryTableGen queryTableGen, Stream deltaStream)
    {
        this.qt = queryTableGen;
        this.deltaStream = deltaStream;
    }

    public void generate()
    {
        ClassDecl moduleClass = this.qt.getGenerationContext().getContainingModule();
        InnerClassDecl listener = new InnerClassDecl(moduleClass, this.qt.createName("DeltaListener"), Modifier.PUBLIC);
        listener.addImplements(TableDeltaListener.class);
        moduleClass.add(listener);

        MethodDecl delta = MethodDecl.override(TableDeltaListener.class, "notifyTableDelta");
        listener.add(delta);
        // The overridden method's four arguments are taken by position: table, operation, old row
        // and new row.
        VarDecl table = delta.getArg(0);
        VarDecl operation = delta.getArg(1);
        VarDecl oldValue = delta.getArg(2);
        VarDecl newValue = delta.getArg(3);

        StreamGen gen = (StreamGen) AppGenUtil.getGen(this.deltaStream);
        GenerationContext genCtxt = new GenerationContext(delta, moduleClass);

        // These call-site arguments of the delta stream's method supply the data class used to
        // build the tuple; each builder returns a replacement that carries the filled instance.
        DataClassCache.DataClassMethodArguments args = (DataClassCache.DataClassMethodArguments) gen.getMethodDecl().createCallSite().getCallSiteArgument();
        
        // create the delta stream tuple
        Schema deltaSchema = this.deltaStream.getSchema();
        // The layout is chosen from the stream schema: a "data" field selects the single-row
        // layout, and anything else must have both "old" and "new".
        if (deltaSchema.hasField("data")) {
            // delta stream with a single data field (7_1 layout)
            args = createDeltaTuple_7_1(args, table, operation, oldValue, newValue, genCtxt);
        } else {
            // Checked only when assertions are enabled.
            assert (deltaSchema.hasField("new") && deltaSchema.hasField("old"));
            // fields of delta stream = {operation, tableModifyCount, old, new (with same type as table)}
            args = createDeltaTuple(args, table, operation, oldValue, newValue, genCtxt);
        }

        // Look up the module of the delta stream
        Type deltaStreamModuleType = 
        		gen.getAppGenerator().getItemGenCtxt().getContainingModule().getType();
        StreamGen.QueueGen queueGen = createDeltaStreamQueue();
        LoopBufferGen.LoopBufferCallbackGen callbackGen = new DeltaStreamLoopBufferCallbackGen(gen, deltaStreamModuleType, queueGen);
        // The loop buffer is named "DeltaStream_" plus the mangled table name and uses a
        // concurrent pool with heap storage.
        LoopBufferGen loopGen = new LoopBufferGen(this.qt.getGenerationContext(), "DeltaStream_" + 
                                               AppGenUtil.mangle((this.qt.getName())), 
                                               deltaSchema, callbackGen, Pool.Concurrent.ON, StorageMethod.HEAP);
        
        GenerationContext nonRecursiveCtxt = loopGen.generateSaveArgsIfRecursing(genCtxt, args);
        // The callback is emitted into the context returned by the loop buffer, not into the
        // original method context.
        callbackGen.generateCallback(nonRecursiveCtxt, args);
        
        // Create a field to hold the listener
        FieldDecl listenerField = new FieldDecl(listener.getType(), "_" + listener.getInnerClassSimpleName(), Modifier.PRIVATE);
        this.qt.getContainingClass().add(listenerField);
        // Instantiation and registration both go into the OPERATORS init block in this order, so
        // the field is assigned before it is registered; shutdown unregisters the same instance.
        this.qt.getGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(listenerField.assign(listener.getType().New()));
        this.qt.getGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(this.qt.getRuntimeTable().call("registerTableDeltaListener", listenerField.ref()));
        this.qt.getGenerationContext().getShutdownBlock().add(this.qt.getRuntimeTable().call("unregisterTableDeltaListener", listenerField.ref()));
    }
    
    private final class DeltaStreamLoopBufferCallbackGen implements LoopBufferGen.LoopBufferCallbackGen
    {
        private final StreamGen gen;
        private final Type deltaStreamModuleType;
        private final StreamGen.QueueGen queueGen;
        private DeltaStreamLoopBufferCallbackGen (StreamGen streamGen, Type deltaStreamModuleType, StreamGen.QueueGen queueGen)
        {
            this.gen = streamGen;
            this.deltaStreamModuleType = deltaStreamModuleType;
            this.queueGen = queueGen;
        }
        
        @Override
        public void generateCallback(GenerationContext genCtxt, DataClassCache.DataClassMethodArguments args)
        {
            If ifThisParallelRoot = new If().addTo(genCtxt);
            // The generated check is
            // runtimeTable.getContainingModule().getParallelRoot().getLock().isHeldByCurrentThread().
            Expr holdsLock = DeltaStreamListenerGen.this.qt.getRuntimeTable().call("getContainingModule").call("getParallelRoot").call("getLock").call("isHeldByCurrentThread");
            Block noLockBlock = ifThisParallelRoot.addCondition(new Op.Not(holdsLock));
            // Without the lock, the tuple is enqueued on the delta stream queue instead of being
            // processed on this thread.
            this.queueGen.enqueuePassThrough(genCtxt.push(noLockBlock), args);
            
            Block lockBlock = ifThisParallelRoot.getElseBlock();
            // As the stream's source would: its method (the connections made at run time) and its
            // targets in the module (such as the replication module's input), once their
            // generators exist.
            final GenerationContext lockCtxt = genCtxt.push(lockBlock);
            // The lambda captures lockCtxt, so when forward runnables run later the pass-through
            // call is still written into the else block.
            this.gen.getAppGenerator().addForwardRunnable(() -> this.gen.callPassThrough(lockCtxt, args, null, CG.BOOL_TRUE, null));
        }
    }

    /**
     * Enum references compared against the operation argument in the generated equality tests
     * below.
     */
    private final Expr UPDATE = new EnumRef(DeltaStreamOperation.UPDATE);
    private final Expr INSERT = new EnumRef(DeltaStreamOperation.INSERT);
    private final Expr DELETE = new EnumRef(DeltaStreamOperation.DELETE);
    
    private DataClassCache.DataClassMethodArguments createDeltaTuple_7_1(DataClassCache.DataClassMethodArguments args,
            Expr table, Expr operation, Expr oldValue, Expr newValue, GenerationContext genCtxt)
    {
        /* 7_1 TUPLE 
         * field0-->:operation(string)
         * field1-->:tableModifyCount (long)
         * field2-->:data (u_row)
         * i.e {:operation, :tableModifyCount, :data}
         */
        
        // if table update, send two consecutive delta stream messages: delete then insert
        If ifUpdate = new If().addTo(genCtxt);
        // An UPDATE is split into two recursive calls, first DELETE with the old row and then
        // INSERT with the new row, so the tuples built below only ever carry INSERT or DELETE.
        GenerationContext updateCtxt = genCtxt.push(ifUpdate.addCondition(new Op.Equal(operation, UPDATE)));
        // if operation == update
        updateCtxt.add(new This().call("notifyTableDelta", table, DELETE, oldValue, CG.Null));
        updateCtxt.add(new This().call("notifyTableDelta", table, INSERT, CG.Null, newValue));
        // Without this return, an UPDATE would fall through to the final else branch and throw.
        updateCtxt.add(new Return());
        
        // then the 'operation' is delete or insert
        // Create the output tuple
        VarDecl dcInst = args.newDataClassInstance(genCtxt);
        DataClassGen dataClass = args.getDataClassGen();

        // assign operation and tableModifyCount to dc fields
        CValue opValue = CType.STRING.fromExternalExpression(genCtxt, operation.call("getName")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 0, dcInst, opValue);
        CValue modCountValue = CType.LONG.fromExternalExpression(genCtxt, table.call("getTableModifyCount")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 1, dcInst, modCountValue);
        
        // if insert, fill the data fields with the newvalue,
        // if delete, fill the data fields with the oldvalue,
        // else, throw illegal argument exception
        If ifOp = new If().addTo(genCtxt);
        GenerationContext insertCtxt = genCtxt.push(ifOp.addCondition(new Op.Equal(operation, INSERT)));
        // The same field 2 is filled from the row data class, with the new row on INSERT and the
        // old row on DELETE.
        dataClass.assignSubTupleFromDC(insertCtxt, 2, dcInst, this.qt.getRowDataClass(), newValue);
        
        GenerationContext deleteCtxt = genCtxt.push(ifOp.addCondition(new Op.Equal(operation, DELETE)));
        dataClass.assignSubTupleFromDC(deleteCtxt, 2, dcInst, this.qt.getRowDataClass(), oldValue);
        
        ifOp.getElseBlock().add(new Throw(IllegalArgumentException.class, CG.literal("Unexpected delta operation")));
        
        return dataClass.asMethodArgument(dcInst);
    }

    /**
     * This layout does not split UPDATE: fields 2 and 3 always get the old and new rows, whatever
     * the operation.
     */
    private DataClassCache.DataClassMethodArguments createDeltaTuple(DataClassCache.DataClassMethodArguments args,
    		Expr table, Expr operation, VarDecl oldValue, VarDecl newValue, GenerationContext genCtxt)
    {
        // fields of delta stream = {operation, tableModifyCount(table.getTableModifyCount), old, new}  
        // Create the output tuple
        VarDecl dcInst = args.newDataClassInstance(genCtxt);
        DataClassGen dataClass = args.getDataClassGen();
        
        CValue opValue = CType.STRING.fromExternalExpression(genCtxt, operation.call("getName")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 0, dcInst, opValue);
        CValue modCountValue = CType.LONG.fromExternalExpression(genCtxt, table.call("getTableModifyCount")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 1, dcInst, modCountValue);

        dataClass.assignSubTupleFromDC(genCtxt, 2, dcInst, this.qt.getRowDataClass(), oldValue);
        dataClass.assignSubTupleFromDC(genCtxt, 3, dcInst, this.qt.getRowDataClass(), newValue);
        
        return dataClass.asMethodArgument(dcInst);
    }

    /**
     * The queue name is built at run time as new Path(tableName).child(streamName).toString(),
     * using heap storage and the table module as owner.
     */
    private StreamGen.QueueGen createDeltaStreamQueue()
    {
        StreamGen deltaStreamGen = (StreamGen)AppGenUtil.getGen(this.deltaStream);
        return deltaStreamGen.generateQueue(this.qt.getGenerationContext().getContainingModule(),
                new This(this.qt.getGenerationContext().getContainingModule().getType()),
                CG.BOOL_TRUE,
                new This(),
                new New(Path.class, new Expr[]{CG.literal(this.qt.getName())})
                        .call("child", CG.literal(this.deltaStream.getName())).call("toString"),
                StorageMethod.HEAP);
    }
}
