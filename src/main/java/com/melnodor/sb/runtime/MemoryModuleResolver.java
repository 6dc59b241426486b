/*
 * Serves one module whose text is held in memory. A lookup succeeds only for the configured name,
 * with or without a leading slash, and returns the text as runnable source. Each successful lookup
 * records the name as found. File lookups always fail and the search path is empty.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A module resolver that knows one module, held in memory under a name.
 */
public class MemoryModuleResolver implements ModuleResolver {
    private final String name;
    private final CharSequence text;
    private final Set<String> found = new HashSet<String>();

    /**
     * @param name the module's name
     * @param text the module's text (read when the module is looked up)
     */
    public MemoryModuleResolver(String name, CharSequence text) {
        this.name = name;
        this.text = text;
    }

    private boolean matches(String n) {
        // A leading slash is ignored on either side: for name "m", both "m" and "/m" match, and
        // for name "/m", "m" matches too.
        return name.equals(n) || ("/" + name).equals(n) || name.equals("/" + n);
    }

    @Override
    public RunnableText findModule(String n) throws ModuleNotFoundException, StreamBaseException {
        if (!matches(n)) {
            throw new ModuleNotFoundException(n, Location.NOWHERE);
        }
        // Records the configured name, not the caller's spelling of it.
        synchronized (found) {
            found.add(name);
        }
        return new RunnableText(text.toString(), name);
    }

    @Override
    public File findModuleFile(String n) throws ModuleNotFoundException, StreamBaseException {
        throw new ModuleNotFoundException(n, "memory: the module is not a file");
    }

    @Override
    public Set<String> modulesFound() {
        // Returns a copy taken under the lock, so callers can iterate it while further lookups add
        // to the set.
        synchronized (found) {
            return new HashSet<String>(found);
        }
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "MemoryModuleResolver[" + name + "]";
    }
}
