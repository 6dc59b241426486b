/*
 * Pairs a FROM stream with the windows declared over it. A missing list is normalised to an empty
 * one, so getWindows never returns null.
 */
package com.melnodor.sb.streamsql;

import java.util.Collections;
import java.util.List;

/**
 * A stream in a FROM clause with the windows declared over it ({@code FROM s [w1, w2]}); a stream
 * without windows has none.
 */
public class SSQLWinSourceDecl {

    public final SSQLStream stream;
    private final List<SSQLCreateWindow> windows;

    /**
     * This constructor always starts with no windows.
     */
    public SSQLWinSourceDecl(SSQLStream stream, SSQLApplication app) {
        this.stream = stream;
        this.windows = Collections.emptyList();
    }

    public SSQLWinSourceDecl(SSQLStream stream, List<SSQLCreateWindow> windows) {
        this.stream = stream;
        // A null list becomes the shared empty list; a given list is stored as passed, not copied.
        this.windows = windows == null ? Collections.<SSQLCreateWindow>emptyList() : windows;
    }

    /**
     * @return the windows, in the order declared; empty if there are none
     */
    public List<SSQLCreateWindow> getWindows() {
        return windows;
    }
}
