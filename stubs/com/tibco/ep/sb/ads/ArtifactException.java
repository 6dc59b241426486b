// Stand-in for the host platform's com.tibco.ep.sb.ads.ArtifactException (not served by any registry).
package com.tibco.ep.sb.ads;

/**
 * The artifacts of a container could not be made ready.
 */
public class ArtifactException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ArtifactException(String message) {
        super(message);
    }
}
