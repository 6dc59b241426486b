/*
 * Contract for generated elements that refactor themselves using a RefactorContext.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.RefactorContext;

public interface IRefactorable {

	public void refactor(RefactorContext ctxt);

}
