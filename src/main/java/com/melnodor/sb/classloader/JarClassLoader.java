package com.melnodor.sb.classloader;

import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loader capable of loading classes from folders, JAR files, and {@link InMemoryClassPathItem}s.
 */
public class JarClassLoader extends ClassLoader {
    private static final Logger _LOGGER = LoggerFactory.getLogger(JarClassLoader.class);
    
    /**
     * TEMPORARY files are deleted when their item is closed with deleteIfTemp set to true.
     */
    public static enum IsTemp { TEMPORARY, NOT_TEMPORARY } 

    private static abstract class ClassPathItem {
        /**
         * Try to find a class. Each {@link ClassPathItem} represents some location of data from which class implementations
         * can be retrieved. This method should attempt to find a class given the class's full name.  If the class cannot
         * be found, this method should return <tt>null</tt>.
         * 
         * @param   name    The binary name of the class
         * 
         * @return  The associated <tt>Class</tt> object
         * 
         * @throws IOException
         */
        abstract Class<?> findClass(String name) throws IOException;
        
        /**
         * Cleans up any system resources associated with this class path item.  If <tt>deleteIfTemp</tt> is <tt>true</tt>, 
         * then also delete the source of this class path item if it was temporary.
         * 
         * @param   deleteIfTemp    If <tt>true</tt>, delete the source data
         */
        abstract void close(boolean deleteIfTemp);
        
        /**
         * @param   name    The resource name
         * 
         * @return  A {@link URL} for reading the resource, or <tt>null</tt> if the resource could not be found
         */
        abstract URL findResource(String name);
        
        protected String toString(String name) {
            return name;
        }
    }
    
    /**
     * Bridges the handler to this loader's protected defineClass and resolveClass, which the
     * handler cannot call itself.
     */
    private class InMemoryClassPathItem extends ClassPathItem implements InMemoryClassHandler.Loader {
        private final InMemoryClassHandler handler;
        
        InMemoryClassPathItem(Map<String, byte[]> classes, Map<String, AuxData> auxData) {
            this.handler = new InMemoryClassHandler(classes, auxData, this);
        }
        
