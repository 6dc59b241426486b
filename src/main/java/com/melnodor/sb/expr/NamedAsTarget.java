/*
 * An AS target made of one located name. Adding a prefix and suffix builds a new target instead of
 * changing this one. Equality and hashing compare only the name text, so the same name written at
 * two places gives equal targets.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

/**
 * "AS name": the expression produces the top-level field name.
 */
public class NamedAsTarget extends AsTarget {

    private final LocatedString name;

    public NamedAsTarget(LocatedString name) {
        super(name);
        this.name = name;
    }

    public LocatedString getName() {
        return name;
    }

    @Override
    public String toHumanString() {
        return name.getString();
    }

    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) {
        return new NamedAsTarget(affix(prefix, name, suffix));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedAsTarget && ((NamedAsTarget) o).name.getString().equals(name.getString());
    }

    @Override
    public int hashCode() {
        return name.getString().hashCode();
    }
}
