/*
 * Resolves module names to resources of one class loader under a normalised directory prefix.
 * findModule reads the resource as text, while findModuleFile returns it as a File only when it
 * sits in a plain directory. Both record each name they resolve in a shared, synchronised set,
 * which modulesFound copies out. No directory search path is offered, since lookup goes entirely
 * through the loader.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.I18nProperties;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds modules as resources of a class loader, under a directory (prefix) of its resources.
 */
public class ClassLoaderModuleResolver implements ModuleResolver {
    private final ClassLoader loader;
    private final String prefix;
    private final Set<String> found = new LinkedHashSet<String>();

    /**
     * @param loader the class loader whose resources hold the modules
     * @param prefix the resource directory of the modules, "" for the root
     */
    public ClassLoaderModuleResolver(ClassLoader loader, String prefix) {
        this.loader = loader;
        // Normalises to the loader's resource syntax: forward slashes, no leading slash, and a
        // trailing slash unless empty; for example "\mods\" and "/mods" both become "mods/".
        String p = prefix == null ? "" : prefix.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.isEmpty() && !p.endsWith("/")) {
            p = p + "/";
        }
        this.prefix = p;
    }

    private String resourceName(String name) {
        // Strips one leading slash, so "/x.sbapp" under prefix "mods/" becomes "mods/x.sbapp"; a
        // name with two leading slashes keeps one.
        String n = name.startsWith("/") ? name.substring(1) : name;
        return prefix + n;
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        InputStream in = loader.getResourceAsStream(resourceName(name));
        if (in == null) {
            throw new ModuleNotFoundException(name, Msg.format("class path under {0}", prefix.isEmpty() ? "/" : prefix));
        }
        try {
            String text = Util.readStream(new InputStreamReader(in, I18nProperties.CHARSET)).toString();
            // The name is recorded only after the text was read; the finally block closes the
            // stream whether reading succeeds or fails.
            synchronized (found) {
                found.add(name);
            }
            return new RunnableText(text, resourceName(name));
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error reading module {0}: {1}", name, e), e);
        } finally {
            Util.close(in);
        }
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        URL url = loader.getResource(resourceName(name));
        if (url == null) {
            throw new ModuleNotFoundException(name, Msg.format("class path under {0}", prefix.isEmpty() ? "/" : prefix));
        }
        // A module inside an archive has a non-file URL and is rejected, since it cannot be handed
        // out as a File.
        if (!"file".equals(url.getProtocol())) {
            throw new StreamBaseException(Msg.format("Module {0} is not a file: {1}", name, url));
        }
        try {
            synchronized (found) {
                found.add(name);
            }
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new StreamBaseException(e);
        }
    }

    @Override
    public Set<String> modulesFound() {
        synchronized (found) {
            // Copied under the lock so callers can iterate while other threads keep adding; the
            // copy keeps first-resolved order.
            return new LinkedHashSet<String>(found);
        }
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "ClassLoaderModuleResolver[" + prefix + "]";
    }
}
