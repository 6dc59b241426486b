package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Finds the text of modules (application files) by name, on some search path, and remembers which
 * modules it found.
 */
public interface ModuleResolver {

    /**
     * @param name the module's file name (relative to the search path)
     * @return the module's text
     * @throws ModuleNotFoundException if there is no such module
     * @throws StreamBaseException if the module cannot be read
     */
    RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException;

    /**
     * @return the module's file
     * @throws ModuleNotFoundException if there is no such module
     * @throws StreamBaseException if the module cannot be had as a file
     */
    File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException;

    /**
     * @return the names of the modules found so far
     */
    Set<String> modulesFound();

    /**
     * @return the directories (or archives) searched
     */
    List<File> getModuleSearchPath();
}
