package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

/**
 * This is a {@link MethodDecl} that has knowledge of how it was constructed
 */
@SkipForCodeGenComments
public class DataClassMethodDecl extends AbstractMethodDecl{

    /**
     * Describes the structured arguments: their types, the values read from an instance and the
     * field setters. It is set in setupMethodDecl from DataClassCache and never reassigned.
     */
    private DataClassGen dataClassGen;

    /**
     * The underlying method declaration.
     */
    private MethodDecl method;

    /**
     * The variables that represent the simple types opposed to structured
     * types.
     * These get passed as normal arguments 
     */
    private VarDecl[] simpleDecls;

    /**
     * This is variable that gets decl'ed as the first argument to this function.
     * It should be {@link DataClassBase}
     */
    private VarDecl dcArgDecl; 
    
    /**
     * The argument after being casted.
     */
    private VarDecl dcCastDecl;

    /**
     * The generationContext for this method.
     * The contract for this is not the same as {@link MethodDecl};
     * 
     */
    private GenerationContext block;
    
    /**
     * Kept so getCastedDecl can skip inserting the cast into abstract methods, which have no body.
     */
    private int modifiers;
    
    /**
     * The {@link CValue}s used by this function
     */
    private CLValue[] cargs;

    /**
     * A view over the enclosing decl: every instance reads the same simpleDecls and cast variable.
     * Only the stash field is per instance, so stashArguments and unstashArguments must be called
     * on the same instance to share it. getInputArgs returns a fresh instance on each call.
     */
    private class MethodArguments implements DataClassCache.DataClassMethodArguments {
        /**
         * The field the data class instance gets stashed in.
         */
        private FieldDecl field; 

		/**
		 * @see com.melnodor.sb.cmethoddecl.CMethodArguments#getSimpleExprs()
		 */
		public Expr[] getSimpleExprs() {
			return DataClassMethodDecl.this.simpleDecls;
		}

		/**
		 * @see com.melnodor.sb.cmethoddecl.CMethodArguments#getCValues()
		 */
		public CValue[] getCValues() {
			return DataClassMethodDecl.this.getCArgs();
		}

		/** @see DataClassCache.DataClassMethodArguments#getDataClassInstance(GenerationContext) */
		@Override
		public Expr getDataClassInstance(GenerationContext genCtxt) {
			return DataClassMethodDecl.this.getCastedDecl();
		}

		@Override
		public boolean sameDataClass(DataClassGen other) {
			return DataClassMethodDecl.this.dataClassGen.sameTypes(other);
		}
		
		/**
		 * @see com.melnodor.sb.cmethoddecl.CMethodArguments#stashArguments(ClassDecl,Expr obj, GenerationContext block)
		 */
		public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
			// Only the data class instance is stashed; simple arguments have nowhere to go, so
			// stashing is refused unless they are ignored or there are none.
			if (!DataClassMethodDecl.this.ignoreSimpleTypes && DataClassMethodDecl.this.simpleDecls != null && DataClassMethodDecl.this.simpleDecls.length != 0) {
				throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
			}
			lazyInitStashField();
			clazz.add(field);
			// getDataClassInstance may insert the dcCast declaration at the head of the method as
			// a side effect.
			block.add(field.assign(obj, getDataClassInstance(block)));
		}

		private void lazyInitStashField() {
			if (this.field == null) {
				this.field = new FieldDecl(DataClassMethodDecl.this.dataClassGen.getType(), null, 0);
			}
		}

		@Override
		public CMethodArguments unstashArguments(Expr obj, IStmtContainer block) {
			if (!DataClassMethodDecl.this.ignoreSimpleTypes && DataClassMethodDecl.this.simpleDecls != null && DataClassMethodDecl.this.simpleDecls.length != 0) {
				throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
			}
			//Make the assignment 
			lazyInitStashField();
			// Redeclares a local with the same type and name as dcCast, so generated code that
			// refers to dcCast by name resolves to the unstashed value in this block.
			VarDecl myDcCastDecl = new VarDecl(DataClassMethodDecl.this.dcCastDecl.getType(), DataClassMethodDecl.this.dcCastDecl.getName());
			block.add(myDcCastDecl);
			block.add(myDcCastDecl.assign(field.ref(obj)));
			// The returned arguments get their own, still-empty stash field.
			return new MethodArguments();
		}

		@Override
		public DataClassGen getDataClassGen() {
			return DataClassMethodDecl.this.dataClassGen;
		}

		@Override
		public VarDecl newDataClassInstance(GenerationContext genCtxt) {
			return DataClassMethodDecl.this.dataClassGen.newVarDecl(null).addTo(genCtxt);
		}

