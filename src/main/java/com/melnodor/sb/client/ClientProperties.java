/*
 * Holds process-wide client settings as constants fixed at class initialization, so setting the
 * properties later has no effect.
 */
package com.melnodor.sb.client;

/**
 * Settings of client connections and of client-visible logging, read once from system
 * properties.
 */
public final class ClientProperties {
    private ClientProperties() {
    }

    /** Whether connections disable Nagle's algorithm; property streambase.tcp-nodelay, default true. */
    public static final boolean TCP_NODELAY =
            Boolean.parseBoolean(System.getProperty("streambase.tcp-nodelay", "true"));

    /** Logging settings. */
    public static final class Logging {
        private Logging() {
        }

        /**
         * Level at which the parameters of each Java operator are logged at init, as the ordinal
         * of {@link com.melnodor.sb.operator.Operator.LogLevel}: 0 off (the default), 1 error,
         * 2 warn, 3 notice. Property streambase.log.dump-operator-parameters.
         */
        public static final int DUMP_OPERATOR_PARAMETERS_LOG_LEVEL =
                Integer.getInteger("streambase.log.dump-operator-parameters", 0);
    }
}
