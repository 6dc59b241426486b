/*
 * Holds the software version as constants and builds the tools' info line from it. It also lists
 * the client protocol versions, each carrying the string clients send, so that XML-RPC handlers
 * can be registered per protocol version.
 */
package com.melnodor.sb.util;

/**
 * The version of this software, and of the client protocol.
 */
public final class Version {

    /** The version number. */
    public static final String VERSION = "1.0";

    /** A line telling the version, as printed by the tools. */
    public static final String INFO_LINE = "sb version " + VERSION;

    private Version() {
    }

    /** Versions of the client protocol, under which XML-RPC handlers may be registered. */
    public enum VersionEnum {
        V1("1");

        private final String networkVersion;

        /**
         * Each constant fixes its wire string once; V1 is sent and matched as "1".
         */
        VersionEnum(String networkVersion) {
            this.networkVersion = networkVersion;
        }

        /** The version as clients send it. */
        public String getNetworkVersionString() {
            return networkVersion;
        }
    }
}
