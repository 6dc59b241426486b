/*
 * Turns module names into files: an absolute path that names an existing file is used directly,
 * and otherwise each search directory is tried in order; findModule then reads the chosen file's
 * text in the product charset. Every successful lookup, including one made through findModule,
 * adds the name to a synchronized set kept in insertion order, which modulesFound copies out. The
 * directory list is fixed when the locator is built.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.I18nProperties;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds modules as files in a list of directories, the first directory holding the name winning.
 * An absolute name is taken as it is.
 */
public class FileModuleLocator implements ModuleResolver {
    private final List<File> searchDirectories;
    private final Set<String> found = new LinkedHashSet<String>();

    /**
     * @param searchDirectories the directories searched, in order
     */
    public FileModuleLocator(File... searchDirectories) {
        // Copied and then wrapped read-only, so later changes to the caller's array do not alter
        // the search path.
        this.searchDirectories = Collections.unmodifiableList(new ArrayList<File>(Arrays.asList(searchDirectories)));
    }

    /**
     * @return the directories searched, in order
     */
    public List<File> getSearchDirectories() {
        return searchDirectories;
    }

    /**
     * @return the file of the module, null if no directory holds it
     */
    protected File locate(String name) {
        File f = new File(name);
        // An absolute name that is not an existing file falls through to the directory search.
        if (f.isAbsolute() && f.isFile()) {
            return f;
        }
        // A single leading slash is dropped, so /x/m is looked up as x/m under each directory.
        String rel = name.startsWith("/") ? name.substring(1) : name;
        for (File dir : searchDirectories) {
            File candidate = new File(dir, rel);
            // Only regular files count; a directory with the module's name is passed over.
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        // findModuleFile throws when nothing is found, so f is never null below.
        File f = findModuleFile(name);
        try {
            // The whole file is read into memory and decoded with I18nProperties.CHARSET, and its
            // absolute path is kept with the text.
            return new RunnableText(new String(Files.readAllBytes(f.toPath()), I18nProperties.CHARSET),
                                    f.getAbsolutePath());
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error reading module {0}: {1}", f, e), e);
        }
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        File f = locate(name);
        if (f == null) {
            // The message lists the search directories joined by the platform's path separator.
            throw new ModuleNotFoundException(name, Msg.format("module search path {0}", Util.join(File.pathSeparator, searchDirectories)));
        }
        synchronized (found) {
            // The name as asked is recorded, not the resolved path; a name asked for twice appears
            // once.
            found.add(name);
        }
        return f;
    }

    @Override
    public Set<String> modulesFound() {
        synchronized (found) {
            // Returns a copy, so callers can iterate over it while other threads keep finding
            // modules.
            return new LinkedHashSet<String>(found);
        }
    }

    @Override
    public List<File> getModuleSearchPath() {
        return searchDirectories;
    }

    @Override
    public String toString() {
        return "FileModuleLocator: " + searchDirectories;
    }
}
