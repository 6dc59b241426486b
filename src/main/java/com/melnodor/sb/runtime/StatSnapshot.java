package com.melnodor.sb.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One snapshot of the statistics of a container: figures of modules (e.g. "mtsq", the tasks
 * waiting on a sync thread), of queues between parallel regions, and of operators (tuple counts
 * per port, the profile of their methods, their size).
 */
public class StatSnapshot {

    /** One figure: its kind, the path it is about, its value. */
    public static final class Stat {
        private final String key;
        private final String path;
        private final long value;

        Stat(String key, String path, long value) {
            this.key = key;
            this.path = path;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getPath() {
            return path;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + " " + path + "=" + value;
        }
    }

    /** The figures of one operator. */
    public static final class OperatorStat {
        private final String name;
        private final int[] inputCounts;
        private final int[] outputCounts;
        private final long[] methodSamples;
        private final int size;

        OperatorStat(String name, int[] inputCounts, int[] outputCounts, long[] methodSamples, int size) {
            this.name = name;
            this.inputCounts = inputCounts;
            this.outputCounts = outputCounts;
            this.methodSamples = methodSamples;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public int[] getInputCounts() {
            return inputCounts.clone();
        }

        public int[] getOutputCounts() {
            return outputCounts.clone();
        }

        /** @return the profile samples of the operator's methods, one per input port */
        public long[] getMethodSamples() {
            return methodSamples.clone();
        }

        /** @return the operator's size (e.g. rows held), -1 if it has none */
        public int getSize() {
            return size;
        }
    }

    private final long time = System.currentTimeMillis();
    private final List<Stat> moduleStats = new ArrayList<Stat>();
    private final List<Stat> queueStats = new ArrayList<Stat>();
    private final List<OperatorStat> operatorStats = new ArrayList<OperatorStat>();

    /**
     * @return whether a figure of value is worth sending: zero figures are left out
     */
    public static boolean sendZeroStats(long value) {
        return value != 0L;
    }

    public synchronized void addModuleStat(String key, String path, int value) {
        moduleStats.add(new Stat(key, path, value));
    }

    public synchronized void addQueueStat(String key, String path, long value) {
        queueStats.add(new Stat(key, path, value));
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
    public synchronized void addOperatorStat(String name, int[] inputCounts, int[] outputCounts,
                                             Module.ProfileState profileState, int[] methodIds, int size) {
        long[] samples = new long[methodIds == null ? 0 : methodIds.length];
        if (profileState != null) {
            long[] all = profileState.getSamples();
            for (int i = 0; i < samples.length; i++) {
                int id = methodIds[i];
                samples[i] = id >= 0 && id < all.length ? all[id] : 0L;
            }
        }
        operatorStats.add(new OperatorStat(name, inputCounts == null ? new int[0] : inputCounts.clone(),
                                           outputCounts == null ? new int[0] : outputCounts.clone(), samples, size));
    }

    /** @return when the snapshot was made, in milliseconds since the epoch */
    public long getTime() {
        return time;
    }

    public synchronized List<Stat> getModuleStats() {
        return Collections.unmodifiableList(new ArrayList<Stat>(moduleStats));
    }

    public synchronized List<Stat> getQueueStats() {
        return Collections.unmodifiableList(new ArrayList<Stat>(queueStats));
    }

    public synchronized List<OperatorStat> getOperatorStats() {
        return Collections.unmodifiableList(new ArrayList<OperatorStat>(operatorStats));
    }
}
