/*
 * Checks how IR listeners follow changes. A list listener keeps a name-to-object map in step with
 * renames of the list's members. A tree listener reports changes anywhere below the object it is
 * attached to, including children added later. Both tests show that an object removed from its
 * list stops being followed.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class IrListenerTest {

    @Test
    public void renamesFollowTheNameMap() {
        NamedSchemasIr list = new NamedSchemasIr(Location.NOWHERE);
        SchemaIr a = new SchemaIr("A");
        list.add(a);
        Map<String, SchemaIr> map = new HashMap<String, SchemaIr>();
        map.put("A", a);
        final List<IrObj> changed = new ArrayList<IrObj>();
        // The override does not call super, yet the map still follows renames. So the map is kept
        // up to date apart from listMemberChanged, which here only records the member.
        list.addListener(new NameMapUpdatingListListener(map) {
            @Override
            public void listMemberChanged(ListIrObjs<?> l, IrObj member, IrObj offspring, LocatedItem n, LocatedItem o) {
                changed.add(member);
            }
        });

        // Renaming moves the entry: the old key goes, and the new key maps to the same object.
        a.name().set("B");
        assertSame(a, map.get("B"));
        assertFalse(map.containsKey("A"));

        SchemaIr c = new SchemaIr("C");
        // Members added after the listener is attached are followed too.
        list.add(c);
        c.name().set("D");
        assertSame(c, map.get("D"));

        // After removal, the rename to E is not seen; only the two renames made while the objects
        // were in the list reached the callback.
        list.removeItem(c);
        c.name().set("E");
        assertFalse(map.containsKey("E"));
        assertEquals(2, changed.size());
    }

    @Test
    public void treeListenerFollowsAddedChildren() {
        SchemaIr schema = new SchemaIr("S");
        final List<IrObj> changed = new ArrayList<IrObj>();
        IrTreeListener listener = new IrTreeListener() {
            @Override
            public void irChanged(IrObj obj, LocatedItem newValue, LocatedItem oldValue) {
                changed.add(obj);
            }
        };
        // The listener is attached before the field exists, so following the field depends on it
        // picking up added children.
        schema.addListener(listener);

        SchemaFieldIr field = new SchemaFieldIr("f", DataType.INT);
        // Adding the field is not recorded in changed; only the rename below is.
        schema.fields().add(field);
        field.name().set("g");

        assertEquals(1, changed.size());
        assertSame(field.name(), changed.get(0));
        // getRoot walks up from the name to the schema the listener sits on, and getParent finds
        // the nearest ancestor of the given class.
        assertSame(schema, listener.getRoot(field.name()));
        assertSame(field, listener.getParent(field.name(), SchemaFieldIr.class));

        schema.fields().removeItem(field);
        field.name().set("h");
        assertEquals(1, changed.size());
        // Once removed, the field no longer hangs under the schema, and its path shrinks to a
        // single element.
        assertTrue(listener.getPath(field).size() == 1);
    }
}
