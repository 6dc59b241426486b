package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.RefactorContext;

/**
 * Container whose local variable declarations can be refactored together.
 */
public interface IVarsContainer {

	public void refactorLocalVars(RefactorContext ctxt);
}
