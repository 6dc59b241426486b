package com.melnodor.sb.ir;

/**
 * Holds the values of the cluster-aware setting of a Java operator.
 */
public final class ClusterAwareIr {

    /** When a cluster-aware operator starts. */
    public enum ClusterAwareType {
        /** not cluster aware: starts with its module */
        FALSE,
        /** cluster aware: starts when the cluster is ready */
        TRUE,
        /** cluster aware, but starts with its module */
        START_WITH_MODULE,
        /** cluster aware and never started automatically */
        DONT_AUTOSTART
    }

    private ClusterAwareIr() {
    }
}
