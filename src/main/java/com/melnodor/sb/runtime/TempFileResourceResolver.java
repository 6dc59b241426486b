/*
 * Finds modules and operator resources by name inside one archive, reading entries through the
 * subclass's getContents under a module or resource section. Names that resolve are recorded in
 * insertion-ordered sets, which modulesFound and resolvedResources return as copies. Entries
 * wanted as files are copied once to temporary files cached by kind and name. Each shared
 * collection is only touched while holding its own lock.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the modules and operator resources held in an application archive: subclasses read an
 * entry of the archive ({@link #getContents}); modules are under "modules/", resources under
 * "resources/". A resource wanted as a file is copied to a temporary file once.
 */
public abstract class TempFileResourceResolver implements ModuleAndOperatorResourceResolver {
    private final Set<String> modulesFound = new LinkedHashSet<String>();
    private final Set<String> resourcesFound = new LinkedHashSet<String>();
    /**
     * Keyed by "m:" or "r:" plus the name, so a module and a resource with the same name get
     * separate temporary files.
     */
    private final Map<String, File> tempFiles = new HashMap<String, File>();

    /**
     * @param f the entry's path in the archive
     * @return the entry's contents
     * @throws ResourceNotFoundException if the archive has no such entry
     * @throws StreamBaseException if the entry cannot be read
     */
    public abstract InputStream getContents(File f) throws StreamBaseException;

    private static File entry(String section, String name) {
        // A leading slash is dropped, so "/a/x" and "a/x" name the same entry under the section.
        String n = name.startsWith("/") ? name.substring(1) : name;
        return new File(section, n);
    }

    private File toTempFile(String key, File entry) throws StreamBaseException {
        // The lookup and the copy both happen under the lock, so two callers asking for one key
        // never both copy; calls for other keys wait meanwhile.
        synchronized (tempFiles) {
            File f = tempFiles.get(key);
            // A cached file deleted since is copied again and its map entry replaced.
            if (f != null && f.isFile()) {
                return f;
            }
            // Opened before the try, so a missing entry throws straight out and leaves the cache
            // unchanged.
            InputStream in = getContents(entry);
            try {
                String base = entry.getName();
                // The entry's own name is kept at the end, e.g. "lib/x.jar" gives a file like
                // "sbres123-x.jar", so its extension survives.
                f = File.createTempFile("sbres", "-" + base);
                f.deleteOnExit();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                tempFiles.put(key, f);
                return f;
            } catch (IOException e) {
                throw new StreamBaseException(Msg.format("Unable to copy {0} to a temporary file: {1}", entry, e), e);
            } finally {
                Util.close(in);
            }
        }
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        InputStream in;
        try {
            in = getContents(entry(SBARGenerator.BUNDLE_MODULE_SECTION, name));
        } catch (ResourceNotFoundException e) {
            // Only a missing entry becomes ModuleNotFoundException; other failures of getContents
            // pass through unchanged.
            throw new ModuleNotFoundException(name, "application archive");
        }
        try {
            byte[] bytes = in.readAllBytes();
            // The module is recorded only after its bytes were read in full, so a failed read
            // leaves modulesFound unchanged.
            synchronized (modulesFound) {
                modulesFound.add(name);
            }
            return new RunnableText(bytes, name);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read module {0}: {1}", name, e), e);
        } finally {
            Util.close(in);
        }
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        try {
            File f = toTempFile("m:" + name, entry(SBARGenerator.BUNDLE_MODULE_SECTION, name));
            synchronized (modulesFound) {
                modulesFound.add(name);
            }
            return f;
        } catch (ResourceNotFoundException e) {
            throw new ModuleNotFoundException(name, "application archive");
        }
    }

    @Override
    public Set<String> modulesFound() {
        synchronized (modulesFound) {
            return new LinkedHashSet<String>(modulesFound);
        }
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        // The name is recorded as soon as the entry opens; the caller owns the returned stream and
        // must close it.
        InputStream in = getContents(entry(SBARGenerator.BUNDLE_OPERATOR_RESOURCE_SECTION, name));
        synchronized (resourcesFound) {
            resourcesFound.add(name);
        }
        return in;
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        File f;
        try {
            f = toTempFile("r:" + name, entry(SBARGenerator.BUNDLE_OPERATOR_RESOURCE_SECTION, name));
        } catch (ResourceNotFoundException e) {
            // A missing entry is rethrown as it is, ahead of the general case that would otherwise
            // catch it.
            throw e;
        } catch (StreamBaseException e) {
            // Other failures, such as a failed copy, are reported as not found too, with the
            // original failure kept as the cause.
            ResourceNotFoundException r = new ResourceNotFoundException(name);
            r.initCause(e);
            throw r;
        }
        synchronized (resourcesFound) {
            resourcesFound.add(name);
        }
        return f;
    }

    @Override
    public Set<String> resolvedResources() {
        synchronized (resourcesFound) {
            return new LinkedHashSet<String>(resourcesFound);
        }
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return Collections.emptyList();
    }
}
