/*
 * Names the stream at one end of a connection. parse picks the kind: text with "://" after its
 * first character is a remote URI plus a path, and anything else is a local path. A local path of
 * one component gets the default container. Equality, hashing and ordering go by runtime class and
 * toString, so each subclass's toString defines identity.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Path;

import java.io.Serializable;

/**
 * One end of a container connection: a stream, in a container of this server (a
 * {@link LocalEndpoint}) or of another server (given by its URI, e.g.
 * <code>sb://host:port/container.stream</code>).
 */
public abstract class Endpoint implements Serializable, Comparable<Endpoint> {
    private static final long serialVersionUID = 1L;

    private final Path path;

    protected Endpoint(Path path) {
        this.path = path;
    }

    /**
     * @return the stream's path, starting with its container
     */
    public Path getPath() {
        return path;
    }

    /**
     * @return true if the stream is in a container of this server
     */
    public abstract boolean isLocal();

    /**
     * @param text a stream path, or a server URI followed by "/" and the path
     * @param defaultContainer the container of a path of one component
     * @return the endpoint the text names
     */
    static Endpoint parse(String text, String defaultContainer) {
        String t = text.trim();
        // A "://" at position 0 does not count as a URI, so such text is parsed as a local path.
        int scheme = t.indexOf("://");
        if (scheme > 0) {
            int slash = t.indexOf('/', scheme + 3);
            String uri = slash < 0 ? t : t.substring(0, slash);
            String p = slash < 0 ? "" : t.substring(slash + 1);
            return new RemoteEndpoint(uri, new Path(p));
        }
        Path p = new Path(t);
        // E.g. "in" with default "c1" becomes the path c1, in; with a null default it stays a
        // single component.
        if (p.getNumComponents() == 1 && defaultContainer != null) {
            p = new Path(defaultContainer, t);
        }
        return new LocalEndpoint(p);
    }

    @Override
    public int compareTo(Endpoint o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Both objects must have the same class, so a local and a remote endpoint are never equal
        // even if their text matches.
        return o != null && o.getClass() == getClass() && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** A stream in a container of this server. */
    public static class LocalEndpoint extends Endpoint {
        private static final long serialVersionUID = 1L;

        public LocalEndpoint(Path path) {
            super(path);
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        public String getContainerName() {
            // The first component of the path is the container name, which is why container names
            // may not contain a dot.
            return getPath().getFirstComponent();
        }

        /**
         * @return the endpoint's container
         * @throws NonExistentContainerException if the server has no such container
         */
        public Container getContainer(ContainerResolver resolver) throws NonExistentContainerException {
            return resolver.getContainer(getContainerName());
        }

        @Override
        public String toString() {
            return getPath().toString();
        }
    }

    /** A stream of another server. */
    public static class RemoteEndpoint extends Endpoint {
        private static final long serialVersionUID = 1L;
        private final String uri;

        public RemoteEndpoint(String uri, Path path) {
            super(path);
            this.uri = uri;
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        /**
         * @return the URI of the other server
         */
        public String getURI() {
            return uri;
        }

        @Override
        public String toString() {
            // The URI and path are joined with "/", which is the same form parse splits.
            return uri + "/" + getPath();
        }
    }
}
