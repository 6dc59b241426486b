package com.melnodor.sb.sbd.net;

import java.nio.channels.Selector;

/**
 * Interface to create a white box selector to
 * allow for testing using a factory. 
 * 
 */
interface WhiteboxJavaSelectorFactory {
	/**
	 * Supplies the java.nio Selector that each new cache Selector wraps.
	 */
	Selector createSelector();
}
