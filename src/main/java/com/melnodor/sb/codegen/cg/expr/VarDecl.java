/*
 * Local variable or parameter declaration that also stands for a reference to itself, producing
 * Janino declarators, formal parameters, declaration statements and simple-name lvalues and
 * rvalues. Once a replacement variable is set, most of the emitting, assigning and referencing
 * methods forward to it, so the replacement's output is used in its place. Refactoring refactors
 * the initializer and records a redirected instance taken from the refactor context. The nested
 * Builder assembles a declaration from type, name, initializer and modifiers.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class VarDecl extends Expr implements IAssignable {
	/**
	 * Shared empty array, so callers that need an empty declaration list don't have to allocate
	 * one.
	 */
	public static final VarDecl[] NO_ARGS = new VarDecl[0];
	
    private final Type type;
    /**
     * expr and initialVal are both set from the constructor's initializer; expr feeds the emitted
     * declarators and initialVal is what getInitialVal returns.
     */
    private final Expr expr;
    private final Expr initialVal;
    private final String name;
    private boolean isFinal;
    /**
     * Filled lazily by toString and possibly swapped for an equal, interned String by
     * cacheStringRepresentation.
     */
    private String toStringRep;
	/**
	 * Set during refactoring, either on the declaration itself or by one of its assignment
	 * statements.
	 */
	private Expr redirectedInstance = null;
	/**
	 * When non-null, declarators, assignments, references and statements are taken from this
	 * variable instead of this one.
	 */
	private VarDecl replacementVar = null;
    
    /**
     * Process-wide intern table keyed by the string itself; the concurrent map allows declarations
     * on different threads to intern at the same time.
     */
    private static final ConcurrentMap<String,String> CANONIC_STRING_REP = new ConcurrentHashMap<>();

    
    
    public VarDecl(Class<?> clazz) {
        this(clazz, null);
    }

    public VarDecl(Class<?> clazz, String name) {
        this(clazz, name, null);
    }

    public VarDecl(Class<?> clazz, String name, Expr initialization) {
        this(Type.forClass(clazz), name, initialization);
    }

	public VarDecl(Type type) {
		this(type, (String) null);
	}

	public VarDecl(Type type, String name) {
		this(type, name, null);
	}

	/**
	 * Copies type, name and initializer only; finality, the replacement and the cached string
	 * start fresh.
	 */
	public VarDecl(VarDecl from) {
		this(from.type, from.name, from.expr);
	}

	public VarDecl(Type type, String name, Expr initialization) {
		super(type);
		this.type = type;
		// A null name is replaced by a generated unique one, so name is never null, and equals and
		// hashCode depend on that.
		this.name = name==null?JaninoUtil.makeUniqueVariable(""):name;
		this.expr = initialization;
		this.initialVal = initialization;
    }
    
	public void setDirectedVar(VarDecl var) {
		this.replacementVar = var;
	}

	/**
	 * @return the redirectedInstance
	 */
	public final Expr getRedirectedInstance() {
		return redirectedInstance;
	}
    
    /**
     * toString must run first, because it fills toStringRep, which the assertions check.
     * putIfAbsent then interns the text: the first declaration rendering "int x" stores its
     * String, and a later one with the same text adopts that stored instance.
     */
    public VarDecl cacheStringRepresentation() {
        String representation = toString();
        assert null != representation;
        assert representation.equals(this.toStringRep);
        String previous = CANONIC_STRING_REP.putIfAbsent(representation, representation);
        if (null != previous) {
            this.toStringRep = previous;
        }
        return this;
    }

	@Override
	protected void refactorStatement(RefactorContext context, Type type, Expr instance,
			boolean isStatic) {
		// Refactors the initializer before recording the redirected instance, skipping any part
		// that was already refactored.
		if (initialVal!=null && !initialVal.isRefactored())
		    initialVal.doRefactorStatement(context, type, instance, isStatic);
		if (expr!=null && !expr.isRefactored())
			expr.doRefactorStatement(context, type, instance, isStatic);
		redirectedInstance = context.getRefactoredInstance(instance, this);
		
	}

	public Expr getInitialVal() {
		return initialVal;
	}
	
	/**
	 * Uses createArrayInitializerOrRvalue, so a field-style declarator can take an array
	 * initializer; zero means no extra brackets after the name.
	 */
	public Java.VariableDeclarator getVariableDeclarator(OptimizationContext opCtxt) throws CompileException {
		if (replacementVar!=null)
			return replacementVar.getVariableDeclarator(opCtxt);
        return new Java.VariableDeclarator(
        		getLocation(),
        		this.name, 
        		0,
        		expr!=null? expr.createArrayInitializerOrRvalue(opCtxt) : null
        		);
    }
	
	/**
	 * Parameters carry no initializer, only finality, the converted type and the name.
	 */
	public Java.FunctionDeclarator.FormalParameter getParameterDeclarator(OptimizationContext opCtxt) {
		if (replacementVar!=null)
			return replacementVar.getParameterDeclarator(opCtxt);
        return new Java.FunctionDeclarator.FormalParameter(
                getLocation(),
                isFinal(),
                JaninoUtil.convertType(getType(), opCtxt),
                this.name
                );
    }

    /**
     * The copy has no initializer; it equals the original because equality looks only at type and
     * name.
     */
    public VarDecl copyDeclaration() {
    	return new VarDecl(getType(), name).setFinal();
    }
    
	/**
	 * Marks this object final even when a replacement exists but returns the replacement, so
	 * callers must use the returned value.
	 */
	public VarDecl setFinal() {
		isFinal = true;
		return replacementVar==null? this :  replacementVar;
	}

	public boolean isFinal() {
		return isFinal;
	}
    
    /**
     * Builds an anonymous statement that emits "name = value". It prints as "name <-- value" and,
     * while refactoring, records the redirected instance on the enclosing declaration before
     * refactoring the value.
     */
    private Stmt doAssign(Expr expr) {
        return new Stmt() {
        	@Override
        	public String toString() {
        		return VarDecl.this.name+" <-- "+expr.toString();
        	}

			@Override
			protected void refactorStatement(RefactorContext context, Type type, Expr instance,
					boolean isStatic) {
				VarDecl.this.redirectedInstance = context.getRefactoredInstance(instance, VarDecl.this);
				if (!expr.isRefactored())
					expr.doRefactorStatement(context, type, instance, isStatic);
			}

			@Override
			public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
                // The lvalue is built before the rvalue, in left-to-right source order.
                Java.Lvalue lValue = VarDecl.this.createLValue(opCtxt);
                Java.Rvalue rValue = expr.createRValue(opCtxt);
                Java.BlockStatement statement = new Java.ExpressionStatement(
                    new Java.Assignment(
                            this.getLocation(), // location  
                            lValue,
                            "=",        // operator
                            rValue
                    )
                );
                return statement;
            }
        };
    } 

    
    @Override
    public Stmt assign(Expr expr) {
        // A null value trips the assertion, which reports this declaration as its message.
        assert(null!=expr):this;
        if (replacementVar==null)
        	return doAssign(expr);
        else
        	return replacementVar.assign(expr);
    }
    
    /**
     * Unlike assign, which gives a statement, this yields an assignment expression that can be
     * nested inside a larger expression.
     */
    public Expr assignment(Expr valueExpr) {
        if (replacementVar!=null)
        	return replacementVar.assignment(valueExpr);
        else
        	return new Op.Assign(VarDecl.this, valueExpr);
    }

    @Deprecated
    public String getNameIfDefined() {
        return getName();
    }
 
    public String getName() {
        return name;
    }

    /**
     * Follows the replacement chain to its last variable, which is the one actually referenced.
     */
    public Expr ref() {
    	return replacementVar==null?this:replacementVar.ref();
    }

    /**
     * Adds the declaration itself as a statement of the block and returns the declaration that was
     * added.
     */
    public VarDecl addTo(IStmtContainer block) {
    	if (replacementVar!=null)
    		return replacementVar.addTo(block);
    	block.add(this);
    	return this;
    }

    @Override
    public Op.ArrayRef arrayElement(Expr index) {
    	if (replacementVar!=null)
    		return replacementVar.arrayElement(index);
    	else 
    		return new Op.ArrayRef(this, index);
    }
    
    @Override
    public String toString() {
    	// Computed once and then cached, with "?" standing in for a missing type or name, for
    	// example "int x" or "? x".
    	if (toStringRep==null)
    		toStringRep = (getType()!=null?getType().toString():"?") +" "+(name!=null?name:"?");
		return toStringRep;
    }
    
    @Override
	public boolean equals(Object obj) {
    	// Equality is by type and name only, so two "int x" declarations with different
    	// initializers or finality are equal.
    	if (obj==this)
    		return true;
    	if (obj instanceof VarDecl) {
    		VarDecl vd = (VarDecl)obj;
    		return this.getType().equals(vd.getType()) && this.name.equals(vd.name);
    	}
		return false;
	}
    
    
    @Override
    public int hashCode() {
    	// Combines exactly the fields that equals compares, so equal declarations hash alike.
    	return (getType().hashCode()<<1) + name.hashCode();
    }

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		if (replacementVar!=null)
			return replacementVar.createBlockStatement(opCtxt);
        // Emits a local declaration with the FINAL modifier when marked final; its initializer
        // goes through createRValue, not the array-initializer path.
        return new Java.LocalVariableDeclarationStatement(
        		getLocation(),
                JaninoUtil.convertModifiersAndAnotations( isFinal()?Modifier.FINAL:0),                  // modifiers
                JaninoUtil.convertType(getType(), opCtxt),  // type
                new Java.VariableDeclarator[] {                // variableDeclarators
                    new Java.VariableDeclarator(
                        getLocation(), // location
                        this.name, // name
                        0,          // brackets
                        this.expr==null?null:this.expr.createRValue(opCtxt)             // initializer
                    )
                }
            );
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
    	// Reading the variable emits the same simple name that writing it uses.
    	return replacementVar==null? createLValue(opCtxt) : replacementVar.createRValue(opCtxt); 
    }
    
    @Override
    public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
    	// The variable is referenced through a one-part ambiguous name, which Janino resolves
    	// later.
    	return replacementVar==null? (org.codehaus.janino.Java.Lvalue) new Java.AmbiguousName(getLocation(), new String[] {this.name})  : replacementVar.createLValue(opCtxt);
    }

	@Override
	public Type getType() {
		return type;
	}
    
	public static abstract class AbstractVarDeclBuilder {
		
		private final Type type;
		private final String name;
		private boolean isFinal = false;
		
        public AbstractVarDeclBuilder(Type type, String name) {
        	this.type = type;
        	this.name = name;
        }

		public Type getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public boolean isFinal() {
			return isFinal;
		}
	}

	public static class Builder extends AbstractVarDeclBuilder implements IBuilder<VarDecl> {
		/**
		 * The modifier builder is limited to the modifiers java.lang.reflect.Modifier allows on
		 * parameters.
		 */
		private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.parameterModifiers());
		private Expr initialization;
		
		public Builder(Type type, String name) {
			super(type, name);
		}

		public Builder withInitValue(Expr init) {
			initialization = init;
			return this;
		}
		
		public Builder withModifier(Consumer<ModifierBuilder> modifierBuilderConsumer) {
			modifierBuilderConsumer.accept(modifierBuilder);
			return this;
		}
		
		@Override
		public VarDecl build() {
			VarDecl var = new VarDecl(getType(), getName(), initialization);
			// The declaration becomes final only when the collected modifiers include the FINAL
			// bit, and setFinal's return value is kept.
			return (modifierBuilder.getModifier() & Modifier.FINAL) != 0 ? var.setFinal() : var;
		}
	}
}
