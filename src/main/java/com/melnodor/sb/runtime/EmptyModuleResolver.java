/*
 * Implements ModuleResolver with no modules at all: both lookups always throw
 * ModuleNotFoundException with no source location, and the found set and the search path are
 * always empty and cannot be changed.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A module resolver that finds nothing (for applications that reference no module).
 */
public class EmptyModuleResolver implements ModuleResolver {

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        // No location is given because nothing was searched.
        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        throw new ModuleNotFoundException(name, Location.NOWHERE);
    }

    @Override
    public Set<String> modulesFound() {
        return Collections.emptySet();
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "EmptyModuleResolver";
    }
}
