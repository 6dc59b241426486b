package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles compilation and caching of generated artifacts.
 */
@SkipForCodeGenComments
public class BinDirManager {
    private static final Logger _LOGGER = LoggerFactory.getLogger(BinDirManager.class);
    /**
     * The trailing slash lets this one value serve as both the jar entry prefix and the
     * sub-directory name. Jar entry names always use '/'.
     */
    private static final String CACHE_SUB_DIR = "cached-bin-dir/";
    private static final BinDirManager _MANAGER;
    static {
        // Eager creation means the constructor's cache directory setup runs during class
        // initialization. An IOException there surfaces as a RuntimeException from that
        // initialization.
        _MANAGER = new BinDirManager();
    }

    /**
     * If this is true for a particular thread, all compilations occur in the
     * submitting thread instead of going through the {@link ExecutorService}.
     */
    private static final ThreadLocal<Boolean> COMPILE_IN_CALLING_THREAD = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * If this is true for a particular thread, before submitting a new
     * compilation it waits until no more than the available processors * 2
     * compilation tasks are unfinished.
     */
    private static final ThreadLocal<Boolean> THROTTLE_ASYNC_COMPILATION_SUBMISSIONS;
    static {
        THROTTLE_ASYNC_COMPILATION_SUBMISSIONS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    }

    /**
     * Unbounded executor: every submitted compilation is handed directly to a
     * (possibly new) thread, idle threads expire after 10 seconds.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0,
        Integer.MAX_VALUE,
        10L,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new ThreadFactoryImpl());

    /**
     * The current cacheDir is kept on this loader's class path, so saved compilation results can
     * be loaded from it.
     */
    private final JarClassLoader classLoader =
            new JarClassLoader(getClass().getClassLoader(), "Binary Directory Manager");
    /**
     * Guarded by synchronizing on the map itself. Insertion order matters: throttling waits on the
     * oldest unfinished compilations first.
     */
    private final Map<File, Future<?>> startedCompilations = new LinkedHashMap<>();
    /**
     * One lock per builder hash. Entries are only ever added, never removed.
     */
    private final Map<String, Lock> lockPool = new ConcurrentHashMap<>();

    private File cacheDir;