		@Override
		public boolean ignoreSimpleFields() {
			return DataClassMethodDecl.this.ignoreSimpleTypes;
		}
    }

    /**
     * Passes an already existing data class instance straight through, so no copy of the values is
     * made. Arguments go in parameter order: the data class first, then the simple expressions.
     */
    private class PassThroughCallSite implements CMethodCallSite {
    	//If there were arguments already assigned for the method (which
    	//is conceivable in cases of optimization), keep them so they 
    	//can be set later.
    	private Expr[] simpleExprs;
		private final Expr dataClassArg;
		private final Type returnType;

		public PassThroughCallSite(Expr[] simpleExprs, Expr dataClassArg, Type returnType) {
		    this.simpleExprs = simpleExprs;
	    	this.dataClassArg = dataClassArg;
	    	this.returnType = returnType;
		}

    	public MethodCall call(GenerationContext ctxt, Expr obj) {
			return new MethodCall(obj, getName(), getReturnType(), 
    				Util.concat(dataClassArg, simpleExprs));
    	}
    	
    	
    	/**
    	 * @see CMethodCallSite#getCallSiteArgument() 
    	 */
        public CMethodArguments getCallSiteArgument() {
        	return new MethodArguments();
        }
        
        /**
         * @see CMethodCallSite#getReturnType()
         */
        public Type getReturnType() {
	    	return returnType;
	    }
    }
    
    /**
     * A callsite that assigns all values into a data class field before the call.
     */
    private class AssignAllCallSite implements CMethodCallSite {

    	//If there were arguments already assigned for the method (which
    	//is conceivable in cases of optimization), keep them so they 
    	//can be set later.
    	private Expr[] simpleExprs;

    	/**
    	 * The arguments that are getting assigned to this argument.
    	 */
    	private CValue[] cvals;

    	/**
    	 * If this variable gets declared.  If it does, it means that the
    	 * declaration can be reused.  
    	 */
    	private FieldDecl callingArgDecl;
    	
    	/**
    	 * Keeping track of the modifications allows efficient determination
    	 * of functions that can reuse the same callsite options.
    	 */
    	private int cvalsModificationCount; 
    	
    	
    	private Type returnType;

    	/**
    	 * The cast assumes that anything stored under dataClassGen.getKey() in the context is an
    	 * AssignAllCallSite, which holds for what this method stores.
    	 */
    	public MethodCall call(GenerationContext ctxt, Expr obj) {
    		/**
    		 * Try finding the function to see if it was previously called. If there 
    		 * are not modifications to the arguments that it was called with, then 
    		 * go ahead and reuse the code assuming that it hasn't moved.
    		 */
    		AssignAllCallSite cachedCallSite = 
    			CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_SHARE_ASSIGNALL ?
    			(AssignAllCallSite) ctxt.getProperty(dataClassGen.getKey()) : null;
            // Reuse shares the cached site's field, so no new field or setter calls are generated.
            if (reuseCallingArgDecl(cachedCallSite)) {
            	callingArgDecl = cachedCallSite.callingArgDecl;
            	ctxt.add(new Comment("AssignAllCallSite optimization used - reusing previously defined callsite"));
            } 
			// Once callingArgDecl is set, later calls on the same site reuse it as well.
			if (callingArgDecl == null) {
            	// A new private final field in the enclosing class holds the values; callSetFields
            	// fills it in the current context before the call is emitted.
            	callingArgDecl = dataClassGen.newFieldDecl(AppGenUtil.mangleUnique(getName())+"MethodArg", Modifier.PRIVATE);
            	callingArgDecl.setFinal();
            	ctxt.getEnclosingClass().add(callingArgDecl);
            	dataClassGen.callSetFields(ctxt, 
            			callingArgDecl.ref(new This(ctxt.getEnclosingClass().getType())), 
            			new CExprList(this.cvals), 
            			false);
            	/** 
            	 * Leave behind some trace to keep callsites for later.
            	 */
            	ctxt.setProperty(dataClassGen.getKey(), this);
            }
        	return new MethodCall(obj, getName(), getReturnType(), 
    				Util.concat(callingArgDecl.ref(
							new This(ctxt.getEnclosingClass().getType()))
    						,simpleExprs));
    	}

    	/**
    	 * This decides when the cvals arguments can use a preexisting 
    	 * argument.
    	 * 
    	 * @param cachedCallSite the item from the cache.
    	 * 
    	 * @return whether the function can be reused.
    	 */
		private boolean reuseCallingArgDecl(AssignAllCallSite cachedCallSite) {
			if (cachedCallSite == null) return false;
			// The summed modification count is only a quick filter, because different values can
			// give the same sum. The identity check below decides. Example: counts {2,3} and {1,4}
			// both sum to 5.
			if (this.cvalsModificationCount == cachedCallSite.cvalsModificationCount) {
				int thisSize = Util.size(this.cvals);
				int cachedSize = Util.size(cachedCallSite.cvals);
				if (thisSize == cachedSize) {
					for (int i=0; i < thisSize; i++) {
						// The comparison uses reference identity, not expression equality, so the
						// same values in a different order are never reused.
						if (cvals[i] != cachedCallSite.cvals[i]) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

        /**
		 * Assigns the simple expression arguments
		 */
		public void assignSimpleExprs(Expr... exprs) {
			// Appends to the expressions already held rather than replacing them.
			this.simpleExprs = Util.concat(this.simpleExprs, exprs);
		}

		/**
		 * Assigns the return type
		 */
		public void assignReturnType(Type returnType) {
			this.returnType = returnType;
		}

		/**
		 * Assigns the values and recomputes their modification count
		 */
		public void assignCValues(CValue... args) {
			// Appends, then sums the counts over all values, old and new. Example: held counts {1}
			// plus added {2,4} gives 7. Every element must be non-null.
			this.cvals = Util.concat(this.cvals, args);
			this.cvalsModificationCount = 0;
			for (CValue cval: this.cvals) {
				this.cvalsModificationCount += cval.getModificationCount();
			}
		}
		
    	public AssignAllCallSite() {
    		
    	}
    	
    	/**
    	 * @see CMethodCallSite#getReturnType()
    	 */
        public Type getReturnType() {
	    	return returnType;
	    }
    	
    	/**
    	 * @see CMethodCallSite#getCallSiteArgument() 
    	 */
        public CMethodArguments getCallSiteArgument() {
        	return new MethodArguments();
        }
    }

    public DataClassMethodDecl(Class<?> ret, String name, 
            int modifiers, Type[] simpleTypes, 
            CType[] types, int maxRealArguments,
            ClassDecl enclosingClass) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass);
    }
    
    public DataClassMethodDecl(Class<?> ret, String name, 
            int modifiers, Type[] simpleTypes, 
            CType[] types, int maxRealArguments,
            ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass, allowRefactoring, ignoreSimpleTypes);
    }
    
    public Type getType() {
        return dataClassGen.getType();
    }
    
    /**
     * Gets the datacalss generator underneath this method arg
     */
    public DataClassGen getDataClassGen() {
    	return this.dataClassGen;
    }

    @Override
    protected void setupMethodDecl(String name, int modifiers,
    		Type[] simpleTypes, CType[] types,
    		int maxRealArguments, boolean allowRefactoring) {
    	this.dataClassGen = DataClassCache.createSharedDataClass(types);
        this.modifiers = modifiers;
        // The declared parameters are dc followed by the simple declarations; call sites must pass
        // arguments in that same order.
        this.simpleDecls = new VarDecl[simpleTypes.length];
        //declare all of the variables
        for (int i=0; i < this.simpleDecls.length; i++){
            this.simpleDecls[i] = new VarDecl(simpleTypes[i]);
        }
        //declare the datadecl argument
        dcArgDecl = new VarDecl(DataClassBase.class, "dc").cacheStringRepresentation();
        dcArgDecl.setFinal();
        this.method = new MethodDecl(name, modifiers, 
        		getReturnType(), allowRefactoring,
                Util.concat(dcArgDecl, simpleDecls));
        // Created after the MethodDecl exists, because the context wraps that method.
        block = new GenerationContext(
        		getMethod(),
        		getEnclosingClass());
    }
    
    @Override
    protected void setupMethodDecl(String name, int modifiers,
    		Type[] simpleTypes, CType[] types,
    		int maxRealArguments) {
    	// Without the flag, refactoring is allowed by default.
    	setupMethodDecl(name, modifiers, simpleTypes, types, maxRealArguments, true);
    }

    /**
     * Returns the dcArgDecl after being casted and resigned to 
     * a variable.
     */
    private Expr getCastedDecl() {
        // The cast is created once and inserted first in the method, so it precedes every use of
        // dcCast in the body. For abstract methods this returns null.
        if (dcCastDecl == null && !Modifier.isAbstract(modifiers)) {
            //note that the dccast data var will only be assigned at the head of the call!!
            dcCastDecl = new VarDecl(dataClassGen.getType(), "dcCast", dcArgDecl.cast(dataClassGen.getType())); 
            dcCastDecl.setFinal();
            method.insertFirst(dcCastDecl);
        }
        return dcCastDecl;
    }

    public Expr[] getSimpleDecls() {
        return simpleDecls;
    }

    public void pushBlock(IStmtContainer newBlock) {
        // Later generation goes to the pushed context; getBody returns the latest one.
        this.block = this.block.push(newBlock);
    }

    public GenerationContext getBody() {
        return block;
    }

    public CValue[] getCArgs() {
    	//values are created lazily on first use
        if (cargs == null) {
            // Reading the values also inserts the dcCast declaration, because they are read from
            // the cast instance.
            cargs = dataClassGen.getValues(getCastedDecl());
        }
        return cargs;
    }
    
    public CType[] getCTypes() {
    	return dataClassGen.getTypes();
    }

    public MethodDecl getMethod() {
        return method;
    }

    @Override
    public CMethodDecl subMethod(Class<?> returnType, String name,
            int modifiers, ClassDecl enclosingClass,
            Type... simpleTypes) {
        return MethodFactory.newDecl(
                returnType, name, modifiers, 
                simpleTypes, this.getCTypes(), enclosingClass,
                false);
    }

    @Override
    public CMethodArguments getInputArgs() {
        return new MethodArguments();
    }

	@Override
	public CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] cargs,
			Expr... simpleArgs) {
		// Pass-through is used only when every value is a field of one single instance, taken in
		// order; otherwise all values are copied into a field.
		if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH) {
			//Recover arguments and construct pass through.
			Expr dcArg = recoverArgFromCValues(dataClassGen, cargs);
			if (dcArg != null) {
				return new PassThroughCallSite(simpleArgs, dcArg, Type.forClass(getReturnType()));
    		}
		}
		//if not good job on recovering the expression, generate the corresponding callsite
		AssignAllCallSite site = new AssignAllCallSite();
		site.assignCValues(cargs);
		site.assignSimpleExprs(simpleArgs);
		site.assignReturnType(Type.forClass(getReturnType()));
		return site;
	}

	@Override
    public CMethodCallSite createCallSite(GenerationContext genCtxt, CMethodArguments args,
                    Expr... simpleArgs) {
        // The arguments' own simple expressions come before the extra simpleArgs unless those
        // arguments ignore simple fields.
        simpleArgs = args.ignoreSimpleFields() ? simpleArgs : Util.concat(args.getSimpleExprs(), simpleArgs);

        if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH && args instanceof DataClassCache.DataClassMethodArguments) {
            DataClassCache.DataClassMethodArguments inputArgs = (DataClassCache.DataClassMethodArguments)args;
            // The same data class types mean the caller's instance can be passed directly without
            // copying.
            if (inputArgs.sameDataClass(dataClassGen)) {
                return new PassThroughCallSite(simpleArgs, inputArgs.getDataClassInstance(genCtxt), Type.forClass(getReturnType()));
            }
        }
        
        return createCallSite(genCtxt, args.getCValues(), simpleArgs);
    }
    
    /**
     * Tries to recover the data class instance the given values were
     * selected from.
     * @param dataClassGen
     * @param args
     * @return the data class instance, or null if it can't be recovered
     */
    public static Expr recoverArgFromCValues(DataClassGen dataClassGen, CValue... args) {
    	// Returns an instance only if the values are exactly its fields, one to one. Example:
    	// a.f0, a.f1, a.f2 gives a, while a.f0, a.f2, a.f1 gives null.
    	if (dataClassGen.getValueCount() != args.length) return null;
    	//if there are not types or sizes added, then nothing to do.
    	if (args.length == 0) return null;
	
    	if (!(args[0] instanceof DataClassSanitizedGen.DataClassSantizedSelectedField)) return null;
    	DataClassSanitizedGen.DataClassSantizedSelectedField arg = (DataClassSanitizedGen.DataClassSantizedSelectedField) args[0];
    	// The candidate instance comes from the first value alone; the loop then checks every
    	// position against it.
    	Expr ret = arg.getTargetObject();
    	DataClassSanitizedGen argDataClass = arg.getDataClass();
    	//this check should not be necessary.
    	if (argDataClass.getValueCount() != dataClassGen.getValueCount()) return null;
    	for (int i = 0; i< args.length; i++) {
    		CValue other = dataClassGen.getValue(ret, i);
    		if (!other.exprEquals(args[i])) {
    			return null;
    		}
    	}
    	return ret;
	}

	@Override
	public CMethodCallSite createCallSite() {
		return new AssignAllCallSite();
	}
	
	@Override
	public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance) {
	    // The cast always holds, since getInputArgs returns MethodArguments, which implements
	    // DataClassMethodArguments.
	    DataClassCache.DataClassMethodArguments thisMethodArgs = (DataClassCache.DataClassMethodArguments) getInputArgs();
        if (thisMethodArgs.sameDataClass(otherDataClassGen)) {
            // With the same types, the uncast dc parameter is handed to callAssign as the source
            // for otherInstance.
            otherDataClassGen.callAssign(genCtxt, otherInstance, dcArgDecl);
        } else {
            // With different types, otherInstance's fields are set one by one from this method's
            // values.
            dataClassGen.callSetFields(genCtxt, otherInstance, new CExprList(thisMethodArgs.getCValues()), true);
        }
	}
}
