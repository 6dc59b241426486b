/*
 * Contract for generated constructs that can be marked atomic.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.cg.stmt.Stmt;

public interface IBreakable {

	public boolean terminateThis(Stmt context);

	public void markAtomic();

	public boolean isAtomic();
}
