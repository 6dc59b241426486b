/*
 * Describes a stream connection between containers as a value (endpoints, operator, filter) and
 * drives its run state. parseConnectionMapping builds one from text such as "dest <= src". init
 * asks the ContainerManager to set up the target once both containers exist and are initialized.
 * start calls init and, if a target now exists, registers the connection with the source
 * container. stop deregisters it, and suspend and resume only flip a flag. Equality and hashing
 * use only the value fields, and the run state is transient, so it does not travel with
 * serialization.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;

/**
 * A connection from a stream of one container (the source) into a stream of another (the
 * destination), optionally filtered by a where expression. It is written
 * <code>dest OP source</code>, where OP gives its {@link Synchronicity}. Once started, the source
 * stream's tuples are delivered to the destination through its connection target (see
 * {@link ContainerManager#setupLocalContainerConnection}).
 */
public class ContainerConnection implements Serializable, Comparable<ContainerConnection> {
    private static final long serialVersionUID = 1L;

    /** How tuples cross the connection. */
    public enum Synchronicity {
        /** through a queue, processed on the destination's thread */
        ASYNCHRONOUS("<="),
        /** processed on the source's thread */
        SYNCHRONOUS("<<=");

        /** the operator that writes the connection */
        public final String OP;

        Synchronicity(String op) {
            this.OP = op;
        }
    }

    /**
     * The four final fields form the connection's value: they are serialized and are all that
     * equals and toString look at.
     */
    private final Endpoint srcEndpoint;
    private final Endpoint destEndpoint;
    private final Synchronicity synchronicity;
    private final String whereExpression;
    /**
     * Set through setConnection while the manager sets the connection up; volatile because other
     * threads read it, and transient, so after deserialization it is null and init sets it up
     * again.
     */
    private transient volatile StreamTarget connection;
    private transient volatile boolean started = false;
    private transient volatile boolean suspended = false;

    /**
     * @param destEndpoint the destination stream
     * @param srcEndpoint the source stream
     * @param synchronicity how tuples cross
     * @param whereExpression the filter of the tuples, null or empty for none
     */
    public ContainerConnection(Endpoint destEndpoint, Endpoint srcEndpoint, Synchronicity synchronicity,
                               String whereExpression) {
        this.destEndpoint = destEndpoint;
        this.srcEndpoint = srcEndpoint;
        this.synchronicity = synchronicity;
        // "" is stored as null, so a filter given as empty and one given as null produce equal
        // connections and the same text.
        this.whereExpression = Util.isEmpty(whereExpression) ? null : whereExpression;
    }

    /**
     * Parses <code>dest OP source</code>.
     *
     * @param containerName the container of a stream named without one
     * @param mapping the connection
     * @param whereExpression the filter, null or empty for none
     * @param confFile the server's configuration (unused by local connections)
     * @return the connection
     * @throws ContainerException if the text is not a connection
     */
    public static ContainerConnection parseConnectionMapping(String containerName, String mapping,
                                                             String whereExpression, Object confFile)
            throws ContainerException {
        if (Util.isEmpty(mapping)) {
            throw new ContainerException("Empty container connection");
        }
        Synchronicity sync = null;
        // The synchronous operator "<<=" is searched for first because it contains "<=": in "a <<=
        // b" a search for "<=" would split after "a <".
        int at = mapping.indexOf(Synchronicity.SYNCHRONOUS.OP);
        if (at >= 0) {
            sync = Synchronicity.SYNCHRONOUS;
        } else {
            at = mapping.indexOf(Synchronicity.ASYNCHRONOUS.OP);
            if (at >= 0) {
                sync = Synchronicity.ASYNCHRONOUS;
            }
        }
        // Neither operator was found, e.g. "c2.in = c1.out".
        if (sync == null) {
            throw new ContainerException(Msg.format(
                "Invalid container connection {0}: expected destination{1}source or destination{2}source",
                mapping, Synchronicity.ASYNCHRONOUS.OP, Synchronicity.SYNCHRONOUS.OP));
        }
        // E.g. "c2.in <= c1.out": at is 6, dest is "c2.in", and src starts at 6 + 2 and trims to
        // "c1.out".
        String dest = mapping.substring(0, at).trim();
        String src = mapping.substring(at + sync.OP.length()).trim();
        // E.g. "<= c1.out" leaves an empty destination.
        if (dest.isEmpty() || src.isEmpty()) {
            throw new ContainerException(Msg.format("Invalid container connection {0}: missing stream", mapping));
        }
        // A stream named without a container is placed in containerName by Endpoint.parse;
        // confFile plays no part here.
        return new ContainerConnection(Endpoint.parse(dest, containerName), Endpoint.parse(src, containerName),
                                       sync, whereExpression);
    }

    public Endpoint getSrcEndpoint() {
        return srcEndpoint;
    }

    public Endpoint getDestEndpoint() {
        return destEndpoint;
    }

    public Path getSourcePath() {
        return srcEndpoint.getPath();
    }

    public Path getDestPath() {
        return destEndpoint.getPath();
    }

    public Synchronicity getSynchronicity() {
        return synchronicity;
    }

    /**
     * @return the filter of the tuples, null for none
     */
    public String getWhereExpression() {
        return whereExpression;
    }

    /**
     * @return true if both streams are in containers of this server
     */
    public boolean isLocal() {
        return srcEndpoint.isLocal() && destEndpoint.isLocal();
    }

