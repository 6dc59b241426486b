/*
 * Base class of operators written in Java. It keeps a life-cycle state in a volatile int that
 * resumeImpl, suspendImpl and shutdownImpl change and OperatorThread.shouldRun reads. Ports,
 * schemas and output all go through the caretaker that OperatorInternal.setCaretaker installs.
 * Until a caretaker is installed, those calls throw IllegalStateException. The remaining fields
 * are plain settings with defaults: start with app, FLATTEN capture, no tuple reuse and a
 * 10-second state-change wait.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.concurrent.ExecutorService;

/**
 * Base class of the operators written in Java. A subclass has a public no-argument
 * constructor, checks its input schemas and sets its output schemas in {@link #typecheck},
 * prepares in {@link #init}, and handles each input tuple in {@link #processTuple}, sending
 * results with {@link #sendOutput}. The runtime hosts it through an {@link OperatorCaretaker},
 * and moves it from not yet started to started, suspended and shut down.
 */
public abstract class Operator implements LocatedItem {
    /**
     * Package-private so that OperatorInternal can read and reset the state; the numbers are the
     * ones OperatorInternal.getState reports.
     */
    static final int NOT_YET_STARTED = 0;
    static final int STARTED = 1;
    static final int SUSPENDED = 2;
    static final int SHUTDOWN = 3;

    /** Default wait for a state change, in milliseconds. */
    private static final int DEFAULT_STATE_CHANGE_TIMEOUT = 10000;

    /** Levels of the log messages of an operator; OFF logs nothing. */
    public enum LogLevel {
        OFF, ERROR, WARN, INFO, DEBUG
    }

    /** Access of an operator to configuration of the engine. */
    public interface ConfigurationAccessor {
    }

    /** An object shared by the operators of an application, registered under a key. */
    public interface SharedObject {
        /** Where a shared object is in its life. */
        enum State {
            STARTED, SUSPENDED, SHUT_DOWN
        }
    }

    /** Registry of the shared objects of an application. */
    public interface SharedObjectManager {
        /**
         * Throws AlreadyRegisteredException when the key is already in use.
         */
        void registerSharedObject(Object key, SharedObject value) throws AlreadyRegisteredException, StreamBaseException;

        /**
         * @return the object removed, or null
         */
        SharedObject removeSharedObject(Object key);

        /**
         * @return the state of the object of that key, or null if there is none
         */
        SharedObject.State getSharedObjectState(Object key);

        /**
         * @return the object of that key, or null
         */
        SharedObject getSharedObject(Object key);
    }

    /** The running server as seen by an operator; only available at run time. */
    public interface RuntimeEnvironment {
        StreamBaseURI getURI();

        Constants.LeadershipStatus getLeadershipStatus();

        SharedObjectManager getSharedObjectManager();

        /**
         * @return an executor of numThreads threads registered with the server
         */
        ExecutorService createExecutor(int numThreads);

        /** Registers the calling thread, under the name, with the server's thread management. */
        void registerUnmanagedThread(String name);

        /**
         * Counterpart of registerUnmanagedThread; it takes no name, so it is called from the
         * thread that registered itself.
         */
        void unregisterUnmanagedThread();
    }

    /** A thread of an operator; it should end when {@link #shouldRun} becomes false. */
    public class OperatorThread extends Thread {
        /**
         * An inner class, so each thread is created from an operator instance and checks that
         * operator's state.
         */
        public OperatorThread(Runnable runnable, String name) {
            super(runnable, name);
        }

        /**
         * @return true while the operator is started
         */
        public boolean shouldRun() {
            // False when suspended as well as when shut down. Reading the volatile state means a
            // change made on another thread is seen at the next check.
            return state == STARTED;
        }
    }

