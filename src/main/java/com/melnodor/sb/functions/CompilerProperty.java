package com.melnodor.sb.functions;

import com.melnodor.sb.runtime.CompilerProperties;

/**
 * Static entry points. The constants below hold their method names, so renaming a method means
 * changing its constant too.
 */
public class CompilerProperty {
	/**
	 * Returns the value of the named compiler property, as given by
	 * {@link CompilerProperties#snapShotProperty(String)}.
	 */
	public static String getSetCompilerProperty(String name)
	{
		return CompilerProperties.snapShotProperty(name); 
	}

	public static String getCompilerProperty(String property)
	{
		return CompilerProperties.getPropertyValue(property); 
	}
	
	public static final String GET_SET_COMPILER_PROPERTY = "getSetCompilerProperty";
	public static final String GET_COMPILER_PROPERTY = "getCompilerProperty";

}
