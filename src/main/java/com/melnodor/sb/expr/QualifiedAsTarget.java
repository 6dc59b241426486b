/*
 * Represents a dotted AS target as a top-level qualifier plus a nested target, which may itself be
 * qualified, so "a.b.c" is a over (b over c). The human-readable form joins the parts with dots.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

/**
 * "AS a.rest": the expression produces field rest inside the tuple-valued field a.
 */
public class QualifiedAsTarget extends AsTarget {

    private final LocatedString qualifier;
    private final AsTarget rest;

    public QualifiedAsTarget(LocatedString qualifier, AsTarget rest) {
        super(qualifier);
        this.qualifier = qualifier;
        this.rest = rest;
    }

    /** The top-level field. */
    public LocatedString getQualifier() {
        return qualifier;
    }

    /** The target inside the qualifier's tuple. */
    public AsTarget getRest() {
        return rest;
    }

    @Override
    public String toHumanString() {
        return qualifier.getString() + "." + rest.toHumanString();
    }

    /** The prefix and suffix apply to the innermost name. */
    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) {
        // The qualifier is kept and the call recurses down rest, so a chain of qualifiers is
        // rebuilt unchanged around the renamed inner target.
        return new QualifiedAsTarget(qualifier, rest.adjustWithPrefixAndSuffix(prefix, suffix));
    }
}