    /**
     * @return true if both streams are in the same container of this server
     */
    public boolean sameContainerContainerConnection() {
        // The casts are reached only after isLocal is true, because && stops at a false result.
        return isLocal() && ((Endpoint.LocalEndpoint) srcEndpoint).getContainerName()
            .equals(((Endpoint.LocalEndpoint) destEndpoint).getContainerName());
    }

    /**
     * @return the end in this server: the source if it is local, else the destination
     */
    public Endpoint.LocalEndpoint getLocalSide() {
        // When both ends are local the source is returned; when neither is, the result is null.
        if (srcEndpoint.isLocal()) {
            return (Endpoint.LocalEndpoint) srcEndpoint;
        }
        if (destEndpoint.isLocal()) {
            return (Endpoint.LocalEndpoint) destEndpoint;
        }
        return null;
    }

    /**
     * @return the target the source stream's tuples go to, null before the connection is set up
     */
    public StreamTarget getConnection() {
        return connection;
    }

    public void setConnection(StreamTarget connection) {
        this.connection = connection;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Sets the connection's target up once both containers are in the manager with their modules;
     * until then it waits (a container's init and start come back to it).
     * @throws ContainerException if the streams do not fit
     */
    public void init(ContainerManager cm) throws ContainerException {
        // Remote endpoints fail here, so start fails for them as well.
        if (!isLocal()) {
            throw new ContainerConnectionException("Connections with other servers are not supported", this);
        }
        // Setup is skipped if a target already exists, and it waits silently while either
        // container is missing or uninitialized; a later init or start retries it.
        if (connection == null && isInitialized(cm, srcEndpoint) && isInitialized(cm, destEndpoint)) {
            cm.setupLocalContainerConnection(this);
        }
    }

    private static boolean isInitialized(ContainerManager cm, Endpoint end) throws NonExistentContainerException {
        String name = ((Endpoint.LocalEndpoint) end).getContainerName();
        // Existence is checked first, so a missing container yields false instead of a
        // NonExistentContainerException.
        return cm.containerExists(name) && cm.getContainer(name).isInitialized();
    }

    /**
     * Starts delivering the source stream's tuples (setting the target up if needed); waits while
     * a container is missing or not initialized.
     * @throws ContainerException if the connection cannot be set up
     */
    public void start(ContainerManager cm) throws ContainerException {
        // A second start does nothing.
        if (started) {
            return;
        }
        init(cm);
        // Still not set up because a container is missing or uninitialized, so started stays false
        // and the next call retries.
        if (connection == null) {
            return;
        }
        Container src = ((Endpoint.LocalEndpoint) srcEndpoint).getContainer(cm);
        // Registering happens before started is set, so if callAddTarget throws, the connection
        // stays not started.
        src.callAddTarget(this);
        started = true;
        // A fresh start clears any suspension recorded earlier.
        suspended = false;
        Msg.debug("started container connection {0}", this);
    }

    /**
     * Stops delivering tuples and drops the target.
     * @throws NonExistentContainerException if the source container is gone
     */
    public void stop(ContainerManager cm) throws ContainerConnectionException, NonExistentContainerException {
        if (!started) {
            return;
        }
        // Cleared before the lookup, so the connection counts as stopped even if the source
        // container cannot be found below.
        started = false;
        Container src = ((Endpoint.LocalEndpoint) srcEndpoint).getContainer(cm);
        src.callRemoveTarget(this);
        Msg.debug("stopped container connection {0}", this);
    }

    /**
     * Called while one of the containers is suspended. The destination's module keeps the tuples
     * that arrive while it is suspended, so the connection stays in place.
     */
    public void suspend(ContainerManager cm) {
        // Only the flag changes: the target stays registered with the source container.
        suspended = true;
    }

    public void resume(ContainerManager cm) {
        suspended = false;
    }

    /**
     * @return whether a container of the connection is suspended
     */
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Called when the containers' sync threads stop: the connection owns no thread (an
     * asynchronous connection's queue is drained by the destination's region), so there is
     * nothing to stop.
     */
    public void stopSyncThread(ContainerManager cm) {
        Msg.debug("stopping sync thread of container connection {0}", this);
    }

    @Override
    public int compareTo(ContainerConnection o) {
        // Connections are ordered by their text, destination first; this matches equals only when
        // toString does.
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContainerConnection)) {
            return false;
        }
        ContainerConnection c = (ContainerConnection) o;
        // Filters are compared null-safely; after the constructor's normalisation, null means no
        // filter.
        return srcEndpoint.equals(c.srcEndpoint) && destEndpoint.equals(c.destEndpoint)
            && synchronicity == c.synchronicity
            && (whereExpression == null ? c.whereExpression == null : whereExpression.equals(c.whereExpression));
    }

    @Override
    public int hashCode() {
        // Synchronicity and filter are left out of the hash: equal connections still hash alike,
        // and ones differing only in those fields share a bucket.
        return srcEndpoint.hashCode() * 31 + destEndpoint.hashCode();
    }

    @Override
    public String toString() {
        // The operator has no spaces around it, and " where " plus the filter is appended only
        // when a filter exists.
        return destEndpoint + synchronicity.OP + srcEndpoint + (whereExpression == null ? "" : " where " + whereExpression);
    }
}