        @Override
        public Class<?> findClass(String name) throws IOException {
            try {
                return handler.findClass(name);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        
        @Override
        public void close(boolean unused) {
            handler.clear();
        }

        @Override
        public URL findResource(String name) {
            return handler.findResource(name);
        }

        @Override
        public Class<?> defineClass(String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
                throws ClassFormatError {
            return JarClassLoader.this.defineClass(name, b, off, len, protectionDomain);
        }

        @Override
        public void resolveClass(Class<?> c) {
            JarClassLoader.this.resolveClass(c);
        }
    }

    /**
     * Reads from a JAR file. When internalPath is set, class names are looked up under that
     * directory inside the JAR.
     */
    private class JarClassPathItem extends ClassPathItem {
        private final File file;
        private final JarFile jarFile;
        private final IsTemp isTemp;
        private final String internalPath;

        /**
         * @param file
         * @param isTemporary whether or not the jar can be deleted on closing the item
         * @throws IOException
         */
        JarClassPathItem(File file, IsTemp isTemporary) throws IOException {
            this(file, null, isTemporary);
        }
        
        /**
         * @param file
         * @param internalPath path of the jar to load inside the containing jar
         * @param isTemporary whether or not the jar can be deleted
         * @throws IOException
         */
        JarClassPathItem(File file, String internalPath, IsTemp isTemporary) throws IOException {
            this.file = file;
            this.internalPath = internalPath;
            this.isTemp = isTemporary;
            try {
                // The JarFile stays open until close(). A failure to open is rethrown with the
                // file's absolute path.
                this.jarFile = new JarFile(file);
            } catch (IOException e) {
                throw new IOException(MessageFormat.format("Error opening jar {0}", file.getAbsolutePath()), e);
            }
        }

        @Override
        public void close(boolean deleteIfTemp) {
            Util.close(jarFile);
            // A file is deleted only when the caller asks for it and the item was registered as
            // TEMPORARY. removeFromClassPath never asks.
            if (deleteIfTemp && isTemp == IsTemp.TEMPORARY) {
                _LOGGER.trace("Deleting {}", file);
                file.delete();
            }
        }
        
        @Override
        public Class<?> findClass(String name) throws IOException {
            String jarEntryName = packageNameToFileName(name, ".class");
            if (!Util.isEmpty(internalPath)) {
                // For example, internalPath "lib/classes" and class "com.x.Foo" give the entry
                // "lib/classes/com/x/Foo.class".
                jarEntryName = Util.unixPath(new File(internalPath, jarEntryName));
            }
            JarEntry je = jarFile.getJarEntry(jarEntryName);
            if (je == null) {
                return null;
            }
            
            InputStream inStream = jarFile.getInputStream(je);
            try {
                return makeClass(name, inStream);
            } finally {
                Util.close(inStream);
            }
        }
        
        @Override
        public URL findResource(String name) {
            String entryName = name;
            if (!Util.isEmpty(internalPath)) {
                entryName = Util.unixPath(new File(internalPath, name));
            }
            JarEntry je = jarFile.getJarEntry(entryName);
            if (je == null) {
                return null;
            }
            
            try {
                final URI fileURI = file.toURI();
                // Builds a URL of the form "jar:file:/dir/a.jar!/name" served by JarStreamHandler.
                // That handler opens its own JarFile per connection, so it does not rely on this
                // item's jarFile staying open.
                URI uri = new URI(fileURI.getScheme(),  fileURI.getSchemeSpecificPart() + "!/" + entryName, null);
                return new URL("jar", "", -1, uri.toURL().toString(), new JarStreamHandler());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        
        @Override
        public String toString() {
            return toString(file.getAbsolutePath());
        }
    }


    private class FolderClassPathItem extends ClassPathItem {
        private final File folder;

        FolderClassPathItem(File folder) throws IOException {
            // Checked only when assertions are enabled.
            assert(folder.isDirectory());
            this.folder = folder;
        }
        
        @Override
        public void close(boolean unused) {
            // nothing to do
        }
        
        @Override
        public Class<?> findClass(String name) throws IOException {
            String fileName = packageNameToFileName(name, ".class");
            File file = new File(folder, fileName);
            // A missing or unreadable file returns null, so the search continues with the next
            // item.
            if (!file.canRead()) {
                return null;
            }
            
            InputStream inStream = new FileInputStream(file);
            try {
                return makeClass(name, inStream);
            } finally {
                Util.close(inStream);
            }
        }
        
        @Override
        public URL findResource(String name) {
            File file = new File(folder, name);
            if (!file.canRead()) {
                return null;
            }
            
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        
        @Override
        public String toString() {
            return toString(folder.getAbsolutePath());
        }
    }
    
    // Insertion order is kept so that class path items are searched in the order they were added
    private final Map<Object, ClassPathItem> items = Collections.synchronizedMap(new LinkedHashMap<Object, ClassPathItem>());

    /**
     * Caches every class found by findClass so repeat lookups skip the class path search. Only
     * closeAll clears it.
     */
    private final Map<String, Class<?>> classCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());
    private final String description;

    public JarClassLoader(ClassLoader parent, String description) {
        super(parent);
        this.description = description;
        _LOGGER.trace("Created {} with context class loader {}", this.toString(), Thread.currentThread().getContextClassLoader());
    }
    
    /**
     * For example, "com.x.Foo" with ".class" gives "com/x/Foo.class".
     */
    private static String packageNameToFileName(String name, String extension) {
        return name.replace('.', '/') + extension;
    }

    /**
     * Reads the class bytes from the stream, defining the package if needed, then defines and resolves the class.
     * 
     * @param name
     * @param inStream
     * @return  The resulting <tt>Class</tt> object
     * @throws IOException
     */
    private Class<?> makeClass(String name, InputStream inStream) throws IOException {
        // A class in the default package has no dot, so no package is defined for it.
        String packageName = null;
        int packageIndex = name.lastIndexOf('.');
        if (packageIndex != -1) {
            packageName = name.substring(0, packageIndex);
        }

        // The whole stream is read in 64 KB chunks first, since defineClass needs all the bytes at
        // once.
        byte[] buffer = new byte[65536];
        BufferOutputStream bos = new BufferOutputStream();
        int count = 0;
        try {
            while ((count = inStream.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }

            if (packageName != null) {
                Package p = getPackage(packageName);
                // getPackage also consults parent loaders, so a package already known to a parent
                // is not defined again here.
                if (p == null) {
                    p = definePackage(packageName, null, null, null, null, null, null, null);
                }
            }

            // Only the first getPosition() bytes are class data; the backing buffer may be longer.
            Class<?> c = defineClass(name, bos.getBuffer(), 0, bos.getPosition());
            resolveClass(c);

            return c;

        } finally {
            Util.close(bos);
        }
    }
    
    /**
     * Adds an {@link InMemoryClassPathItem} to the class path of this {@link JarClassLoader}.
     * 
     * @param   classes     The class bytes
     * @param   auxData     The aux data
     */
    public void addToClassPath(Map<String, byte[]> classes, Map<String, AuxData> auxData) {
        InMemoryClassPathItem inMem = new InMemoryClassPathItem(classes, auxData);
        // A fresh Object key means each call adds a separate item that is never merged. Because
        // removeFromClassPath and getClassPath deal only in File keys, such an item goes away only
        // through closeAll.
        this.items.put(new Object(), inMem);
    }
    
    public void addToClassPath(Collection<File> items, IsTemp isTemporary) throws IOException {
        for (File item : items) {
            addToClassPath(item, isTemporary);
        }
    }

    public void addToClassPath(File file, IsTemp isTemporary) throws IOException {
        _LOGGER.trace("adding to classpath: {}", file.getAbsolutePath());
        synchronized (items) {
            // Adding the same File twice does nothing; the first item and its IsTemp setting are
            // kept.
            if (!items.containsKey(file)) {
                if (file.isDirectory()) {
                    items.put(file, new FolderClassPathItem(file));
                } else {
                    items.put(file, new JarClassPathItem(file, isTemporary));
                }
            }
        }
    }

    /**
     * @param   jar             jar containing jar to add to classpath
     * @param   internalPath    name of jar, inside jar
     * 
     * @throws  IOException
     */
    public void addToClassPath(JarFile jar, String internalPath) throws IOException {
        _LOGGER.trace("adding to classpath: {}", internalPath);
        synchronized (items) {
            // The key is the internal path alone, so the same internal path from a second outer
            // JAR is ignored.
            File f = new File(internalPath);
            if (!items.containsKey(f)) {
                if (internalPath.endsWith(".jar")) {
                    // Add extracted jar to classpath, so we can delete it.
                    final ZipEntry entry = jar.getEntry(internalPath);
                    if (entry == null) {
                        throw new IOException(MessageFormat.format("Nested jar {0} inside archive {1} cannot be found.", internalPath, jar.getName()));
                    }
                    // A nested JAR is copied to a temp file because JarFile cannot read a JAR
                    // stored inside another. It is marked TEMPORARY so closeAll(true) deletes it.
                    final File tmp = RuntimeUtil.createTempFile("nestedjar", ".jar");
                    try (
                        final OutputStream out = new FileOutputStream(tmp);
                        final InputStream in = jar.getInputStream(entry);
                    ) {
                        RuntimeUtil.ioStreamCopy(in, out);
                    }
                    items.put(f, new JarClassPathItem(tmp, IsTemp.TEMPORARY));
                } else {
                    // Any other internal path is treated as a directory inside the outer JAR,
                    // which is reopened by its name.
                    items.put(f, new JarClassPathItem(new File(jar.getName()), internalPath, IsTemp.NOT_TEMPORARY));
                }
            }
        }
    }
    
    /**
     * Removes a file or folder from the class path of this classloader.
     * 
     * @param file
     * 
     * @return  <tt>true</tt> if this classpath was on this classloader
     */
    public boolean removeFromClassPath(File file) {
        synchronized (items) {
            ClassPathItem item = items.remove(file);
            if (item == null) {
                return false;
            }
        
            // Passes false, so a removed item's temporary file stays on disk.
            item.close(false);
            return true;
        }
    }

    /**
     * Closes all class path items of this class loader.  Deletes temporary JARs if the <tt>deleteIfTemp</tt>
     * argument is true.
     * 
     * @param   deleteIfTemp    If <tt>true</tt>, deletes the temporary JARs
     */
    public void closeAll(boolean deleteIfTemp) {
        synchronized (items) {
            // Items are closed before the map is cleared, and the class cache is cleared along
            // with them.
            for (ClassPathItem value : items.values()) {
                value.close(deleteIfTemp);
            }
            items.clear();
            classCache.clear();
        }
    }

    /**
     * Finds the class with the specified binary name.
     * 
     * @param  name
     *         The binary name of the class
     *
     * @return the resulting <tt>Class</tt> object
     *
     * @throws ClassNotFoundException
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // The cache is checked without holding the items lock; only a miss searches under that
        // lock.
        Class<?> clazz = classCache.get(name);
        if (clazz != null) {
            return clazz;
        }

        try {
            synchronized (items) {
                // Items are searched in insertion order, and the first hit wins.
                for (ClassPathItem item : items.values()) {
                    clazz = item.findClass(name);
                    if (clazz != null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from any item ends the search, and later items are not tried.
            _LOGGER.debug("Class not found: {} with classpath: {}", name, items);
            throw new ClassNotFoundException("Class not found: " + name, e);
        }

        if (clazz == null) {
            _LOGGER.trace("Class not found: {} with classpath {}", name, items);
            throw new ClassNotFoundException("Class not found: " + name);
        }
        classCache.put(name, clazz);
        return clazz;
    }

    /**
     * Finds the resource with the specified name on this
     * class loader's class path. This method will be called by ClassLoader.getResource.
     * 
     * @param   name    The resource name
     * 
     * @return  A <tt>URL</tt> object for reading the resource, or null if the resource could not be found.
     */
    @Override
    protected URL findResource(String name) {
        // As in findClass, the first item in insertion order that has the resource wins.
        synchronized (items) {
            for (ClassPathItem item : items.values()) {
                URL url = item.findResource(name);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        List<URL> resultUrls = new ArrayList<>();
        // Collects at most one URL per item, in insertion order.
        synchronized (items) {
            for (ClassPathItem item : items.values()) {
                URL url = item.findResource(name);
                if (url != null) {
                    resultUrls.add(url);
                }
            }
        }
        return Collections.enumeration(resultUrls);
    }
    
    /**
     * In-memory items have Object keys and are left out. Nested entries appear as
     * File(internalPath).
     */
    public List<File> getClassPath() {
        synchronized (items) {
            List<File> result = new ArrayList<File>(items.size());
            for (Object o : items.keySet()) {
                if (o instanceof File) {
                    result.add((File)o);
                }
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return "JarClassLoader [hashCode=" + hashCode() + ",description=" + description + ",hierarchy" + getClassLoaderHierarchy() + "]";
    }

    /**
     * @return String describing the parent class loader of this one.
     */
    private String getClassLoaderHierarchy() {
        ClassLoader parent = getParent();
        StringBuilder hierarchy = new StringBuilder();
        if (parent == null) {
            hierarchy.append("-->");
            hierarchy.append("<no-parent>");
        } else {
            hierarchy.append("-->");
            hierarchy.append(parent.toString());
        }
        return hierarchy.toString();
    }
    
}
