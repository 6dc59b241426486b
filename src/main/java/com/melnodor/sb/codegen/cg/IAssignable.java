/*
 * Contract for generated targets that produce an assignment statement.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

public interface IAssignable {

	public Stmt assign(Expr value);

}
