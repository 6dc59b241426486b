/*
 * Collects the statistics figures of one container snapshot through add methods that modules,
 * queues and generated operator code call, each figure tagged by a key or path. The add methods
 * have empty bodies, so a call records nothing and has no effect beyond evaluating its arguments.
 */
package com.melnodor.sb.runtime;

/**
 * One snapshot of the statistics of a container: figures of modules (e.g. "mtsq", the tasks
 * waiting on a sync thread), of queues between parallel regions, and of operators (tuple counts
 * per port, the profile of their methods, their size), handed to it by the modules'
 * createStatSnapshot methods. Nothing in this build takes or reads snapshots, so it keeps none of
 * the figures.
 */
public class StatSnapshot {

    /**
     * @return whether a figure of value is worth sending: zero figures are left out
     */
    public static boolean sendZeroStats(long value) {
        // Any non-zero value passes, negatives included: 5 and -1 give true, while 0 gives false.
        return value != 0L;
    }

    public void addModuleStat(String key, String path, int value) {
    }

    public void addQueueStat(String key, String path, long value) {
    }

    /**
     * Adds an operator's figures (generated code calls this).
     * @param name the operator's path
     * @param inputCounts tuples received per input port
     * @param outputCounts tuples sent per output port
     * @param profileState the profile of the operator's module
     * @param methodIds the profile ids of the operator's methods, one per input port
     * @param size the operator's size, -1 if it has none
     */
    public void addOperatorStat(String name, int[] inputCounts, int[] outputCounts,
                                Module.ProfileState profileState, int[] methodIds, int size) {
    }
}
