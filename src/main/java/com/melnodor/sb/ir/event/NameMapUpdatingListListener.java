/*
 * Keeps an external name-to-member map in step with renames in a named list. On each rename it
 * drops the old key, but only if that key still points at the renamed member. It then stores the
 * member under its new name and reports the change through listMemberChanged, which subclasses
 * override.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.Map;

/**
 * Keeps a name-to-member map in step with a named list: a renamed member moves to its new key.
 * Each rename is then passed to {@link #listMemberChanged}.
 */
public class NameMapUpdatingListListener extends NamedListRenameListener {
    private final Map<String, ? extends NamedIrObj> map;

    /**
     * @param map the map to update; used as given, not copied
     */
    public NameMapUpdatingListListener(Map<String, ? extends NamedIrObj> map) {
        this.map = map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void listMemberRenamed(NamedListIr<?> list, IrObj member, LocatedItem newValue, LocatedItem oldValue) {
        Map<String, NamedIrObj> m = (Map<String, NamedIrObj>) map;
        // Both values are cast to LocatedString, so this listener must only receive events from
        // name attributes.
        String oldName = LocatedString.unwrap((LocatedString) oldValue);
        String newName = LocatedString.unwrap((LocatedString) newValue);
        // The identity check protects another member that already owns the old name. For example,
        // if x maps to B, renaming A away from x leaves x mapped to B.
        if (oldName != null && m.get(oldName) == member) {
            m.remove(oldName);
        }
        if (newName != null) {
            // An existing entry under the new name is overwritten. Renaming A to y while B is y
            // leaves y mapped to A, and B can no longer be found by name.
            m.put(newName, (NamedIrObj) member);
        }
        // Reports the member's name attribute as the changed offspring, passing the same new and
        // old values.
        listMemberChanged(list, member, ((NamedIrObj) member).name(), newValue, oldValue);
    }

    /**
     * Called for each change of a member; does nothing here.
     */
    public void listMemberChanged(ListIrObjs<?> list, IrObj member, IrObj offspringOfMember,
                                  LocatedItem offspringNewValue, LocatedItem offspringOldValue) {
    }
}
