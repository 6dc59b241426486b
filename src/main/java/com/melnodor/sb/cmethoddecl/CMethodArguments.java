package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

/**
 * This only gets used by the {@link CMethodDecl} interface.  It provides
 * a way of declaring inputs for the {@link CMethodDecl} without having to
 * write out the whole input perameters. This interface also
 * provides a way of stashing the arguments to {@link CMethodDecl}s.
 * The tricky part is setting different data stashes for different 
 * method calls.
 * <p>
 * Not all implementations of CMethodDecl use different generation 
 * contexts for each method argument.
 * <p>
 * Implementers of this class need to keep in mind that GenerationContext's 
 * must and should change even if the code gen instance does not change. 
 */
public interface CMethodArguments {

	/**
	 * returns <b>true</b> if all of the simplefields should be ignored.
	 */
	public boolean ignoreSimpleFields();
	
	/**
	 * returns the simple arguments for a Call or a callsite for this
	 * input argument.
	 */
	public Expr[] getSimpleExprs();

	/**
	 * returns the values that can be called by a {@link CMethodDecl} so it can
	 * generate it's internal fields.
	 */
	public CValue[] getCValues();
	
	/**
	 * Stashes the fields for later use. This is very implementation dependent
	 * <p>
	 * Caution! Calling unstashArguments with a {@link IStmtContainer object} if
	 * the object of {@link #getDataClassInstance(GenerationContext)} isn't the
	 * enclosing class for the methoddecl, invalid code will be generated.
	 * 
	 * @see CMethodArguments#unstashArguments(Expr, IStmtContainer)
	 */
	public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block);

	/**
	 * Restores previously stashed arguments into the given block.
	 */
	public CMethodArguments unstashArguments(Expr obj, IStmtContainer block);

	/**
	 * gets the DataClassInstance correspondent with this method decl
	 */
	public Expr getDataClassInstance(GenerationContext genCtxt);

}
