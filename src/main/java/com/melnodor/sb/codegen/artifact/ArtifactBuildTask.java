package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.appgen.BinDirManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ArtifactBuildTask} represents an artifact (and all the child artifacts it depends
 * on), each represented by their own {@link ArtifactBuildTask}.
 * 
 */
public class ArtifactBuildTask<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactBuildTask.class);
    private final TaskKey key;
    private final ISBCallable<T> callable;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Set<ArtifactBuildTask<?>> dependencies = new HashSet<>();
    /**
     * Reverse edges: tasks that wait on this one and are notified when it finishes. addDependency
     * keeps this set in step with the other task's dependencies set.
     */
    private final Set<ArtifactBuildTask<?>> dependentTasks = new HashSet<>();
    private final ArtifactTaskManager manager;
    private final Consumer<T> postProcessor;
    private Future<T> future;

    ArtifactBuildTask(final ArtifactTaskManager manager, final TaskKey key,
            final ISBCallable<T> buildCallable, final Consumer<T> postProcessor) {
        assert key != null;
        assert buildCallable != null;
        assert manager != null;
        assert postProcessor != null;
        this.key = key;
        this.callable = buildCallable;
        this.manager = manager;
        this.postProcessor = postProcessor;
    }

    Future<T> getFuture() {
        try {
            lock.readLock().lock();
            // Only valid once launchIfPossible has submitted the task.
            assert future != null;
            return future;
        } finally {
            lock.readLock().unlock();
        }
    }

    public TaskKey getKey() {
        return key;
    }

    /**
     * Indicates that this build task should wait on {@code dependency} to complete before it
     * launches onto the executors.
     */
    void addDependency(final ArtifactBuildTask<?> dependency) {
        // Dependencies are wired only while this check passes; launching happens afterwards.
        manager.assertRunning(false);
        assert dependency != null;
        try {
            // Takes this task's write lock first, then the dependency's, so both sets change
            // together.
            lock.writeLock().lock();
            dependencies.add(dependency);
            try {
                dependency.lock.writeLock().lock();
                dependency.dependentTasks.add(this);
            } finally {
                dependency.lock.writeLock().unlock();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds the artifact represented by this build task and passes the result to the
     * post-processor.
     */
    T buildArtifact() throws Exception {
        // Ensure that we compile in the calling thread
        BinDirManager.setCompileInCallingThread();

        try {
            final T result = callable.call();
            // The post-processor sees only successful results; a thrown exception skips it.
            postProcessor.accept(result);
            return result;
        } finally {
            // Whether that failed or not, this task is done
            manager.getRemainingTaskCount().countDown();
            // And tasks that depend on this one may be able to launch now
            try {
                // Dependents are notified even when this build failed, so they still launch. Each
                // of them takes its own write lock inside onDependencyCompleted.
                lock.readLock().lock();
                for (final ArtifactBuildTask<?> dependentTask : dependentTasks) {
                    dependentTask.onDependencyCompleted(this);
                }
            } finally {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * Removes the completed dependency task from this task's dependencies and launches this
     * build task into the executor if all dependencies have been completed.
     */
    private void onDependencyCompleted(final ArtifactBuildTask<?> task) {
        try {
            lock.writeLock().lock();
            final boolean removed = dependencies.remove(task);
            // A dependency completes once and was registered once (both are sets), so a second
            // removal of the same task indicates a broken graph.
            assert removed;
            // Called while the write lock is held; the reentrant lock lets launchIfPossible take
            // it again.
            launchIfPossible();
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Submits this task to the underlying executor if it has no outstanding dependencies; a
     * no-op otherwise.
     */
    void launchIfPossible() {
        try {
            lock.writeLock().lock();

            // Don't try to launch the task if it has launched already
            if (future != null) {
                return;
            }

            // Submits only when every dependency has reported completion. Together with the future
            // check above, each task is submitted at most once.
            if (dependencies.isEmpty()) {
                future = manager.submit(this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

}
