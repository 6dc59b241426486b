package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Running work in a thread of its own.
 */
public final class ThreadUtil {

    /**
     * Stack size of the threads started here: compiling deeply nested
     * applications recurses deeply.
     */
    private static final long STACK_SIZE = 64L * 1024 * 1024;

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private ThreadUtil() {
    }

    /**
     * Runs the task in a new thread (with a large stack) and waits for it.
     *
     * @return the task's result
     * @throws StreamBaseException what the task throws; another checked exception
     *         is wrapped in one, unchecked exceptions and errors are rethrown as they are
     */
    public static <T> T blockingRunInThread(Callable<T> task) throws StreamBaseException {
        return blockingRunInThread(task, null);
    }

    /**
     * {@link #blockingRunInThread(Callable)}; the thread is registered with the
     * register (if any) while it runs.
     */
    public static <T> T blockingRunInThread(final Callable<T> task, final ThreadRegister register)
            throws StreamBaseException {
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        final String name = "blockingRunInThread-" + COUNTER.incrementAndGet();
        Thread t = new Thread(null, new Runnable() {
            @Override
            public void run() {
                if (register != null)
                    register.registerThread(name);
                try {
                    result[0] = task.call();
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    if (register != null)
                        register.unregisterThread();
                }
            }
        }, name, STACK_SIZE);
        t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        t.start();
        boolean interrupted = false;
        while (true) {
            try {
                t.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        Throwable e = failure[0];
        if (e instanceof StreamBaseException)
            throw (StreamBaseException) e;
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        if (e instanceof Error)
            throw (Error) e;
        if (e != null)
            throw new StreamBaseException(e);
        @SuppressWarnings("unchecked")
        T ret = (T) result[0];
        return ret;
    }
}