    public static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    private BinDirManager() {
        try {
            // An unset or empty property gives a temporary cache directory that is deleted at
            // shutdown.
            updateCacheDir(Util.getSystemProperty("streambase.codegen.cachedir"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static BinDirManager getManager() {
        return _MANAGER;
    }

    /**
     * Set the per-thread value for {@link #COMPILE_IN_CALLING_THREAD}. Do not
     * do this unless you have a really good reason and know what you're doing.
     */
    public static void setCompileInCallingThread() {
        COMPILE_IN_CALLING_THREAD.set(Boolean.TRUE);
    }

    /**
     * Set whether the manager should throttle the number of concurrent tasks.
     *
     * @param throttle True means throttle, so don't submit more threads than
     * {@link #AVAILABLE_PROCESSORS}{@code * 2}, false means submit as many threads as
     * the client wants.
     */
    public static void setThrottleAsyncCompilationSubmissions(boolean throttle) {
        // The assertion expects calls to alternate between true and false on a thread. Setting the
        // same value twice in a row trips it when assertions are enabled.
        assert THROTTLE_ASYNC_COMPILATION_SUBMISSIONS.get() == !throttle : THROTTLE_ASYNC_COMPILATION_SUBMISSIONS
                .get();
        THROTTLE_ASYNC_COMPILATION_SUBMISSIONS.set(throttle);
    }

    /**
     * Catch JVM shutdowns to clear out any temp files we may have generated
     */
    private static void installShutdownHook(final File dir) {
        assert dir != null;

        Thread shutdownHook = new Thread() {
            @Override
            public void run() {
                Util.removeAll(dir);
            }
        };

        // One hook is registered per temporary directory created. Each hook deletes only its own
        // directory.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Completely clear out the cache. WARNING: This might be a pretty evil
     * thing to do. Whoever calls this is responsible for ensuring it works.
     * If anything is compiling, wait for it to finish before clearing.
     *
     * @return false if any attempt to delete a top-level directory inside the
     * cacheDir failed
     */
    public boolean clear() throws IOException {
        // If any compilation failed, this throws before anything is deleted.
        finishAllCompilations();
        boolean allOk = true;
        synchronized (startedCompilations) {
            // Jars are closed before their files are deleted.
            classLoader.closeAll(true);
            for (File f : cacheDir.listFiles()) {
                allOk &= Util.deleteDir(f);
            }
            // Tag files are gone, so forgetting the futures lets the same hashes be compiled
            // again.
            startedCompilations.clear();
            classLoader.addToClassPath(cacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
        return allOk;
    }

    /**
     * Enqueue a new compilation task, if the relevant builder has not already
     * been compiled. Builders are identified by their hash.
     *
     * @return the builder's generator
     */
    public <T> T submitArtifactCompilation(ArtifactBuilder<T> builder) {
        // Builders with equal hashes map to the same tag file and share one compilation.
        File builderTag = getFileForBuilder(builder);
        InThreadCompilationFuture inThreadCompilationFuture = null;
        if (THROTTLE_ASYNC_COMPILATION_SUBMISSIONS.get()) {
            assert !COMPILE_IN_CALLING_THREAD.get();

            List<Future<?>> futures = Collections.emptyList();
            final int maxUnfinishedCompilations = (AVAILABLE_PROCESSORS * 2);
            int i = 0;
            synchronized (startedCompilations) {
                // The throttle is skipped when this builder is already registered, since no new
                // task would be started.
                if (startedCompilations.get(builderTag) == null) {
                    assert startedCompilations instanceof LinkedHashMap;
                    // Unfinished futures are copied under the lock, but waiting happens outside it
                    // so other threads can keep submitting.
                    futures = startedCompilations.values().stream().filter((f) -> {
                        return !f.isDone();
                    }).collect(Collectors.toList());
                }
            }

            // Waits on the oldest surplus only. For example, with 4 processors the limit is 8;
            // with 11 unfinished, the first 3 are forced.
            for (; i < futures.size() - maxUnfinishedCompilations; i++) {
                Util.force(futures.get(i));
            }
        }

        // The check and the put share one lock, so at most one future ever exists per tag.
        synchronized (startedCompilations) {
            Future<?> f = startedCompilations.get(builderTag);
            if (f == null) {
                _LOGGER.trace("Submitting {}{}", builder.getClass().getName(), builder.getHash());
                if (COMPILE_IN_CALLING_THREAD.get()) {
                    // The placeholder is registered before compiling, so concurrent submitters and
                    // finishAllCompilations wait on it. The compile itself runs after the lock is
                    // released.
                    inThreadCompilationFuture = new InThreadCompilationFuture();
                    f = inThreadCompilationFuture;
                } else {
                    f = executor.submit(new CompilationTask(builder));
                }

                startedCompilations.put(builderTag, f);
            }
            // Also set when the future already existed, so every builder with this hash gets the
            // shared promise.
            builder.setBuildPromise(f);
        }

        if (inThreadCompilationFuture != null) {
            try {
                new CompilationTask(builder).run();
            } finally {
                inThreadCompilationFuture.complete();
            }
        }
        return builder.getGenerator();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public JarClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Load up already stored stuff from a directory
     */
    public void loadFromDir(File dir) throws IOException {
        File remoteCache = new File(dir, CACHE_SUB_DIR);
        if (remoteCache.exists()) {
            Util.copyDirectory(remoteCache, cacheDir);
        }
    }

    /**
     * Load up already stored stuff from a saved jar
     */
    public void loadFromJar(File file) throws IOException {
        JarFile jf = new JarFile(file);
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().startsWith(CACHE_SUB_DIR)) {
                    String name = entry.getName().substring(CACHE_SUB_DIR.length());
                    InputStream in = jf.getInputStream(entry);
                    addStreamToCache(in, name);
                }
            }
        } finally {
            Util.close(jf);
        }
    }

    public void loadJarOrDirectoryForContainer(File jarOrDirectory) throws ContainerException {
        try {
            if (jarOrDirectory.isDirectory()) {
                loadFromDir(jarOrDirectory);
            } else {
                loadFromJar(jarOrDirectory);
            }
        } catch (IOException e) {
            throw new ContainerException("Unable to load shared classes", e);
        }
    }

    /**
     * Save the caches files to a jar.
     */
    public void saveIntoJar(JarOutputStream jarOut) throws IOException {
        finishAllCompilations();
        List<File> files = Util.recursiveListFiles(cacheDir, new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile();
            }
        });
        // The +1 skips the separator after the directory. For example, "/tmp/c" has length 6, so
        // sub is 7 and "/tmp/c/a/B.class" becomes "a/B.class".
        int sub = cacheDir.getAbsolutePath().length() + 1;
        for (File f : files) {
            InputStream inFile = new BufferedInputStream(new FileInputStream(f));
            String path = f.getAbsolutePath();
            assert path.startsWith(cacheDir.getAbsolutePath());
            String filePath = path.substring(sub).replace(File.separatorChar, '/');
            jarOut.putNextEntry(new JarEntry(CACHE_SUB_DIR + filePath));
            Util.drainStream(inFile, jarOut);
        }
    }

    /**
     * Switch the cache directory. An empty value creates a temporary directory
     * that is removed at JVM shutdown. If the new directory cannot be created,
     * the old one is kept.
     */
    public void updateCacheDir(String newCacheDirString) throws IOException {
        // In-flight compilations finish writing into the current directory before it is switched.
        finishAllCompilations();

        File oldCacheDir = cacheDir;
        File newCacheDir;

        if (Util.isEmpty(newCacheDirString)) {
            newCacheDir = Util.createTempDirectory(".sb-bindir-XXXXXX");
            installShutdownHook(newCacheDir);
        } else {
            newCacheDir = new File(Util.unquote(newCacheDirString));
        }

        // Reselecting the same directory is a no-op. A freshly created temporary directory never
        // equals the old one.
        if (newCacheDir.equals(oldCacheDir)) {
            return;
        }

        if (oldCacheDir != null) {
            classLoader.removeFromClassPath(oldCacheDir);
        }
        try {
            _LOGGER.debug("Installing BinDirManager at " + newCacheDir.getAbsolutePath());
            // Assigned before mkdirs so the failure branch can restore the previous value.
            cacheDir = newCacheDir;
            Util.mkdirs(cacheDir);
            if (!cacheDir.isDirectory()) {
                throw new Util.MkdirFailedException(MessageFormat.format("{0} is not a directory", cacheDir.getAbsolutePath()));
            }
            classLoader.addToClassPath(cacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
        } catch (Util.MkdirFailedException mfe) {
            cacheDir = oldCacheDir;
            if (oldCacheDir != null) {
                classLoader.addToClassPath(oldCacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
            }
            throw new IOException(mfe.getMessage());
        } catch (IOException e) {
            // Only mkdir failures are reported as checked IOExceptions. Any other IOException
            // becomes unchecked.
            throw new RuntimeException(e);
        }
    }

    private void addStreamToCache(InputStream stream, String name) throws IOException {
        File outFile = new File(cacheDir, name);
        // Rejects names whose canonical path leaves cacheDir, for example "../x".
        if (!outFile.getCanonicalFile().toPath().startsWith(cacheDir.getCanonicalFile().toPath())) {
            throw new IOException(MessageFormat.format("Entry {0} is outside of {1}", name, cacheDir.getAbsolutePath()));
        }
        // A file already in the cache is kept. The first copy of a name wins.
        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            Util.drainStream(stream, outFile);
        }
    }

    /**
     * Finish all compilations, and clear exceptions that might come as a result
     * of failed compilations, making it possible to start subsequent
     * compilations.
     */
    void finishAllCompilationsAndClearErrors() {
        try {
            finishAllCompilations();
        } catch (RuntimeException re) {
            _LOGGER.warn("Failed compilation", re);
        }
        synchronized (startedCompilations) {
            Set<File> failures = new HashSet<>();
            // Each future is forced again to find failures. Removing a failed tag lets a later
            // submission of that hash start a new compilation.
            startedCompilations.forEach((file, future) -> {
                try {
                    Util.force(future);
                } catch (RuntimeException re) {
                    failures.add(file);
                }
            });
            failures.forEach(startedCompilations::remove);
        }
    }

    /**
     * Finish all compilations. This loops even after having finished
     * some startedCompilations in order to ensure that no new compilations are
     * subsequently enqueued while the ones started are finished.
     *
     * @throws RuntimeException if any compiles fail; the first exception
     * caught from a future is re-thrown.
     */
    public void finishAllCompilations() {
        // Keep iterating after the last compilation to avoid the need to lock
        // during the compilations
        Set<Future<?>> started = new HashSet<>();
        Set<Future<?>> previous = new HashSet<>();
        RuntimeException ex = null;
        while (true) {
            // Futures are forced without holding the lock, so compilations submitted meanwhile
            // appear in the next snapshot. The loop ends once a snapshot holds nothing not already
            // seen.
            previous.addAll(started);
            started.clear();
            synchronized (startedCompilations) {
                started.addAll(startedCompilations.values());
            }
            if (previous.containsAll(started)) {
                // We finished at least one pass through the loop with no new additions
                break;
            }
            try {
                started.forEach(f -> Util.force(f));
            } catch (RuntimeException e) {
                // Only the first failure is kept, and it is rethrown after the loop ends.
                if (ex == null) {
                    ex = e;
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    private File getFileForBuilder(ArtifactBuilder<?> builder) {
        String key = builder.getHash();
        // The tag file "<hash>.key" exists only after this builder's results were saved to
        // cacheDir.
        return new File(cacheDir, key + ".key");
    }

    @SkipForCodeGenComments
    public CGCompilationResults compileImmediately(ClassLoader classLoader, ArtifactBuilder<?> builder, boolean save)
            throws CompilationException, StreamBaseException, IOException {
        File builderTag = getFileForBuilder(builder);
        Lock lock = null;
        // Creating the lock under the pool's monitor ensures all threads compiling one hash get
        // the same lock object.
        synchronized (this.lockPool) {
            lock = this.lockPool.get(builder.getHash());
            if (lock == null) {
                this.lockPool.put(builder.getHash(), lock = new ReentrantLock());
            }
        }

        // Synchronizing on the lock object's monitor serializes compilations of the same hash, so
        // only the first one compiles.
        synchronized (lock) {
            if (!builderTag.exists()) {
                if (builderTag.exists()) {
                    return null;
                }
                TopClassDecl toCompile = builder.buildArtifact();
                // A pre-generated artifact needs no compilation, and no tag file is written for
                // it.
                if (toCompile == TopClassDecl.PRE_GENNED) {
                    return null;
                }
                CompilationUnit cu = new CompilationUnit(toCompile);
                CGCompilationResults results = cu.compile(classLoader);
                if (save) {
                    results.saveToDir(cacheDir);
                    // The tag is created only after the results are saved, so its existence
                    // implies the classes are on disk.
                    builderTag.createNewFile();
                }
                return results;
            }
        }
        // Null means the artifact was already compiled and saved.
        return null;

    }

    private static final class ThreadFactoryImpl implements ThreadFactory {
        /**
         * We don't actually worry how many of these there are, just put a
         * counter in to uniquely identify each thread.
         */
        private int counter = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Daemon threads keep idle or running compilations from blocking JVM exit.
            thread.setDaemon(true);
            thread.setName("Parallel compilation number " + counter++);
            return thread;
        }
    }

    /**
     * Implement a "Future" that just blocks until the result is completed.
     */
    private static class InThreadCompilationFuture implements Future<Object> {
        private final Lock signalLock = new ReentrantLock();
        private final Condition doneCondition = signalLock.newCondition();
        private AtomicBoolean done = new AtomicBoolean(false);

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is unsupported, and the timed get below is unsupported too.
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.get();
        }

        void complete() {
            assert !done.get();

            try {
                signalLock.lock();
                done.set(true);
                doneCondition.signalAll();
            } finally {
                signalLock.unlock();
            }
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            // Fast path that avoids taking the lock once compilation is complete.
            if (this.done.get()) {
                // The returned value carries no result. Callers only use it to wait.
                return this;
            }
            try {
                signalLock.lock();
                if (this.done.get()) {
                    // just in case we managed to complete between checking the
                    // atomic bool and taking the lock
                    return this;
                }

                doneCondition.await();
                assert done.get();
                return this;
            } finally {
                signalLock.unlock();
            }
        }

        @Override
        public Object get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            throw new UnsupportedOperationException("Not supported");
        }
    }

    private class CompilationTask implements Runnable {
        private final ArtifactBuilder<?> builder;

        public CompilationTask(ArtifactBuilder<?> builder) {
            this.builder = builder;
        }

        @Override
        public void run() {
            try {
                // Always saves, so a successful task leaves the tag file behind.
                compileImmediately(classLoader, this.builder, true);
            } catch (StreamBaseException | IOException e) {
                _LOGGER.warn("CompilationTask error: " + this.builder.getClass().getName(), e);
                // Rethrow unchecked so the failure surfaces through the future.
                throw new RuntimeException(e);
            }

        }

    }
}
