// Stand-in for the host platform's com.tibco.ep.sb.ads.internal.ArtifactService (not served by any registry).
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

/**
 * Distributes the generated artifacts of containers to the nodes of a cluster. On one local node
 * the artifacts are made in this process before the container is added, so there is nothing to
 * wait for.
 */
public final class ArtifactService {
    private static final ArtifactService INSTANCE = new ArtifactService();

    private ArtifactService() {
    }

    public static ArtifactService getArtifactService() {
        return INSTANCE;
    }

    /** Waits until the container's artifacts are on this node; they always are on a lone node. */
    public void containerArtifactWait(String containerName) throws ArtifactException {
        if (containerName == null) {
            throw new ArtifactException("no container name");
        }
    }
}
