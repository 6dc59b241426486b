/*
 * Serves "jar" URLs whose path is a file URI, an "!" and an entry name, such as those the jar
 * class path items build. Each connection parses its URL once, opens the JarFile lazily in
 * connect, and wraps each entry stream it hands out. It counts the open streams and closes the
 * JarFile when the last one is closed, so the archive stays open only while some stream from the
 * connection is in use.
 */
package com.melnodor.sb.classloader;

import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarStreamHandler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        try {
            return new JarURLConnection(url);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
    
    private class JarURLConnection extends URLConnection {

        private static final String JAR_PROTOCOL = "jar";
        private static final String FILE_PROTOCOL = "file";

        private final File jarFileFile;
        private final String jarEntryName;

        private JarFile jarFile;
        private JarEntry jarEntry;
        private int inputStreamCount = 0;

        protected JarURLConnection(URL url) throws MalformedURLException, URISyntaxException {
            super(url);
            if (!url.getProtocol().equals(JAR_PROTOCOL)) {
                throw new MalformedURLException("Expected URL protocol: " + JAR_PROTOCOL + ", got: " + url);
            }

            URI fileURI = new URI(url.getPath());
            if (!fileURI.getScheme().equals(FILE_PROTOCOL)) {
                throw new MalformedURLException("Expected URL protocol: " + FILE_PROTOCOL + " inside URL: " + url);
            }

            // For a path of "/lib/a.jar!/com/x/Y.class" this gives "/lib/a.jar" and
            // "/com/x/Y.class"; a second "!" anywhere makes more than two parts and is rejected.
            String[] pathParts = fileURI.getPath().split("!");
            if (pathParts.length != 2) {
                throw new MalformedURLException("URL path does not have expected ! syntax: " + url);
            }
            // On Windows a file URI path looks like "/C:/lib/a.jar", so its leading slash is
            // dropped; the entry name loses the slash after "!" to match JarFile entry names.
            this.jarFileFile = new File(pathParts[0].substring(InternalProperties.System.IS_WINDOWS ? 1 : 0));
            this.jarEntryName = pathParts[1].substring(1);
        }

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            connect();
            assert(jarFile != null);
            assert(jarEntry != null);
            // Counted once the stream is opened; each close of a returned stream decrements it.
            final InputStream iStream;
            try {
                iStream = jarFile.getInputStream(jarEntry);
            } catch (IOException | RuntimeException e) {
                // The archive is closed on failure only when no other stream from this connection
                // is open; otherwise the open streams still need it.
                if (inputStreamCount == 0) {
                    jarFile.close();
                    jarFile = null;
                }
                throw e;
            }
            inputStreamCount++;
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return iStream.read();
                }

                @Override
                public int available() throws IOException {
                    return iStream.available();
                }

                @Override
                public boolean markSupported() {
                    return iStream.markSupported();
                }

                @Override
                public synchronized void mark(int readlimit) {
                    iStream.mark(readlimit);
                }

                @Override
                public synchronized void reset() throws IOException {
                    iStream.reset();
                }

                @Override
                public void close() throws IOException {
                    iStream.close();
                    // Same monitor as getInputStream and connect, so the count and jarFile change
                    // together; once the count reaches zero, the next getInputStream reopens the
                    // archive through connect.
                    synchronized (JarURLConnection.this) {
                        inputStreamCount--;
                        if (inputStreamCount == 0) {
                            jarFile.close();
                            jarFile = null;
                        }
                    }
                }
            };
        }

        @Override
        public synchronized void connect() throws IOException {
            // Opens the archive and looks up the entry only while no JarFile is held, so streams
            // opened at the same time share one JarFile.
            if (jarFile == null) {
                jarFile = new JarFile(jarFileFile);
                jarEntry = jarFile.getJarEntry(jarEntryName);
            }
        }
    }
}
