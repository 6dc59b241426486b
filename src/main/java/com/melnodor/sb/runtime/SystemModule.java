/*
 * Serves as the base of the generated system application class. It adds to MainModule a concurrent
 * map from a path to the statistics tuple last published for that path, and a holder for one
 * garbage collector's sampled figures.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main module of the system container: the base class of the generated class of the system
 * application, which publishes control events, subscriptions and statistics. It keeps the
 * statistics tuples it last published, by path, so that unchanged figures need not be sent again.
 */
public abstract class SystemModule extends MainModule {
    private static final long serialVersionUID = 1L;

    /** The garbage collection figures of one collector, as last sampled. */
    public static class GCStats {
        /**
         * The name is fixed, while the two counts are volatile and mutable, so a sampler can
         * update them in place while other threads read them; each count is written on its own,
         * not together as a pair.
         */
        private final String name;
        /** total time spent collecting, in milliseconds */
        public volatile long gcTimeMS;
        /** number of collections */
        public volatile long gcCount;

        public GCStats(String name, long gcTimeMS, long gcCount) {
            this.name = name;
            this.gcTimeMS = gcTimeMS;
            this.gcCount = gcCount;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name + ": " + gcCount + " collections, " + gcTimeMS + " ms";
        }
    }

    /**
     * A ConcurrentHashMap, so threads may publish and compare tuples at the same time; it rejects
     * null keys and values.
     */
    private final Map<String, Tuple> statTupleCache = new ConcurrentHashMap<String, Tuple>();

    protected SystemModule(String name, String fullyQualifiedTypeName, Module parent, CaptureManager captureManager)
            throws StreamBaseException {
        super(name, fullyQualifiedTypeName, parent, captureManager);
    }

    /**
     * @return the statistics tuples last published, by the path they are about
     */
    public Map<String, Tuple> getStatTupleCache() {
        // The live map is returned, not a copy, so callers read and update the cache directly.
        return statTupleCache;
    }
}
