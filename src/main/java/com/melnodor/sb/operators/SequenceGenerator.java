/*
 * Generates code that, for each input port, forwards the tuple's values with a counter appended
 * and then increments the counter. The counter lives in the state class and is shared by every
 * port. When an interval is set, sendHeartbeats first emits beats on the last output port, one for
 * each interval step between the last emitted beat and the tuple's order field. lastEmittedBeat
 * and elapsed carry that position in state between tuples. In each input method the order is
 * heartbeats, then output, then increment.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.SequenceTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceGenerator extends OpGenerator {

	@Override
    protected void generateForwards() {
	    SequenceTypecheckInfo info = (SequenceTypecheckInfo)getTypecheckInfo();
		//Create counter field
		CFieldDecl seqField = new CFieldDecl(CType.LONG,createName("seq"),Modifier.PRIVATE,CType.LONG.zero());
		// Both stay null unless an interval is set, and sendHeartbeats is only called in that
		// case.
		CFieldDecl lastEmittedBeat = null;
		CFieldDecl elapsed = null;
		
        if(info.getInterval()!=null){
            String name;
            // For items that are not the original, the state field names come from the original
            // item's name.
            if(getOperator().isOriginalItem())
                name = getOperator().getName();
            else
                name = getOperator().getOriginalItem().getName();
            
		    // The beat starts as null; in the timestamp branch of sendHeartbeats the first input
		    // seeds it.
		    lastEmittedBeat = new CFieldDecl(info.getHeartbeatFieldType(),"lastEmittedBeat"+Util.capitalize(name),Modifier.PRIVATE,info.getHeartbeatFieldType().createNullValue());
		    lastEmittedBeat.addTo(getStateClassDecl());
		    
            // elapsed starts at the interval value until a beat overwrites it.
            elapsed = new CFieldDecl(info.getHeartbeatFieldType(),"elapsed"+Util.capitalize(name),Modifier.PRIVATE,info.getInterval().value());
            elapsed.addTo(getStateClassDecl());
        } 
		seqField.addTo(getStateClassDecl());
		for(int i = 0;i<getInputCount();i++) {
			GenerationContext genCtxt = newGenerationContext(INPUT(i));
			if(info.getInterval()!=null){
			    sendHeartbeats(lastEmittedBeat, elapsed, getInputTupleItem(INPUT(i)).getTupleHandle(), genCtxt);
			}

			List<CExpr> values = new ArrayList<CExpr>(Arrays.asList(getInputArgs(INPUT(i)).getCValues()));
			// The counter is read before the increment, so the first tuple carries 0, the next 1,
			// and so on.
			values.add(seqField.select(getStateClassRef()));
			callOutputs(genCtxt, OUTPUT(i), new CExprList(values));
			//Increment the counter
			seqField.select(getStateClassRef()).assignFrom(genCtxt, CValue.eval(genCtxt, "{0}+1", seqField.select(getStateClassRef())));
		}
	}
	
	private void sendHeartbeats(CFieldDecl lastEmittedBeat, CFieldDecl elapsed, TupleHandle inputHandle, GenerationContext genCtxt){
        SequenceTypecheckInfo info = (SequenceTypecheckInfo)getTypecheckInfo();
		Type timeType = lastEmittedBeat.getType().getExternalExpressionType();
        VarDecl v = new VarDecl(timeType,"t");
        
        // inputTime is the named order field read from the current input tuple.
        CValue inputTime = genCtxt.dereferenceField(inputHandle,info.getHeartbeatFieldName(),lastEmittedBeat.getType());
        
        //Hold the input time in a local so the loop condition does not re-evaluate it
        VarDecl mx = new VarDecl(inputTime.getType().getExternalExpressionType(),"mx",inputTime.toExternalExpression(genCtxt));
        VarDecl delta = new VarDecl(info.getInterval().type().getExternalExpressionType(),"delta",info.getInterval().value().toExternalExpression(genCtxt));
        
        // v, mx and delta are declared before the loop so the loop header and body can refer to
        // them.
        genCtxt.add(v);
        genCtxt.add(mx);
        genCtxt.add(delta);
        For f;
        // For order fields that are not timestamps, v steps from one delta past lastEmittedBeat by
        // delta while v <= mx. Timestamps are compared and stepped in milliseconds instead.
        if(!timeType.equals(Type.TIMESTAMP)) {
            // Example: last beat 10, delta 5, mx 22. v takes 15 and 20, then stops at 25.
            f = new For(v.assign(Op.ADD(lastEmittedBeat.select(getStateClassRef()).toExternalExpression(genCtxt),delta.ref())),new Op.LTE(v,mx),new Op.PlusAssign(v,delta));
        }else {
        	//Start from the input time if no beat has been emitted yet
        	If lastEmittedNullIf = new If();
        	GenerationContext lastEmittedNullContext = genCtxt.push(lastEmittedNullIf.addCondition(
        		lastEmittedBeat.select(getStateClassRef()).nullExpr()
        	));
        	// Seeding with one interval before the first input time makes the loop start at the
        	// input time, so the first input emits a beat at its own time.
        	lastEmittedBeat.select(getStateClassRef()).assignFrom(lastEmittedNullContext,CType.TIMESTAMP.fromExternalExpression(lastEmittedNullContext,
        		new StaticMethodCall(Timestamp.class,"msecs",CG.literal(1L),new StaticMethodCall(Math.class,"subtractExact",mx.call("toMsecs"),delta.call("toMsecs")))));
        	genCtxt.add(lastEmittedNullIf);
        	VarDecl last = new VarDecl(timeType,"last",lastEmittedBeat.select(getStateClassRef()).toExternalExpression(genCtxt));
        	genCtxt.add(last);
            // Both the bound and the step are computed in milliseconds. Example: first input at
            // 1000 ms with delta 100 seeds last to 900, so v starts at 1000 and the loop runs
            // once.
            f = new For(v.assign(new StaticMethodCall(Timestamp.class,"msecs",CG.literal(1L),Op.ADD(last.call("toMsecs"),delta.call("toMsecs")))),
                    new Op.LTE(v.call("toMsecs"),mx.call("toMsecs")),
                    new Op.Assign(
                            v,new StaticMethodCall(Timestamp.class,"msecs",CG.literal(1L),Op.ADD(v.call("toMsecs"),delta.call("toMsecs"))) //todo deal with overflow
                            ));
            
        }
       
        //TODO Create a logical time runtime exception with a logical stream as a field (referencing the lastEmitted timestamp field)
        ExprContext exprCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        exprCtxt.addVariable("lastEmitted",lastEmittedBeat.select(getStateClassRef()));
        exprCtxt.addVariable("inputTime",inputTime);
        // The check runs before the loop, so an out-of-order tuple throws EvalException before any
        // beat is emitted for it. After seeding, lastEmitted is one delta below the input, so the
        // first tuple passes.
        If backwardsTimeDetector = new If();
        try{
	        // Parse failures are rethrown unchecked because this method declares no checked
	        // exceptions.
	        GenerationContext backwardsTimeContext = genCtxt.push(backwardsTimeDetector.addCondition(exprCtxt.parse("inputTime<lastEmitted").calculate(genCtxt).asPrimitiveBool()));
	        backwardsTimeContext.add(new Throw(EvalException.class,CG.literal("Order field received out of order.")));
	        genCtxt.add(backwardsTimeDetector);
        }catch(ExprException e) {
        	throw new RuntimeException(e);
        }
        // Statements for the loop body go through loopCtxt, and the loop itself is added to
        // genCtxt only after the body is complete.
        GenerationContext loopCtxt = genCtxt.push(f);
        
        
        // loopTime wraps v as a timestamp or as a plain value of the beat's type, so the
        // expressions below work on either kind.
        exprCtxt.addVariable("loopTime",lastEmittedBeat.getType().equals(CType.TIMESTAMP) ? CType.TIMESTAMP.fromExternalExpression(loopCtxt,v.ref()) : CValue.simple(lastEmittedBeat.getType(), v.ref()));

        
	    debug(loopCtxt,"Pinging output by value");
        
        try{
        	// In catch-up mode one beat is sent per step. Otherwise the first pass sends one beat
        	// at the input time and breaks. Example: lastEmitted 10, delta 5, input 22 gives beats
        	// 15 and 20 in catch-up mode, but a single beat 22 with elapsed 12 otherwise.
        	if(info.shouldCatchUp()){
        		// elapsed must be computed before lastEmittedBeat moves, because it uses the old
        		// value. Example: lastEmitted 10, delta 5, input 22. Passes at 15 and 20 leave
        		// lastEmitted at 20.
        		elapsed.select(getStateClassRef()).assignFrom(loopCtxt,exprCtxt.parse("loopTime - lastEmitted").calculate(loopCtxt));
        		lastEmittedBeat.select(getStateClassRef()).assignFrom(loopCtxt,exprCtxt.parse("loopTime").calculate(loopCtxt));
        		// Without a delta field name the beat is sent alone; with one, elapsed is sent
        		// with it.
        		if(info.getDeltaFieldName()==null)
        			callOutputs(loopCtxt,OUTPUT(getOutputCount()-1),
        				new CExprList(new CExpr[]{lastEmittedBeat.select(getStateClassRef())}));
        		else
        			callOutputs(loopCtxt,OUTPUT(getOutputCount()-1),
        					new CExprList(lastEmittedBeat.select(getStateClassRef()),elapsed.select(getStateClassRef())));
        	}else{
        		// elapsed is taken before lastEmittedBeat is overwritten, so it measures from the
        		// previous beat.
        		elapsed.select(getStateClassRef()).assignFrom(loopCtxt,exprCtxt.parse("inputTime - lastEmitted").calculate(loopCtxt));
        		lastEmittedBeat.select(getStateClassRef()).assignFrom(loopCtxt,exprCtxt.parse("inputTime").calculate(loopCtxt));
        		if(info.getDeltaFieldName()==null)
        			callOutputs(loopCtxt,OUTPUT(getOutputCount()-1),
        					new CExprList(new CExpr[]{lastEmittedBeat.select(getStateClassRef())}));
        		else
        			callOutputs(loopCtxt,OUTPUT(getOutputCount()-1),
        					new CExprList(lastEmittedBeat.select(getStateClassRef()),elapsed.select(getStateClassRef())));
        		// The break keeps this mode to at most one beat per input tuple.
        		loopCtxt.add(new Break());
        	}
        }catch(ExprException ex) {
        	throw new RuntimeException(ex);
        }
        genCtxt.add(f);//Add the for loop to the enclosing generation context, now that the body is complete.
	}
}
