/*
 * Merges several input ports into one ordered output per group. add queues each tuple with its
 * order value under its group and port, then keeps taking the least head among the group's ports
 * for as long as every port has one. A tuple leaves only once every port shows a value at least as
 * high, so a group's output is ordered whenever each port's input is.
 */
package com.melnodor.sb.operators.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tuples a merge operator holds: per group, a queue for each input port. A tuple is passed on
 * once every port of its group has one waiting, the one of the lowest value of the order field
 * first (of equal values, that of the lowest port); a tuple whose order value is null passes at once.
 */
public class MergeBuffer {

    private final int ports;
    /**
     * Per group, one FIFO of {order value, tuple} pairs per port; a group is created on its first
     * ordered tuple and is never removed.
     */
    private final Map<Object, ArrayDeque<Object[]>[]> groups = new HashMap<Object, ArrayDeque<Object[]>[]>();

    /**
     * @param ports the number of input ports
     */
    public MergeBuffer(int ports) {
        this.ports = ports;
    }

    /**
     * Adds the tuple of the port to its group.
     *
     * @param group the tuple's group (its values of the group fields), null for the one group
     * @param order the tuple's value of the order field
     * @return the tuples to pass on, in order
     */
    @SuppressWarnings("unchecked")
    public List<Object> add(int port, Object group, Object order, Object tuple) {
        if (order == null) {
            // A null order value skips the queues entirely and releases nothing else.
            return Collections.singletonList(tuple);
        }
        ArrayDeque<Object[]>[] queues = groups.get(group);
        if (queues == null) {
            queues = new ArrayDeque[ports];
            for (int i = 0; i < ports; i++) {
                queues[i] = new ArrayDeque<Object[]>();
            }
            groups.put(group, queues);
        }
        // Example with two ports: port 0 gets 5 and is held because port 1 is empty; port 1 gets
        // 3, so 3 passes and port 1 empties; port 1 then gets 7, so 5 passes.
        queues[port].add(new Object[] { order, tuple });
        List<Object> out = new ArrayList<Object>();
        while (true) {
            int least = -1;
            for (int i = 0; i < ports; i++) {
                if (queues[i].isEmpty()) {
                    // Any empty port stops the release, since its next tuple could be lower than
                    // every head.
                    return out;
                }
                // Order values must be Comparable with one another; the strict < keeps the lower
                // port on ties.
                if (least < 0 || ((Comparable<Object>) queues[i].peek()[0]).compareTo(queues[least].peek()[0]) < 0) {
                    least = i;
                }
            }
            out.add(queues[least].poll()[1]);
        }
    }
}
