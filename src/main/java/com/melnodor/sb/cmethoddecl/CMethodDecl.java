package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;

import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A method decl that knows something about it's body
 * and about how to call itsself.
 *
 * It should provide tricks to be able to stash the arguments to itself. 
 */
public interface CMethodDecl extends IClassPart {

	/**
	 * gets the underlying method decl.
	 */
	public MethodDecl getMethod();

	/**
	 * Makes a methodcall so it can either called as is
	 * or within a block and set the arguments based on previously
	 * generated code or code within block
	 */
	public MethodCall callCopyArgs(GenerationContext block, Expr obj, CValue[] cargs, Expr... simpleArgs);

	/**
	 * Makes a methodcall from previously obtained method arguments. With a
	 * method call, this often acts as a pass-through without the need of creating objects.
	 */
	public MethodCall callPassThrough(GenerationContext block, Expr obj, CMethodArguments inputArguments, Expr... simpleArgs); 

	/**
	 * The name of the function that is stored in this CMethodDecl
	 */
	public String getName();

	/**
	 * variable representing the simple types argument
	 */
	public Expr[] getSimpleDecls();

	/**
	 * variable representing one of the simple arguments
	 */
	public Expr getSimpleDecl(int index);

	/** 
	 * Defines the fields of the given tuple item from this method's arguments.
	 */
	public void defineFields(GenerationContext genCtxt,TupleItem item);

	/**
	 * The Java class the generated method returns. AbstractMethodDecl fixes it at construction.
	 * DataClassMethodDecl uses it both for the declared MethodDecl and, through Type.forClass, for
	 * the return type of every call site it creates. It is separate from
	 * CMethodCallSite.getReturnType, which yields a codegen Type.
	 */
	public Class<?> getReturnType();

	/**
	 * Puts the generatons on some other block.
	 */
	public void pushBlock(IStmtContainer newBlock);

	/**
	 * gets the other arguments that are used as arguments
	 * to this function.
	 */
	public CValue[] getCArgs();

	/**
	 * Return the CTypes the array got defined with.
	 */
	public CType[] getCTypes();

	/**
	 * returns the generation context associated to the enclosed
	 * method.
	 */
	public GenerationContext getBody();

	/**
	 * returns the class that encloses this method.
	 */
	public ClassDecl getEnclosingClass();

	/**
	 * adds this CMethodDecl to a decl
	 */
	@Override
	public void addToDeclaration(
			Java.AbstractTypeDeclaration decl,
			OptimizationContext opCtxt)
	throws CompileException;

	/**
	 * Add some throwables to this
	 *
	 * @param throwables
	 */
	public CMethodDecl addThrows(Set<? extends Type> throwables);

	/**
	 * gets the set of throws this method throws.
	 */
	public Set<Type> getThrows();

	/**
	 * Add some throwables to this
	 *
	 * @param clazz
	 */
	public CMethodDecl addThrows(Class<? extends StreamBaseException> clazz);

	/**
	 * Make a sub method with different method types but the same
	 * cvals types.
	 */
	public CMethodDecl subMethod(Class<?> returnType, String name, int access, ClassDecl enclosingClass, Type... simpleTypes);

    /**
     * @return Get the method call arguments, usable by  pass through to other methods in the same method family.
     */
	public CMethodArguments getInputArgs();

	/**
	 * Create a method call site.
	 * 
	 * @param genCtxt generation context of the call
	 * @param cargs method arguments
	 * @param simpleArgs simple arguments
	 */
	public CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] cargs, Expr... simpleArgs); 


	/**
	 * Create a method call site.
	 * 
	 * @param genCtxt generation context of the call
	 * 
	 * @param margs arguments previously obtained from a methoddecl instance.  
	 *
	 * <p>
	 * This method is very implementation dependent.
	 * 
	 * @param simpleArgs simple arguments
	 */
	public CMethodCallSite createCallSite(GenerationContext genCtxt, CMethodArguments margs, Expr... simpleArgs); 

	/**
	 * Gets a callsite that can get updated with new values.
	 */
	public CMethodCallSite createCallSite();

	/**
	 * Make an assignment to copy the first argument 
	 */
	public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance);

}
