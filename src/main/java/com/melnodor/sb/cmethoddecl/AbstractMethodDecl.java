/*
 * Supplies the shared parts of a code-generation method declaration, which builds on a
 * subclass-built MethodDecl reached through getMethod(). The constructors store the return type
 * and enclosing class, call the abstract setupMethodDecl, and then set the flag for ignoring
 * simple types. Method names, throws clauses and adding the method to a Janino type declaration
 * are all handled by the underlying MethodDecl. Calls are generated in two steps: the subclass's
 * createCallSite builds a call site, and that site emits the MethodCall.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Msg;

import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

@SkipForCodeGenComments
public abstract class AbstractMethodDecl implements CMethodDecl  {

    /**
     * Return value of the method.  
     */
    private final Class<?> ret;

    /**
     * The class that will contain this CMethodDecl.	 
     */
    private final ClassDecl enclosingClass;

    /**
     * Internal variable that holds if this method should ignore the simple fields.
     */
    protected final boolean ignoreSimpleTypes;
    
    public AbstractMethodDecl(Class<?> ret, String name, 
            int modifiers, Type[] simpleTypes, 
            CType[] types, int maxRealArguments, ClassDecl enclosingClass) {
        // enclosingClass and ret are assigned before setupMethodDecl, so the subclass setup can
        // already read them through getEnclosingClass and getReturnType.
        this.enclosingClass = enclosingClass;
        this.ret = ret;
        setupMethodDecl(name, modifiers,
                simpleTypes, types, maxRealArguments);
        // This is set after setup, so ignoreSimpleTypes still reads false while setupMethodDecl
        // runs, in both constructors.
        this.ignoreSimpleTypes = false;
    }

    public AbstractMethodDecl(Class<?> ret, String name, 
            int modifiers, Type[] simpleTypes, 
            CType[] types, int maxRealArguments, ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
        this.enclosingClass = enclosingClass;
        this.ret = ret;
        // The allowRefactoring choice is forwarded only to the six-argument setup variant.
        setupMethodDecl(name, modifiers,
                simpleTypes, types, maxRealArguments, allowRefactoring);
        this.ignoreSimpleTypes = ignoreSimpleTypes;
    }

    protected abstract void setupMethodDecl(String name, int modifiers,
            Type[] simpleTypes, CType[] types,
            int maxRealArguments);
    
    protected abstract void setupMethodDecl(String name, int modifiers,
            Type[] simpleTypes, CType[] types,
            int maxRealArguments, boolean allowRefactoring);
    
    @Override
	public abstract CValue[] getCArgs(); 

    @Override
	public abstract Expr[] getSimpleDecls(); 

    @Override
	public MethodCall callCopyArgs(GenerationContext block, Expr obj, CValue[] args, Expr... simpleArgs) {
    	// The call site, chosen by the subclass, decides how the CValues and simple arguments
    	// reach the callee before the call on obj is emitted.
    	CMethodCallSite outputs = createCallSite(block, args, simpleArgs);
        return outputs.call(block, obj);
    }
    
	@Override
	public MethodCall callPassThrough(GenerationContext block, Expr obj,
			CMethodArguments inputArguments, Expr... simpleArgs) {
		// Same two steps as callCopyArgs, but the site is built from arguments taken earlier from
		// a method declaration rather than from raw CValues.
		CMethodCallSite outputs = createCallSite(block, inputArguments, simpleArgs);
    	return outputs.call(block, obj);
	}
    
    @Override
    public CMethodDecl addThrows(Set<? extends Type> throwables) {
        // Returns this so throws can be chained onto the declaration.
        getMethod().addThrows(throwables);
        return this;
    }

    @Override
    public Set<Type> getThrows() {
        return getMethod().getThrows();
    }
    
    @Override
    public CMethodDecl addThrows(Class<? extends StreamBaseException> clazz) {
        getMethod().addThrows(clazz);
        return this;
    }

    @Override
	public Expr getSimpleDecl(int index) {
        // index must be below the length of getSimpleDecls, otherwise array indexing throws.
        return getSimpleDecls()[index];
    }

    @Override
    public String getName() {
        return getMethod().getName();
    }

    @Override
    public void defineFields(GenerationContext genCtxt, TupleItem item) {
        // Binds the item's fields to this method's own CValue arguments.
        defineFields(genCtxt, item, getCArgs());
    }
    
    /**
     * Defines fields for given tuple item.
     */
    public static void defineFields(GenerationContext genCtxt, TupleItem item, CValue[] cargs) {
        Schema schema = item.getSchema();
        int length = cargs.length;
        // Arguments match schema fields by position, so a three-field schema needs exactly three
        // cargs; the check runs only with assertions enabled.
        assert length == schema.getFieldCount() : Msg.format("Length {0}, schema fieldcount {1}", length, schema.getFieldCount());
        for (int index = 0; index < length; index++) {
            // For each index i, the field named by schema field i on the item's tuple handle is
            // defined as cargs[i].
            genCtxt.defineField(item.getTupleHandle(), schema.getField(index).getName(), cargs[index]);
        }
    }
    
    @Override
    public String toString() {
        return "CMethodDecl:" + getMethod();
    }

    @Override
    public Class<?> getReturnType() {
        return ret;
    }
    
    @Override
    public ClassDecl getEnclosingClass() {
        return enclosingClass;
    }
    
    @Override
    public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
        getMethod().addToDeclaration(decl, opCtxt);
    }

}
