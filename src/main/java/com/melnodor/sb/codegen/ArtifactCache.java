package com.melnodor.sb.codegen;

import com.melnodor.sb.runtime.CompilerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * A simple, thread-safe caching class.
 *
 * @param <V> the type of the artifact (e.g., the generated code)
 */
public class ArtifactCache<V> {

    /**
     * "*" enables every cache, and "!name" then excludes one; for example, "*,!foo" enables all
     * caches except foo.
     */
    public static final String CACHE_ALL = "*";

    /**
     * Synchronized because makeStatic may be called from several threads. Entries are never
     * removed, so every static cache stays reachable for the life of the process.
     */
    private static final List<ArtifactCache<?>> STATIC_CACHE_LIST = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records names already logged, so the enabled or disabled message appears once per name even
     * when many instances share it.
     */
    private static final ConcurrentMap<String, Boolean> STATIC_CACHE_LOG_INDICATOR = new ConcurrentHashMap<>();
    private final ConcurrentMap<ArtifactKey, V> map = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(0);

    private final String name;
    private final boolean enabled;
    private final Logger logger;
    /**
     * Must be positive; 0 makes the modulo in log() throw ArithmeticException.
     */
    private int logFrequency;

    private ArtifactCache(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
        // By default a statistics message is logged on every 50th access.
        logFrequency(50);
        String enabledCacheStr = CompilerProperties.getInstance().CODEGEN.ARTIFACT_CACHE;
        // Split on commas without trimming, so " foo" does not match a cache named "foo".
        Set<String> enabledCaches = new HashSet<>(Arrays.asList(enabledCacheStr.split(",")));
        if (enabledCaches.contains(CACHE_ALL)) {
            enabled = !enabledCaches.contains("!" + name); // make sure they didn't deliberately disable us
        } else {
            // Without "*", only caches listed by exact name are enabled.
            enabled = enabledCaches.contains(name);
        }
        // putIfAbsent returns null only for the first instance with this name.
        if (STATIC_CACHE_LOG_INDICATOR.putIfAbsent(name, true) == null) {
            logger.debug("Cache {}: {}", name, enabled ? "enabled" : "disabled");
        }
    }

    /**
     * Creates a new, non-static ArtifactCache for artifacts of type T. Note that caching
     * will be disabled unless it is explicitly enabled with a CompilerProperty.
     *
     * @param name the identifying name of the cache
     * @param logger the logger instance to use
     * @param <T> the type of the entries in this cache
     * @return a new ArtifactCache instance
     */
    public static <T> ArtifactCache<T> make(String name, Logger logger) {
        return new ArtifactCache<>(name, logger);
    }

    /**
     * Creates a new, static ArtifactCache for artifacts of type T.
     *
     * @param name the identifying name of the cache
     * @param logger the logger instance to use
     * @param <T> the type of the entries in this cache
     * @return a new ArtifactCache instance, will be cleared on a call to
     * {@link #clearStaticCaches}
     */
    public static <T> ArtifactCache<T> makeStatic(String name, Logger logger) {
        ArtifactCache<T> cache = make(name, logger);
        // Registered so that clearStaticCaches can empty it.
        STATIC_CACHE_LIST.add(cache);
        return cache;
    }

    /**
     * Clears all created static caches.
     */
    public static void clearStaticCaches() {
        STATIC_CACHE_LIST.forEach(cache -> {
            // The counter is reset along with the map, so the logged Calls/Unique ratio starts
            // over.
            cache.counter.set(0);
            cache.map.clear();
        });
    }

    /**
     * Retrieves the name of this cache.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks whether this cache instance is enabled
     * @return true if enabled, else false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Configures the creation of debugging messages in terms of frequency.
     *
     * @param logFrequency number of cache accesses before a message is created
     * @return this cache, to facilitate chaining
     */
    public ArtifactCache<V> logFrequency(int logFrequency) {
        this.logFrequency = logFrequency;
        return this;
    }

    /**
     * Retrieves an artifact given the supplied lookup key. If the artifact is not
     * already present in the cache an attempt will be made to create it. Implemented
     * in a thread-safe manner, it is possible that this method will block on other
     * accesses via this method while the artifact is being created.
     *
     * @param supplier the artifact creation method
     * @param keyParts the key used for cache lookup. The composite key is constructed
     *                 of a key per Object type supplied here so a comprehensive set
     *                 of objects must be used.
     * @return the lookup or created artifact.
     */
    public V getOrComputeWithLocking(Supplier<V> supplier, Object... keyParts) {
        // Checked only when assertions are enabled.
        assert keyParts.length > 0;
        if (!enabled) {
            // When disabled, the supplier runs on every call, nothing is stored and the access is
            // not counted.
            return supplier.get();
        }
        // Another thread asking for the same key blocks while the supplier runs. The supplier must
        // not touch this cache's map, and a null result is not stored.
        V result = map.computeIfAbsent(new ArtifactKey(keyParts), k -> supplier.get());
        log();
        return result;
    }

    /**
     * A simple interface comparable to <code>java.util.function.Supplier</code> that
     * allows the creation method to throw an exception.
     *
     * @param <T> the type of artifact being created
     * @param <E> the type of exception to throw
     */
    public interface SupplierWithException<T, E extends Exception> {
        /**
         * @return a new instance of an artifact of type T
         * @throws E regarding any exception from any cause
         */
        T get() throws E;
    }

