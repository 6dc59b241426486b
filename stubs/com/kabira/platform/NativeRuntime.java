// Stand-in for the host platform's com.kabira.platform.NativeRuntime (not served by any registry).
package com.kabira.platform;

import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Untyped access to objects of types defined at run time ({@link TypeDescriptor}): an object is
 * made, its slots filled, then completed, which makes it live. Objects are addressed by the bytes
 * of their reference ({@link ManagedObject#getObjectReference}).
 */
public final class NativeRuntime {
    private NativeRuntime() {
    }

    /** An object of a type defined at run time: one value per field slot. */
    static final class DynamicObject extends ManagedObject {
        final TypeDescriptor type;
        final Object[] slots;

        DynamicObject(TypeDescriptor type) {
            this.type = type;
            this.slots = new Object[type.getFieldCount()];
        }
    }

    private static final java.util.Map<String, DynamicObject> INCOMPLETE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Makes an object of the type, not yet live; fill its slots, then complete it. */
    public static byte[] createSMObject(String typeName) {
        TypeDescriptor type = TypeDescriptor.getType(typeName);
        if (type == null) {
            throw new IllegalArgumentException("unknown type " + typeName);
        }
        DynamicObject obj = new DynamicObject(type);
        INCOMPLETE.put(ManagedObject.reference(obj), obj);
        return ManagedObject.getObjectReference(obj);
    }

    /** Sets a slot; on a live object a rollback restores the slot's old value. */
    public static void setReference(Object value, byte[] objRef, long slot) {
        DynamicObject obj = find(objRef);
        int i = (int) slot;
        if (!INCOMPLETE.containsKey(ManagedObject.reference(obj))) {
            Object old = obj.slots[i];
            Transaction.logUndo(() -> obj.slots[i] = old);
        }
        obj.slots[i] = value;
    }

    public static Object getReference(byte[] objRef, long slot) {
        return find(objRef).slots[(int) slot];
    }

    /**
     * Copies slots of the object into the fields of dc that the type's fields name ("a.b" is field
     * b of the object in dc's field a): every slot for null or an empty array, else the slots
     * given. A slot whose field dc lacks, whose enclosing object is null, or that holds null for a
     * primitive field is passed over.
     */
    public static void copyFromSharedMemory(byte[] objRef, Object dc, int[] slots) {
        DynamicObject obj = find(objRef);
        for (int i = 0; i < obj.slots.length; i++) {
            if (slots != null && slots.length > 0 && java.util.Arrays.binarySearch(slots, i) < 0) {
                continue;
            }
            Object holder = dc;
            String[] names = obj.type.getField(i).getName().split("\\.");
            try {
                for (int n = 0; holder != null && n < names.length; n++) {
                    java.lang.reflect.Field f = holder.getClass().getField(names[n]);
                    if (n < names.length - 1) {
                        holder = f.get(holder);
                    } else if (obj.slots[i] != null || !f.getType().isPrimitive()) {
                        f.set(holder, obj.slots[i]);
                    }
                }
            } catch (NoSuchFieldException e) {
                // dc does not hold this slot
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes the object live. */
    public static void completeSMObject(byte[] objRef) {
        DynamicObject obj = INCOMPLETE.remove(new String(objRef, java.nio.charset.StandardCharsets.UTF_8));
        if (obj == null) {
            throw new IllegalArgumentException("no object being created for this reference");
        }
        ManagedObject.register(obj);
    }

    public static void deleteSMObject(byte[] objRef) {
        ManagedObject.delete(ManagedObject.resolve(objRef));
    }

    /**
     * @return the live objects of the type, in creation order (one node: every scope is local)
     */
    public static Iterable<ManagedObject> extent(String typeName, QueryScope scope, LockMode lockMode) {
        List<ManagedObject> ret = new ArrayList<>();
        for (Object o : ManagedObject.live(null, typeName)) {
            ret.add((ManagedObject) o);
        }
        return ret;
    }

    private static DynamicObject find(byte[] objRef) {
        String ref = new String(objRef, java.nio.charset.StandardCharsets.UTF_8);
        DynamicObject obj = INCOMPLETE.get(ref);
        return obj != null ? obj : (DynamicObject) ManagedObject.resolve(objRef);
    }
}
