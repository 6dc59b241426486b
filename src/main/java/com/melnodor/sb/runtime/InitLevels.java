/*
 * Declares the four set-up steps a running module implements, and an enum that orders them and
 * calls them. Blocks lists the levels in run order and gives each the name of its method. Its run
 * method dispatches to that method, so callers can loop over Blocks.values() without a switch of
 * their own.
 */
package com.melnodor.sb.runtime;

/**
 * The levels of initialization of a running module and its operators. Generated code puts each
 * piece of set-up into the method of its level; the main module runs each level over the whole
 * module tree (every module, then its registered operators) before the next level starts, in the
 * order of {@link Blocks}.
 */
public interface InitLevels {

    /** The levels, in the order they run. */
    enum Blocks {
        /** creating the modules that the module references */
        MODULES("initImplModules"),
        /** registering streams, operators, tables and queues */
        METADATA("initImplMetaData"),
        /** connecting streams to the modules and targets */
        STREAMS("initImplStreams"),
        /** creating and initializing operators and queues */
        OPERATORS("initImplOperators");

        private final String initMethod;

        Blocks(String initMethod) {
            this.initMethod = initMethod;
        }

        /**
         * @return the name of the method of the level
         */
        public String getInitMethod() {
            // The name must match the method that run calls for the same level; for example,
            // METADATA gives initImplMetaData.
            return initMethod;
        }

        /** Runs the level's method on target. */
        public void run(InitLevels target) throws Exception {
            // Exceptions from the level's method pass through unchanged. A constant added without
            // a case here ends in the AssertionError.
            switch (this) {
            case MODULES:
                target.initImplModules();
                break;
            case METADATA:
                target.initImplMetaData();
                break;
            case STREAMS:
                target.initImplStreams();
                break;
            case OPERATORS:
                target.initImplOperators();
                break;
            default:
                throw new AssertionError(this);
            }
        }
    }

    void initImplModules() throws Exception;

    void initImplMetaData() throws Exception;

    void initImplStreams() throws Exception;

    void initImplOperators() throws Exception;
}
