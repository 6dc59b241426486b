/*
 * Holds process-wide flags read from system properties when each nested class is first
 * initialized, so setting a property after that has no effect. System holds the platform check and
 * switches for Java operator sending, and Test holds a switch used to provoke failures.
 */
package com.melnodor.sb.util.internal;

import com.melnodor.sb.util.Util;

/**
 * Internal switches, read once from system properties.
 */
public final class InternalProperties {

    private InternalProperties() {
    }

    /** Switches of the runtime. */
    public static final class System {
        private System() {
        }

        /** Whether the platform is Windows. */
        public static final boolean IS_WINDOWS =
            java.lang.System.getProperty("os.name", "").toLowerCase().startsWith("windows");

        /** Java operators enqueue all their output asynchronously. */
        public static final boolean JAVA_SEND_ALL_ASYNC =
            Util.getBooleanSystemProperty("streambase.java-operator.send-all-async", false);

        /**
         * Java operator threads take the parallel region's lock before sending
         * synchronously, which keeps them from deadlocking with the region.
         */
        public static final boolean JAVA_AVOID_DEADLOCK =
            Util.getBooleanSystemProperty("streambase.java-operator.avoid-deadlock", true);

        /** Warnings about exceptions from Java operators include the stack trace. */
        public static final boolean JAVA_OPERATOR_STACKTRACE_ON_WARN =
            Util.getBooleanSystemProperty("streambase.java-operator.stacktrace-on-warn", false);
    }

    /** Switches for testing. */
    public static final class Test {
        private Test() {
        }

        /** Generated debug interceptors throw, to test the handling of their failures. */
        public static final boolean THROW_EXCEPTIONS_FROM_INTERCEPTORS =
            Util.getBooleanSystemProperty("streambase.test.throw-exceptions-from-interceptors", false);
    }
}
