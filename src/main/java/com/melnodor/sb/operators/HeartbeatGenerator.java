/*
 * Generates an operator that forwards its input tuples and adds heartbeat tuples at each period
 * boundary of tuple time. State-class fields carry the next heartbeat time, the offset between
 * local clock and tuple time, the local arrival time of the last timestamped tuple, the timer
 * deadline and a speedup factor that can change at run time. Each timestamped input updates the
 * offset, emits the heartbeats due by its own time and then passes through. A timer task emits the
 * heartbeats due by the sped-up local clock, and every emit pass ends by scheduling that task for
 * the next heartbeat.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

public class HeartbeatGenerator extends OpGenerator
{
    /**
     * Runtime parameter name, registered under this operator's path, through which the speedup
     * factor is changed while the operator runs.
     */
    private static final String SPEEDUP_PARAM = "speedupFactor";

    /**
     * Base for the generated parameter callback. checkParam accepts only text that parses as a
     * double greater than zero: "0" or "-2" raise the non-positive message, and "abc" raises
     * Invalid double. The non-positive exception is thrown inside the try but is not a
     * NumberFormatException, so it is not rewrapped.
     */
    public static abstract class SpeedupCallback extends RuntimeEnv.RuntimeParamCallback
    {
        private static final long serialVersionUID = 8308796266327845565L;

        protected SpeedupCallback(ParallelModule module)
        {
            super(module);
        }

        @Override
        public void checkParam(String value)
                throws StreamBaseException
        {
            try
            {
                double dval = Double.parseDouble(value);
                if (dval <= 0.0)
                    throw new StreamBaseException(Messages.getString("HeartbeatGenerator.NonPositiveSpeedupFactorException")); //$NON-NLS-1$
            }
            catch (NumberFormatException e)
            {
                throw new StreamBaseException("Invalid double", e);
            }
        }
    }

    /**
     * Tuple time of the next heartbeat to emit; it is set on the first timestamped tuple and
     * advanced by one period per emitted heartbeat.
     */
    private CFieldDecl nextHeartbeat;
    /**
     * Local clock minus tuple time at the last timestamped tuple, used to map between the two
     * clocks. For example, a tuple stamped 100 s that arrives at local 130 s gives 30 s.
     */
    private CFieldDecl syncDiff;
    /**
     * Local clock time for which the callback is next scheduled.
     */
    private CFieldDecl timerTimeout;
    /**
     * False until the first tuple with a non-null timestamp arrives; it gates heartbeat alignment
     * and the restart after recovery.
     */
    private FieldDecl receivedFirstInputTuple;
    private InnerClassDecl callbackRunnable;
    /**
     * Multiplier applied to local time elapsed since the last tuple; it starts at 1.0 and is
     * replaced through the runtime parameter.
     */
    private FieldDecl m_speedupFactor;
    /**
     * Local clock reading when the last timestamped tuple arrived; it is the origin for the
     * speedup scaling.
     */
    private CFieldDecl lastTupleTime;
    /**
     * schedule(Timestamp) of the callback task; it is created in generateCallback, so that step
     * must run before any code that emits a call to it.
     */
    private MethodDecl scheduleMethod;
    /**
     * Set while a callback is pending, so schedule does not queue a second one.
     */
    private FieldDecl isScheduled;
    private FieldDecl callbackRunnableInstance;

    /**
     * Fields are declared first because every generate step below refers to them. generateCallback
     * must precede generateInputMethod and generateRestartAfterRecovery, since both emit calls to
     * scheduleMethod on callbackRunnableInstance.
     */
    @Override
    protected void generateForwards()
    {
        HeartbeatTypecheckInfo info = (HeartbeatTypecheckInfo)getTypecheckInfo();
        String name = Util.getCapitalizedValidIdentifier(getOperatorName());

        nextHeartbeat = new CFieldDecl(CType.TIMESTAMP, "m_nextHeartbeat" + name, Modifier.PUBLIC);
        nextHeartbeat.addTo(getStateClassDecl());

        syncDiff = new CFieldDecl(CType.TIMESTAMP, "m_syncDiff" + name, Modifier.PUBLIC);
        syncDiff.addTo(getStateClassDecl());
        
        timerTimeout = new CFieldDecl(CType.TIMESTAMP, "m_timerTimeout" + name, Modifier.PUBLIC);
        timerTimeout.addTo(getStateClassDecl());

        m_speedupFactor = new FieldDecl(Double.TYPE, "m_speedupFactor" + name, Modifier.PUBLIC,
                                            CG.literal(1.0));
        getStateClassDecl().add(m_speedupFactor);

        lastTupleTime = new CFieldDecl(CType.TIMESTAMP, "m_lastTupleTime" + name, Modifier.PUBLIC);
        lastTupleTime.addTo(getStateClassDecl());

        receivedFirstInputTuple = new FieldDecl(Boolean.TYPE, "m_receivedFirstInputTuple" + name,
                                                Modifier.PUBLIC, CG.literal(false));
        getStateClassDecl().add(receivedFirstInputTuple);

        generateInitTimeValidations(info);
        generateParamCallback(info);
        generateCallback(info);
        generateInputMethod(info);
        generateRestartAfterRecovery(info);
    }

    /**
     * Applies only to transactional-memory storage. It appends a block to the generated
     * constructor that runs when restored state shows a first tuple was already seen: the block
     * sets timerTimeout to now plus the period and schedules the callback for then. With now at
     * 200 s and a 5 s period, the callback runs at 205 s.
     */
    private void generateRestartAfterRecovery(HeartbeatTypecheckInfo info)
    {
        if (!getModuleStorageMethod().isTransactionalMemory()) {
            return;
        }

        If ifFirstTuple = new If();
        Block ifBlock = ifFirstTuple.addCondition(receivedFirstInputTuple.ref(getStateClassRef()));
        GenerationContext context = getItemGenerationContext().getAppgen().newGenerationContext(ifBlock);

        // Need to restart the scheduler after recovering from a durable backup.
        // The next callback is scheduled one interval from now.
        Expr nowExpr = context.getNowExpr();
        // now is stored into timerTimeout first so the expression below can read it back as a
        // timestamp variable.
        timerTimeout.select(getStateClassRef()).assignFrom(context, CValue.simple(CType.TIMESTAMP, nowExpr));

        ExprContext exprContext = newExprContext();
        exprContext.addVariable("now", timerTimeout.select(getStateClassRef()));
        exprContext.addVariable("interval", info.getPeriod().getIntervalEvaluatedForTypecheck().value());
        CValue newStartTime = CValue.eval(context, "now + interval", exprContext);

        timerTimeout.select(getStateClassRef()).assignFrom(context, newStartTime);

        // Schedule the next callback
        Expr intervalVariable = info.getPeriod().getIntervalEvaluatedForTypecheck().value().toExternalExpression(context);
        Expr timeoutVariable = timerTimeout.select(getStateClassRef()).toExternalExpression(context);
        
        Expr[] parameters = new Expr[] {timeoutVariable};
        // isScheduled starts false on a newly built callback instance, so this call queues the
        // timer.
        ifBlock.add(scheduleMethod.call(callbackRunnableInstance, parameters)); 
        
        debug(ifBlock, "restarting after restore from backup with interval of {0} milliseconds", 
            intervalVariable.call("toMsecs")
        );

        CtorMethodDecl ctor = getClassDecl().getCtorMethodDecl();
        ctor.add(ifFirstTuple);
    }

    /**
     * Emits into the operator init block. The period value is stored in the state class and, when
     * it cannot be evaluated at generation time, checked at start-up for null and positivity. The
     * optional slack gets the same treatment, except that it must be at least Timestamp.secs(1L,
     * 0L); both failure cases reuse one message.
     */
    private void generateInitTimeValidations(HeartbeatTypecheckInfo info)
    {
        GenerationContext genCtxt =
            newGenerationContext(
                getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
        {
            info.getPeriod().initializeValue(getStateClassDecl(),
                                            getStateClassRef(),
                                            genCtxt);

            if (!info.getPeriod().isStaticallyEvaluatable())
            {
                generateNotNullCheck(genCtxt,
                                     info.getPeriod().getValue(getStateClassRef()),
                                     Messages.getString("HeartbeatGenerator.NonPositiveIntervalException"));

                generateIsPositiveCheck(genCtxt,
                                        info.getPeriod().getValue(getStateClassRef()),
                                        Messages.getString("HeartbeatGenerator.NonPositiveIntervalException"));
            }
        }

        if (info.getSlack() != null)
        {
            info.getSlack().initializeValue(getStateClassDecl(),
                                            getStateClassRef(),
                                            genCtxt);
            if (!info.getSlack().isStaticallyEvaluatable())
            {
                generateNotNullCheck(genCtxt,
                                     info.getSlack().getValue(getStateClassRef()),
                                     Messages.getString("HeartbeatGenerator.NonPositiveSlackException"));

                generateIsGTECheck(genCtxt,
                                   info.getSlack().getValue(getStateClassRef()),
                                   CValue.literal(Timestamp.secs(1L, 0L)),
                                   Messages.getString("HeartbeatGenerator.NonPositiveSlackException"));
            }
        }
    }

    /**
     * Generates an inner subclass of SpeedupCallback whose setParamImpl parses the new value into
     * m_speedupFactor. It also generates a method that registers the callback with the runtime
     * environment under speedupFactor, at the child path named after this operator.
     */
    private void generateParamCallback(HeartbeatTypecheckInfo info)
    {
        InnerClassDecl paramCallback =
                new InnerClassDecl(getClassDecl(), createName("ParamCallback"),
                                   0, SpeedupCallback.class);
        getClassDecl().add(paramCallback);

        VarDecl module = new VarDecl(ParallelModule.class, "module");
        MethodDecl constructor =
                new MethodDecl(paramCallback.getInnerClassSimpleName(), Modifier.PUBLIC,
                               (Type)null, new VarDecl[] {module});
        constructor.add(new CallConstructor.CallSuper(module.ref()));
        paramCallback.add(constructor);

        VarDecl value = new VarDecl(String.class, "value");
        MethodDecl setParamImpl = new MethodDecl("setParamImpl", Modifier.PUBLIC, void.class, new VarDecl[] {value});
        paramCallback.add(setParamImpl);
        Expr doubleValue = new StaticMethodCall(Double.class, "parseDouble", value.ref());
        setParamImpl.add(m_speedupFactor.ref(getStateClassRef()).assign(doubleValue));

        debug(setParamImpl, "speedup is now {0}", m_speedupFactor.ref(getStateClassRef()));

        MethodDecl registerCallback =
                new MethodDecl(createName("RegisterParamCallback"), 0, boolean.class, new VarDecl[] {});
        getClassDecl().add(registerCallback);

        // The registration method is called from a field initializer, so it runs while each
        // generated instance is being built, before the constructor body; the field stores its
        // constant true.
        getClassDecl().add(
                new FieldDecl(boolean.class, createName("RegisterParamCallbackInit"),
                              0, registerCallback.call(null)));

        Expr env = new MethodCall(new This(), "getEnv");
        Expr newCallback = new New(paramCallback.getType(), new This().call("getParallelRoot"));

        Stmt register =
                env.call("registerRuntimeParam",
                         CG.literal(SPEEDUP_PARAM),
                         new This().call("getPath").call("child", CG.literal(getOperatorName())),
                         newCallback);

        registerCallback.add(register);
        registerCallback.add(new Return(CG.literal(true)));
    }

    /**
     * Emits the input-port code. A tuple whose timestamp field is null is forwarded unchanged and
     * processing stops, leaving all heartbeat state untouched. Otherwise, heartbeats due by the
     * tuple's own time (without slack) are emitted before the tuple is forwarded, so they precede
     * it on the output. For example, nextHeartbeat 70 s, a tuple at 81 s and interval 5 s emit 70,
     * 75 and 80 and leave 85.
     */
    private void generateInputMethod(HeartbeatTypecheckInfo info)
    {
        GenerationContext methodContext = newGenerationContext(INPUT(0));
        CValue[] args = getInputArgs(INPUT(0)).getCValues();
        CValue tupleTime = args[info.getFieldIndex()];

        If ifNull = new If();
        methodContext.add(ifNull);
        Block nullBlock = ifNull.addCondition(tupleTime.nullExpr());
        GenerationContext nullContext = methodContext.push(nullBlock);
        debug(nullBlock, "passing through null timestamp");
        callOutputs(nullContext, OUTPUT(0), getInputArgs(INPUT(0)));
        nullBlock.add(BREAK);

        Expr nowExpr = methodContext.getNowExpr();

        // Calculate our sync diff.
        lastTupleTime.select(getStateClassRef()).assignFrom(methodContext, CValue.simple(CType.TIMESTAMP, nowExpr));

        ExprContext ctxt = newExprContext();
        ctxt.addVariable("now", lastTupleTime.select(getStateClassRef()));
        ctxt.addVariable("tupleTime", tupleTime);
        ctxt.addVariable("interval", info.getPeriod().getValue(getStateClassRef()));
        // now here is the local arrival time recorded just above, so syncDiff is arrival time
        // minus tuple time.
        CValue newSyncDiff = CValue.eval(methodContext, "now - tupleTime", ctxt);
        syncDiff.select(getStateClassRef()).assignFrom(methodContext, newSyncDiff);

        debug(methodContext, "now={0} syncDiff={1}",
              lastTupleTime.select(getStateClassRef()), syncDiff.select(getStateClassRef()));

        // First tuple?
        If ifInit = new If();
        methodContext.add(ifInit);
        // Runs only for the first timestamped tuple. It sets the flag and aligns nextHeartbeat to
        // the next period boundary strictly after the tuple time. With tupleTime 67 s and interval
        // 5 s, 67 % 5 = 2, so the result is 67 + 5 - 2 = 70; a tuple at exactly 70 s would give 75
        // s.
        GenerationContext initContext = methodContext.push(ifInit.addCondition(new Op.Not(receivedFirstInputTuple.ref(getStateClassRef()))));

        initContext.add(receivedFirstInputTuple.ref(getStateClassRef()).assign(CG.literal(true)));

        nextHeartbeat.select(getStateClassRef()).assignFrom(initContext,
             CValue.eval(initContext, "tupleTime + interval - (tupleTime % interval)", ctxt));
        ctxt.addVariable("nextHeartbeat", nextHeartbeat.select(getStateClassRef()));
        debug(initContext, "Initializing based on tuple time {0}. nextHeartbeat is {1}",
                tupleTime, nextHeartbeat.select(getStateClassRef()));

        // Now emit heartbeats while we can
        // give the current timetuple time time, not "now" (since there may be no further timetuples,
        // and we want to flush anything hanging around.)
        generateEmitHeartbeat(info, methodContext, tupleTime, false);

        // Finally, pass... er... "heart" through this tuple.
        callOutputs(methodContext, OUTPUT(0), getInputArgs(INPUT(0)));
    }

    /**
     * Builds the timer path. The inner CallbackTask holds isScheduled, and its schedule(time)
     * queues the task only when no callback is pending. With transactional-memory storage it uses
     * getDtmTimer's scheduleOnceAt in milliseconds; otherwise it uses the parallel root's
     * schedule.
     */
    private void generateCallback(HeartbeatTypecheckInfo info)
    {
        callbackRunnable = new InnerClassDecl(getClassDecl(), createName("CallbackTask"), Modifier.FINAL);
        getClassDecl().add(callbackRunnable);
        callbackRunnable.addImplements(ModuleRunnable.class);

        isScheduled = new FieldDecl(Boolean.TYPE, "isScheduled", Modifier.PRIVATE);
        callbackRunnable.add(isScheduled);

        VarDecl timeArg = new VarDecl(Timestamp.class, "time");
        scheduleMethod = new MethodDecl("schedule", 0, void.class, timeArg);
        callbackRunnable.add(scheduleMethod);

        IStmtContainer ifNotScheduled =
                new If().addTo(scheduleMethod).addCondition(new Op.Not(isScheduled));
        ifNotScheduled.add(isScheduled.assign(CG.literal(true)));

        if(this.getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
            ifNotScheduled.add(
                    new This(getClassDecl().getType()).call("getDtmTimer").
                    call("scheduleOnceAt", new This(), timeArg.call("toMsecs")));
        } else {
            ifNotScheduled.add(
                    new This(getClassDecl().getType()).call("getParallelRoot").
                    call("schedule", timeArg, new This()));
        }

        // There is one task instance per operator, so every schedule call shares the same
        // isScheduled flag.
        callbackRunnableInstance =
                new FieldDecl(callbackRunnable.getType(), createName("callbackRunnable"), 0,
                        new New(callbackRunnable.getType()));
        getClassDecl().add(callbackRunnableInstance);

        MethodDecl callback = new MethodDecl(createName("RunCallback"), Modifier.FINAL, void.class);
        callback.addThrows(EvalException.class);
        getClassDecl().add(callback);

        GenerationContext callbackCtxt = newGenerationContext(callback);
        ExprContext ctxt = newExprContext();

        // Convert wall clock time into "sped up" tuple time.
        ctxt.addVariable("lastTupleTime", lastTupleTime.select(getStateClassRef()));
        ctxt.addVariable("speedupFactor", CValue.simple(CType.DOUBLE, m_speedupFactor.ref(getStateClassRef())));

        // Scales local time elapsed since the last tuple by the speedup factor; for example,
        // lastTupleTime 130 s, now 140 s and factor 2 give 150 s. The result stays on the local
        // clock, and generateEmitHeartbeat subtracts syncDiff to reach tuple time.
        CValue now = CValue.eval(callbackCtxt, "(now() - lastTupleTime) * speedupFactor + lastTupleTime", ctxt);
        debug(callback, "Speed up time now is {0}", now);

        // Heartbeats on this path include slack, so a callback waits until slack has passed beyond
        // each heartbeat's time before emitting it.
        generateEmitHeartbeat(info, callbackCtxt, now, true);

        // run() clears the scheduled flag and calls the callback method
        MethodDecl run = new MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class);
        run.addThrows(EvalException.class);
        callbackRunnable.add(run);

        // The flag is cleared before the callback body runs, so the schedule call emitted inside
        // it can queue the next timer.
        run.add(isScheduled.assign(CG.literal(false)));

        run.add(callback.call(new This(getClassDecl().getType())));
    }

    /**
     * Emits a loop that sends heartbeats while the next one is due, then computes and schedules
     * the next timer. With includeSlack, the test is nextHeartbeat + slack <= time - syncDiff,
     * which compares in tuple time. Without it, the test is nextHeartbeat <= time, where time is
     * already tuple time. A missing slack forces the no-slack form.
     */
    private void generateEmitHeartbeat(HeartbeatTypecheckInfo info,
                                       GenerationContext genCtxt,
                                       CValue time,
                                       boolean includeSlack)
    {
        ExprContext ctxt = newExprContext();
        ctxt.addVariable("time", time);
        ctxt.addVariable("nextHeartbeat", nextHeartbeat.select(getStateClassRef()));
        ctxt.addVariable("interval", info.getPeriod().getValue(getStateClassRef()));
        ctxt.addVariable("syncDiff", syncDiff.select(getStateClassRef()));
        if (info.getSlack() != null)
            ctxt.addVariable("slack", info.getSlack().getValue(getStateClassRef()));
        else
            includeSlack = false;

        String expr;
        if (includeSlack)
            expr = "(nextHeartbeat + slack) <= (time - syncDiff)";
        else
            expr = "nextHeartbeat <= time";

        CWhile w = new CWhile(expr, ctxt);
        genCtxt.add(w);
        GenerationContext whileContext = genCtxt.push(w);
        debug(w, "Emitting a heartbeat at {0}", nextHeartbeat.select(getStateClassRef()));

        // Each heartbeat carries nextHeartbeat at the timestamp field's index and a typed null in
        // every other field of the output schema.
        Schema outputSchema = getOutputSchema(OUTPUT(0));
        int count = outputSchema.getFieldCount();
        CValue[] output = new CValue[count];
        for (int i = 0; i < count; i++)
        {
            if (i != info.getFieldIndex()){
                CType type = CUtil.toCType(outputSchema.getField(i));
                output[i] = type.createNullValue();
            } else {
                output[i] = nextHeartbeat.select(getStateClassRef());
            }
        }

        callOutputs(whileContext, OUTPUT(0), output);
        // Advances the tuple id once per emitted heartbeat.
        AppGenUtil.createIncrementTupleIdCall(null, whileContext);
        // Advancing by one period inside the loop ends it once nextHeartbeat passes the bound.
        nextHeartbeat.select(getStateClassRef()).
            assignFrom(w, CValue.eval(whileContext, "interval + nextHeartbeat", ctxt));

        /*
         * To schedule the next emit, shift nextHeartbeat by syncDiff (and slack, for callbacks) to
         * get it in relation to this machine's clock, then scale its distance from the last tuple's
         * arrival time by the speedup factor.
         */
        CValue realTimeout;
        // Example with slack: nextHeartbeat 125 s, syncDiff 30 s and slack 2 s give realTimeout
        // 157 s. With lastTupleTime 130 s and speedup 2, the timer is set for (157 - 130) / 2 +
        // 130 = 143.5 s, which inverts the callback's scaling.
        if (includeSlack)
            realTimeout = CValue.eval(genCtxt, "nextHeartbeat + syncDiff + slack", ctxt);
        else
            realTimeout = CValue.eval(genCtxt, "nextHeartbeat + syncDiff", ctxt);

        ctxt.addVariable("realTimeout", realTimeout);
        ctxt.addVariable("speedupFactor", CValue.simple(CType.DOUBLE, m_speedupFactor.ref(getStateClassRef())));
        ctxt.addVariable("lastTupleTime", lastTupleTime.select(getStateClassRef()));
        CValue timeout = CValue.eval(genCtxt, "(realTimeout - lastTupleTime) / speedupFactor + lastTupleTime", ctxt);
        timerTimeout.select(getStateClassRef()).assignFrom(genCtxt, timeout);

        // If a callback is already pending, schedule does nothing: the new timerTimeout is stored,
        // but the earlier timer stays in force.
        genCtxt.add(scheduleMethod.call(callbackRunnableInstance, timerTimeout.select(getStateClassRef()).toExternalExpression(genCtxt)));

        debug(genCtxt, "Done emitting heartbeats. nextHeartbeat={0} timerTimeout={1}",
                nextHeartbeat.select(getStateClassRef()), timerTimeout.select(getStateClassRef()));
    }
}
