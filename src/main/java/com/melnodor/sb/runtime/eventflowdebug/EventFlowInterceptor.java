/*
 * Gives debuggers one fixed static method to break on for every tuple that passes a debugged
 * stream. The class is never instantiated and holds no state.
 */
package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.Tuple;

/**
 * The place where the event flow debugger stops: generated code calls {@link #intercept} with
 * each tuple that passes a stream while debugging is enabled, and the debugger sets its
 * breakpoints on that call (or on the generated per-module and per-operator intercept methods).
 */
public final class EventFlowInterceptor {

    /**
     * Only the static intercept method is used, so nothing may create an instance.
     */
    private EventFlowInterceptor() {
    }

    /**
     * Called for every tuple on a debugged stream; does nothing itself.
     * @param t the tuple
     * @param tuple the same tuple (the debugger's view of it)
     */
    public static void intercept(Tuple t, Tuple tuple) {
    }
}
