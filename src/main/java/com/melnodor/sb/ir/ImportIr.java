/*
 * Holds one import as five string attributes created in the constructor and exposed for in-place
 * change. It extends BaseIr rather than NamedIrObj, so it has no name, and AppIr keeps imports in
 * a plain list.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An import: the module imported from and, optionally, one item of it with an alias, or a prefix
 * and a suffix for the names of all its items.
 */
@ElementDescriptor(name = "import")
public class ImportIr extends BaseIr {
    /**
     * Only the source module is required; item and alias must be identifiers, while prefix and
     * suffix are not checked as identifiers.
     */
    private static final Desc<String> FROM = new Desc<String>("from").xmlAttr().required();
    private static final Desc<String> ITEM = new Desc<String>("item").identifier().xmlAttr();
    private static final Desc<String> ALIAS = new Desc<String>("alias").identifier().xmlAttr();
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr();
    private static final Desc<String> SUFFIX = new Desc<String>("suffix").xmlAttr();

    private final AttrString from;
    private final AttrString item;
    private final AttrString alias;
    private final AttrString prefix;
    private final AttrString suffix;

    /**
     * Each attribute is separate and set independently; this constructor sets none of their
     * values.
     */
    public ImportIr(LocatedItem location) {
        super(location);
        from = new AttrString(FROM, location);
        item = new AttrString(ITEM, location);
        alias = new AttrString(ALIAS, location);
        prefix = new AttrString(PREFIX, location);
        suffix = new AttrString(SUFFIX, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Lists only the five attributes, not super.getChildren(), in the order from, item, alias,
        // prefix, suffix.
        return children(from, item, alias, prefix, suffix);
    }

    public AttrString from() {
        return from;
    }

    public AttrString item() {
        return item;
    }

    public AttrString alias() {
        return alias;
    }

    public AttrString prefix() {
        return prefix;
    }

    public AttrString suffix() {
        return suffix;
    }

    /**
     * Shortcut for suffix().set(value); the other four attributes have no such setter.
     */
    public void setSuffix(String value) {
        suffix.set(value);
    }
}
