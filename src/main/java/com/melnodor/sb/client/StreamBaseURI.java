/*
 * Parses and checks a server address once, in the constructor, keeping host, port and container as
 * fields and the full original text for equality and display. Parsing is left to java.net.URI on
 * the part before any ';'.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Address of a server: sb://host[:port][/container][;name=value...]. Parameters after the first
 * ';' are kept in the text but not interpreted here.
 */
public class StreamBaseURI implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String SCHEME = "sb";

    private final String text;
    private final String host;
    private final int port;
    private final String container;

    /**
     * @throws URIException if the text is not an sb URI with a host
     */
    public StreamBaseURI(String text) throws URIException {
        if (text == null) {
            throw new URIException("no URI given");
        }
        int semi = text.indexOf(';');
        URI uri;
        try {
            uri = new URI(semi == -1 ? text : text.substring(0, semi));
        } catch (URISyntaxException e) {
            throw new URIException(Msg.format("Malformed URI {0}: {1}", text, e.getMessage()));
        }
        // The scheme check is case-sensitive, and URI gives a null host when the authority is not
        // a plain host[:port], so both cases are refused here.
        if (!SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            throw new URIException(Msg.format("Malformed URI {0}: expected sb://host[:port][/container]", text));
        }
        this.text = text;
        this.host = uri.getHost();
        this.port = uri.getPort();
        String path = uri.getPath();
        if (path == null || path.isEmpty() || path.equals("/")) {
            this.container = null;
        } else {
            String c = path.substring(1);
            if (c.contains("/")) {
                throw new URIException(Msg.format("Malformed URI {0}: a container name has no ''/''", text));
            }
            this.container = c;
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * @return the port, or -1 if the URI gives none
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the container, or null if the URI names none
     */
    public String getContainer() {
        return container;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamBaseURI && ((StreamBaseURI) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
