/*
 * Contract for generated members that add themselves to a Janino type declaration.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.OptimizationContext;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public interface IClassPart {

	public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext optCtxt) throws CompileException;
}
