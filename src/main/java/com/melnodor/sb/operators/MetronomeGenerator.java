package com.melnodor.sb.operators;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;

import java.lang.reflect.Modifier;

/**
 * Generator for the RunTime Metronome Operator.
 * 
 * We maintain the next T such that we should emit a heartbeat.  We set a callback with
 * the runnable to be fired at that time
 * When the callback is executed we simply emit a heartbeat for the T we just reached and set the next T to
 * emit the next heartbeat.  If the next T is <= the T we just reached then we emit repeatedly until the next T is > T
 */
public class MetronomeGenerator extends OpGenerator {
	private CFieldDecl nextMetronomeTick;
	private FieldDecl dropDelayed;
    private FieldDecl tuplesCount;
    private int maxTuples;
    private InnerClassDecl callbackRunnable;

	@Override
	protected void generateForwards() {
		final MetronomeTypecheckInfo ti = (MetronomeTypecheckInfo) getTypecheckInfo();
		nextMetronomeTick = new CFieldDecl(CType.TIMESTAMP, createName("NextMetronomeTick"), Modifier.PUBLIC);
		nextMetronomeTick.addTo(getStateClassDecl());
		// The drop-delayed setting is fixed when code is generated, so the parameter's value must
		// already be a Boolean here.
		dropDelayed = new FieldDecl(Type.BOOLEAN, createName("dropDelayed"), Modifier.PUBLIC | Modifier.FINAL, CG.literal(ti.getDropDelayedEvents().getValue().booleanValue()));
		getStateClassDecl().add(dropDelayed);
		// A maxTuples of -1 means no limit. In that case tuplesCount stays null, and
		// generateNextMetronomeTick tests for that null to decide whether to count callbacks.
		if((maxTuples = ti.getMaxTuples())!=-1){
		    tuplesCount = new FieldDecl(Type.INT,CG.unique("metro_tuplesCount"),Modifier.PUBLIC,CG.literal(0));
		    getStateClassDecl().add(tuplesCount);
		}

		// Order matters: generateFirstCallback registers a CallbackTask, so generateCallback must
		// run first to create callbackRunnable, whose type generateRegisterCallback needs.
		generateInitTimeValidations(ti);
		generateCallback(ti);
		generateFirstCallback(ti);
	}

