package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;

/**
 * The mangled code for a module reference.
 */
public abstract class ModuleDeclGen {

    /**
     * @param enclosingType
     * @param referenceModuleName
     * @return the type of concreteModule module
     */
    static Type getNestedModuleType(Type enclosingType, String referenceModuleName) {
        // Lowercasing gives a package name for the enclosing class. If the name was already all
        // lowercase, "_pkg" is appended so the package and class names differ. For example, "Foo"
        // gives "foo.ref_0" and "foo" gives "foo_pkg.ref_0".
        String enclosingClassName = enclosingType.getName();
        enclosingClassName = enclosingClassName.toLowerCase();
        if (enclosingClassName.equals(enclosingType.getName())) {
            enclosingClassName += "_pkg";
        }
        return Type.forName(enclosingClassName + "." + referenceModuleName);
    }

    private final ModuleReferenceGen referenceGen;
    /**
     * Subclasses set this during generateInitialAssignment; it is null before that.
     */
    private FieldDecl moduleDecl;

    public ModuleDeclGen(ModuleReferenceGen referenceGen) {
        this.referenceGen = referenceGen;
    }

    public ModuleReferenceGen getModuleReferenceGen() {
        return referenceGen;
    }

    /**
     * @return an expression to determine the number of instances of the submodule(s) for constructing
     * an array or looping through instances
     */
    public abstract Expr getParallelInstanceCount();

    /** Determines the type of stream source for the given stream name based on its implementation */
    abstract IStreamGen getStreamGen(String streamName);

    /**
     * Adds code to the container which will initialize the instances of this module reference.
     * 
     * @param moduleInitBlock
     * @param streamInitBlock
     */
    abstract void generateInitialAssignment(GenerationContext moduleInitBlock,
            GenerationContext streamInitBlock);

    /**
     * @param streamInThisApp
     * @param nameInModule the name of the stream in the submodule
     */
    abstract void generateModuleReferenceOutputStream(Stream streamInThisApp,
            LocatedString nameInModule);

    /** The initialization block for initialize submodules; add code here like new module and submodule connections */
    abstract IStmtContainer getModuleInitBlock();

    /**
     * The initialization block for submodule connections; add code here
     * getModuleReferenceGen().generateModuleReferenceOutputStream()
     */
    abstract IStmtContainer getStreamInitBlock();

    /**
     * @return Returns the moduleDecl.
     */
    public FieldDecl getModuleDecl() {
        return moduleDecl;
    }

    /**
     * @param moduleDecl The moduleDecl to set.
     */
    public void setModuleDecl(FieldDecl moduleDecl) {
        this.moduleDecl = moduleDecl;
    }
}
