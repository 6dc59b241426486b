/*
 * Resolves module names against AppIrBuilders held in memory, serving each one as RunnableText
 * built from its XML. It has no backing files and its search path is empty.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class InMemoryModuleResolver implements ModuleResolver {
    private final Map<String, AppIrBuilder> moduleMap = new HashMap<>();

    InMemoryModuleResolver() {
    }

    void addModule(AppIrBuilder module) {
        // put returns the previous mapping, so a second builder with the same name causes the
        // throw. By then the new builder has already replaced the old one in the map.
        if (moduleMap.put(module.getFullyQualifiedName(), module) != null) {
            throw new IllegalStateException("Already a module named: " + module.getFullyQualifiedName());
        }
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {

        // The XML is generated at lookup time, so changes made to a builder after addModule are
        // reflected. An unknown name raises ModuleNotFoundException.
        return Optional.ofNullable(this.moduleMap.get(name))
                .map(builder -> new RunnableText(builder.getXML().getBytes(), name))
                .orElseThrow(() -> new ModuleNotFoundException(name, Location.NOWHERE));
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> modulesFound() {
        // Returns the map's live key set, so later addModule calls show through it.
        return moduleMap.keySet();
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }
}
