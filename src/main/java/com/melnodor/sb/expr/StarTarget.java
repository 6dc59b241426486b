/*
 * Names the fields a star expression expands to. The name is built from an optional prefix and
 * suffix around each source field name. Targets can be layered: adjustWithPrefixAndSuffix wraps
 * the existing prefix and suffix in new ones and keeps this target's location.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * "AS prefix*suffix": each field a star expression expands to is named prefix + field name +
 * suffix (a plain "*" keeps the names).
 */
public class StarTarget extends AsTarget {

    private final LocatedString prefix;
    private final LocatedString suffix;

    public StarTarget(LocatedItem where) {
        this(where, null, null);
    }

    public StarTarget(LocatedItem where, LocatedString prefix, LocatedString suffix) {
        super(where);
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public LocatedString getPrefix() {
        return prefix;
    }

    public LocatedString getSuffix() {
        return suffix;
    }

    /** The name field gets under this target. */
    public String apply(String fieldName) {
        // With prefix "in_" and suffix "_1", field "price" becomes "in_price_1".
        return str(prefix) + fieldName + str(suffix);
    }

    @Override
    public String toHumanString() {
        return str(prefix) + "*" + str(suffix);
    }

    /** The new prefix goes before and the new suffix after the present ones. */
    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString newPrefix, LocatedString newSuffix) {
        // For example, "p_*_s" adjusted with "x_" and "_y" gives "x_p_*_s_y".
        return new StarTarget(this, join(newPrefix, prefix), join(suffix, newSuffix));
    }

    /**
     * A null or empty side yields the other side unchanged. Otherwise the concatenation keeps the
     * location of the first part.
     */
    private LocatedString join(LocatedString a, LocatedString b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        return LocatedString.wrap(a.getString() + b.getString(), a.getLocation());
    }
}
