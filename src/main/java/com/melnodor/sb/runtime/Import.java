/*
 * Describes one import from another module and works out the local name of each imported item. A
 * single-item import gives its alias, or the item's own name when there is no alias. An every-item
 * import wraps the name in the prefix and postfix.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * An import of items from another module: either one item (its original name, and an alias), or
 * every item (no original name), named with an optional prefix and postfix.
 */
public class Import {
    private final LocatedString fileFrom;
    private final String originalName;
    private final String alias;
    private final String prefix;
    private final String postfix;

    /**
     * @param fileFrom the module imported from
     * @param originalName the name of the item imported, or null for every item
     * @param alias the name the item gets here, or null to keep its name
     * @param prefix put before the names of all items, or null
     * @param postfix put after the names of all items, or null
     */
    public Import(LocatedString fileFrom, String originalName, String alias, String prefix, String postfix) {
        this.fileFrom = fileFrom;
        this.originalName = originalName;
        this.alias = alias;
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public LocatedString getFileFrom() {
        return fileFrom;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getAlias() {
        return alias;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    /**
     * @return the name an item of the given original name gets in the importing module
     */
    public String localName(String itemName) {
        // A set originalName marks a single-item import, so prefix and postfix are ignored here
        // even when they are non-null.
        if (originalName != null) {
            return alias != null ? alias : itemName;
        }
        // A null prefix or postfix counts as empty: prefix "m_" with no postfix turns item "x"
        // into "m_x".
        return (prefix == null ? "" : prefix) + itemName + (postfix == null ? "" : postfix);
    }
}
