/*
 * Holds one section of a target list as an IR element written as an "item" element. It has a name
 * from NamedIrObj, a selection, optional prefix and suffix strings kept as XML attributes, and an
 * ordered list of field changes. Each descriptor constant fixes the XML name and form of one
 * attribute. getChildren hands these to visitors such as the XML reader and writer, after the
 * inherited children, in a fixed order.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Objects;

/**
 * A section of a target list: the fields of one input (its name), all or none of them, with an
 * optional prefix and suffix for their names, changed by field changes.
 */
@ElementDescriptor(name = "item")
public class TargetListSectionIr extends NamedIrObj {
    /**
     * NONE is the default, so a section whose element carries no selection attribute reads as
     * NONE.
     */
    private static final EnumDesc<Selection> SELECTION = EnumDesc.create("selection", Selection.NONE).xmlAttr();
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr();
    private static final Desc<String> SUFFIX = new Desc<String>("suffix").xmlAttr();
    private static final ListDesc<TargetFieldChangeIr> CHANGES = ListDesc.create(TargetFieldChangeIr.class);

    private final AttrEnum<Selection> selection;
    private final AttrString fieldPrefix;
    private final AttrString fieldSuffix;
    private final ListIrObjs<TargetFieldChangeIr> fieldChanges;

    /**
     * Every attribute starts empty and shares the section's location; the XML reader calls this
     * constructor for each item element before it reads the element into it.
     */
    public TargetListSectionIr(LocatedItem location) {
        super(location);
        selection = new AttrEnum<Selection>(SELECTION, location);
        fieldPrefix = new AttrString(PREFIX, location);
        fieldSuffix = new AttrString(SUFFIX, location);
        fieldChanges = new ListIrObjs<TargetFieldChangeIr>(CHANGES, location);
    }

    /**
     * Builds a section in code. The name string serves both as the location, since a LocatedString
     * is a located item, and as the name value, so errors about the section point at where the
     * name came from.
     */
    public TargetListSectionIr(LocatedString name, Loc<Selection> selection) {
        this(name);
        name().set((Loc<String>) name);
        this.selection.set(selection);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Visitors meet the inherited children first, then selection, prefix, suffix and the
        // changes, in this order; the XML reader and writer both rely on that order.
        return childrenWithSuper(super.getChildren(), selection, fieldPrefix, fieldSuffix, fieldChanges);
    }

    public AttrEnum<Selection> selection() {
        return selection;
    }

    public AttrString fieldPrefix() {
        return fieldPrefix;
    }

    public AttrString fieldSuffix() {
        return fieldSuffix;
    }

    public ListIrObjs<TargetFieldChangeIr> fieldChanges() {
        return fieldChanges;
    }

    public void addFieldChange(TargetFieldChangeIr change) {
        fieldChanges.add(change);
    }

    /** Drops the field changes. */
    public void clear() {
        fieldChanges.clear();
    }

    /** Equal when name, selection, prefix, suffix and field changes (in order) are. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TargetListSectionIr)) {
            return false;
        }
        TargetListSectionIr o = (TargetListSectionIr) obj;
        // Selection is compared with == because enum constants are single instances, and two null
        // selections count as equal; prefix and suffix may be null on either side.
        return Objects.equals(getName(), o.getName())
            && selection.get() == o.selection.get()
            && Objects.equals(fieldPrefix.get(), o.fieldPrefix.get())
            && Objects.equals(fieldSuffix.get(), o.fieldSuffix.get())
            && fieldChanges.equals(o.fieldChanges);
    }

    /** The object's own hash, as for every IR object, so it can key maps while it changes. */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Gives, for example, "in1.all", or "in1.none" followed by the change list when there are
        // changes; a null selection leaves only the name and the dot.
        return getName() + "." + (selection.get() == null ? "" : selection.get().toString().toLowerCase())
            + (fieldChanges.isEmpty() ? "" : " " + fieldChanges);
    }
}
