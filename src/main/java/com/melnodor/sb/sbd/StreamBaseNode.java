/*
 * Owns a server's container manager and the dequeue handles of client connections, keyed by
 * connection id. Building it creates the manager and starts the system container at once; other
 * containers go through addContainer and then startAddedContainer. Removing a container and
 * shutting down first close the clients' subscriptions through every handle and only then touch
 * containers. getSchemaByHashAsXML searches the streams of running containers first and then the
 * stream properties held by each handle's subscriptions.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine side of a server: its containers (through the {@link ContainerManager}) and the
 * dequeue handles of the connected clients, by connection id.
 */
public class StreamBaseNode {
    private final RuntimeEnv env;
    private final ContainerManager containerManager;
    /**
     * A concurrent map so lookups and listings need no lock; creation alone is synchronized on the
     * map so that two requests of one connection cannot make two handles.
     */
    private final Map<ByteString, DequeueHandle> dequeueHandles = new ConcurrentHashMap<ByteString, DequeueHandle>();

    /**
     * Creates the container manager, which adds the system container, and starts that container
     * (its control and subscription streams take tuples from the start).
     *
     * @param systemSBAR the compiled system application, null to build (or find) one
     */
    public StreamBaseNode(RuntimeEnv env, SBARGenerator.SBAR systemSBAR) throws StreamBaseException {
        this.env = env;
        this.containerManager = new ContainerManager(env, systemSBAR);
        // Started here, so the system container runs before any client can connect.
        containerManager.getSystemContainer().start();
    }

    public RuntimeEnv getEnv() {
        return env;
    }

    public ContainerManager getContainerManager() {
        return containerManager;
    }

    /**
     * Adds and initializes a container; it is started by {@link #startAddedContainer}.
     */
    public Container addContainer(ContainerDescriptor cd, ModuleResolver modResolver,
            OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        return containerManager.addContainer(cd, modResolver, opResolver, monitor);
    }

    /**
     * Starts a container added by {@link #addContainer}, unless its descriptor keeps it suspended
     * on startup (it is then started when it is resumed).
     */
    public void startAddedContainer(ContainerDescriptor cd) throws StreamBaseException {
        // A suspended container stays added but not running; nothing else is done here.
        if (cd.isSuspendOnStartup()) {
            return;
        }
        Container c = containerManager.getContainer(cd.getContainerName());
        c.start();
    }

    /**
     * Removes a container, first closing the subscriptions of every client to its streams.
     */
    public void removeContainer(String name) throws StreamBaseException {
        // Subscriptions are closed before the container goes, so no handle keeps a subscription to
        // one of its streams.
        closeSubscriptionsForContainer(name);
        containerManager.removeContainer(name, null);
    }

    private void closeSubscriptionsForContainer(String name) {
        // A copy of the values is walked, since a closing handle may remove itself from the map
        // through removeDequeueHandle.
        for (DequeueHandle h : new ArrayList<DequeueHandle>(dequeueHandles.values())) {
            try {
                h.closeForContainer(name);
            } catch (NonExistentContainerException e) {
                Msg.debug(e);
            }
        }
    }

    /**
     * @return the dequeue handle of the connection, made the first time it is asked for
     */
    public DequeueHandle getOrCreateDequeueHandle(ByteString connectionId) throws StreamBaseException {
        // The lookup and the put must happen under one lock: with the concurrent map alone, two
        // threads could both see null and each create a handle. The handle is built inside the
        // lock.
        synchronized (dequeueHandles) {
            DequeueHandle h = dequeueHandles.get(connectionId);
            if (h == null) {
                h = new DequeueHandle(this, containerManager, connectionId);
                dequeueHandles.put(connectionId, h);
            }
            return h;
        }
    }

    /**
     * @return the dequeue handle of the connection, null if it has none
     */
    public DequeueHandle getDequeueHandle(ByteString connectionId) {
        return dequeueHandles.get(connectionId);
    }

    /** Forgets the dequeue handle of a connection (the handle calls this when it closes). */
    public DequeueHandle removeDequeueHandle(ByteString connectionId) {
        // Returns the removed handle, or null when the connection had none.
        return dequeueHandles.remove(connectionId);
    }

