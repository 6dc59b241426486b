/*
 * Top-level class declaration that registers itself as the main class during construction and can
 * be handed to a CompilationUnit for compiling; the constructors differ only in how the superclass
 * is given, defaulting to null.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.Type;

public final class MainClassDecl extends TopClassDecl implements CompilationUnit.Compilable {
	public MainClassDecl(Type type, int modifiers, Class<?> superClass) {
		this(type, modifiers, Type.forClass(superClass));
	}
	
	public MainClassDecl(Type type, int modifiers, Type superType) {
		super(type, modifiers, superType, null);
		// Runs after the super constructor has finished, so the object is fully set up when it is
		// registered.
		setMainClass(this);
	}

	public MainClassDecl(Type type, int modifiers) {
		this(type, modifiers, (Type) null);
	}

}
