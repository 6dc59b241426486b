/*
 * Checked StreamBaseException built from a resource name through Msg.format. The two-argument form
 * also names where the search looked, e.g. "Resource a.xml not found in lib".
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * A resource file an operator or application asked for cannot be found.
 */
public class ResourceNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String name) {
        super(Msg.format("Resource {0} not found", name));
    }

    /**
     * @param path the places searched, for the message
     */
    public ResourceNotFoundException(String name, String path) {
        super(Msg.format("Resource {0} not found in {1}", name, path));
    }
}
