/*
 * A container exception whose message can name the connection or container it concerns. The
 * subject constructors append the subject's text after ": ", and they leave the message as given
 * when the subject is null. A cause can be attached.
 */
package com.melnodor.sb.containers;

/**
 * An error in forming, starting or tearing down a connection between containers. The message
 * names the connection (or container) concerned.
 */
public class ContainerConnectionException extends ContainerException {
    private static final long serialVersionUID = 1L;

    public ContainerConnectionException(String message) {
        super(message);
    }

    public ContainerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message what went wrong
     * @param subject the connection or container concerned
     */
    public ContainerConnectionException(String message, Object subject) {
        super(withSubject(message, subject));
    }

    /**
     * @param message what went wrong
     * @param subject the connection or container concerned
     * @param cause the underlying error
     */
    public ContainerConnectionException(String message, Object subject, Throwable cause) {
        super(withSubject(message, subject), cause);
    }

    private static String withSubject(String message, Object subject) {
        // E.g. message "Connections with other servers are not supported" and a connection as
        // subject give that message, then ": ", then the connection's toString.
        return subject == null ? message : message + ": " + subject;
    }
}
