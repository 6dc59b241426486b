/*
 * Serves only as a holder for the ClusterAwareType enum; the class is final and its sole
 * constructor is private.
 */
package com.melnodor.sb.ir;

/**
 * Holds the values of the cluster-aware setting of a Java operator.
 */
public final class ClusterAwareIr {

    /** When a cluster-aware operator starts. */
    public enum ClusterAwareType {
        /** not started automatically (OperatorCaretakerImpl: "Dont autostart") */
        FALSE,
        /** starts with its module (OperatorCaretakerImpl: "Start with module"); the default */
        TRUE,
        /** cluster aware, but starts with its module */
        START_WITH_MODULE,
        /** cluster aware and never started automatically */
        DONT_AUTOSTART,
        /** starts when this node is active */
        ACTIVE_SINGLE_NODE,
        /** starts when the given number of nodes are active */
        ACTIVE_MULTIPLE_NODES,
        /** starts when the listed partitions are active here */
        ACTIVE_PARTITIONS,
        /** starts when the given availability zone is active */
        ACTIVE_ZONE
    }

    /**
     * Private, so no code outside this class can create an instance, and nothing inside does.
     */
    private ClusterAwareIr() {
    }
}
