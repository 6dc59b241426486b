package com.melnodor.sb.codegen.optimization;

import static com.melnodor.sb.codegen.JaninoUtil.convertToInitializedArray;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.AmbiguousName;
import org.codehaus.janino.Java.MethodInvocation;
import org.codehaus.janino.Java.Rvalue;
import org.codehaus.janino.Java.StringLiteral;

/**
 * Generates a cache for strings.  Unlike types, the cache isn't based on the actual string object, but on the string value.  So identical
 * strings of different instances occurring in the passed in operators will map to the same cached string instance.
 */
public class StringCacheGen extends ConstantCacheGen<String> {
    
    /**
     * MAX_LIMIT is 32767. MAX_LEN is 32765, which leaves room for the two quotes added around each
     * chunk.
     */
    private static final int MAX_LIMIT = 64 * 1024 / 2 - 1;    
    private static final int MAX_LEN = MAX_LIMIT - 2;

    public StringCacheGen(String pkgName) throws CompileException {
	super(pkgName, "Strings");
    }

    @Override
    protected Class<String> getStorageClass() {
	return String.class;
    }

    @Override
    public int compare(String o1, String o2) {
	return o1.compareTo(o2);
    }

    @Override
    protected int bytecodeSizeForItem(String item) {
	// ldc and add
	return item.length() / MAX_LIMIT + 1;
    }

    @Override
    protected String makeFieldNameImpl(String item) {
	return item;
    }

    @Override
    protected String doc(String item) {
	return null;
    }
    
    @Override
    protected Rvalue makeFieldValue(Location location, String item) {
	// A string of up to MAX_LIMIT characters is emitted as a single literal.
	if (item.length() <= MAX_LIMIT){
	    return new StringLiteral(location, item);
	} else{
	    // strip the surrounding quotes, then split into quoted chunks without breaking an escape sequence
	    item = item.substring(1, item.length() - 1);
	    final List<Rvalue> parts = new ArrayList<Rvalue>();
	    for (int idx = 0; idx < item.length(); ){
		int end = Math.min(item.length(), idx + MAX_LEN);
		// If the chunk would end on a backslash preceded by an even number of backslashes, that
		// backslash begins an escape. Moving end back keeps it with the character it escapes.
		if (item.charAt(end - 1) == '\\' && nSlash(item, end - 1) % 2 == 0){
		    end--;
		}
		// Each re-quoted chunk is at most MAX_LEN + 2 = MAX_LIMIT characters, so caching it takes
		// the single-literal branch.
		parts.add(getRvalueForConstant(location, '\"' + item.substring(idx, end) + '\"'));
		idx = end;
	    }
	    // Emits a call to Util.join with an empty string literal and the array of chunk constants.
	    return new MethodInvocation(location, new AmbiguousName(location, Util.class.getCanonicalName().split("\\.")), "join", 
		    new Rvalue[]{new StringLiteral(location, "\"\""),
		    convertToInitializedArray(location, null, Type.STRING_ARRAY, parts.toArray(new Rvalue[parts.size()]))});
	}
    }

    /**
     * Counts the backslashes directly before idx. The result is 0 when idx is 0.
     */
    private static int nSlash(String str, int idx){
	int nSlash = 0;
	for (int i = idx - 1; i >= 0 && str.charAt(i) == '\\'; i--){
	    nSlash++;
	}
	return nSlash;
    }
}
