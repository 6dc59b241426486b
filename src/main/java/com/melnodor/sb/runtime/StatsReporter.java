package com.melnodor.sb.runtime;

/**
 * Marks something that reports statistics of a parallel module: reporters are registered with
 * the module ({@link ParallelModule#registerStatsReporter}) and found there by their class, whose
 * own methods give the figures.
 */
public interface StatsReporter {
}
