package com.melnodor.sb.qt.gen;

import java.util.Comparator;

/**
 * A singleton Comparator that always returns 0 regardless
 * of the items compared. For use in <code>TreeMaps</code> and other
 * places where a separate implementation of compare is undesirable.
 * 
 */
public final class NoopComparator implements Comparator<Object> {
	/**
	 * Public static final field for the singleton instance.
	 */
	public static final Comparator<?> INSTANCE = new NoopComparator();

	/**
	 * The private constructor keeps INSTANCE the only instance.
	 */
	private NoopComparator() { }

	@Override
	public int compare(Object o1, Object o2) {
		// Every pair compares equal, so a TreeMap using this holds at most one key.
		return 0;
	}
}
