/*
 * Static bridge in Operator's package that reads and writes its package-private caretaker and
 * state fields; the private constructor prevents instances.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.operator.internal.OperatorCaretaker;

/**
 * Access of the runtime to the parts of an {@link Operator} that are not its public API.
 */
public final class OperatorInternal {
    private OperatorInternal() {
    }

    /** Makes the caretaker the host of the operator. */
    public static void setCaretaker(Operator operator, OperatorCaretaker caretaker) {
        operator.caretaker = caretaker;
    }

    /**
     * @return the life-cycle state: 0 not yet started, 1 started, 2 suspended, 3 shut down
     */
    public static int getState(Operator operator) {
        return operator.state;
    }

    /** Takes a shut down operator back to not yet started, so that it can be started again. */
    public static void clearShutdown(Operator operator) {
        // Only SHUTDOWN is changed; started or suspended operators keep their state.
        if (operator.state == Operator.SHUTDOWN) {
            operator.state = Operator.NOT_YET_STARTED;
        }
    }
}
