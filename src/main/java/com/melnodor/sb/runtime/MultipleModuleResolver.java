/*
 * Combines several module resolvers into one, asked in order, with the first that finds a module
 * winning. Resolvers given to the constructor are keyed "#0", "#1" and so on; appended ones use
 * their own names, and each name can be used once. Every lookup iterates a copy of the resolvers
 * taken under this object's lock, so appends during a lookup do not disturb it, and resolvers are
 * called without the lock. foundBy records which resolver found each name, and
 * locatePreviouslyFoundModule and modulesFound read that record.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks a list of resolvers in turn; the first that finds a module wins. It remembers which
 * resolver found each module. Resolvers may be appended under a name (once per name).
 */
public class MultipleModuleResolver implements ModuleResolver {
    private final Map<String, ModuleResolver> resolvers = new LinkedHashMap<String, ModuleResolver>();
    private final Map<String, ModuleResolver> foundBy = new LinkedHashMap<String, ModuleResolver>();

    /**
     * @param resolvers the resolvers, asked in this order (null ones are skipped)
     */
    public MultipleModuleResolver(ModuleResolver... resolvers) {
        for (ModuleResolver r : resolvers) {
            if (r != null) {
                // Keys come from the current size, so skipped nulls use up no index: (a, null, b)
                // gives "#0" and "#1".
                this.resolvers.put("#" + this.resolvers.size(), r);
            }
        }
    }

    /**
     * Appends a resolver, asked after the others.
     * @return false (and nothing is appended) if a resolver is already appended under the name
     */
    public synchronized boolean append(String name, ModuleResolver resolver) {
        // The first resolver appended under a name stays.
        if (resolvers.containsKey(name)) {
            return false;
        }
        resolvers.put(name, resolver);
        return true;
    }

    private synchronized List<ModuleResolver> list() {
        // A copy, so callers iterate outside the lock.
        return new ArrayList<ModuleResolver>(resolvers.values());
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        return findModule(name, null);
    }

    /**
     * @param where the reference to the module, for the error when it is not found
     */
    public RunnableText findModule(String name, LocatedString where) throws ModuleNotFoundException, StreamBaseException {
        for (ModuleResolver r : list()) {
            try {
                RunnableText t = r.findModule(name);
                synchronized (this) {
                    // A later lookup of the same name overwrites the record with the resolver that
                    // found it that time.
                    foundBy.put(name, r);
                }
                return t;
            } catch (ModuleNotFoundException e) {
                // try the next one
            }
        }
        // Without a reference to point at, the error has Location.NOWHERE.
        throw new ModuleNotFoundException(name, where == null ? Location.NOWHERE : where);
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        for (ModuleResolver r : list()) {
            try {
                File f = r.findModuleFile(name);
                synchronized (this) {
                    foundBy.put(name, r);
                }
                return f;
            } catch (ModuleNotFoundException e) {
                // try the next one
            } catch (UnsupportedOperationException e) {
                // this resolver has no files
            }
        }
        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }

    /**
     * @return the location of the file of a module found before, null if the module was not
     *     found in a directory
     */
    public URI locatePreviouslyFoundModule(String name) {
        ModuleResolver r;
        synchronized (this) {
            r = foundBy.get(name);
        }
        // Only a module recorded as found by a FileModuleLocator has a location. Names never
        // found, and those found by other resolvers, give null.
        if (r instanceof FileModuleLocator) {
            File f = ((FileModuleLocator) r).locate(name);
            return f == null ? null : f.toURI();
        }
        return null;
    }

    @Override
    public Set<String> modulesFound() {
        // Names this object recorded, followed by those each resolver reports itself, with
        // duplicates dropped.
        Set<String> all = new LinkedHashSet<String>();
        synchronized (this) {
            all.addAll(foundBy.keySet());
        }
        for (ModuleResolver r : list()) {
            all.addAll(r.modulesFound());
        }
        return all;
    }

    @Override
    public List<File> getModuleSearchPath() {
        List<File> all = new ArrayList<File>();
        for (ModuleResolver r : list()) {
            all.addAll(r.getModuleSearchPath());
        }
        return all;
    }

    @Override
    public String toString() {
        return "MultipleModuleResolver" + list();
    }
}
