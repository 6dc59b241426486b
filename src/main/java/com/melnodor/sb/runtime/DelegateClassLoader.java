/*
 * Puts several class loaders behind one: normal parent delegation runs first, and only when the
 * parent fails do findClass and the resource lookups fall through to the added loaders, in the
 * order they were added. The list is copy-on-write, so loaders can be added while other threads
 * are loading through it.
 */
package com.melnodor.sb.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class loader that asks its parent, then each added loader in turn (e.g. the loaders of two
 * containers whose classes generated code must see together).
 */
public class DelegateClassLoader extends ClassLoader {
    private final List<ClassLoader> loaders = new CopyOnWriteArrayList<ClassLoader>();

    /**
     * @param parent the loader asked first
     */
    public DelegateClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** Adds a loader, asked after those added before it. */
    public void addLoader(ClassLoader loader) {
        // Null, this loader itself and duplicates are skipped; adding itself would make findClass
        // call back into this loader.
        if (loader != null && loader != this && !loaders.contains(loader)) {
            loaders.add(loader);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (ClassLoader l : loaders) {
            try {
                // Passing false loads the class without running its static initializers; the first
                // loader that knows the name wins.
                return Class.forName(name, false, l);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (ClassLoader l : loaders) {
            URL u = l.getResource(name);
            if (u != null) {
                return u;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        // A linked set keeps the order in which URLs were first seen and drops a URL reported by
        // more than one loader.
        Set<URL> all = new LinkedHashSet<URL>();
        for (ClassLoader l : loaders) {
            all.addAll(Collections.list(l.getResources(name)));
        }
        return Collections.enumeration(new ArrayList<URL>(all));
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // getResource asks the parent first and then findResource; a resource that cannot be
        // opened gives null instead of an exception.
        URL u = getResource(name);
        try {
            return u == null ? null : u.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
