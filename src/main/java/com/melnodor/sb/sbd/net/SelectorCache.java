/*
 * Pools wrapped NIO selectors: get() hands out an idle one or opens a new one, and release()
 * clears its keys and returns it to the queue, or closes it if the pool is already over the
 * configured cache size. Channel registrations are queued in a synchronized list. They reach the
 * underlying selector only at the start of each select call, so register never touches the
 * underlying selector directly. close() affects only the selectors idle in the queue at that
 * moment.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A selector cache, like a connection pool. 
 * 
 *
 */
public class SelectorCache {
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	private final ConcurrentLinkedQueue<Selector> selectors = new ConcurrentLinkedQueue<Selector>();
	private WhiteboxJavaSelectorFactory whiteboxFactory = null;
	
	private static class SelectorRegistration {
		final SelectableChannel channel;
		final int interestedOps;
		final Object attachment;
		
		private SelectorRegistration(SelectableChannel channel, int interestedOps, Object attachment) { 
			this.channel = channel;
			this.interestedOps = interestedOps;
			this.attachment = attachment;
		}
	}
	
	/**
	 * Java selector wrapper for caching
	 *
	 */
	public class Selector {
		public static final int WAIT_FOREVER = 0;
		private final java.nio.channels.Selector selector; 
		/**
		 * Registrations waiting for the next select; both adding and draining lock this list's own
		 * monitor.
		 */
		private List<SelectorRegistration> selectorRegistrations = Collections.synchronizedList(new ArrayList<SelectorCache.SelectorRegistration>());
		
		private Selector() throws IOException {
			// A factory set through withWhiteboxSelectorFactory replaces Selector.open for every
			// selector created afterwards.
			selector = whiteboxFactory == null ? 
					java.nio.channels.Selector.open() : 
						whiteboxFactory.createSelector();
		}

		void close() {
			Util.close(selector);
		}

		public void release() {
			// Compares against idle selectors only: with a cache size of 4 and 5 already queued,
			// this selector is closed rather than added.
			if(selectors.size() > CompilerProperties.getInstance().HTTP_SERVER.SELECTOR_CACHE_SIZE) {
				close();
			} else {
				if (selector.keys().size() > 0) {
					// Each key is detached and cancelled, but cancelled keys leave the selector
					// only during the next select, which is why selectNow runs before the selector
					// is queued again.
					for (SelectionKey k : new ArrayList<SelectionKey>(selector.keys() )) {
						k.attach(null);
						k.cancel();
					}
				}
				try {
					selector.selectNow();
					// Queued only after selectNow succeeds; any failure closes the selector
					// instead, so it never returns to the pool.
					selectors.add(this);
				} catch (IOException e) {
					logger.debug(e.getMessage(), e);
					close();
				} catch (NullPointerException e) {
		            logger.debug("Ignored NPE from Selector.release()", e);
		            close();
				}
			}
		}
		
		private void processSelectorRegistrations() {
			synchronized (selectorRegistrations) {
				// A closed channel or cancelled key is logged and skipped, and the list is emptied
				// either way, so failed registrations are not retried.
				for (int i=0;i<selectorRegistrations.size();i++) {
					SelectorRegistration sr = selectorRegistrations.get(i);
					try {
						SelectionKey key = sr.channel.register(selector, sr.interestedOps);
						if (sr.attachment != null)
							key.attach(sr.attachment);
					} catch (ClosedChannelException e) {
						logger.debug(e.getMessage(), e);
					} catch (CancelledKeyException e) {
						logger.debug(e.getMessage(), e);
					}
				}
				selectorRegistrations.clear();
			}
		}
		
		public int select() throws IOException {
			return select(WAIT_FOREVER);
		}
		
		public int select(long timeoutMS) throws IOException {
			processSelectorRegistrations();
			// Queued registrations are applied first, so a channel registered since the last call
			// is included in this select.
			return selector.select(timeoutMS);
		}
		
		public Set<SelectionKey> selectedKeys() { 
			return selector.selectedKeys();
		}
		
		public void register(SelectableChannel channel, int interestedOps, Object attachment) throws ClosedChannelException {
			// Nothing is registered yet, so the declared ClosedChannelException cannot arise here;
			// a closed channel only shows up at the next select.
			selectorRegistrations.add(new SelectorRegistration(channel, interestedOps, attachment));
		}
		
		public void register(SelectableChannel channel, int interestedOps) throws ClosedChannelException {
			register(channel, interestedOps, null);
		}
		
		public int totalKeys() {
			return selector.keys().size();
		}
		
		public void cancel(SelectionKey key) {
			if (key != null) {
				// Detaching after cancel drops the key's reference to its attachment.
				key.cancel();
				key.attach(null);
			}
		}
		
		public void wakeup() {
			this.selector.wakeup();
		}
		
		/*
		 * Expose the underlying Java Selector for white box testing
		 */
		java.nio.channels.Selector getSelector(){
			return selector;
		}
	}
	
	public Selector get() throws IOException {
		// The queue starts empty, so the first calls each open a fresh selector.
		Selector s = selectors.poll();
		if (s == null) {
			return new Selector();
		}
		return s;
	}

	public void close() {
		// The closed selectors stay in the queue.
		for (Selector s : selectors) {
			s.close();
		}
	}

	/*
	 * Expose the underlying content size for white box testing
	 */
	int size(){
		return selectors.size();
	}

	/*
	 * Expose the underlying factory for white box testing, 
	 * setting the factory to a private variable for later 
	 * use. 
	 */
	SelectorCache withWhiteboxSelectorFactory(WhiteboxJavaSelectorFactory factory){
		whiteboxFactory = factory;
		return this;
	}
}
