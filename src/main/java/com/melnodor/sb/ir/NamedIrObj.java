/*
 * Gives IR objects a name held in a string attribute child, which comes first among the children
 * of every subclass. The name orders objects and serves as their text form.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An IR object with a name, written as its "name" XML attribute unless the subclass gives another
 * descriptor. Named objects sort by name.
 */
public abstract class NamedIrObj extends BaseIr {
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr();

    private final AttrString name;

    protected NamedIrObj(LocatedItem location) {
        this(location, NAME);
    }

    protected NamedIrObj(LocatedItem location, Desc<String> nameDesc) {
        super(location);
        name = new AttrString(nameDesc, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(name);
    }

    public AttrString name() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String newName) {
        name.set(newName);
    }

    @Override
    public int compareTo(IrObj rhs) {
        String l = getName();
        // An object that is not named counts as having no name.
        String r = rhs instanceof NamedIrObj ? ((NamedIrObj) rhs).getName() : null;
        if (l == null || r == null) {
            // Missing names sort first: a null name against "b" gives -1, "b" against a null name
            // gives 1, and two null names give 0.
            return l == r ? 0 : (l == null ? -1 : 1);
        }
        return l.compareTo(r);
    }

    @Override
    public String toString() {
        // Prints "null" for an unnamed object instead of throwing.
        return String.valueOf(getName());
    }
}
