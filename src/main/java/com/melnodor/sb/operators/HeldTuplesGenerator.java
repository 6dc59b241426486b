/*
 * Shares the steps of the operators whose runtime object holds input tuples between calls. A
 * subclass first calls addHeld to put the holder field in the state class, and held() reads it
 * from then on. generateEmit builds the method that turns a list of matches into outputs, and
 * emit() calls that method, so generateEmit must run before emit, generateTimer or armTimer are
 * used. generateTimer adds a task that, on each run, asks the holder to expire what is due at the
 * current time, emits the result and arms the timer again. armTimer needs the task field that
 * generateTimer creates.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * What the generators of the operators that hold tuples (gather, merge, pattern) share: the field of
 * the runtime object holding the tuples (of package operators.runtime), copies of input tuples to
 * hold, the method emitting the targets over held tuples, and the timer that gives the holder the
 * time when no tuple comes.
 */
abstract class HeldTuplesGenerator extends OpGenerator {

    /**
     * Set by addHeld. held() dereferences it, so addHeld must run before any other use of the
     * holder.
     */
    private FieldDecl held;
    /**
     * Set by generateEmit and called through emit(), including from the timer callback.
     */
    private MethodDecl emit;
    /**
     * Set by generateTimer. armTimer refers to it, so armTimer works only after the timer is
     * generated.
     */
    private FieldDecl timerTask;

    /**
     * Adds to the state the field holding the tuples, made by the expression.
     *
     * @return the reference to it
     */
    protected Expr addHeld(Class<?> type, Expr init) {
        // The field is public and lives in the state class, not the operator class, and the
        // returned expression reads it through the state class reference.
        held = new FieldDecl(type, createName("held"), Modifier.PUBLIC, init);
        getStateClassDecl().add(held);
        return held();
    }

    protected Expr held() {
        return held.ref(getStateClassRef());
    }

    /**
     * @return the data class of the tuples of the input port
     */
    protected DataClassGen dataClass(int port) {
        // copyInput and generateEmit both get the port's class here, so the tuples copied in and
        // the casts applied to held tuples use the same data class.
        return DataClassCache.createSharedDataClass(getInputSchema(port));
    }

    /**
     * Declares a copy of the tuple of the input port, which the operator may hold.
     */
    protected VarDecl copyInput(GenerationContext genCtxt, int port) {
        DataClassGen dc = dataClass(port);
        // The copy is declared through the data class and added to the context before its fields
        // are set from the port's input values. What the holder keeps is this variable, not the
        // input arguments.
        VarDecl copy = dc.newVarDecl(null);
        genCtxt.add(copy);
        dc.callSetFields(genCtxt, copy, new CExprList(getInputArgs(port).getCValues()));
        return copy;
    }

    /**
     * @return the value of the field of the input port's tuple, as a Java object (null for null)
     */
    protected Expr fieldObject(GenerationContext genCtxt, int port, int field) {
        // The generated value of the field at this index of the port's input values is converted
        // to its external form, the one list elements take, so it can be passed to the holder as
        // an Object.
        return getInputArgs(port).getCValues()[field].toExternalListElement(genCtxt, RuntimeException.class);
    }

    /**
     * @return the current time in milliseconds
     */
    protected static Expr nowMsecs(GenerationContext genCtxt) {
        // Used both for the arrival time of pattern tuples and for the time at which the timer
        // callback expires the holder.
        return new StaticMethodCall(TimestampOps.class, "Timestamp_toMsecs", genCtxt.getNowExpr());
    }

