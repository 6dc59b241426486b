/*
 * Resolves source-style type names to Class objects, recursing through array suffixes and
 * answering primitives before any class loader is asked.
 */
package com.melnodor.sb.classloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads classes by the names that Java source uses: primitive names and array names such as
 * {@code int[]} or {@code java.lang.String[][]} as well as binary class names.
 */
public final class ClassLoadUtil {
    /**
     * Keyed by Class.getName, which for a primitive is the keyword itself, e.g. int or void.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class, long.class,
                float.class, double.class, void.class}) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    private ClassLoadUtil() {
    }

    /**
     * @param loader the loader to use; the context loader if null
     * @param name a primitive, array ({@code X[]}) or class name
     * @return the class
     * @throws ClassNotFoundException if there is no such class
     */
    public static Class<?> forName(ClassLoader loader, String name) throws ClassNotFoundException {
        // Each trailing [] peels one dimension: int[][] asks for int[], which asks for int, and
        // each level wraps the component in a zero-length array to get its class.
        if (name.endsWith("[]")) {
            Class<?> component = forName(loader, name.substring(0, name.length() - 2));
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class<?> p = PRIMITIVES.get(name);
        if (p != null) {
            return p;
        }
        ClassLoader l = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        // With initialize false the class is loaded but its static initializers do not run yet.
        return Class.forName(name, false, l);
    }
}
