package com.melnodor.sb.util;

import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.expr.LineAST;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A utility class for moving references to string and file locations between
 * different representations.
 */
public class LocUtil {

    /** Returns LocatedString corresponding to the given input AST, with its
     * location refined against parentLoc.
     */
    public static LocatedString wrap(Location parentLoc, AST ast) {
    	// A null AST yields null rather than a located empty string.
    	return ast == null ? null : LocatedString.wrap(ast.getText(), fromAST(parentLoc, ast));
    }
    
    /** Returns LocatedString corresponding to the given input AST, which must
     * have the structure of a valid identifier, otherwise the text will be
     * modified so that it *is* a valid identifier.
     *
     */
    public static LocatedString wrapValidIdentifier(Location parentLoc, AST ast) {
        if (ast == null)
            return null;
        // The text may differ from ast.getText(), but the location is still taken from the AST.
        String s = Util.forceValidIdentifier(ast.getText());
        return LocatedString.wrap(s, fromAST(parentLoc, ast));
    }

    /** Returns LocatedString corresponding to the given input AST.
     */
    public static LocatedString wrap(AST ast) {
    	return wrap(null, ast);
    }
    
    /**
     * @see LocatedString#unwrap(LocatedString)
     */
    public static String unwrap(LocatedString s) {
        return LocatedString.unwrap(s);
    }
    
    public static List<String> mapUnwrap(List<LocatedString> lst) {
    	List<String> ret = new ArrayList<String>();
    	for (LocatedString loc : lst)
    		ret.add(unwrap(loc));
    	return ret;
    }

    
    /**
     * Insertion order is kept. Keys that unwrap to the same text collapse: the later value wins
     * but stays in the first key's position.
     */
    public static <T> LinkedHashMap<String, T> mapUnwrap(LinkedHashMap<LocatedString, T> nameMap) {
  		LinkedHashMap<String, T> map = new LinkedHashMap<String, T>(nameMap.size());
  		for (Map.Entry<LocatedString, T> entry : nameMap.entrySet()) {
  			map.put(LocatedString.unwrap(entry.getKey()), entry.getValue());
  		}
  		return map;
  	}

    public static Set<String> mapUnwrap(Set<LocatedString> set) {
    	// The result is sorted, not in input order, and keys that unwrap to equal text collapse
    	// into one entry.
    	Set<String> ret = new TreeSet<String>();
      	for (LocatedString s : set) {
      		ret.add(LocatedString.unwrap(s));
      	}
    	return ret;
    }
    
    public static List<LocatedString> mapWrap(List<String> lst, LocatedItem location) {
        ArrayList<LocatedString> ret = new ArrayList<LocatedString>(lst.size());
        for (String value : lst) {
        	ret.add(LocatedString.wrap(value, location));
        }
        return ret;
    }

    
    /**
     * @see LocatedString#wrap(String)
     */
    public static LocatedString wrap(String str) {
        return LocatedString.wrap(str);
    }
    
    /**
     * @see LocatedString#wrap(Path)
     */
    public static LocatedString wrap(Path path) {
        return LocatedString.wrap(path);
    }

    /**
     * @see LocatedString#wrap(String, Location)
     */
    public static LocatedString wrap(String str, Location l) {
        return LocatedString.wrap(str, l);
    }
    
    /**
     * Gets the location of the AST, refined against parent when one is given.
     * Falls back to parent (or NOWHERE) when the AST carries no location.
     *
	 * @throws RuntimeException if a LineAST has no location
     */
    public static Location fromAST(Location parent, AST root) {
        if (root == null)
            return parent == null ? Location.NOWHERE : parent;

        // Only LineAST nodes carry a location; any other AST, or a null one, yields parent, or
        // NOWHERE if no parent is given.
        if (!(root instanceof LineAST))
            return parent == null ? Location.NOWHERE : parent;

        TextLocation location = ((LineAST)root).getTreeLocation();
        if (location == null)
            throw new RuntimeException(Msg.format("Encountered AST node without location: {0}", root));
        if (parent != null)
            return parent.refineLocation(location);
        
        return location;
    }
    
    public static Location fromCharSequence(CharSequence seq) {
        if (seq instanceof LocatedItem) {
            LocatedItem loc = (LocatedItem) seq;
            return loc.getLocation();
        }
        return Location.NOWHERE;
    }
    
    public static Location fromAST(AST root) {
    	return fromAST(null, root);
    }
    
    public static TextLocation locationFromToken(Token tok) {
	    TextLocation loc = null;
        assert tok != null;
        
        // Tokens longer than one character get a span on the same line; for example, "abc" at
        // column 4 spans columns 4 to 7. Shorter tokens get a single point.
        if (tok.getText().length() > 1) {
            loc = new TextLocation(tok.getFilename(),
                                   tok.getLine(),
                                   tok.getColumn(),
                                   tok.getLine(),
                                   tok.getColumn() + tok.getText().length());
        } else {
            loc = new TextLocation(tok.getFilename(),
                                   tok.getLine(),
                                   tok.getColumn());
        }
        
        return loc;
    }

    /**
     * Locate an item, with preference towards the first item that has a
     * non-NOWHERE location.
     */
    public static Location coalesce(LocatedItem... items) {
    	// Null items, null locations and NOWHERE are skipped; with no usable item the result is
    	// NOWHERE.
    	for (LocatedItem i : items) {
    		if (i != null) {
    			Location loc = i.getLocation();
    			if (loc != null && loc != Location.NOWHERE)
    				return loc;
    		}
    	}
    	return Location.NOWHERE;
    }
    
    
}
