// Stand-in for the host platform's com.kabira.platform.typedescriptor.TypeDescriptor (not served by any registry).
package com.kabira.platform.typedescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A managed type defined at run time: fields (one slot each, in the order added) and keys.
 * {@link #createTypeDescriptor} makes it known by name.
 */
public class TypeDescriptor {
    private static final Map<String, TypeDescriptor> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final String parentName;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<KeyDescriptor> keys = new ArrayList<>();

    public TypeDescriptor(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;
    }

    public String getName() {
        return name;
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addKey(KeyDescriptor key) {
        keys.add(key);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * @return the field of the slot
     */
    public FieldDescriptor getField(int slot) {
        return fields.get(slot);
    }

    /**
     * @return the slot of the field
     */
    public int slotOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("type " + name + " has no field " + fieldName);
    }

    /**
     * @return the key of that name, or null
     */
    public KeyDescriptor getKey(String keyName) {
        for (KeyDescriptor k : keys) {
            if (k.getName().equals(keyName)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Makes the type known by its name. An existing type of the same name is kept unless replace
     * is true.
     */
    public static void createTypeDescriptor(TypeDescriptor type, boolean replace) {
        if (replace) {
            TYPES.put(type.name, type);
        } else {
            TYPES.putIfAbsent(type.name, type);
        }
    }

    /**
     * @return the known type of that name, or null
     */
    public static TypeDescriptor getType(String name) {
        return TYPES.get(name);
    }

    /** Forgets the type, if it is the one known under its name. */
    public static void removeType(TypeDescriptor type) {
        TYPES.remove(type.name, type);
    }

    @Override
    public String toString() {
        return name + " extends " + parentName + " " + fields;
    }
}
