/*
 * Serves the dequeue side of one client connection: subscriptions to container output streams feed
 * one TupleQueue, and dequeue pops events from it into a DequeueContext. subscribe finds the
 * container's output queue, caches StreamProperties under both logical path and hash, and
 * registers the Subscription in the inner Subscriptions set. That set announces each subscribe and
 * unsubscribe as a tuple on the system container's subscriptions stream. close runs its body only
 * once: it closes the queue, all subscriptions and the cache, then deregisters from the node. When
 * a stopping container takes away the last real subscriptions, the whole handle closes.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.OutputQueue.Subscription;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DequeueHandle implements NetworkHandle, StreamPropertiesCache {
    public static final int DEQUEUE_STREAMHASH_OFFSET = 8;
    public static final int MAX_CLIENT_PAGES_DEFAULT = 2048;
    public static enum DequeueResult { GOOD, TIMEOUT, CLOSED }

    private final ByteString connectionId;
    private final TupleQueue queue;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final boolean DEBUG = Msg.debug();
    private final boolean DEBUG2 = Msg.debug2();
    private final ContainerManager containerManager;
    private final Subscriptions subscriptions;
    /**
     * Each cached StreamProperties is stored under two keys, its Path and a ByteString of its
     * hash; add and remove keep the pair in step.
     */
    private final Map<Object, StreamProperties> logicalStreamPropsCache = Collections.synchronizedMap(new HashMap<Object, StreamProperties>());

    private final StreamBaseNode node;
    /**
     * Both counters are advanced only when dequeue returns GOOD.
     */
    private long dequeuePackets = 0;
    private long tuplesDequeued = 0;
    /**
     * Set by the first close call only; later calls leave it unchanged.
     */
    private Status status = Status.OK;

    /**
     * Maps logical path to Subscription under the map's own monitor. Once _closed is set, put
     * refuses new entries and closes them instead, so a subscribe racing with close cannot leave a
     * live subscription behind.
     */
    private class Subscriptions {
        private Map<Path, Subscription> _subscriptions =
            Collections.synchronizedMap(new HashMap<Path, Subscription>());
        private final ContainerManager _cm;
        private boolean _closed = false;

        Subscriptions(ContainerManager cm) {
            _cm = cm;
        }

        void flushAll() {
            // Holding the map lock keeps the set from changing while it is iterated.
            synchronized(_subscriptions) {
                for (Subscription sub : _subscriptions.values()) {
                    sub.externalFlush();
                }
            }
        }

        /**
         * Returns false for a null subscription or a closed set. The announcement tuple is
         * scheduled outside the lock.
         */
        boolean put (Path path, Subscription s) {
            boolean added = false;
            if (s != null) {
                synchronized(_subscriptions) {
                    if (!_closed) {
                        _subscriptions.put(path, s);
                        added = true;
                    }
                }
                if (added) {
                    enqueueSubscriptionTuple(s, true);
                } else {
                    s.close();
                }
            }
            return added;
        }

        void closeSubscriptions() {
            List<Subscription> subs;
            // A snapshot is taken and the map cleared under the lock, then each subscription is
            // closed outside it. The finally block still announces the unsubscribe if close
            // throws.
            synchronized (_subscriptions) {
                _closed = true;
                subs = getSubscriptionList();
                _subscriptions.clear();
            }
            for (Subscription s : subs) {
                try {
                    s.close();
                } finally {
                    enqueueSubscriptionTuple(s, false);
                }
            }
        }

        Subscription remove(Path p) {
            // Relies on the synchronized map's own locking; only an entry that was actually
            // present is closed and announced.
            Subscription s = _subscriptions.remove(p);
            if (s != null) {
                try {
                    s.close();
                } finally {
                    enqueueSubscriptionTuple(s, false);
                }
            }
            return s;
        }

        Subscription get(Path p) {
            return _subscriptions.get(p);
        }

        List<Subscription> getSubscriptionList() {
            ArrayList<Subscription> list;
            synchronized(_subscriptions) {
                list = new ArrayList<Subscription>(_subscriptions.values());
            }
            return list;
        }

        /**
         * Returns sorted path strings; for example, keys "c.b" and "a.x" give ["a.x", "c.b"].
         */
        String[] getSubscriptions() {
            String[] ret;
            synchronized (_subscriptions) {
                ret = new String[_subscriptions.size()];
                Iterator<Path> iter = _subscriptions.keySet().iterator();
                int i = 0;
                while (iter.hasNext()) {
                    ret[i++] = iter.next().toString();
                }
                Arrays.sort(ret);
            }
            return ret;
        }

        // When a container is going down, any subscriptions
        // for streams in that container must be closed.
        void closeSubscriptionsForContainer(String containerName)
            throws NonExistentContainerException {
            Msg.debug("closeSubscriptionsForContainer: {0}: {1}", containerName, connectionId);
            // Iterates a snapshot because unsubscribe removes entries from the live map. A
            // subscription matches when the first component of its logical path is the container
            // name.
            List<Subscription> subs = getSubscriptionList();
            boolean removed = false;
            for (Subscription s : subs) {
                if (containerName.equals(s.getLogicalPath().getFirstComponent())) {
                    Msg.debug("removing subscription: {0}", s.getLogicalPath());
                    unsubscribe(s.getLogicalPath());
                    removed = true;
                }
            }
            if (removed) {
                // Example: with {app.out, system._internal_control} and container "app" stopping,
                // app.out is removed. The one remaining entry is the internal control stream, so
                // it is unsubscribed too and the handle closes.
                Path internal_control_stream = new Path(_cm.getSystemContainer().getName()+"._internal_control");
                boolean bclose = false;
                if (_subscriptions.size() == 0) {
                    bclose = true;
                }
                if (_subscriptions.size() == 1 && _subscriptions.containsKey(internal_control_stream)) {
                    bclose = true;
                    unsubscribe(internal_control_stream);
                }
                if (bclose) {
                    Msg.debug("No subscriptions left after container: {0} removed. Closing dequeue handle: {1}", containerName, connectionId);
                    close(Status.CLOSED);
                }
            }
        }

        /**
         * Schedules a tuple with the connection id, both paths, the subscribe flag and the current
         * time. Failures are logged, not thrown; the first argument to Msg.debugOrWarn is true
         * when the manager is shut down or this is an unsubscribe.
         */
        private void enqueueSubscriptionTuple(Subscription s, boolean subscribe) {
            try {
                Container systemContainer = _cm.getSystemContainer();
                StreamInfo info = systemContainer.getModule().getMetaData().
                    getStream(SystemApp.SUBSCRIPTIONS_STREAM, CaptureTransformStrategy.FLATTEN);
                final Enqueuer enqueuer = info.getEnqueuer();
                final Tuple t = info.getProps().getSchema().createTuple();
                t.setString("connectionid", connectionId.toString());
                t.setString("path", s.getPath().toString());
                t.setString("logicalPath", s.getLogicalPath().toString());
                t.setBoolean("subscribe", subscribe);
                t.setTimestamp("time", Timestamp.now());
                enqueuer.scheduleTuple(t);
            } catch (StreamBaseException e) {
                Msg.debugOrWarn((_cm.isShutdown() || subscribe == false),
                    "Exception while creating Subscription Tuple for path: {0}: {1}",
                    s.getPath(), e);
            }
        }

    }

    /**
     * node may be null, which close allows for. The queue is given this handle when it is built.
     */
    public DequeueHandle(StreamBaseNode node, ContainerManager cm, ByteString connection_id) throws StreamBaseException {
        queue = new TupleQueue(cm.getEnv(), this);
        containerManager = cm;
        connectionId = connection_id;
        subscriptions = new Subscriptions(containerManager);
        this.node = node;
    }

    @Override
    public ByteString getConnectionId() {
        return connectionId;
    }

    /**
     * Returns null when the queue is already closed or the subscription set refused the new entry.
     * Otherwise it returns the properties, keyed by logical path, that clients will see.
     */
    public StreamProperties subscribe(Path streamPath, Path logicalPath, String expression, CaptureTransformStrategy transformStrategy) throws StreamBaseException {
        if (Msg.debug()) {
            Msg.debug("Subscribe: {0} logical: {1}, expr: {2}", streamPath, logicalPath, expression);
        }

        // An empty logical path means the caller wants the stream's own path.
        if (logicalPath.getNumComponents() == 0) {
            logicalPath = streamPath;
        }

        // Reuse an existing subscription for the same logical path
        Subscription existing = subscriptions.get(logicalPath);
        // Same logical and stream path: the existing subscription just takes the new expression. A
        // different stream path under the same logical name is rejected.
        if (existing != null) {
            Msg.debug("Resubscribing {0} as {1} with {2}", streamPath, logicalPath, expression);
            if (existing.getPath().equals(streamPath)) {
                existing.resubscribe(expression);
                return existing.getStreamProperties();
            } else {
                throw new AlreadySubscribedException(logicalPath.toString(), existing.getPath().toString(), streamPath.toString());
            }
        }

        StreamProperties props = null;
        if (!queue.isClosed()) {
            // Both paths need at least a container and a stream component, in the same container,
            // since only the logical path's first component picks the container.
            assert logicalPath.getNumComponents() >= 2 &&
                    streamPath.getNumComponents() >= 2 &&
                    (logicalPath.getFirstComponent().equals(streamPath.getFirstComponent()));

            Container container = containerManager.getContainer(logicalPath.getFirstComponent());
            // Rejected up front here; dequeue checks the status again for every event, because it
            // can change later.
            if (container.getDequeueStatus().equals(Container.StreamStatus.DISABLED)) {
                throw new DequeueDisabledException(streamPath, getConnectionId());
            }
            OutputQueue outputQueue = container.getModule().getOutputQueue(streamPath, transformStrategy);
            if (outputQueue == null) {
                // see if it's a flatten conflict
                if (transformStrategy == CaptureTransformStrategy.FLATTEN) {
                    outputQueue = container.getModule().getOutputQueue(streamPath, CaptureTransformStrategy.RAW);
                    if (outputQueue != null) {
                        throw new StreamBaseException(Msg.format("Stream {0} has a field conflict when flattened.  Try dequeuing from it using the NEST strategy instead.", streamPath));
                    }
                }
                throw new NoSuchComponentException(NoSuchComponentException.STREAM, logicalPath.toString());
            }
            com.melnodor.sb.runtime.Module.MetaData metaData = container.getModule().getMetaData();
            StreamInfo stream = metaData.getStream(streamPath, transformStrategy);
            props = stream.getProps();

            // For example, stream "app.out" subscribed as "app.alias" gets properties with path
            // app.alias and the same schema, so cache keys and clients use the alias.
            if (!logicalPath.equals(streamPath)) {
                // Use the logical path for the subscription's stream properties.
                props = new StreamProperties(logicalPath, props.getSchema(), props.isInputStream(), props.isOutputStream(), transformStrategy);
            }

            // Add the new StreamProperties to the DequeueHandle StreamProperties cache.
            add(props);

            // The new subscription writes its events into this handle's queue, tagged with the
            // connection id.
            Subscription s = outputQueue.subscribe(container, logicalPath, props, expression, queue, connectionId);
            // If the set was closed meanwhile, put has already closed s, and null tells the caller
            // the subscribe did not take effect.
            if (!subscriptions.put(logicalPath, s)) {
                props = null;
            }

        } else {
            Msg.debug("DequeueHandle queue was closed");
        }
        return props;
    }

    @Override
    public void close(Status status) {
        // getAndSet lets only the first caller run the teardown, even when calls come from several
        // threads.
        if (!closed.getAndSet(true)) {
            this.status = status;
            try {
                if (DEBUG) Msg.debug("java dequeue close {0}", connectionId);
                queue.close();
                subscriptions.closeSubscriptions();
                logicalStreamPropsCache.clear();
            } finally {
                if (node != null) {
                    node.removeDequeueHandle(connectionId);
                }
            }

        }
    }

    public void unsubscribe(String logicalName) {
        unsubscribe (new Path(logicalName));
    }

    public void unsubscribe(Path logicalPath) {
        // Closes the subscription and announces the unsubscribe; an unknown path does nothing.
        subscriptions.remove(logicalPath);
        // At this point, it is possible for the queue to have a backlog of tuples associated with the removed subscription.
        // (Because queue.pop() may have executed already.)
        remove(logicalPath);
    }

    @Override
    public boolean isClosed() {
        // Reports the queue's state, not the closed flag, so it follows whatever closed the queue.
        return queue.isClosed();
    }

    /**
     * Loops until an event yields at least one tuple from an ENABLED container. Events with no
     * tuples, or from a DROP_TUPLES container, are consumed and the wait starts again with the
     * full timeout, so one call can block longer than a single timeout.
     */
    public DequeueResult dequeue(DequeueContext ctxt) throws StreamBaseException {
        if (DEBUG2) Msg.debug("Dequeue: waiting for activity on mailbox: {0}",connectionId);
        for (;;) {
            TupleQueueEvent event = null;
            // An interrupt leads to a retry unless the queue is closed; in that case event stays
            // null and the call ends as CLOSED.
            do {
                try {
                    event = queue.pop(ctxt.getTimeout());
                    break;
                } catch (InterruptedException e) {
                    Msg.debug(e);
                    // We'll retry on InterruptedException unless we are
                    // aborting due to a close handle.
                    if (queue.isClosed()) {
                        break;
                    }
                }
            } while (true);

            // A null event means CLOSED if the queue has closed, otherwise the wait timed out.
            if (event == null) {
                if (queue.isClosed()) {
                    if (DEBUG) Msg.debug("Dequeue mailbox returned null: {0}", connectionId);
                    return DequeueResult.CLOSED;
                }
                // timed out
                return DequeueResult.TIMEOUT;
            }
            Subscription s = event.getSubscription();
            // The context is reset with this subscription's properties before any tuples are
            // written into it.
            ctxt.resetForWrite(s.getStreamProperties());

            if (DEBUG2) Msg.debug("Dequeue: {0} {1}", connectionId, s.getPath());
            if (event.getEventStatus() == TupleQueueEvent.EventStatus.GOOD) {
                try {
                    ctxt.dequeueTuples(event);
                } catch (DequeueBufferTooSmallException e) {
                    // Put the message back.
                    do {
                        try {
                            queue.pushFirst(event);
                            break;
                        } catch (InterruptedException e1) {
                            Msg.debug(e1);
                            if (queue.isClosed()) {
                                break;
                            }
                        }
                    } while (true);
                    throw e;
                }
            }
            if (DEBUG2) Msg.debug("JavaDequeue: {0}: num_tuples: {1}", s.getPath(), ctxt.getNumTuples());
            // The status is read after the tuples were copied, so under DROP_TUPLES they are
            // discarded and the loop waits again.
            Container.StreamStatus dequeueStatus = s.getContainer().getDequeueStatus();
            if (Container.StreamStatus.ENABLED.equals(dequeueStatus)) {
                if (ctxt.getNumTuples() > 0) {
                    // The leadership status is attached only to results that carry tuples.
                    ctxt.setLeadershipStatus(containerManager.getEnv().getLeadershipStatus().toInt());
                    if (DEBUG2) Msg.debug("end dequeue: dequeuing tuples: {0}", connectionId);
                    tuplesDequeued += ctxt.getNumTuples();
                    dequeuePackets++;
                    return DequeueResult.GOOD;
                }
            } else if (Container.StreamStatus.DROP_TUPLES.equals(dequeueStatus)) {
                if (DEBUG2) Msg.debug("end dequeue: dropping tuples: {0}", connectionId);
            } else if (Container.StreamStatus.DISABLED.equals(dequeueStatus)) {
                throw new DequeueDisabledException(s.getLogicalPath(), getConnectionId());
            } else {
                throw new StreamBaseException(Msg.format("Unknown Stream Status: {0}", dequeueStatus));
            }
        }
    }

    public String[] getSubscriptions() {
        return subscriptions.getSubscriptions();
    }

    public int getMemoryUsed() {
        return queue.getMemoryUsed();
    }

    public void closeForContainer(String containerName)
        throws NonExistentContainerException {
        subscriptions.closeSubscriptionsForContainer(containerName);
    }

    public void flush() {
        subscriptions.flushAll();
    }

    public boolean canDequeue() {
        // True whenever the queue holds any event, even one that may yield no tuples.
        return (queue.size()!=0);
    }

    @Override
    public StreamProperties add(StreamProperties props) {
        // Returns the entry previously stored under the path; any earlier entry under the hash key
        // is overwritten without being returned.
        StreamProperties returnProps = logicalStreamPropsCache.put(props.getPath(), props);
        logicalStreamPropsCache.put(new ByteString(props.getHash()), props);
        return returnProps;
    }

    @Override
    public StreamProperties get(ByteString hash) {
        return logicalStreamPropsCache.get(hash);
    }

    @Override
    public StreamProperties get(Path path) {
        return logicalStreamPropsCache.get(path);
    }

    @Override
    public boolean remove(Path path) {
        // Removes both keys of the pair; returns false when the path was not cached.
        StreamProperties props = logicalStreamPropsCache.remove(path);
        if (props != null) {
            logicalStreamPropsCache.remove(new ByteString(props.getHash()));
        }
        return (props!=null);
    }

    public long getTuplesDequeued() {
        return tuplesDequeued;
    }

    public long getDequeuePackets() {
        return dequeuePackets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

}