    /**
     * Retrieves an artifact given the supplied lookup key. If the artifact is not
     * already present in the cache an attempt will be made to create it, as in
     * {@link #getOrCompute(Supplier, Object...)}.
     *
     * @param supplier the artifact creation method, which may emit the supplied
     *                 checked exception, if any is thrown it will be regarded as
     *                 fatal to creation of the artifact and will cause a checked
     *                 exception of the type <code>exceptionClass</code> to be
     *                 re-thrown at the end of this method.
     * @param exceptionClass the type of exception emitted by <code>supplier</code>
     * @param keyParts  the key used for cache lookup. The composite key is constructed
     *                  of a key per Object type supplied here so a comprehensive set
     *                  of objects must be used.
     * @param <E> the type of the checked exception emitted by the method that instantiates
     *            items of type V. If this exception is thrown, it will bubble upwards
     *            from this method.
     * @return the lookup or created artifact.
     * @throws E the exception thrown by <code>supplier</code>
     */
    public <E extends Exception> V getOrComputeWithException(SupplierWithException<V, E> supplier,
                                                             Class<E> exceptionClass,
                                                             Object... keyParts) throws E {
        // Supplier cannot throw checked exceptions, so an E travels out wrapped in a
        // RuntimeException marked with WRAPPED and is unwrapped below. A supplier's own
        // RuntimeException with that message and an E as its cause is unwrapped the same way.
        try {
            return getOrCompute(() -> {
                try {
                    return supplier.get();
                }
                catch (Exception e) {
                    // Only exceptions of exceptionClass are wrapped for rethrowing as E.
                    if (exceptionClass.isInstance(e)) {
                        // we have to wrap the exception we need to propagate
                        throw new RuntimeException(WRAPPED, e);
                    }
                    else {
                        // we have no existing option to propagate a checked exception from the supplier.
                        if (e instanceof RuntimeException) {
                            // if the exception is a runtime exception we can re-propagate it
                            throw (RuntimeException)e;
                        }
                        // Any other checked exception reaches the caller as IllegalStateException,
                        // never as E.
                        throw new IllegalStateException("Should not receive this checked exception: ", e);
                    }
                }
            }, keyParts);
        }
        catch (RuntimeException e) {
            // any non-wrapped exception just propagates on up.
            if (WRAPPED.equals(e.getMessage()) && e.getCause() != null && exceptionClass.isInstance(e.getCause())) {
                // If the message is the sentinel for our checked exception and the original exception is the correct
                // sort of checked exception, we throw the unwrapped exception to handle it.
                throw exceptionClass.cast(e.getCause());
            }
            else {
                // re-propagate all other exceptions
                throw e;
            }
        }
    }

    /**
     * The marker is matched with equals against the exception message.
     */
    private static final String WRAPPED = "Wrapped";

    /**
     * Retrieves an artifact given the supplied lookup key. If the artifact is not
     * already present in the cache an attempt will be made to create it. The
     * difference from {@link #getOrComputeWithLocking(Supplier, Object...)} is that
     * this implementation is blocking-free, but not exclusively "computing."
     * Albeit lock-free, 10 threads attempting to create the same item will end
     * up creating 10 items. When caching is disabled, each thread uses its own
     * item. When caching is enabled, only 1 of the items created will end up in
     * the cache, the rest should be dropped by the garbage collector, and all
     * 10 threads will end up using the same item in this (albeit edge) case.
     *
     * Not recommended for items that are infrequently
     * accessed and applied wisely with items that have
     * a deterministic, reasonably high-frequency access pattern,
     * even with different values at any given time. E.g., good
     * candidates are compiled expressions or class definitions.
     *
     * @param supplier the artifact creation method
     * @param keyParts the key used for cache lookup. The composite key is constructed
     *                 of a key per Object type supplied here so a comprehensive set
     *                 of objects must be used.
     * @return the lookup or created artifact.
     *
     */
    public V getOrCompute(Supplier<V> supplier, Object... keyParts) {
        assert keyParts.length > 0;
        if (!enabled) {
            return supplier.get();
        }
        ArtifactKey key = new ArtifactKey(keyParts);
        // The plain get first means cache hits never wait on another thread's supplier.
        V result = map.get(key);
        if (result == null) {
            // Several threads missing the same key may each run the supplier at the same time.
            result = supplier.get();
            // A null result is returned but not stored, so the next call computes again.
            if (result != null) {
                // we found nothing, so we must create
                // first time through, previous will be null
                // which is ok, but on a multi-threaded call
                // the previous could be a valid object
                //   which may or may not have been used...
                // doesn't matter, the win is: only one instance
                // will be in the map regardless. get the
                // preexisting one, drop the one we created.
                // This prevents memory leakage of these
                // items in a re-init heavy situation.
                V previous = map.putIfAbsent(key, result);
                // A thread that loses the race uses the winner's instance, so every caller ends up
                // sharing one object per key.
                if (previous != null) {
                    // replace the one we created with
                    // the one previously existing.
                    result = previous;
                }
            }
        }
        log();
        return result;
    }

    private void log() {
        // The count is read again after the increment, so with concurrent calls the logged number
        // may be past the multiple of logFrequency that triggered the message.
        if ((counter.incrementAndGet() % logFrequency) == 0) {
            logger.debug("Cache {}: Calls/Unique = {}/{}", name, counter.get(), map.size());
        }
    }
}
