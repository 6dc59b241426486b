// Stand-in for the host platform's com.kabira.platform.typedescriptor.KeyDescriptor (not served by any registry).
package com.kabira.platform.typedescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named key of a type defined at run time, over some of its fields in order.
 */
public class KeyDescriptor {
    public boolean m_isUnique = true;
    public boolean m_isOrdered = false;
    public boolean m_isMutable = false;
    private final String name;
    private final List<String> fields = new ArrayList<>();

    public KeyDescriptor(String name) {
        this.name = name;
    }

    /** Appends a field of the type to the key; the field must have been added to the type. */
    public void addField(TypeDescriptor type, String fieldName) {
        type.slotOf(fieldName);
        fields.add(fieldName);
    }

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }
}