    /**
     * @return the dequeue handles of all connections
     */
    public List<DequeueHandle> getDequeueHandles() {
        // A snapshot: later changes to the map do not show in the returned list.
        return new ArrayList<DequeueHandle>(dequeueHandles.values());
    }

    /**
     * The XML of the schema with the hash, as found on any stream of the running containers, or
     * in the stream properties a connection subscribed with.
     *
     * @throws NoSuchComponentException if no stream has a schema with that hash
     */
    public String getSchemaByHashAsXML(byte[] hash) throws StreamBaseException {
        // The first stream whose schema has the hash wins; containers, modules and strategies are
        // searched in that order.
        for (Container c : containerManager.containers()) {
            try {
                for (com.melnodor.sb.runtime.Module m : c.getModule().getAllModules()) {
                    // The streams are asked for under every strategy, and a match under any of
                    // them counts.
                    for (CaptureTransformStrategy s : CaptureTransformStrategy.values()) {
                        for (StreamInfo info : m.getMetaData().getStreams(true, s)) {
                            Schema schema = info.getProps().getSchema();
                            if (schema != null && Arrays.equals(schema.getHash(), hash)) {
                                return Xml.serialize(schema.as_xml());
                            }
                        }
                    }
                }
            } catch (ContainerNotStartedException e) {
                // not running: nothing to look at
            }
        }
        // Only reached when no running stream matched; each subscription path is looked up in the
        // handle for the properties the client subscribed with.
        for (DequeueHandle h : dequeueHandles.values()) {
            for (String sub : h.getSubscriptions()) {
                com.melnodor.sb.StreamProperties p = h.get(new com.melnodor.sb.util.Path(sub));
                if (p != null && p.getSchema() != null && Arrays.equals(p.getSchema().getHash(), hash)) {
                    return Xml.serialize(p.getSchema().as_xml());
                }
            }
        }
        // The hash is shown in hexadecimal in the error.
        throw new NoSuchComponentException("schema", "hash: " + Util.toHexString(hash));
    }

    /**
     * The names of the entities of a type in one container, or in all containers when the
     * container is empty.
     *
     * @param type the name of an {@link EntityType}
     * @param flags reserved for the kind of detail asked for; the names alone are given
     * @param strategy how captured fields are shown (names do not depend on it)
     */
    public String[] listEntities(String container, String type, int flags, CaptureTransformStrategy strategy)
        throws StreamBaseException {
        EntityType entityType;
        try {
            // valueOf needs the exact constant name; an unknown name becomes a StreamBaseException
            // instead of an IllegalArgumentException.
            entityType = EntityType.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new StreamBaseException(Msg.format("Unknown entity type: {0}", type));
        }
        List<Container> containers = new ArrayList<Container>();
        // An empty container name means every container the manager holds.
        if (Util.isEmpty(container)) {
            containers.addAll(containerManager.containers());
        } else {
            containers.add(containerManager.getContainer(container));
        }
        List<String> ret = new ArrayList<String>();
        for (Container c : containers) {
            // Only TABLE_CONCRETE can be listed; any other type throws on the first container, so
            // the call fails as a whole, but with no containers at all an empty array is returned
            // for any valid type.
            switch (entityType) {
            case TABLE_CONCRETE:
                ret.addAll(Arrays.asList(c.getModule().getFullyQualifiedTableNames()));
                break;
            default:
                throw new StreamBaseException(Msg.format("Unable to list entities of type {0}", type));
            }
        }
        // Names come container by container, in each module's own order.
        return ret.toArray(new String[ret.size()]);
    }

    /** Closes every client's dequeue handle and shuts the containers down. */
    public void shutdown() {
        // Handles are closed with SHUTDOWN before the containers go; a copy is walked because
        // closing handles leave the map.
        for (DequeueHandle h : new ArrayList<DequeueHandle>(dequeueHandles.values())) {
            h.close(Status.SHUTDOWN);
        }
        containerManager.shutdown(true);
    }
}
