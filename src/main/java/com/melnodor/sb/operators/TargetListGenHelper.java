package com.melnodor.sb.operators;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Calculates the values of a target list and detects whether they simply
 * pass the input fields through unchanged.
 */
public class TargetListGenHelper {
	/**
	 * Statements emitted while the target list is calculated are collected here and are available
	 * through getStatementSequence().
	 */
	private final StmtSequence stmtSequence = new StmtSequence();	
	private final GenerationContext calcContext;
	private final CValue[] calcedValues;
	private boolean isPassAll = true;
	
    /**
     * @param inputArgs		Input field arguments
     * @param exprArgs 		output expressions
     */
    public TargetListGenHelper(
    		GenerationContext genCtxt,
    		CMethodArguments inputArgs,
    		CExprList exprArgs) {
    	// The pushed context sends the calculation statements into stmtSequence rather than into
    	// the caller's block.
    	calcContext = genCtxt.push(stmtSequence);
    	calcedValues = exprArgs.calculateValues(calcContext, true);
    	// With a different number of outputs than inputs, the fields cannot line up one for one,
    	// so this is not a pass-through.
    	if (calcedValues.length != inputArgs.getCValues().length) {
    		isPassAll = false;
    		return;
    	}
    	for (int i = 0; i < calcedValues.length; i++) {
    		CValue exprValue = calcedValues[i];
    		CValue inputValue = inputArgs.getCValues()[i];
    		// Any computed expression on either side rules out a pass-through.
    		if (!(
    				exprValue instanceof CFieldDecl.CSelectedField && 
    				inputValue instanceof CFieldDecl.CSelectedField)) {
    			isPassAll = false;
    			return;
    		}
    		CFieldDecl.CSelectedField selectedExprValue = (CFieldDecl.CSelectedField)exprValue;
    		CFieldDecl.CSelectedField selectedInputValue = (CFieldDecl.CSelectedField)inputValue;
    		// Position matters: output i must select the same field as input i.
    		if (!(selectedExprValue.sameField(selectedInputValue))) {
    			isPassAll = false;
    			return;
    		}
    	}
    }

	/**
	 * @return the statement sequence
	 */
	StmtSequence getStatementSequence() {
		return stmtSequence;
	}

	/**
	 * @return the calculation context
	 */
	GenerationContext getCalculationContext() {
		return calcContext;
	}

	/**
	 * @return whether all input fields are passed through unchanged
	 */
	boolean passAll() {
		return isPassAll;
	}

	/**
	 * @return the calculated values
	 */
	CValue[] getCalculatedValues() {
		return calcedValues;
	}
}
