/*
 * Static, stateless helpers that turn raw administrative command results into usable values.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the results of administrative XML-RPC commands.
 */
public final class XmlRpcAdmin {
    private XmlRpcAdmin() {
    }

    /**
     * Splits the list-connections result, one connection per line, into one string per
     * connection; blank lines are dropped.
     * @throws StreamBaseException if there is no result
     */
    public static String[] processListConnections(String result) throws StreamBaseException {
        if (result == null) {
            throw new StreamBaseException("no list-connections result");
        }
        List<String> ret = new ArrayList<>();
        // Both \n and \r\n endings split; lines stay untrimmed, so a, an empty line and '  b' give
        // two entries, a and '  b', and an empty result gives an empty array.
        for (String line : result.split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                ret.add(line);
            }
        }
        return ret.toArray(new String[0]);
    }
}
