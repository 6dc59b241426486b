/*
 * Generates an inner class extending DelayRunnable whose run method passes a data instance,
 * referenced as the field dcg through the output schema's shared data class, to output 0. The
 * forward code for input 0 creates one instance per tuple, passing the input data instance, the
 * parallel root and the timeout converted to an external timestamp.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operators.runtime.DelayRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.DelayTypecheckInfo;

import java.lang.reflect.Modifier;

public class DelayGenerator extends OpGenerator {

	@Override
	protected void generateForwards() {
		DelayTypecheckInfo ti = (DelayTypecheckInfo)getTypecheckInfo();
		Schema outputSchema = ti.getOutputSchema(0);
		GenerationContext ctxt = newGenerationContext(INPUT(0));

	    InnerClassDecl classDecl = new InnerClassDecl(getClassDecl(), 
	    		createName("DelayRun"), Modifier.FINAL, DelayRunnable.class);
	    GenerationContext innerCtxt = ctxt.pushClass(classDecl);
	    classDecl.addSuperConstructorCall();
	    MethodDecl runDecl = new MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class);
	    runDecl.addThrows(EvalException.class);
	    classDecl.add(runDecl);
	    GenerationContext methodCtxt = innerCtxt.push(runDecl);

	    DataClassGen dcg = DataClassCache.createSharedDataClass(outputSchema);
	    callOutputs(methodCtxt, OUTPUT(0), dcg.asMethodArgument(new FieldDecl(DataClassBase.class, "dcg", 0).ref()));
	    
		this.getClassDecl().add(classDecl);
		
		CMethodArguments inputArgs = getInputArgs(INPUT(0));
		// The input instance is cast to DataClassBase, the same type as the dcg field that run
		// reads.
		Expr inst = new Cast(DataClassBase.class, inputArgs.getDataClassInstance(ctxt));
		// The timeout is calculated in the forward context, so its value is fixed when the tuple
		// arrives, not when run executes.
		ctxt.add(classDecl.getType().New(inst, new This().call("getParallelRoot"), 
				CType.TIMESTAMP.toExternalExpression(ti.getTimeout().calculate(ctxt), ctxt)));
	}

}
