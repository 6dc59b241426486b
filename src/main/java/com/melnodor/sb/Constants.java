/*
 * Groups enums whose constants each carry a fixed int code, read through toInt, for exchange
 * between the server and its clients.
 */
package com.melnodor.sb;

/**
 * Constants shared by the server and its clients.
 */
public final class Constants {

    private Constants() {
    }

    /** Whether this node leads its cluster. */
    public enum LeadershipStatus {
        NON_LEADER(0),
        LEADER(1);

        private final int code;

        private LeadershipStatus(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

    }

    /** The states of a container, as reported on the control stream. */
    public enum ContainerState {
        /**
         * These codes run 1 to 4 in declaration order, while the leadership codes start at 0.
         */
        STARTING(1),
        START(2),
        STOPPING(3),
        STOPPED(4);

        private final int code;

        private ContainerState(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }
    }
}
