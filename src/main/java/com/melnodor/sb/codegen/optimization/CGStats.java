package com.melnodor.sb.codegen.optimization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stats on codegen: cache criterions and number of files.
 */
public class CGStats {
	private static final Logger LOGGER = LoggerFactory.getLogger(CGStats.class);

	/**
	 * One process-wide instance shared by all the static methods; the concurrent maps and atomic
	 * counters allow updates from several threads.
	 */
	private static final CGStats CG_STATS  = new CGStats();

	private final ConcurrentMap<String, CacheStatData>  stats   = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, AtomicLong>     nbFiles = new ConcurrentHashMap<>();

	public static  CacheStatData get(String name) {
		// The entry is created on first request, so callers never get null.
		return CG_STATS.stats.computeIfAbsent(name, (n) -> new CacheStatData());
	}

	/**
	 * Counts a generated file under the prefix of its simple class name (the part before the last underscore).
	 * @param type the fully qualified class name of the file
	 */
	public static void addFile(String type) {
		LOGGER.trace("Adding file: {}", type);
		int indexOfDot = type.lastIndexOf('.');
		String simpleClassName;
		if (indexOfDot >= 0) {
			simpleClassName = type.substring(indexOfDot + 1);
		} else {
			simpleClassName = type;
		}
		// For example, "a.b.Foo_12" counts under "Foo", "Foo_bar_3" under "Foo_bar", and a name
		// without an underscore counts under itself.
		int indexOfUnderscore = simpleClassName.lastIndexOf('_');
		String prefix;
		if (indexOfUnderscore >= 0) {
			prefix = simpleClassName.substring(0, indexOfUnderscore);
		} else {
			prefix = simpleClassName;
		}
		CG_STATS.getFileNb(prefix).incrementAndGet();
	}

	/**
	 * Returns the file statistics.
	 * @return map from file name prefix to the number of files.
	 */
	public static Map<String, Long> getFileStats() {
		// Returns a copy of the counts at call time; later increments do not change it.
		return CG_STATS.nbFiles
				.entrySet()
				.stream()
				.collect(
						Collectors.toMap(
								Map.Entry::getKey,
								(e) -> e.getValue().get()
						)
				);
	}

	/**
	 * Dumps the content to debug.
	 */
	public static void log() {
		// Entries are sorted as "key=value" strings, so the output order is stable.
		LOGGER.debug(
				"NB files: {}",
				CG_STATS
						.nbFiles
						.entrySet()
						.stream()
						.map((e) -> e.getKey() + "=" + e.getValue())
						.sorted()
						.collect(
								Collectors.toList()
						)
		);
		CG_STATS
				.stats
				.entrySet()
				.stream()
				.sorted(
						(e1, e2) -> e1.getKey().compareTo(e2.getKey())
				).forEach(
						(e) -> LOGGER.debug(
								"Cache: {}: hits={} misses={}",
								e.getKey(),
								e.getValue().hits,
								e.getValue().misses
						)
				);
	}

	/**
	 * Clears all data
	 */
	public static void clear() {
		// The two maps are cleared one after the other, not atomically.
		CG_STATS.nbFiles.clear();
		CG_STATS.stats.clear();
	}

	private AtomicLong getFileNb(String type) {
		return nbFiles.computeIfAbsent(type, (k) -> new AtomicLong(0));
	}

	public static class CacheStatData {
		private final AtomicLong hits = new AtomicLong(0);
		private final AtomicLong misses = new AtomicLong(0);

		public void hit() {
			hits.incrementAndGet();
		}

		public void miss() {
			misses.incrementAndGet();
		}

		public long getHits() {
			return hits.get();
		}

		public long getMisses() {
			return misses.get();
		}
	}
}
