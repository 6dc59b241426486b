/*
 * Static helper that turns a protocol version number into text for messages, e.g. 3 gives protocol
 * version 3.
 */
package com.melnodor.sb.client.packet;

/**
 * The client wire protocol and its versions.
 */
public final class Protocol {
    private Protocol() {
    }

    /**
     * @return a readable name of the protocol version, for messages
     */
    public static String idToName(int id) {
        return "protocol version " + id;
    }
}
