/*
 * Reports renames of members of a named IR list to listMemberRenamed. When a member is added, or
 * sub-listeners are attached to an existing list, a shared listener is put on the member's name
 * attribute and that attribute is mapped back to its list; removal undoes both. Structural changes
 * to the list itself produce no rename callback.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class NamedListRenameListener extends BaseIrHierarchicalListener {
    private final Map<AttrString, NamedListIr<?>> nameAttrsToLists = new HashMap();
    private final IrListener nameListener = new BaseIrListener() {
        public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
            NamedListIr<?> list = (NamedListIr) NamedListRenameListener.this.nameAttrsToLists.get
                    (changed);
            NamedIrObj member = list.getByName(LocatedString.unwrap((LocatedString) newValue));
            // The list's name lookup may already use the new name or still the old one; an
            // identity check against this attribute picks whichever matches, so renaming a to b
            // tries b first, then a.
            if (member == null || member.name() != changed) {
                member = list.getByName(LocatedString.unwrap((LocatedString) oldValue));

                assert member != null && member.name() == changed;
            }

            NamedListRenameListener.this.listMemberRenamed(list, member, newValue, oldValue);
        }
    };

    public abstract void listMemberRenamed(NamedListIr<?> list, IrObj member, LocatedItem newValue,
                                           LocatedItem oldValue);

    public final void irChildRemoved(IrObj parent, IrObj removed) {
        this.removeNameListener((NamedIrObj) removed);
    }

    public final void irChildAdded(IrObj parent, IrObj added) {
        // The casts assume this listener sits on a NamedListIr whose children are NamedIrObj;
        // other types throw ClassCastException.
        this.addNameListener((NamedListIr) parent, (NamedIrObj) added);
    }

    public final void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
    }

    private void addNameListener(NamedListIr<?> list, NamedIrObj child) {
        this.nameAttrsToLists.put(child.name(), list);
        child.name().addListener(this.nameListener);
    }

    private void removeNameListener(NamedIrObj child) {
        this.nameAttrsToLists.remove(child.name());
        child.name().removeListener(this.nameListener);
    }

    public void addSubListeners(IrObj root) {
        NamedListIr<? extends NamedIrObj> list = (NamedListIr) root;
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            NamedIrObj child = (NamedIrObj) iterator.next();
            this.addNameListener(list, child);
        }

    }

    public void removeSubListeners(IrObj list) {
        Iterator iterator = ((NamedListIr) list).iterator();

        while (iterator.hasNext()) {
            NamedIrObj child = (NamedIrObj) iterator.next();
            this.removeNameListener(child);
        }

    }
}