    /**
     * Generates the method that emits each entry of a list of matches (an Object[] of the tuples
     * of the input ports, null where a port has none): the fields of each port's tuple (null where
     * there is none) give the targets, when the predicate (if any) is true.
     */
    protected void generateEmit(CExprList targets, CExpr where) {
        VarDecl matches = new VarDecl(List.class, "matches");
        emit = new MethodDecl(createName("Emit"), Modifier.FINAL, void.class, matches);
        emit.addThrows(EvalException.class);
        getClassDecl().add(emit);
        GenerationContext genCtxt = newGenerationContext(emit).pushCaptureManager(new This().call("getCaptureManager"));
        // Loops over the indices 0 to matches.size() - 1. An empty list runs no iteration and
        // emits nothing.
        GenerationContext each = genCtxt.startForCounter(CG.literal(0), matches.call("size"));
        // Entry i of each match array belongs to input port i, so each array needs one slot per
        // input.
        VarDecl match = new VarDecl(Object[].class, null,
                matches.call("get", each.getForCounter()).cast(Object[].class)).addTo(each);
        for (int i = 0; i < getInputCount(); i++) {
            DataClassGen dc = dataClass(i);
            VarDecl tuple = dc.cast(each, match.arrayElement(CG.literal(i)));
            // For a port without a tuple in the match, a fresh instance with every field set to
            // null is assigned. The targets and the predicate then see null field values instead
            // of reading through a null tuple.
            GenerationContext none = each.startIf(tuple.isNull());
            none.add(tuple.assign(dc.New()));
            CExprList nulls = new CExprList();
            for (Schema.Field f : getInputSchema(i).getFields()) {
                nulls.add(CValue.nullValue(f));
            }
            dc.callSetFields(none, tuple, nulls);
            // Binds the port's tuple handle to this variable, so references to that input's fields
            // in the targets and the predicate read from the matched tuple.
            each.defineFields(getInputTupleItem(i).getTupleHandle(), dc, tuple);
        }
        GenerationContext out = each;
        // With no predicate, every match is emitted.
        if (where != null) {
            CValue holds = where.calculate(each);
            // The output block runs only when the predicate is non-null and true, so a null
            // predicate value drops the match.
            out = each.startIf(Op.AND(Op.NOT(holds.nullExpr()), holds.toExternalExpression(each)));
        }
        callOutputs(out, OUTPUT(0), targets);
    }

    /**
     * @return the statement emitting the list of matches
     */
    protected Stmt emit(Expr matches) {
        // generateEmit must have run, or emit is null. The call has no receiver expression.
        return emit.call(null, matches);
    }

    /**
     * Generates the timer task, which emits what the holder's expire gives for the time it runs
     * at and sets the timer again, as the aggregate's time windows close on a timer.
     */
    protected void generateTimer() {
        // The task is an inner class of the operator class that implements ModuleRunnable. Its run
        // method only forwards to the OnTimer method of the enclosing instance, where the work is
        // generated.
        InnerClassDecl task = new InnerClassDecl(getClassDecl(), createName("TimerTask"), Modifier.FINAL);
        getClassDecl().add(task);
        task.addImplements(ModuleRunnable.class);
        MethodDecl callback = new MethodDecl(createName("OnTimer"), Modifier.FINAL, void.class);
        callback.addThrows(EvalException.class);
        getClassDecl().add(callback);
        MethodDecl run = new MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class);
        run.addThrows(EvalException.class);
        task.add(run);
        // The qualified this names the outer operator instance, since run sits inside the inner
        // class.
        run.add(callback.call(new This(getClassDecl().getType())));
        // One task instance is made along with the operator object and is handed to every armTimer
        // call.
        timerTask = new FieldDecl(task.getType(), createName("timerTask"), Modifier.PUBLIC, new New(task.getType()));
        getClassDecl().add(timerTask);

        GenerationContext cbCtxt = newGenerationContext(callback);
        // The callback advances the tuple id itself before emitting, as it starts from the timer
        // and not from an input method.
        AppGenUtil.createIncrementTupleIdCall(null, cbCtxt);
        // expire gets the current time in milliseconds, and its result, a list of matches, is
        // emitted through the emit method, so generateEmit must precede generateTimer.
        cbCtxt.add(emit(held().call("expire", nowMsecs(cbCtxt))));
        cbCtxt.add(armTimer());
    }

    /**
     * @return the statement setting the timer for the holder's next deadline
     */
    protected Stmt armTimer() {
        // Passes the result of getParallelRoot() and the task field. PatternGenerator calls this
        // after each input and the callback calls it after each run, so the timer is reset both as
        // tuples arrive and as they expire.
        return held().call("armTimer", new MethodCall("getParallelRoot"), timerTask.ref());
    }
}
