/*
 * For each input tuple, the generated code evaluates the update expression and passes its single
 * value to the setter stream. It then emits the input values with the sequence expression placed
 * at the removed index, or appended when no index was removed.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SeqNumTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SeqNumGenerator extends OpGenerator {
	private static final int INPUT_PORT = INPUT(0);
	private static final int OUTPUT_PORT = OUTPUT(0);

	@Override
    protected void generateForwards() {
		SeqNumTypecheckInfo info = (SeqNumTypecheckInfo) getTypecheckInfo();

		GenerationContext methodContext = newGenerationContext(SeqNumGenerator.INPUT_PORT);

		Stream setter = info.setterStream;

		CValue updateValue = info.updateExpr.calculate(methodContext);

		StreamGen.getGen(setter).callCopyArgs(methodContext, new CValue[] {updateValue}, setter.getSchema(), CG.BOOL_TRUE, null);

		List<CExpr> output = new ArrayList<CExpr>();
		Util.addAll(output, getInputArgs(INPUT_PORT).getCValues());

		// Example: for inputs (a, b, c), index 1 gives (a, seq, c), while -1 gives (a, b, c, seq).
		int removedIdx = info.getRemovedIndex();
		if (removedIdx != -1) {
			output.remove(removedIdx);
			output.add(removedIdx, info.sequenceExpr);

		} else {
			output.add(info.sequenceExpr);
		}

		callOutputs(methodContext, SeqNumGenerator.OUTPUT_PORT, new CExprList(output));
	}

}
