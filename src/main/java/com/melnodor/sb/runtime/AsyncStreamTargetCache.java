/*
 * Keeps a list of StreamTargets for each port index, and binds each target to the thread that owns
 * it. A target is handed out again only after its owner thread has died, and the caller then
 * becomes its new owner. getOrCreate first asks for such a reusable target and otherwise calls the
 * factory and registers the result under the current thread. Each port's list is guarded by its
 * own monitor.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Caches StreamTargets per port. Each cached StreamTarget is bound to the thread using it and
 * becomes available for reuse once that thread is no longer alive.
 */
class AsyncStreamTargetCache {

    private final int numPorts;
    private final List<PortTargetCache> portTargetCaches;

    /**
     * One cache is built for every port up front; valid port numbers run from 0 to numPorts minus
     * 1 and are checked only by asserts.
     */
    AsyncStreamTargetCache(int numPorts) {
        this.numPorts = numPorts;
        this.portTargetCaches = new ArrayList<>(this.numPorts);
        for (int i = 0; i < this.numPorts; i++) {
            this.portTargetCaches.add(i, new PortTargetCache());
        }
    }

    private void addStreamTarget(int portNum, StreamTarget streamTarget) {
        assert portNum < this.numPorts;
        this.portTargetCaches.get(portNum).addStreamTarget(streamTarget);
    }

    Optional<StreamTarget> getAvailableStreamTarget(int portNum) {
        assert portNum < this.numPorts;
        return this.portTargetCaches.get(portNum).getAvailableStreamTarget();
    }

    /**
     * While a thread stays alive its own targets are not available, so a second call from the same
     * thread on the same port creates and registers a second target.
     */
    StreamTarget getOrCreate(int portNum, Supplier<StreamTarget> factory) {
        assert portNum < this.numPorts;
        Optional<StreamTarget> cachedTarget = getAvailableStreamTarget(portNum);
        StreamTarget ret;
        if (cachedTarget.isPresent()) {
            ret = cachedTarget.get();
        } else {
            ret = factory.get();
            addStreamTarget(portNum, ret);
        }
        return ret;
    }

    Path getTargetPath(int portNum) {
        assert portNum < this.numPorts;
        return this.portTargetCaches.get(portNum).getTargetPath();
    }

    Optional<Thread> getOwner(int portNum, StreamTarget streamTarget) {
        assert portNum < this.numPorts;
        return this.portTargetCaches.get(portNum).getOwner(streamTarget);
    }

    int numberOfInstances(int portNum) {
        assert portNum < this.numPorts;
        return this.portTargetCaches.get(portNum).numberOfInstances();
    }

    int numberOfAvailableInstances(int portNum) {
        assert portNum < this.numPorts;
        return this.portTargetCaches.get(portNum).numberOfAvailableInstances();
    }

    private static class PortTargetCache {
        final List<ThreadBinding> targetsForPort = new ArrayList<>();
        Path targetPath = null;

        /**
         * The first target added fixes the port's path; any later target with a different path is
         * rejected with IllegalArgumentException.
         */
        synchronized void addStreamTarget(StreamTarget streamTarget) {
            if (this.targetsForPort.size() == 0) {
                this.targetPath = streamTarget.getPath();
            } else {
                assert this.targetPath != null;
                if (!streamTarget.getPath().equals(this.targetPath)) {
                    throw new IllegalArgumentException("StreamTarget path " + streamTarget.getPath().toString()
                            + " does not match the path " + this.targetPath);
                }
            }
            this.targetsForPort.add(new ThreadBinding(streamTarget, Thread.currentThread()));
        }

        /**
         * Returns the earliest added target whose owner is dead. Ownership moves to the caller
         * inside the lock, so two threads cannot claim the same target.
         */
        synchronized Optional<StreamTarget> getAvailableStreamTarget() {
            for (ThreadBinding threadBinding : this.targetsForPort) {
                if (!threadBinding.owner.isAlive()) {
                    threadBinding.owner = Thread.currentThread();
                    return Optional.of(threadBinding.streamTarget);
                }
            }
            return Optional.empty();
        }

        synchronized Path getTargetPath() {
            return this.targetPath;
        }

        synchronized Optional<Thread> getOwner(StreamTarget streamTarget) {
            for (ThreadBinding threadBinding : this.targetsForPort) {
                // Matches by reference identity, not equals.
                if (threadBinding.streamTarget == streamTarget) {
                    return Optional.of(threadBinding.owner);
                }
            }
            return Optional.empty();
        }

        synchronized int numberOfInstances() {
            return this.targetsForPort.size();
        }

        /**
         * Counts targets with dead owners at the moment of the call; the number can change as soon
         * as the lock is released.
         */
        synchronized int numberOfAvailableInstances() {
            int count = 0;
            for (ThreadBinding threadBinding : this.targetsForPort) {
                if (!threadBinding.owner.isAlive()) {
                    count++;
                }
            }
            return count;
        }
    }

    private static class ThreadBinding {
        private final StreamTarget streamTarget;
        /**
         * Mutable because ownership is handed over on reuse; it is read and written only under the
         * port cache's lock.
         */
        private Thread owner;

        private ThreadBinding(StreamTarget streamTarget, Thread initialOwner) {
            this.streamTarget = streamTarget;
            this.owner = initialOwner;
        }
    }
}
