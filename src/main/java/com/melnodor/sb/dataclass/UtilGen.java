package com.melnodor.sb.dataclass;

import java.lang.reflect.Modifier;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

/**
 * Base set up for auxiliary classes used by the data class to expose behavior
 * to the StreamBase runtime for serializing, converting to/from tuple, etc.
 */
public abstract class UtilGen {
	// string constants
	
	protected static final String UTIL_METHOD = "transform";
	
	private final TopClassDecl utilClazz;
	
	UtilGen(String name) {
		// Utility classes are always declared public in the com.melnodor.cache package under the
		// given name.
		utilClazz = new TopClassDecl(Type.forNameNonCached("com.melnodor.cache." + name), 
								Modifier.PUBLIC, null);
	}
	
	/**
	 * Construct the methods within the utility class.
	 */
	abstract void populate();
	
	  //-------------------------------------------------------------------------
	 // Accessors
	//-------------------------------------------------------------------------
	/**
	 * Create a new instance of the util class.
	 * @return New util instance
	 */
	public Expr New() {
		// Returns an expression that constructs the utility class inside generated code. It does
		// not create an instance here.
		return utilClazz.getType().New();
	}
	
	/**
	 * Get the utility class once it has been compiled.
	 * @return Compiled utility class
	 * @throws ClassNotFoundException If the utility class has not been compiled
	 */
	public Class<?> getRuntimeClass() throws ClassNotFoundException {
		// Only resolvable after the declaration built here has been compiled.
		return utilClazz.getType().getRuntimeClass(null);
	}
	
	/**
	 * Get the raw class declaration that's being built.
	 * @return The utility class decl
	 */
	public final TopClassDecl getUtilityClass() {
		return utilClazz;
	}
}
