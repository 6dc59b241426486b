// Stand-in for the host platform's com.kabira.platform.KeyManager (not served by any registry).
package com.kabira.platform;

import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;

/**
 * Makes queries over a declared key: the {@link com.kabira.platform.annotation.Key} of a managed
 * class, or a {@link KeyDescriptor} of a type defined at run time.
 */
public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(Class<T> klass, String keyName) {
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            com.kabira.platform.annotation.Key key = c.getAnnotation(com.kabira.platform.annotation.Key.class);
            if (key != null && key.name().equals(keyName)) {
                return new KeyQuery<T>(klass, klass.getName(), keyName, key.fields(), key.unique(), key.ordered());
            }
        }
        throw new IllegalArgumentException("class " + klass.getName() + " has no key " + keyName);
    }

    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        TypeDescriptor type = TypeDescriptor.getType(typeName);
        KeyDescriptor key = type == null ? null : type.getKey(keyName);
        if (key == null) {
            throw new IllegalArgumentException("type " + typeName + " has no key " + keyName);
        }
        return new KeyQuery<T>(null, typeName, keyName, key.getFields().toArray(new String[0]),
                key.m_isUnique, key.m_isOrdered);
    }
}
