/*
 * The checked exception used throughout, carrying an optional source location taken from a
 * LocatedItem, and able to render itself and its chain of causes as a small XML string. The
 * location stays null until set; getLocation then reports Location.NOWHERE, and hasLocation and
 * asXmlString treat NOWHERE like null.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;

/**
 * The checked exception of the system: an error in an application, its configuration or its
 * running. It may carry the location (in the user's source) of the item in error.
 */
public class StreamBaseException extends Exception implements LocatedItem {
    private static final long serialVersionUID = 1L;

    /**
     * Null means unknown. Every reader goes through getLocation or hasLocation, so callers never
     * see null.
     */
    private Location location;

    public StreamBaseException() {
        super();
    }

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(Throwable cause) {
        // The message is taken from the cause, and a cause that is itself located lends its
        // location to this exception.
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof LocatedItem) {
            location = ((LocatedItem) cause).getLocation();
        }
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(LocatedItem item, String message) {
        super(message);
        // A null item gives an exception with no known location rather than failing.
        location = item == null ? null : item.getLocation();
    }

    public StreamBaseException(LocatedItem item, String message, Throwable cause) {
        super(message, cause);
        location = item == null ? null : item.getLocation();
    }

    /**
     * @return where the error is, or {@link Location#NOWHERE} if unknown
     */
    public Location getLocation() {
        return location == null ? Location.NOWHERE : location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * @return true if the exception knows where the error is
     */
    public boolean hasLocation() {
        // NOWHERE is excluded, so a location set explicitly to NOWHERE also counts as unknown.
        return location != null && location != Location.NOWHERE;
    }

    /**
     * @return the exception as an XML document:
     *         {@code <exception class=".." location=".."><message>..</message><cause>..</cause></exception>}
     */
    public String asXmlString() {
        StringBuilder sb = new StringBuilder("<exception class=\"").append(Xml.xmlEscape(getClass().getName())).append('"');
        if (hasLocation()) {
            // The location attribute appears only when hasLocation is true; every text is
            // XML-escaped.
            sb.append(" location=\"").append(Xml.xmlEscape(location.toHumanReadableString())).append('"');
        }
        // String.valueOf turns a null message into the text null instead of failing.
        sb.append("><message>").append(Xml.xmlEscape(String.valueOf(getMessage()))).append("</message>");
        // Walks the cause chain outward, writing one cause element per link with its class and
        // message, and stops at a throwable that is its own cause.
        for (Throwable c = getCause(); c != null && c != c.getCause(); c = c.getCause()) {
            sb.append("<cause class=\"").append(Xml.xmlEscape(c.getClass().getName())).append("\">")
              .append(Xml.xmlEscape(String.valueOf(c.getMessage()))).append("</cause>");
        }
        return sb.append("</exception>").toString();
    }

}
