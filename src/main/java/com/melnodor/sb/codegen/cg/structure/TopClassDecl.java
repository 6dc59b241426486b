/*
 * Wraps a generated package-level class or interface so it can be placed in a compilation unit
 * together with the compilables tied to it, and turns it into a Janino compilation unit.
 * addToCompilationUnit registers this declaration and then its associated compilables.
 * createCompilationUnit derives the source path from the type name, counts the file in CGStats,
 * and adds the package declaration. It then adds the type declaration built from
 * createTypeDeclaration and the imports gathered in the optimization context. The main class may
 * be given at construction or later through setMainClass.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.optimization.CGStats;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;
import org.slf4j.LoggerFactory;

/**
 * CG representation for a package-level class declaration.
 * This class can be used as a wrapper for other classes
 * when they are added to a {@link com.melnodor.sb.codegen.CompilationUnit}.
 */
public class TopClassDecl extends ClassDecl  implements CompilationUnit.Compilable {

	/**
	 * Delineate whether the class decl was pre-genned or generated on the fly.
	 */
	public static final TopClassDecl PRE_GENNED = new TopClassDecl(null, 0, null);

	/**
	 * Keeps insertion order; duplicates are rejected only by the assert, so with assertions
	 * disabled a compilable added twice is passed to the unit twice.
	 */
	private final List<CompilationUnit.Compilable> associatedCompilables = new ArrayList<>();
	private MainClassDecl mainClass;
	
	public TopClassDecl (Type type, int modifiers, MainClassDecl mainClass) {
		this(type, modifiers, null, mainClass);
	}

	public TopClassDecl (Type type, int modifiers, Type superClass, MainClassDecl mainClass) {
		super(type, modifiers, superClass, 0);
		this.mainClass = mainClass;

		if (
			type != null
			&&
			"sb._default_.com.tibco.accelerators.drilling.eventmanager.mutabledataclass.ReadAllAggregate".equals(type.getName())
		) {
			LoggerFactory.getLogger(TopClassDecl.class).warn("Got: " + "sb._default_.com.tibco.accelerators.drilling.eventmanager.mutabledataclass.ReadAllAggregate", new RuntimeException("Here."));
		}
	}

	/**
	 * Associated compilables must be added to the main compilation unit with this decl.
	 * @param compilable
	 */
	public void addAssociatedCompilable(CompilationUnit.Compilable compilable) {
		assert compilable != null;
		assert !associatedCompilables.contains(compilable) : MessageFormat.format("CompilationUnit already has: {0}", compilable.getName());
		associatedCompilables.add(compilable);
	}
	
	/**
	 *	Add this top level class and its associated compilables to the compilation unit.
	 */
	@Override
	public void addToCompilationUnit(CompilationUnit compUnit) {
		// This declaration is registered first, then every associated compilable in the order they
		// were added.
		compUnit.addTopClassDecl(this);
		compUnit.addAll(associatedCompilables);
	}

	@Override
	public TopClassDecl getTopClassDecl() {
		return this;
	}
	
	/**
	 * Gets the associated main class decl
	 * @return the associated main class
	 */
	public MainClassDecl getMainClassDecl() {
		return mainClass;
	}

	@Override
	public String toString() {
		return getType().toString();
	}
	
	public Java.CompilationUnit createCompilationUnit(OptimizationContext opCtxt) throws CompileException {
		Java.PackageMemberTypeDeclaration typeDecl;
		
		final String file = CGUtil.classNameToPath(getType().getName(), ".java");
		// CGStats counts the file under its simple-name prefix before the last underscore, so
		// "a.b.Foo_3" counts under "Foo".
		CGStats.addFile(getType().getName());
		Java.CompilationUnit compUnit = new Java.CompilationUnit(file);

        // A null package leaves the unit in the default package.
        if (getType().getPackage() != null) {
            compUnit.setPackageDeclaration(new Java.PackageDeclaration(this.getLocation(), getType().getPackage()));
		}

		// The cast relies on the declaration being a package-member type, which is what
		// createTypeDeclarationImpl below builds.
		typeDecl = (Java.PackageMemberTypeDeclaration) createTypeDeclaration(opCtxt);

        compUnit.addPackageMemberTypeDeclaration(typeDecl);
		
		// Imports are read only after the type declaration is built, so any imports recorded in
		// opCtxt while generating it are included.
		for (Java.CompilationUnit.ImportDeclaration importDecl : opCtxt.getImports()) {
			compUnit.addImportDeclaration(importDecl);
		}
		
		return compUnit;	
	}

	@Override
	protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException {
		Java.AbstractTypeDeclaration decl = null;
		
		// Interfaces take no superclass; only the interface list becomes their extended types. In
		// both branches the null argument is the type-parameter slot.
		if (isInterface()) {
			decl =
				new Java.PackageMemberInterfaceDeclaration(	
					getLocation(), 
					CGUtil.buildComment(getLocation()),
                    JaninoUtil.convertModifiersAndAnotations(getModifiers(), getAnnotations(), opCtxt, getLocation()),
					getType().getLastComponent(),
					null,
					JaninoUtil.convertTypes(getInterfaces(), opCtxt)
				);
		}
		else {
			decl = new Java.PackageMemberClassDeclaration(
					getLocation(),
					CGUtil.buildComment(getLocation()),
                    JaninoUtil.convertModifiersAndAnotations(getModifiers(), getAnnotations(), opCtxt, this.getLocation()),
					getType().getLastComponent(),
					null,
					JaninoUtil.convertType(getSuperclass(), opCtxt),
					JaninoUtil.convertTypes(getInterfaces(), opCtxt)
				);
		}
		return decl;
	}

	/**
	 * Package-private, so code in the same package can attach the main class after construction.
	 */
	void setMainClass(MainClassDecl mainClass) {
		this.mainClass = mainClass;
	}
}
