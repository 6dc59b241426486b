/*
 * Tallies operators and tables for one application and prints them as a short report.
 * getLocalStats fills a fresh instance by walking the app's items with a visitor that bumps the
 * counters, and accumulate adds another instance's counters into this one so totals over several
 * apps can be summed. toString derives the query table total from the disk and memory counts.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;

import java.text.MessageFormat;

/**
 * A structure containing various statistics about a StreamBase application
 */
public class AppStats {
    private int operatorCount;
    private int inputTableCount;
    private int outputTableCount;
    private int privateTableCount;
    private int jdbcTableCount;
    private int diskQTCount;
    private int memQTCount;
    
    /**
     * Each call starts from zero, so results for several apps are combined by calling accumulate
     * on one instance with the others.
     */
    static AppStats getLocalStats(App app) {
        AppStats stats = new AppStats();
        StatsAppItemVisitor visitor = new StatsAppItemVisitor(stats);
        app.items.values().forEach((i) -> i.visit(visitor, null));
        return stats;
    }
    
    void accumulate(AppStats stats) {
        operatorCount += stats.operatorCount;
        inputTableCount += stats.inputTableCount;
        outputTableCount += stats.outputTableCount;
        privateTableCount += stats.privateTableCount;
        jdbcTableCount += stats.jdbcTableCount;
        diskQTCount += stats.diskQTCount;
        memQTCount += stats.memQTCount;
    }
    
    @Override
    public String toString() {
        // Placeholder {6} is diskQTCount plus memQTCount, so the query table total covers only
        // shared and private tables, because input tables never reach the storage counters.
        return MessageFormat.format(
                "Operators: {0}\n"
                + "Query Tables: {6}\n"
                + "    Shared: {1}\n"
                + "    Private: {2}\n"
                + "    Disk: {3}\n"
                + "    Memory: {4}\n"
                + "JDBC Tables: {5}",
                operatorCount,
                outputTableCount,
                privateTableCount,
                diskQTCount,
                memQTCount,
                jdbcTableCount,
                diskQTCount + memQTCount
                );
        
    }
    
    
    /**
     * @return the String representation of these stats in a format suitable for the Studio properties pane
     */
    public String toStudioPropertyString() {
    	return this.toString();
    }
    
    /*
     * Counts the operators and tables among the visited application items
     */
    private static class StatsAppItemVisitor extends NoopAppItemVisitor<RuntimeException, Object> {
        /**
         * The instance being filled; the visitor writes straight into its counters.
         */
        private AppStats stats;
        public StatsAppItemVisitor(AppStats stats) {
            this.stats = stats;
        }
        
        @Override
        public void visitOperator(Operator item, Object context) {
            stats.operatorCount++;
        }
        
        @Override
        public void visitQueryTable(AppQueryTable item, Object context) {
            // Input tables raise only inputTableCount. Every other table is counted once as shared
            // or private and once as disk or memory. For example, two shared disk tables, one
            // private memory table and one input table give Shared 2, Private 1, Disk 2, Memory 1
            // and Query Tables 3.
            if(item.isInput()) {
                stats.inputTableCount++;
            } else {
                if(item.getVisibility().isSharedOutput()) {
                    stats.outputTableCount++;
                } else {
                    stats.privateTableCount++;
                }
                // Any storage method other than DISK is counted as memory.
                if(item.getStorageMethod() == StorageMethod.DISK) {
                    stats.diskQTCount++;
                } else {
                    stats.memQTCount++;
                }
            }
        }

        @Override
        public void visitJDBC(AppJDBCTable item, Object context) {
            stats.jdbcTableCount++;
        }
    }
}
