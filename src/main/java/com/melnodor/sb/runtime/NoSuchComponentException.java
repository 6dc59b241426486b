/*
 * Signals that a named stream, table, operator, module or container of a running application was
 * not found; its message names the kind of component, when it is given, and the name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * Thrown when a named component (a stream, table, operator, module or container) cannot be found
 * in a running application.
 */
public class NoSuchComponentException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    /** Kind of component: stream. */
    public static final String STREAM = "stream";
    /** Kind of component: table. */
    public static final String TABLE = "table";
    /** Kind of component: operator. */
    public static final String OPERATOR = "operator";
    /** Kind of component: module. */
    public static final String MODULE = "module";

    /**
     * @param name the name that was not found
     */
    public NoSuchComponentException(String name) {
        // Used when the kind is not known; the message names only the component.
        super(Msg.format("No such component: {0}", name));
    }

    /**
     * @param kind what kind of component was looked for, e.g. {@link #STREAM}
     * @param name the name that was not found
     */
    public NoSuchComponentException(String kind, String name) {
        // The kind fills the first placeholder of the message and the name the second, so the kind
        // constants give messages such as "No such stream: in".
        super(Msg.format("No such {0}: {1}", kind, name));
    }
}