    /**
     * Null until OperatorInternal.setCaretaker; caretaker() guards every use.
     */
    OperatorCaretaker caretaker;
    /**
     * Volatile because OperatorThreads read it while life-cycle calls and OperatorInternal write
     * it from other threads.
     */
    volatile int state = NOT_YET_STARTED;
    private Path path;
    /**
     * Held as a LocatedItem and asked for its location only when getLocation is called.
     */
    private LocatedItem location;
    private boolean startWithApp = true;
    private CaptureTransformStrategy captureStrategy = CaptureTransformStrategy.FLATTEN;
    private boolean reuseTuple = false;
    private int stateChangeTimeout = DEFAULT_STATE_CHANGE_TIMEOUT;
    /**
     * Null until setPortHints is called, in which case getPortCounts throws.
     */
    private PortCounts portHints;
    private String displayName;
    private String shortDisplayName;

    /**
     * Checks the input schemas and the parameters and sets the output schemas.
     */
    public abstract void typecheck() throws TypecheckException;

    /**
     * Called once after typecheck, before any tuple arrives; output schemas from here on are the
     * runtime ones.
     */
    public void init() throws StreamBaseException {
    }

    /** Handles a tuple arriving on the input port. */
    public abstract void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

    /**
     * @throws TypecheckException if the operator does not have exactly that many input ports
     */
    public final void requireInputPortCount(int count) throws TypecheckException {
        // For example, requireInputPortCount(2) on an operator with one port throws "requires 2
        // input port(s) but has 1". The call needs a caretaker.
        int actual = caretaker().getInputPortCount();
        if (actual != count) {
            throw new TypecheckException(this, Msg.format("Operator {0} requires {1} input port(s) but has {2}",
                    getName(), count, actual));
        }
    }

    public final Schema getInputSchema(int port) {
        return caretaker().getInputSchema(port);
    }

    public final void setOutputSchema(int port, Schema schema) throws TypecheckException {
        // Per OperatorCaretaker, ports are set in order from 0.
        caretaker().setOutputSchema(port, schema);
    }

    public final Schema getRuntimeOutputSchema(int port) {
        // Available only from init on, per OperatorCaretaker.
        return caretaker().getRuntimeOutputSchema(port);
    }

