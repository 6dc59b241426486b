/*
 * Declares a tuple-to-string method on the current module class for a given input schema; the
 * Format enum lists the output styles that callers can choose.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.Type;

public class TupleStringGen {
	public enum Format { LEGACY_ERROR, JSON, CSV };
	private static final String _TUPLE_STRING_METHOD_NAME= "createTupleStringSafe";
	public static CMethodDecl getTupleStringMethod(AppGenerator appGen, Schema inputSchema) {
		ItemGenerationContext itemGenCtxt=appGen.getItemGenCtxt();
		// Each call declares a new method and does not cache it. The method returns String, has no
		// modifiers, and takes a String and a Format along with the input schema.
		CMethodDecl method= MethodFactory.newDecl(String.class, _TUPLE_STRING_METHOD_NAME, 0, new Type[] {Type.forClass(String.class),Type.forClass(Format.class)},inputSchema, itemGenCtxt.getContainingModule());  
		return method;
    }
}
