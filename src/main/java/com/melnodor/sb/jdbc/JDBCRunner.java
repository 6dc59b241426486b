package com.melnodor.sb.jdbc;

import com.melnodor.sb.operator.TypecheckException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used when it is necessary to execute a JDBC action from the PE thread but time out.
 * The action runs in a background thread.
 *
 */
public class JDBCRunner extends Thread {
	private static final Logger _LOGGER = LoggerFactory.getLogger(JDBCRunner.class);
	
	/**
	 * The default message used when a background task times out.
	 */
	static final String TIMEOUT_ERROR = "Timeout error";
	
	private JDBCRunnable r;
	/**
	 * Volatile because the latch and the exception are written and read from different threads.
	 */
	private volatile CountDownLatch latch;
	/**
	 * Set on the background thread in run() and read by the thread that called background().
	 */
	private volatile Throwable e;
	
	private static long id = 0;
	
	public JDBCRunner(JDBCRunnable r) {
		// The counter starts at 0 and is pre-incremented, so the first runner is named "JDBC
		// Background: 1".
		super("JDBC Background: "+(++id));
		latch = new CountDownLatch(1);
		this.r = r;
	}

	@Override
	public void run() {
		try {
			e = null;
			r.run();
		} catch (Throwable e) {
			this.e = e;
		}
		// This sits outside the try and every Throwable is caught, so the latch is released
		// whether r succeeds or fails and the waiter always wakes.
		latch.countDown();
	}

	/** 
	 * @return The exception (if any), NULL otherwise.
	 */
	public Throwable getThrownException() {
		return e;
	}

	/**
	 * @return The latch, which will be decremented when r finishes.
	 */
	public CountDownLatch getLatch() {
		return latch;
	}

	/**
	 * The timeout is in milliseconds. A null timeoutErrorMessage falls back to TIMEOUT_ERROR, and
	 * a null errorMessage wraps the cause without extra text.
	 */
	public static void background(long timeout, String timeoutErrorMessage, String errorMessage, JDBCRunnable r) throws TypecheckException {			
		JDBCRunner b = new JDBCRunner(r);
		_LOGGER.debug("background with timeout {}", timeout);
		b.start();
		try {
			// run it
			if (!b.getLatch().await(timeout, TimeUnit.MILLISECONDS)) {
				// timed out, connection is DEAD, need to just let go of it, or wait forever for the query to return and leak threads
				_LOGGER.debug("Background task timed out");
				try {
					// try to stop the other thread.
					b.interrupt();
					_LOGGER.debug("interrupted background thread");
				} catch (Throwable t) {
					_LOGGER.error("Error interrupting JDBC background thread", t);
				}
				String timeoutMessage = timeoutErrorMessage==null ? TIMEOUT_ERROR : timeoutErrorMessage;
				_LOGGER.debug("throwing: "+timeoutMessage);
				throw new TypecheckException(timeoutMessage);
			} else {
				// completed, but may have failed
				_LOGGER.debug("Background task completed normally");
			}
		} catch(InterruptedException e1) {  // rethrow InterruptedException by wrapping it in a TypecheckException, which will propagate it up
			throw new TypecheckException(e1);
		}
		
		// and then deal with the results, if any, if the thread is no longer running
		Throwable e = b.getThrownException();
		if (e!=null) {
			if (_LOGGER.isDebugEnabled()) {
				// Logged at error level, but only when debug logging is on.
				_LOGGER.error("Error executing command in JDBC background thread", e);
			}
			// TypecheckException is rethrown unchanged so its location and message reach the
			// caller intact.
			if (e instanceof TypecheckException) {
				throw (TypecheckException) e;
			}
			if (errorMessage==null) {
				throw new TypecheckException(e);
			} else {
				throw new TypecheckException(errorMessage,e);
			}
		}
	}
}
