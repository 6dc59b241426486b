/*
 * Holds a named expression in a chain of scopes through its parent, with an optional deprecation
 * message. Equality and hashing look only at the expression, so two Vars with different names but
 * equal expressions are equal.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Util;

import java.text.MessageFormat;

class Var {
    final CExpr expr;
    final Var parent;

    final String name;
    private final String deprecated;

    Var(final Var varScope, final String name, final CExpr expr, String deprecated) {
        this.parent = varScope;
        // A null name stays null, while any other is passed through Util.forceValidIdentifier
        // before being stored.
        this.name = name == null ? null : Util.forceValidIdentifier(name);
        this.expr = expr;
        this.deprecated = deprecated;
    }

	@Override
	public String toString() {
		if (parent == null)
			return MessageFormat.format("Var[{0},{1}]", name, expr);
		else
			return MessageFormat.format("Var[{0}.{1},{2}]", parent.name, name, expr);
	}

    @Override
    public int hashCode() {
        return expr.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Var)
            return expr.equals(((Var) obj).expr);
        return false;
    }

	boolean isDeprecated() {
		return deprecated != null;
	}
	
	String getDeprecation() {
		// Gives an empty string rather than null when no deprecation message was set.
		return deprecated == null ? "" : deprecated;
	}
}
