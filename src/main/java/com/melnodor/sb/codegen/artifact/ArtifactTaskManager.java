/*
 * Collects code-generation build tasks keyed by artifact type and arguments, deduplicates them,
 * and runs them in numbered stages on an optional thread pool. Callers request artifacts through
 * the make...Task methods, which go through addTask, so a repeated request returns the task
 * already in the map. Stage setups registered with addStageSetup add more tasks only when their
 * stage begins, and completion tasks run after the last stage. In runTasks each stage runs its
 * setups, launches every task in the map, waits on a latch sized to the task count, checks every
 * future, then clears the map for the next stage. A synchronous manager has no executor and runs
 * setups and completion tasks at the moment they are added.
 */
package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassTupleFactoryGen;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task manager to create concurrently code artifacts and reuse them appropriately.
 * <p>
 * To create an artifact, run:
 * <ol>
 *   <li>{@link #makeSynchronousManager} or {@link #makeParallelManager} to create the manager (parallel or sequential)</li>
 *   <li>one of the make...Task methods once for each artifact to build; the same artifact can be
 *   requested multiple times from the same manager, it will be deduplicated</li>
 *   <li>{@link #runTasks} to actually launch the computation</li>
 * </ol>
 *
 */
public class ArtifactTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactTaskManager.class);

    /**
     * Guards taskMap, stageSetups, onCompletion and doneTaskCounter. It is reentrant because a
     * factory passed to addTask may itself call addTask while the lock is held, as
     * makeDataClassTupleGenTask does.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Holds only the tasks of the current stage and is cleared after each stage, so deduplication
     * by key works within one stage.
     */
    private final Map<TaskKey, ArtifactBuildTask<?>> taskMap = new HashMap<>();

    /**
     * Setups indexed by stage number; index 0 always exists after a full reset, so stage 0 holds
     * whatever tasks were added directly before runTasks.
     */
    private final List<List<Runnable>> stageSetups = new ArrayList<>();
    private final List<ISBRunnable> onCompletion = new ArrayList<>();

    /**
     * True only between a stage's launch and its reset; adding tasks or setups asserts it is
     * false, and submit asserts it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // null for a synchronous manager
    private final ExecutorService executorService;

    /**
     * Latch for the running stage, sized to the number of tasks in the map; null outside a running
     * stage.
     */
    private CountDownLatch doneTaskCounter;

    private ArtifactTaskManager(Optional<ExecutorService> executorService) {
        this.executorService = executorService.orElse(null);
        // The full reset creates the empty stage-0 list that addStageSetup and the stage loop
        // expect to find.
        resetTaskManager(true);
    }

    /** Returns a manager which actually build the thing sequentially */
    public static ArtifactTaskManager makeSynchronousManager() {
        return new ArtifactTaskManager(Optional.empty());
    }

    /** Returns a manager which creates artifacts by trying to parallelize as much as possible */
    public static ArtifactTaskManager makeParallelManager() {
        // One thread per available processor; the threads are daemons so a pool that is never shut
        // down does not keep the JVM alive, and their names are numbered from 0 in creation order.
        return new ArtifactTaskManager(Optional.of(
                Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                        new ThreadFactory() {
                            private int counter = 0;
                            @Override
                            public Thread newThread(Runnable r) {
                                final Thread thread = new Thread(r);
                                thread.setDaemon(true);
                                thread.setName("Fixed size parallel compilation number " + counter++);
                                return thread;
                            }
                        })));
    }

    <T> Future<T> submit(ArtifactBuildTask<T> task) {
        assert executorService != null;
        assertRunning(true);
        // Valid only while a stage is launched; the executor runs buildArtifact asynchronously,
        // and runStage later collects the outcome through each task's future.
        return executorService.submit(task::buildArtifact);
    }

    void addStageSetup(int stageIndex, Runnable setup) {
        assert stageIndex >= 0 : stageIndex;
        // A synchronous manager has no stages to launch, so the setup runs right away, like a
        // completion task.
        if (executorService == null) {
            setup.run();
            return;
        }
        try {
            lock.lock();
            // Stages must be registered without gaps: the index may be at most the current count,
            // and equal to it only to open the next stage. For example, with lists for stages 0
            // and 1, index 2 creates a new list and index 3 fails the assertion.
            assert stageSetups.size() >= stageIndex : "size=" + stageSetups.size() + ", " + stageIndex;

            assertRunning(false);

            if (stageIndex == stageSetups.size()) {
                stageSetups.add(new ArrayList<>());
            }

            stageSetups.get(stageIndex).add(setup);
        } finally {
            lock.unlock();
        }
    }

    /** Add a completion tasks, which run synchronously once all the parallel compilation is done. */
    public void addCompletionTask(ISBRunnable runnable) throws StreamBaseException {
        // With no executor the task runs at once, and any StreamBaseException it throws goes
        // straight to the caller.
        if (executorService == null) {
            runnable.run();
            return;
        }
        try {
            lock.lock();
            onCompletion.add(runnable);
        } finally {
            lock.unlock();
        }
    }

    /** Gets (or create if necessary) an artifact to build */
    @SuppressWarnings("unchecked")
    <T> ArtifactBuildTask<T> addTask(TaskKey key, Function<TaskKey, ArtifactBuildTask<T>> buildTaskFactory) {
        try {
            lock.lock();

            assertRunning(false);

            // The unchecked cast holds because each ArtifactType is used with only one artifact
            // class by the make...Task methods here. The factory runs only on a miss, so an equal
            // key returns the same task object and its dependencies are not added a second time.
            ArtifactBuildTask<T> previous = (ArtifactBuildTask<T>)taskMap.get(key);
            ArtifactBuildTask<T> task;
            if (previous != null) {
                task = previous;
            } else {
                task = buildTaskFactory.apply(key);
                taskMap.put(key, task);
            }

            return task;
        } finally {
            lock.unlock();
        }
    }

    /** Gets the current pending tasks count */
    CountDownLatch getRemainingTaskCount() {
        return doneTaskCounter;
    }

    /** Runs the current tasks */
    public void runTasks() throws StreamBaseException {
        // A synchronous manager already ran its setups and completion tasks when they were added,
        // so nothing is queued; the assertion checks that no completion task was stored.
        if (executorService == null) {
            try {
                lock.lock();
                assert onCompletion.isEmpty() : onCompletion.size();
            } finally {
                lock.unlock();
            }
            return;
        }

        assertRunning(false);

        try {
            final int nbStage;
            try {
                lock.lock();
                // The count is taken once before the loop, so a stage list opened while the stages
                // are running is not launched by this call.
                nbStage = stageSetups.size();
            } finally {
                lock.unlock();
            }

            for (int stageIndex = 0; stageIndex < nbStage; ++stageIndex) {
                runStage(stageIndex);
            }

            try {
                lock.lock();
                // Completion tasks run on the calling thread, in the order they were added and
                // with the lock held, only after every stage has finished without an exception.
                for (ISBRunnable sbRunnable : onCompletion) {
                    sbRunnable.run();
                }
            } finally {
                lock.unlock();
            }
        } finally {
            // Runs even when a stage throws, emptying tasks, setups and completion tasks so the
            // manager can take a new batch.
            resetTaskManager(true);
        }

        assertRunning(false);

        LOGGER.debug("Completed.");
    }

    private void runStage(int stageIndex) throws StreamBaseException {
        assertRunning(false);

        LOGGER.debug("Setting up stage #{} (nb={}): {} tasks.",
                stageIndex, stageSetups.size() + 1, taskMap.size());
        // Setups run before running is set and outside the lock, because they call make...Task
        // methods that go through addTask and assert the manager is not running.
        stageSetups.get(stageIndex).forEach(Runnable::run);

        LOGGER.debug("Launching stage #{} (nb={}): {} tasks.", stageIndex, stageSetups.size() + 1, taskMap.size());
        try {
            lock.lock();

            assert !running.get();
            running.set(true);
            assert doneTaskCounter == null;
            // One count per task; await below returns once the latch has been counted down that
            // many times. For example, three distinct keys give a latch of 3.
            doneTaskCounter = new CountDownLatch(taskMap.size());

            // Each map value must be a distinct task object, or the latch count would not match
            // the number of tasks.
            assert new HashSet<>(taskMap.values()).size() == taskMap.size();

            for(ArtifactBuildTask<?> task : taskMap.values()) {
                // The launch happens with the lock held, so the map cannot change during the
                // iteration.
                task.launchIfPossible();
            }
        } finally {
            lock.unlock();
        }

        try {
            // An interruption while waiting is rethrown as an unchecked IllegalStateException.
            doneTaskCounter.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }

        // The latch only counts; calling get on each task's future surfaces a failure, wrapped as
        // StreamBaseException, and the first failing task in map order ends the stage.
        for(ArtifactBuildTask<?> task : taskMap.values()) {
            try {
                task.getFuture().get();
            } catch (InterruptedException | ExecutionException e) {
                throw new StreamBaseException(e);
            }
        }

        LOGGER.debug("Done stage #{} (nb={}): {} tasks.", stageIndex, stageSetups.size() + 1, taskMap.size());
        // The partial reset clears the map and the latch but keeps stage setups and completion
        // tasks for the later stages; it asserts that the stage was running.
        resetTaskManager(false);

        assertRunning(false);
    }

    public void shutdown() {
        if (executorService != null) {
            // Already submitted work still runs while new submissions are rejected; a synchronous
            // manager has nothing to shut down.
            executorService.shutdown();
        }
    }

    void assertRunning(boolean shouldBeRunning) {
        final boolean r = running.get();
        // Checked only when assertions are enabled; otherwise this method has no effect.
        assert r == shouldBeRunning : "Running=" + r + ", shouldBe=" + shouldBeRunning;
    }

    /**
     * With fullReset, completion tasks and stage setups are also dropped and the empty stage-0
     * list is recreated. Without it, the call is the between-stage reset and requires a running
     * stage.
     */
    private void resetTaskManager(boolean fullReset) {
        try {
            lock.lock();

            taskMap.clear();
            if (!fullReset) {
                assertRunning(true);
            }

            running.set(false);
            doneTaskCounter = null;

            if (fullReset) {
                onCompletion.clear();
                stageSetups.clear();
                stageSetups.add(new ArrayList<>());
            }
        } finally {
            lock.unlock();
        }
    }

    private <T> ArtifactBuildTask<T> makeTask(TaskKey key, ISBCallable<T> builder, Consumer<T> postProcessor) {
        return new ArtifactBuildTask<>(this, key, builder, postProcessor);
    }

    private <T> ArtifactBuildTask<T> makeTask(TaskKey key, ISBCallable<T> builder) {
        return makeTask(key, builder, res -> {});
    }


    /** Makes a task with a post-process that (latches on the type and) waits until it has been loaded into the JVM */
    private <T> ArtifactBuildTask<T> makeWaitingTask(TaskKey key, ISBCallable<T> builder, Function<T, Type> typeGetter) {
        // After the artifact is built, the post-processor resolves its Type and loads the runtime
        // class; a ClassNotFoundException is rethrown unchecked.
        return new ArtifactBuildTask<T>(this, key, builder, artifact -> {
            final Type type = typeGetter.apply(artifact);
            LOGGER.trace("Loading {}", type);
            try {
                type.getRuntimeClass(null);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            LOGGER.trace("Done loading {}", type);
        });
    }

    public ArtifactBuildTask<DataClassGen> makeSharedDataClassTask(Schema schema) {
        // The key is the type plus the schema, so every request for the same schema within a stage
        // shares one task.
        return addTask(TaskKey.make(ArtifactType.SHARED_DATA_CLASS, schema),
                key -> makeWaitingTask(key, () -> DataClassCache.createSharedDataClass(schema), DataClassGen::getType));
    }

    public ArtifactBuildTask<DataClassTupleGen> makeDataClassTupleGenTask(Schema schema,
                                                                          Schema dataClassGenSchema,
                                                                          Schema dataClassSchema) {
        return addTask(TaskKey.make(ArtifactType.DATA_CLASS_TUPLE_GEN, schema, dataClassGenSchema, dataClassSchema), key -> {
            final ArtifactBuildTask<DataClassTupleGen> task = makeWaitingTask(key, () -> {
                // The builder fetches the shared data class for dataClassGenSchema itself, and the
                // same class is also requested as a separate task through addDependency below.
                final DataClassGen dataClass = DataClassCache.createSharedDataClass(dataClassGenSchema);
                return DataClassTupleGen.createTuple(schema, dataClass, dataClassSchema);
            }, DataClassTupleGen::getType);

            // Called from inside the addTask factory, so it re-enters the lock that the current
            // thread already holds.
            task.addDependency(makeSharedDataClassTask(dataClassGenSchema));
            return task;
        });
    }

    public ArtifactBuildTask<DataClassTupleFactoryGen> makeDataClassFactoryTask(Schema schema, Schema privateSchema) {
        return addTask(TaskKey.make(ArtifactType.DATA_CLASS_TUPLE_FACTORY_GEN, schema, privateSchema), key -> {
            final ArtifactBuildTask<DataClassTupleFactoryGen> task = makeWaitingTask(key, () ->
                    DataClassFactories.getTupleFactoryGen(schema, privateSchema), gen -> gen.getUtilityClass().getType());

            task.addDependency(makeSharedDataClassTask(privateSchema));
            // Depends on the tuple gen built with privateSchema as both its data class schemas.
            task.addDependency(makeDataClassTupleGenTask(schema, privateSchema, privateSchema));
            return task;
        });
    }

    public ArtifactBuildTask<Schema> makeExternalSchemaComputationTask(CaptureManager captureManager,
                                                                       CaptureTransformStrategy strategy,
                                                                       Schema schema) {

        // The key uses the manager's captured schemas rather than the manager itself, so two
        // managers with equal captured schemas share one task for the same strategy and schema.
        return addTask(TaskKey.make(ArtifactType.EXTERNAL_SCHEMA, captureManager.getCapturedSchemas(), strategy, schema),
                key -> makeTask(key, () -> captureManager.getSchemaOfTop(strategy, null, schema)));
    }

    public void makeFullTransformerToInternalTasks(CaptureManager captureManager, CaptureTransformStrategy strategy, Schema schema) {
        makeFullTransformerTasks(ArtifactType.STEP_TRANSFORMER_TO_INTERNAL, captureManager, strategy, schema);
    }

    public void makeFullTransformerFromInternalTasks(CaptureManager captureManager, CaptureTransformStrategy strategy, Schema schema) {
        makeFullTransformerTasks(ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL, captureManager, strategy, schema);
    }

    private void makeFullTransformerTasks(ArtifactType stepTransformerType, CaptureManager captureManager, CaptureTransformStrategy strategy, Schema schema) {
        assert stepTransformerType == ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL ||
                stepTransformerType == ArtifactType.STEP_TRANSFORMER_TO_INTERNAL : stepTransformerType;

        if (strategy == CaptureTransformStrategy.RAW) {
            // No need to generate any transformers in RAW, we can just use the schema as such.
            return;
        }

        // Added directly rather than through a setup, so it lands in stage 0.
        makeExternalSchemaComputationTask(captureManager, strategy, schema);

        // Stage #1.
        addStageSetup(1, () -> {
            // Walks from this capture manager up through its parents, feeding each level's
            // external schema to the next level. Example: if the child maps S0 to S1 and its
            // parent maps S1 to S2, this requests S0, S1, S1 and S2, and the repeated S1 returns
            // the existing task.
            Schema currentSchema = schema;
            for (CaptureManager currentCM = captureManager; currentCM != null; currentCM = currentCM.getParent()) {
                try {
                    final Schema externalSchema = currentCM.findExternalSchema(strategy, currentSchema);
                    makeSharedDataClassTask(currentSchema);
                    makeSharedDataClassTask(externalSchema);

                    currentSchema = externalSchema;
                } catch (SemanticValidationException e) {
                    throw new IllegalStateException(e); // Should not happen.
                }
            }
        });

        // Stage #2.
        addStageSetup(2, () -> {
            // Runs after every stage-1 task has finished. At each level it requests a step
            // transformer for that level's input schema, then advances the schema exactly as stage
            // 1 does, so both walks visit the same schemas.
            Schema currentSchema = schema;
            for (CaptureManager currentCM = captureManager; currentCM != null; currentCM = currentCM.getParent()) {
                try {
                    makeStepTransformerTask(stepTransformerType, currentCM, strategy, currentSchema);

                    currentSchema = currentCM.findExternalSchema(strategy, currentSchema);
                } catch (SemanticValidationException e) {
                    throw new IllegalStateException(e); // Should not happen.
                }
            }
        });
    }

    private ArtifactBuildTask<FieldTransformer> makeStepTransformerTask(ArtifactType stepTransfromerType,
                                                                        CaptureManager captureManager,
                                                                        CaptureTransformStrategy strategy,
                                                                        Schema schema) {
        // The key has the same shape as the external-schema key, with the transformer direction
        // carried by the type.
        final TaskKey key = TaskKey.make(stepTransfromerType, captureManager.getCapturedSchemas(), strategy, schema);
        final ArtifactBuildTask<FieldTransformer> task;
        // The direction decides which capture-manager method builds the transformer; each
        // direction gets its own key type, so the two never share a task.
        if (stepTransfromerType == ArtifactType.STEP_TRANSFORMER_TO_INTERNAL) {
            task = addTask(key, k -> makeTask(k, () -> captureManager.getStepTransformerToInternal(strategy, schema)));
        } else {
            assert stepTransfromerType == ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL : stepTransfromerType;
            task = addTask(key, k -> makeTask(k, () -> captureManager.getStepTransformerFromInternal(strategy, schema)));
        }
        return task;
    }
}
