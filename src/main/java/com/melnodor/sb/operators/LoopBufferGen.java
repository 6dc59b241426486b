/*
 * Generates code that lets a looping operator defer tuples that arrive while it is already
 * emitting. A boolean recursion flag and a deque buffer are added to the module class or, for
 * transactional storage, to the transactional memory class. Callers wrap their emitting code with
 * generateSaveArgsIfRecursing. When the flag is set, that code copies the tuple into a pooled data
 * class instance and appends it to the buffer. Otherwise it sets the flag, runs the caller's code,
 * drains the buffer and clears the flag. The constructor generates the drain method first and then
 * a schedulable callback task that calls it.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmArrayDequeue;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;

public class LoopBufferGen
{
    /**
     * The caller supplies this to emit the code that handles one drained tuple; it receives the
     * context inside the drain loop and the tuple as method arguments.
     */
    public interface LoopBufferCallbackGen
    {
        public void generateCallback(GenerationContext genCtxt, DataClassCache.DataClassMethodArguments methodArgs);
    }

    private final ItemGenerationContext itemGenCtxt;
    private final String name;
    private final FieldDecl buffer;
    private final FieldDecl recursive;
    private final DataClassGen dataClass;
    private final ObjectPoolGenerator loopPool;
    /**
     * The object that owns buffer and recursive: the transactional memory field reference for
     * transactional storage, otherwise this of the module; every access to those two fields goes
     * through it.
     */
    private final Expr containingObjRef;
    /**
     * Inner ModuleRunnable class whose run() drains the buffer; an instance is scheduled when a
     * tuple is saved while looping boxes are told to stop.
     */
    private final ClassDecl callbackRunnable;
    private final MethodDecl emitSavedTuples;

    public LoopBufferGen(ItemGenerationContext itemGenCtxt,
                         String name,
                         Schema schema,
                         LoopBufferCallbackGen callbackGen,
                         Pool.Concurrent concurrent,
                         StorageMethod storageMethod)
    {
        this.itemGenCtxt = itemGenCtxt;
        this.name = name;

        ClassDecl containingClass;
        // Transactional storage decides both where the fields live and which deque type backs the
        // buffer.
        boolean isManaged = storageMethod.isTransactionalMemory();

        if(isManaged)
        {
            containingClass = itemGenCtxt.getAppgen().getTransactionalMemoryClass();
            this.containingObjRef = itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef();
        }
        else
        {
            containingClass = itemGenCtxt.getContainingModule();
            this.containingObjRef = new This(containingClass.getType());
        }

        // setup the buffer to save inbound tuples that are received during recursion
        Class<?> listType = isManaged ? DtmArrayDequeue.class : ArrayDeque.class;

        Expr initializer;
        if(isManaged)
        {
            Type type = Type.forClass(listType);
            // The managed deque is addressed by the module path joined with this buffer's name;
            // for example, path "m" and name "loop1" give "m.loop1". The partition is passed
            // alongside.
            Expr path = Op.SUM(new MethodCall("getPath"), CG.literal("."), CG.literal(name));
            Expr[] parameters = {path, new MethodCall("getPartition")};
            // The result of the static call is cast so it matches the DtmArrayDequeue field type.
            initializer = new Cast(type, new StaticMethodCall(type, "getOrCreate", parameters));
        }
        else
        {
            initializer = new New(listType);
        }

        this.buffer = new FieldDecl(listType, bufferName(name), Modifier.PRIVATE,
                                    initializer);
        containingClass.add(this.buffer);

        if(isManaged)
        {
            Expr[] deleteParameters =
                { new FieldRef(itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef(), this.buffer.getNameIfDefined()) };
            StaticMethodCall operation = new StaticMethodCall(DtmArrayDequeue.class, "delete", deleteParameters);
            // The delete of the managed deque is placed at the front of the shutdown block, so it
            // runs before the statements already there.
            itemGenCtxt.getShutdownBlock().insertFirst(operation);
        }

        // add the recursion flag field
        this.recursive = new FieldDecl(boolean.class,
                                       createName("Recursive"),
                                       Modifier.PRIVATE,
                                       CG.literal(false));
        containingClass.add(this.recursive);

        // setup a pool that holds the data class for each tuple that is added to the loop
        this.dataClass = DataClassCache.createSharedDataClass(schema);
        // Pool of data class instances that hold saved tuples; generateSaveArgsIfRecursing
        // allocates from it and the drain loop frees back to it.
        this.loopPool = new ObjectPoolGenerator(itemGenCtxt,
                                                itemGenCtxt.getContainingModule(),
                                                null,
                                                this.dataClass.getType(),
                                                this.dataClass.isManaged(),
                                                createName("Pool"),
                                                true,
                                                concurrent);

        // emitSavedTuples needs the Pool
        this.emitSavedTuples = generateEmitTuples(callbackGen);

        // callbackRunnable needs emitSavedTuples
        this.callbackRunnable = generateCallbackRunnable();
    }

    /**
     * The only place the buffer field name is formed, shared with the static size(); for name
     * "loop1" it yields "loop1Buffer".
     */
    private static String bufferName(String lbgName)
    {
        return lbgName + "Buffer";
    }

    /**
     * Prefixes generated member names with this buffer's name, so "loop1" plus "Recursive" gives
     * "loop1Recursive" and several buffers can share one class.
     */
    private String createName(String suffix)
    {
        return this.name + suffix;
    }

    private MethodDecl generateEmitTuples(LoopBufferCallbackGen callbackGen)
    {
        MethodDecl emitSavedTuples = new MethodDecl(createName("EmitSavedTuples"),
                                                    Modifier.PRIVATE,
                                                    void.class,
                                                    new VarDecl[0]);
        emitSavedTuples.addThrows(EvalException.class);

        // The method is added to the module even when the buffer lives in the transactional memory
        // class, which is why buffer access goes through containingObjRef.
        this.itemGenCtxt.getContainingModule().add(emitSavedTuples);

        // while there are saved tuples and looping boxes are not told to stop, emit the tuple and then free it
        While haveSavedWhile =
                new While(new Op.And(new Op.Not(this.buffer.ref(this.containingObjRef).call("isEmpty")),
                                     new Op.Not(new This().call("getEnv").call("getStopAndScheduleLoopingBoxes"))));
        // The loop also ends when looping boxes are told to stop, leaving the remaining tuples in
        // the buffer for a later callback task.
        emitSavedTuples.add(haveSavedWhile);


        VarDecl nextTuple = new VarDecl(this.dataClass.getType(),
                                        null,
                                        this.buffer.ref(this.containingObjRef)
                                                   .call("removeFirst")
                                                   .cast(this.dataClass.getType()));
        // removeFirst takes the oldest saved tuple, matching the addLast used when saving, so
        // tuples drain in arrival order.
        haveSavedWhile.add(nextTuple);

        GenerationContext genCtxt = this.itemGenCtxt.getAppgen().newGenerationContext(haveSavedWhile);
        debug(genCtxt, "Emitting saved {0}: {1}", this.buffer.ref(this.containingObjRef).call("size"), nextTuple);

        DataClassCache.DataClassMethodArguments args = this.dataClass.asMethodArgument(nextTuple);
        callbackGen.generateCallback(genCtxt, args);

        // The instance returns to the pool only after the callback code has used it.
        this.loopPool.free(genCtxt, nextTuple);

        return emitSavedTuples;
    }

    /**
     * Generates the task the parallel root runs later. If looping boxes are still told to stop,
     * the task reschedules itself; otherwise it drains the buffer with the recursion flag set.
     */
    private ClassDecl generateCallbackRunnable()
    {
        ClassDecl moduleClass = this.itemGenCtxt.getContainingModule();
        InnerClassDecl callbackRunnable =
            new InnerClassDecl(moduleClass, createName("CallbackTask"), Modifier.FINAL);
        moduleClass.add(callbackRunnable);
        callbackRunnable.addImplements(ModuleRunnable.class);
        MethodDecl run = MethodDecl.override(ModuleRunnable.class, "run");
        run.addThrows(EvalException.class);
        callbackRunnable.add(run);

        If ifStopAndSchedule = new If().addTo(run);
        This thisModule = new This(moduleClass.getType());
        IStmtContainer ifStopAndScheduleBlock =
            ifStopAndSchedule.addCondition(thisModule.call("getEnv").call("getStopAndScheduleLoopingBoxes"));
        // Rescheduling the same task defers the drain until the stop flag clears, so the saved
        // tuples stay queued instead of being lost.
        Stmt scheduleStmt = thisModule.call("getParallelRoot").call("schedule", new This());
        ifStopAndScheduleBlock.add(scheduleStmt);
        debug(ifStopAndScheduleBlock, "StopAndScheduleLoopingBoxes: rescheduling this");

        Try tryBlock = new Try();
        ifStopAndSchedule.getElseBlock().add(tryBlock);

        // With the flag set during the drain, tuples produced by the callback code are buffered
        // rather than emitted re-entrantly.
        tryBlock.getBlock().add(this.recursive.ref(this.containingObjRef).assign(CG.literal(true)));
        debug(tryBlock.getBlock(), "union recursive: {0}", this.recursive.ref(this.containingObjRef));

        tryBlock.getBlock().add(this.emitSavedTuples.call(thisModule));
        debug(tryBlock.getBlock(), "calling emitSavedTuples");

        // Clearing in finally keeps an EvalException from the drain from leaving the flag set,
        // which would send every later tuple into the buffer.
        tryBlock.getFinallyBlock().add(this.recursive.ref(this.containingObjRef).assign(CG.literal(false)));
        debug(tryBlock.getFinallyBlock(), "union recursive: {0}", this.recursive.ref(this.containingObjRef));

        return callbackRunnable;
    }

    public Expr size()
    {
        return this.buffer.ref(this.containingObjRef).call("size");
    }

    /**
     * Builds the same size expression without an instance, from a module expression and the buffer
     * name; it works only because bufferName is the single naming rule.
     */
    public static Expr size(Expr module, String name)
    {
        return new FieldRef(module, bufferName(name)).call("size");
    }

    /**
     * Appends an unconditional flag reset to the given block, separate from the resets in the
     * generated finally blocks.
     */
    public void resetRecurisveFlag(IStmtContainer block)
    {
        block.add(this.recursive.ref(this.containingObjRef).assign(CG.literal(false)));
    }

    /**
     * The generated shape is: if recursive, then if the parallel root is not done, allocate, copy
     * the arguments, addLast and possibly schedule; else try { set recursive, run the caller code,
     * drain } finally { clear recursive }.
     */
    public GenerationContext generateSaveArgsIfRecursing(GenerationContext genCtxt, DataClassCache.DataClassMethodArguments args)
    {
        If ifRecurse = new If().addTo(genCtxt);
        GenerationContext recCtxt = genCtxt.push(ifRecurse.addCondition(this.recursive.ref(this.containingObjRef)));

        // if recursive, then save the arguments in the buffer
        This thisModule = new This(this.itemGenCtxt.getContainingModule().getType());

        // When the parallel root reports done, a tuple that arrives while recursive is neither
        // buffered nor emitted.
        Expr notTerminated = new Op.Not(thisModule.call("getParallelRoot").call("isDone"));
        GenerationContext notTermCtxt = recCtxt.push(new If().addTo(recCtxt).addCondition(notTerminated));

        // The arguments are copied into a pooled instance because they must outlive this call;
        // callAssign fills it from the incoming tuple.
        Expr tuple = this.loopPool.alloc(notTermCtxt, thisModule, false);
        this.dataClass.callAssign(notTermCtxt, tuple, args.getDataClassInstance(notTermCtxt));

        If ifStopAndSchedule = new If().addTo(notTermCtxt);
        Block ifStopAndScheduleBlock =
            ifStopAndSchedule.addCondition(thisModule.call("getEnv").call("getStopAndScheduleLoopingBoxes"));

        // When stopping, the tuple goes to the tail of the buffer and a callback task is
        // scheduled, since the emit loop checks the same stop flag and would not pick it up.
        ifStopAndScheduleBlock.add(this.buffer.ref(this.containingObjRef).call("addLast", tuple));

        Stmt scheduleStmt =
            thisModule.call("getParallelRoot")
                      .call("schedule", new New(thisModule, this.callbackRunnable.getType()));
        ifStopAndScheduleBlock.add(scheduleStmt);
        debug(ifStopAndScheduleBlock, "stopAndSchedule scheduling a tuple: {0}", tuple);

        // Appending is enough here, because the invocation that set the flag drains the buffer
        // after its own code, so it will still reach this tuple.
        ifStopAndSchedule.getElseBlock().add(this.buffer.ref(this.containingObjRef).call("addLast", tuple));
        debug(ifStopAndSchedule.getElseBlock(),
              "adding a tuple size: {0} tuple: {1}",
              this.buffer.ref(this.containingObjRef).call("size"),
              tuple);

        Try tryBlock = new Try();
        ifRecurse.getElseBlock().add(tryBlock);

        Block nonRecursive = tryBlock.getBlock();

        // turn recursion on
        nonRecursive.add(setRecursive(true));
        debug(nonRecursive, "recursive: true");

        // the caller's statements go into this block, before the saved tuples are emitted
        Block retBlock = new Block();
        nonRecursive.add(retBlock);
        // The returned context points at retBlock, so the caller's statements land between setting
        // the flag and draining.
        GenerationContext ret = genCtxt.push(retBlock);

        // start emitting tuples
        nonRecursive.add(emitSavedTuples());

        // Turn recursion off
        tryBlock.getFinallyBlock().add(setRecursive(false));
        debug(nonRecursive, "recursive: false");

        return ret;
    }

    private final void debug(IStmtContainer block, String format, Object... args)
    {
        // Debug statements are generated only when AppGenUtil.generateDebug() is on, and each is
        // prefixed with this buffer's name.
        if(AppGenUtil.generateDebug())
            AppGenUtil.debugMessage(block, name + ": " + format, args);
    }

    private Stmt setRecursive(boolean value)
    {
        return this.recursive.ref(this.containingObjRef).assign(CG.literal(value));
    }

    /**
     * Calls the drain method on this of the module, the class where generateEmitTuples placed it.
     */
    private Stmt emitSavedTuples()
    {
        return this.emitSavedTuples.call(new This(this.itemGenCtxt.getContainingModule().getType()));
    }
}