    public final void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        caretaker().sendOutput(port, tuple);
    }

    private OperatorCaretaker caretaker() {
        if (caretaker == null) {
            // The name may be null here when no path is set yet.
            throw new IllegalStateException("operator " + getName() + " is not hosted by a runtime");
        }
        return caretaker;
    }

    /** Declares the numbers of input and output ports the operator has. */
    public final void setPortHints(int inputs, int outputs) {
        // Replaces any earlier hints; the values are not checked.
        portHints = new PortCounts(inputs, outputs);
    }

    /**
     * @return the port numbers declared with setPortHints
     * @throws TypecheckException if none were declared
     */
    public PortCounts getPortCounts() throws TypecheckException {
        if (portHints == null) {
            throw new TypecheckException(this, Msg.format("Operator {0} declares no port counts", getClass().getName()));
        }
        return portHints;
    }

    public final void setPath(Path path) {
        this.path = path;
    }

    public final Path getPath() {
        return path;
    }

    /**
     * @return the last component of the path, or null before a path is set
     */
    public final String getName() {
        // Null before setPath, so messages built from it before then show null.
        return path == null ? null : path.getLastComponent();
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setShortDisplayName(String shortDisplayName) {
        this.shortDisplayName = shortDisplayName;
    }

    @Override
    public Location getLocation() {
        // Falls back to Location.NOWHERE when no item was set.
        return location == null ? Location.NOWHERE : location.getLocation();
    }

    public final void setLocation(LocatedItem location) {
        this.location = location;
    }

    public final void setStartWithApp(boolean startWithApp) {
        this.startWithApp = startWithApp;
    }

    /**
     * @return whether the operator starts when its module starts (otherwise it is started by request)
     */
    public final boolean getStartWithApp() {
        return startWithApp;
    }

    public final CaptureTransformStrategy getCaptureStrategy() {
        return captureStrategy;
    }

    /** How capture fields of the port schemas appear to the operator; FLATTEN unless set. */
    public final void setCaptureStrategy(CaptureTransformStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
    }

    public final boolean getReuseTuple() {
        return reuseTuple;
    }

    /**
     * With reuse on, the tuple given to processTuple is refilled for the next input, so the
     * operator must not keep it.
     */
    public final void setReuseTuple(boolean reuseTuple) {
        this.reuseTuple = reuseTuple;
    }

    /**
     * @return milliseconds to wait for a state change
     */
    public final int getStateChangeTimeout() {
        return stateChangeTimeout;
    }

    public final void setStateChangeTimeout(int stateChangeTimeout) {
        this.stateChangeTimeout = stateChangeTimeout;
    }

    /**
     * @return true if the operator sends its input tuples on unchanged
     */
    public boolean isPassthruOperator() {
        return false;
    }

    /**
     * @return true if the operator may run concurrently unless set otherwise
     */
    public boolean isConcurrentByDefault() {
        return false;
    }

    /**
     * @return true if the operator can keep its data in transactional memory
     */
    public boolean supportsTransactionalMemory() {
        return false;
    }

    /**
     * @return true if input arriving while suspended is dropped rather than processed
     */
    public boolean isDroppingTuples() {
        return false;
    }

    /**
     * @return the number of tuples the operator holds, for statistics
     */
    public int size() {
        return 0;
    }

    /** Another node of the cluster became active. */
    public void remoteNodeActive(String remoteNodeName) {
    }

    /** Another node of the cluster became unavailable. */
    public void remoteNodeUnavailable(String remoteNodeName) {
    }

    /** An availability zone lost its quorum. */
    public void remoteQuorumLost(String availabilityZoneName, String formattedReason) {
    }

    /** A partition became active on this node. */
    public void partitionActive(String partition) {
    }

    /** A partition is no longer active on this node. */
    public void partitionNotActive(String partition) {
    }

    public final boolean hasNotYetStarted() {
        return state == NOT_YET_STARTED;
    }

    public final boolean isSuspended() {
        return state == SUSPENDED;
    }

    public final boolean isShutdown() {
        return state == SHUTDOWN;
    }

    /**
     * Starts or resumes the operator.
     * @param throwException whether resuming a shut down operator throws rather than being ignored
     */
    public void resumeImpl(boolean throwException) throws StreamBaseException {
        // Any state other than SHUTDOWN becomes STARTED, so resuming twice or starting from not
        // yet started is harmless. A shut down operator stays shut down unless
        // OperatorInternal.clearShutdown resets it first.
        if (state == SHUTDOWN) {
            if (throwException) {
                throw new StreamBaseException(Msg.format("Operator {0} is shut down and cannot be resumed", getName()));
            }
            return;
        }
        state = STARTED;
    }

    /**
     * Suspends a started operator.
     * @param throwException whether suspending an operator that is not started throws rather
     *        than being ignored
     */
    public void suspendImpl(boolean throwException) throws StreamBaseException {
        // Trace: SUSPENDED returns quietly even with throwException. NOT_YET_STARTED or SHUTDOWN
        // throws only when throwException is true. Otherwise the state is left unchanged.
        if (state != STARTED) {
            if (throwException && state != SUSPENDED) {
                throw new StreamBaseException(Msg.format("Operator {0} is not started and cannot be suspended", getName()));
            }
            return;
        }
        state = SUSPENDED;
    }

    /** Shuts the operator down; its {@link OperatorThread}s should then end. */
    public void shutdownImpl() {
        // Unconditional from any state, which also makes OperatorThread.shouldRun false.
        state = SHUTDOWN;
    }

    @Override
    public String toString() {
        // For a class com.x.Op with a path, display name "Long" and short name "L", this gives
        // "com.x.Op <path> (L)". Without a display name, the parentheses are left out.
        return getClass().getName() + (path == null ? "" : " " + path)
                + (displayName == null ? "" : " (" + (shortDisplayName == null ? displayName : shortDisplayName) + ")");
    }
}
