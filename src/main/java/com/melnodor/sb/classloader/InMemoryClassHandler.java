package com.melnodor.sb.classloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves classes and resources from byte arrays held in memory. All three maps are guarded
 * together by the lock on classBytes, and clear() empties them under that lock.
 */
class InMemoryClassHandler {
    private final Map<String, Object> classBytes = new HashMap<String, Object>();
    private final Map<String, Object> classes = new HashMap<String, Object>();
    private final Map<String, AuxData> auxData = new HashMap<String, AuxData>();
    private final Loader loader;
    
    private static final String MEM_PROTOCOL = "sbmem";
    private static final boolean DEBUG = false;
    
    interface Loader {
        Class<?> defineClass(final String name, final byte[] bytes, final int off, final int len,
                final ProtectionDomain protectionDomain) throws ClassFormatError;

        void resolveClass(Class<?> clazz);
    }
    
    /**
     * The given maps are copied, so later changes to them are not seen here.
     */
    public InMemoryClassHandler(Map<String, byte[]> classes, Map<String, AuxData> auxData, Loader loader) {
        this.loader = loader;
        this.classBytes.putAll(classes);
        this.auxData.putAll(auxData);
    }

    /**
     * Builds an in-memory URL for the resource with the specified name.
     * 
     * @param name   The resource name
     * @return       A <tt>URL</tt> object for reading the resource, or 
     *               <tt>null</tt> if the resource could not be found or no URL could be built
     */
    protected URL findResource(final String name) {
        synchronized (classBytes) {
            AuxData aux = auxData.get(name);
            if (aux == null) {
                if (!name.endsWith(".class")
                        || !classBytes.containsKey(name.replace('/', '.').substring(0, name.length() - ".class".length()))) {
                    return null;
                }
                try {
                    // The handler is passed in directly, so the "sbmem" protocol needs no global
                    // registration. A name without aux data is served from the stored class bytes.
                    return new URL(MEM_PROTOCOL, "", -1, name, new InMemStreamHandler());
                } catch (MalformedURLException e) {
                    return null;
                }
            }
            
            try {
                return new URL(MEM_PROTOCOL, "", -1, name, new InMemStreamHandler());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    class InMemStreamHandler extends URLStreamHandler {
        
        protected URLConnection openConnection(URL url) throws IOException {
            try {
                return new InMemURLConnection(url);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        
        class InMemURLConnection extends URLConnection {
            protected InMemURLConnection(URL url) throws MalformedURLException, URISyntaxException {
                super(url);
                if (!url.getProtocol().equals(MEM_PROTOCOL)) {
                    throw new MalformedURLException("Expected URL protocol: " + MEM_PROTOCOL + ", got: " + url);
                }
            }

            @Override
            public void connect() throws IOException {
                if (!auxData.containsKey(url.getPath())) {
                    throw new IOException("Unable to find resource with URL: " + url);
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Aux data takes precedence over class bytes stored under the same path.
                AuxData aux = auxData.get(url.getPath());
                if (aux != null) {
                    return aux.getContentStream();
                }
                
                // It must be a class
                String clzName = url.getPath().replace('/', '.').substring(0, url.getPath().length() - ".class".length());
                byte[] bytes = (byte[]) classBytes.get(clzName);
                if (bytes != null) {
                    return new ByteArrayInputStream(bytes);
                }
                throw new IOException("Unable to find resource with URL: " + url);
            }
        }

    }


    /**
     * Finds the class with the specified binary name, defining and resolving it
     * from the stored class bytes on first use.
     *
     * @param  name
     *         The binary name of the class
     *
     * @return  The resulting <tt>Class</tt> object, or <tt>null</tt> if no bytes
     *          are known for that name
     */
    public Class<?> findClass(final String name) throws ClassNotFoundException {
        synchronized (classBytes) {
            // A class is defined at most once, and later calls return the cached Class. Defining
            // the same name twice in one loader fails.
            Object obj = classes.get(name);
            if (obj != null) {
                return (Class<?>)obj;
            }
            
            obj = classBytes.get(name);
            if (obj == null) {
                // Returning null rather than throwing lets the caller go on to the next class path
                // item.
                return null;
            }
            byte[] data = (byte[])obj;
            // Uses the protection domain of this handler's own class.
            Class<?> clazz = loader.defineClass(name, data, 0, data.length, getClass().getProtectionDomain());
            loader.resolveClass(clazz);
            
            classes.put(name, clazz);
            return clazz;
        }
    }
    
    void clear() {
        synchronized (classBytes) {
            classBytes.clear();
            classes.clear();
            auxData.clear();
        }
    }
}
