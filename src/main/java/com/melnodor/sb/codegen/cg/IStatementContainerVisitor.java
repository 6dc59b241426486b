/*
 * Visitor over statements that can be reset for reuse.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.cg.stmt.Stmt;

public interface IStatementContainerVisitor {

	public void visit(Stmt stmt);

	public void reset();

}