	private void generateInitTimeValidations(MetronomeTypecheckInfo ti) {
		GenerationContext genCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));

		ti.getInterval().initializeValue(getStateClassDecl(), getStateClassRef(), genCtxt);
		// A statically known interval is not checked here. A runtime one must be non-null and at
		// least zero. Zero passes, but InitMethod then schedules nothing.
		if (!ti.getInterval().isStaticallyEvaluatable()) {
			generateNotNullCheck(genCtxt, ti.getInterval().getValue(getStateClassRef()), Messages.getString("MetronomeGenerator.IntervalNotGTOrEqualToZero", ti.getInterval().getExprString()));
			generateIsGTECheck(genCtxt, ti.getInterval().getValue(getStateClassRef()), CType.TIMESTAMP.zero(), Messages.getString("MetronomeGenerator.IntervalNotGTOrEqualToZero", ti.getInterval().getExprString()));
		}
	}

	private void generateFirstCallback(MetronomeTypecheckInfo ti) {
		MethodDecl initMethod = new MethodDecl(createName("InitMethod"), Modifier.FINAL, void.class, new VarDecl[0]);
		getClassDecl().add(initMethod);
		Try t = new Try();
		initMethod.add(t);
		// InitMethod declares no exceptions, so an EvalException from the generated body is
		// promoted to a runtime exception.
		t.promoteToRuntime(EvalException.class);
		Block block = t.getBlock();
		GenerationContext blockContext = newGenerationContext(block, getClassDecl());
		ExprContext ctxt = newExprContext();
		ctxt.addVariable("interval",ti.getInterval().getValue(getStateClassRef()));
		// An interval of zero or less disables the metronome: no tick is set and no callback is
		// registered. Without this return, a zero interval would keep the callback's while loop
		// from ever moving past time.
		CValue intervalNotGT0 = CValue.eval(blockContext, "interval <= seconds(0)", ctxt);
		GenerationContext ifCtxt = blockContext.startIf(intervalNotGT0.toExternalExpression(blockContext));
		ifCtxt.add(new Return());

	    CVarDecl now = new CVarDecl(CType.TIMESTAMP,"now");
	    now.add(block);
		now.assignFrom(block,now(ti.getNowImpl()));

		ctxt.addVariable("now", now);

		//The first callback is on the next multiple of the interval after now
		CValue first = CValue.eval(blockContext, "now + interval - (now % interval)", ctxt);
		// Example: now 10.3 s and interval 1 s give 10.3 + 1 - 0.3 = 11.0. If now is exactly 10.0,
		// the first tick is 11.0, so it is always strictly after now.
		nextMetronomeTick.select(getStateClassRef()).assignFrom(blockContext, first);
		generateRegisterCallback(blockContext);
		blockContext.add(new Return());
		// The start method calls InitMethod, so the first tick is scheduled when the operator
		// starts.
		getItemGenerationContext().getStartMethod().add(initMethod.call(new This()));
	}

    private CValue now(NowImplementation nowImpl) {
        return Now.generateNow(nowImpl);
    }

	/**
	 * We need to create a runnable for registering a callback so that
	 * we can get called back when the clock strikes T.  Furthermore,
	 * if the clock has struck results in a nextMetronomeTick <= T then
	 * repeat
	 * @param ti typecheck info of the metronome
	 */
	private void generateCallback(MetronomeTypecheckInfo ti) {
	    // Each registration creates a new CallbackTask. Its run only forwards to RunCallback on
	    // the enclosing operator instance.
	    callbackRunnable = new InnerClassDecl(getClassDecl(),createName("CallbackTask"),Modifier.FINAL);
	    getClassDecl().add(callbackRunnable);
		callbackRunnable.addImplements(ModuleRunnable.class);

		MethodDecl callback = new MethodDecl(createName("RunCallback"), Modifier.FINAL, void.class, VarDecl.NO_ARGS);
		callback.addThrows(EvalException.class);
		getClassDecl().add(callback);
		CVarDecl now = new CVarDecl(CType.TIMESTAMP,"now");

		GenerationContext block = newGenerationContext(callback, getClassDecl());

		now.add(block);
		// now is read once per callback, so every tick in the catch-up loop is compared against
		// the same instant.
		now.assignFrom(block,now(ti.getNowImpl()));
		//When the callback fires we need to generate the proper output and set another callback
		generateNextMetronomeTick(block, now, ti);

		MethodDecl run = new MethodDecl("run",Modifier.PUBLIC | Modifier.FINAL,void.class,VarDecl.NO_ARGS);
		run.addThrows(EvalException.class);
		callbackRunnable.add(run);

		run.add(callback.call(new This(getClassDecl().getType())));
	}

	private void generateNextMetronomeTick(GenerationContext block, CValue time, MetronomeTypecheckInfo ti) {
		ExprContext ctxt = newExprContext();
		ctxt.addVariable("time",time);
		ctxt.addVariable("nextMetronomeTick",nextMetronomeTick.select(getStateClassRef()));
		ctxt.addVariable("interval",ti.getInterval().getValue(getStateClassRef()));

		// Zero marks that no tick passed during this callback. The drop-delayed send after the
		// loop relies on it.
		CVarDecl lastMetronomeTS = new CVarDecl(CType.TIMESTAMP,"lastMetronomeTS",block,CType.TIMESTAMP.zero());
		GenerationContext preErr;
		if(ti.intervalNeedsReEvaluating()) {
			preErr = ti.getInterval().reCalculateValue(block, getStateClassRef());
		}else
			preErr = null;
		// Catches up on all ticks at or before time. Example: interval 1 s, next tick 11.0,
		// callback running at 13.4. Ticks 11, 12 and 13 pass, and the next tick becomes 14.0.
		CWhile w = new CWhile("nextMetronomeTick <= time",ctxt);
		block.add(w);

		GenerationContext whileContext = block.push(w);

		// The semantics of dropDelayedEvents are that they should not be sent,
		// so if we are going to send some
		// (and we are configured not to) we should buffer
		// the latest one until the clock does strike, then send it.
		// However the timestamp for the latest one that we see will be the new last seen metronome TS.

		GenerationContext ifCtxt = whileContext.startIf(Op.NOT(dropDelayed.ref(getStateClassRef())));

		generateSendMetronomeOutput(ifCtxt,nextMetronomeTick.select(getStateClassRef()),time);
		// Recorded for every passed tick, whether sent or not, so it ends as the latest one.
		lastMetronomeTS.assignFrom(whileContext,nextMetronomeTick.select(getStateClassRef()));

		CValue next = CValue.eval(whileContext, "nextMetronomeTick + interval",ctxt);
		nextMetronomeTick.select(getStateClassRef()).assignFrom(w, next);

		//Reregister for the next callback
		
		GenerationContext ifCtxt1 = block.startIf(Op.AND(dropDelayed.ref(getStateClassRef()), Op.NOT(lastMetronomeTS.equalsExpr(CType.TIMESTAMP.zero(), block))));
		// In drop-delayed mode only the latest passed tick is sent, and only once. In the example
		// above that is 13.0 alone. Nothing is sent if no tick passed.
		generateSendMetronomeOutput(ifCtxt1,lastMetronomeTS,time);
		
		if(tuplesCount!=null){
		    // Counts callbacks, not tuples: a late callback that emits several ticks adds only
		    // one. With maxTuples 3, the third callback reaches 3 and does not re-register, so the
		    // metronome stops.
		    block.add(Op.PREINCR(tuplesCount.ref(getStateClassRef())));
		    block = block.startIf(Op.LT(tuplesCount.ref(getStateClassRef()), CG.literal(maxTuples)));
		}
		generateRegisterCallback(block);

		// Handling of last time in case it is not exactly a multiple of the interval duration
		if(preErr!=null){
			CValue next1 = CValue.eval(preErr, "nextMetronomeTick + interval",ctxt);
			nextMetronomeTick.select(getStateClassRef()).assignFrom(preErr, next1);
			generateRegisterCallback(preErr);
		}
	}

	private void generateSendMetronomeOutput(GenerationContext genCtxt, CValue outputValue, CValue time) {
		debug(genCtxt, "Emitting metronome tick for {0} at {1}",outputValue, time);
		final CValue[] output = new CValue[1];
		output[0] = outputValue;
		//Make sure the heartbeat gets my tuple id
		AppGenUtil.createIncrementTupleIdCall(null, genCtxt);


		callOutputs(genCtxt,OUTPUT(0),output);

	}

	private void generateRegisterCallback(GenerationContext block) {
		//Create an instance of runnable
		final Expr newCallback = new New(callbackRunnable.getType());

		//register it
		if(getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
			// The DTM timer takes the absolute tick time in milliseconds. The parallel root takes
			// the timestamp itself.
			block.add(new MethodCall("getDtmTimer").call("scheduleOnceAt", newCallback, nextMetronomeTick.select(getStateClassRef()).toExternalExpression(block).call("toMsecs")));
		} else {
			block.add(new MethodCall("getParallelRoot").call("schedule",
					                                         nextMetronomeTick.select(getStateClassRef()).toExternalExpression(block), newCallback));
		}
		debug(block,"Registering callback for nextMetronomeTick={0}",nextMetronomeTick.select(getStateClassRef()));
	}

}
