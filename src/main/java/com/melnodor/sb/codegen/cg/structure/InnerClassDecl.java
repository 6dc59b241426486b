/*
 * Describes a member class or interface nested inside another ClassDecl and turns it into a Janino
 * member type declaration. The constructor qualifies the name with the outer type and sets the
 * nesting depth one deeper than the outer's. addToDeclaration builds the Janino declaration
 * through createTypeDeclaration and attaches it to the enclosing declaration. newInstance builds
 * creation expressions that pass the outer object only for non-static members.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.runtime.CompilerProperties;

import java.lang.reflect.Modifier;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class InnerClassDecl extends ClassDecl implements IClassPart {
	/**
	 * Enclosing declaration; getTopClassDecl delegates to it, so every inner class resolves to the
	 * top class at the root of its chain.
	 */
	private final ClassDecl outer;
	private final String innerClassSimpleName;

	public InnerClassDecl(ClassDecl outer, String name, int modifiers) {
		this(outer, name, modifiers, (Type) null);
	}

	public InnerClassDecl(ClassDecl outer, String name, int modifiers, Type superclass) {
		// The qualified name is the outer type name, a dot and the simple name, e.g. outer "a.B"
		// with name "C" gives "a.B.C", and the depth is the outer's depth plus one.
		super(makeName(outer, name), modifiers, superclass, outer.getNestingDepth() + 1);
		// Taken from the qualified type rather than the name argument, so a null name yields the
		// generated name here.
		innerClassSimpleName = getType().getLastComponent();
		this.outer = outer;
		// Checked only with assertions enabled: with MAX_CLASS_NESTING of 4, depths 0 to 3 pass
		// and depth 4 fails.
		assert getNestingDepth() <= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1 :
			"The maximum class nesting value probably needs to be increased to " +
					CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING + " currently is " + getNestingDepth();
	}
	
	public InnerClassDecl(ClassDecl outer, String name, int modifiers, Class<?> superclass) {
		this(outer, name, modifiers, Type.forClass(superclass));
	}

	private static Type makeName(ClassDecl outer, String name) {
		if (name == null) {
			// A null name gets a name from Type.unique with the base "Inner" before it is
			// qualified with the outer name.
			name = Type.unique("Inner").getName();
		}
		return Type.forName(outer.getType().getName() + "." + name);
	}
	
	public Expr newInstance(Expr outerObj, Expr...args) {
		// A static member is created without an enclosing instance and outerObj is ignored; a
		// non-static one passes outerObj to New as the enclosing object.
		return Modifier.isStatic(getModifiers()) ? getType().New(args) : new New(outerObj, getType(), args);
	}
	
	@Override
	public TopClassDecl getTopClassDecl() {
		return outer.getTopClassDecl();
	}

	@Override
	protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException {
		Java.AbstractTypeDeclaration decl = null;
		// Both branches declare the type by its simple name and pass null for type parameters;
		// only the class branch converts a superclass.
		if (isInterface()) {
			decl = new Java.MemberInterfaceDeclaration(getLocation(), CGUtil.buildComment(getLocation()), JaninoUtil.convertModifiersAndAnotations(getModifiers(),
					getAnnotations(), opCtxt, getLocation()),
					getType().getLastComponent(), null, JaninoUtil.convertTypes(getInterfaces(), opCtxt));
		} else {
			decl = new Java.MemberClassDeclaration(getLocation(), CGUtil.buildComment(getLocation()), JaninoUtil.convertModifiersAndAnotations(getModifiers(),
					getAnnotations(), opCtxt, getLocation()),
					getType().getLastComponent(), null, JaninoUtil.convertType(getSuperclass(), opCtxt),
					JaninoUtil.convertTypes(getInterfaces(), opCtxt));
		}
		return decl;
	}

	@Override
	public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
		// The cast holds only if createTypeDeclaration returns the member class or member
		// interface declaration built by createTypeDeclarationImpl.
		decl.addMemberTypeDeclaration((org.codehaus.janino.Java.MemberTypeDeclaration) createTypeDeclaration(opCtxt));
	}

	@Override
	public String toString() {
		return getType().toString();
	}

	/**
	 * @return the outer
	 */
	public ClassDecl getOuter() {
		return outer;
	}

	public String getInnerClassSimpleName() {
		return innerClassSimpleName;
	}
}
