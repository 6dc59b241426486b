/*
 * Keeps the open gatherings of a gather operator and decides when each one is emitted. add first
 * ends the gatherings that the tuple's position has timed out, then places the tuple in the oldest
 * gathering of its key that still lacks that port, or opens a new one. open gives each key's
 * gatherings in order, and byDeadline orders the timed ones so that expire and nextDeadline reach
 * the earliest first. Both structures hold the same Gathering objects, and its ended flag keeps
 * them consistent.
 */
package com.melnodor.sb.operators.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The open gatherings of a gather operator: tuples of the same key, one from each input port. A
 * gathering is complete, and given back to be emitted, once every port has given it a tuple; a
 * tuple whose port its key's open gatherings all have starts a new one. With a timeout, a gathering
 * also ends, incomplete, once the time passes the position of its first tuple plus the timeout.
 */
public class GatherBuffer extends HeldTuples {

    /**
     * One gathering. tuples holds each port's tuple (null until it comes) and count says how many
     * ports have given one. ended marks it finished, so its stale entry in byDeadline is skipped
     * rather than searched for and removed.
     */
    private static final class Gathering {
        final Object key;
        final Object[] tuples;
        final double deadline;
        /**
         * Breaks ties between equal deadlines, so gatherings with the same deadline end in the
         * order they were opened.
         */
        final long seq;
        int count;
        boolean ended;

        Gathering(Object key, int ports, double deadline, long seq) {
            this.key = key;
            this.tuples = new Object[ports];
            this.deadline = deadline;
            this.seq = seq;
        }
    }

    private final int ports;
    private final double timeout;
    /**
     * Open gatherings per key, oldest first; a key's entry is removed once its last gathering
     * ends.
     */
    private final Map<Object, ArrayDeque<Gathering>> open = new HashMap<Object, ArrayDeque<Gathering>>();
    /**
     * Holds only gatherings with a finite deadline; ended ones stay in until they reach the head
     * and are dropped there.
     */
    private final PriorityQueue<Gathering> byDeadline = new PriorityQueue<Gathering>(11,
            (a, b) -> a.deadline != b.deadline ? Double.compare(a.deadline, b.deadline) : Long.compare(a.seq, b.seq));
    private long seq;

    /**
     * @param ports the number of input ports
     * @param timeout how far past its first tuple's position a gathering ends; negative for never
     */
    public GatherBuffer(int ports, double timeout) {
        this.ports = ports;
        this.timeout = timeout;
    }

    /**
     * Adds the tuple of the port to the oldest open gathering of its key that has none of the port.
     *
     * @param time the tuple's value of the timeout field (null with no timeout)
     * @return the gatherings to emit, each the tuples by port (null for a port that gave none): those
     *     whose timeout the tuple's time passed, then the one it completed
     */
    public List<Object[]> add(int port, Object key, Object tuple, Object time) {
        List<Object[]> out = new ArrayList<Object[]>();
        double pos = position(time);
        // Gatherings the tuple's time has already passed are ended before the tuple is placed, so
        // the tuple never joins one that timed out, and those gatherings come first in the result.
        if (!Double.isNaN(pos)) {
            expire(pos, out);
        }
        ArrayDeque<Gathering> q = open.get(key);
        Gathering g = null;
        if (q != null) {
            // The first gathering lacking this port gets the tuple: with two ports, port 0 at 100
            // and again at 105 open two gatherings, and port 1 at 108 completes the first.
            for (Gathering c : q) {
                if (c.tuples[port] == null) {
                    g = c;
                    break;
                }
            }
        } else {
            open.put(key, q = new ArrayDeque<Gathering>());
        }
        if (g == null) {
            // The deadline is the first tuple's position plus the timeout: a timeout of 10 at
            // position 105 gives 115. With no timeout, or a tuple without a position, the
            // gathering never times out and is kept out of byDeadline.
            g = new Gathering(key, ports, timeout < 0 || Double.isNaN(pos) ? Double.POSITIVE_INFINITY
                    : pos + timeout, seq++);
            q.add(g);
            if (!Double.isInfinite(g.deadline)) {
                byDeadline.add(g);
            }
        }
        g.tuples[port] = tuple;
        // A complete gathering is ended and emitted after any timed-out ones already in out; with
        // one port every tuple completes at once.
        if (++g.count == ports) {
            end(g);
            out.add(g.tuples);
        }
        return out;
    }

    /**
     * @return the gatherings whose timeout the time (milliseconds) passed, oldest deadline first
     */
    public List<Object[]> expire(long now) {
        List<Object[]> out = new ArrayList<Object[]>();
        expire(now, out);
        return out;
    }

    private void expire(double now, List<Object[]> out) {
        // Only a deadline strictly before now ends a gathering: one with deadline 115 is still
        // open at 115 and ends at 116. Ended heads are polled without being emitted a second time.
        while (!byDeadline.isEmpty() && (byDeadline.peek().ended || byDeadline.peek().deadline < now)) {
            Gathering g = byDeadline.poll();
            if (!g.ended) {
                end(g);
                out.add(g.tuples);
            }
        }
    }

    private void end(Gathering g) {
        g.ended = true;
        ArrayDeque<Gathering> q = open.get(g.key);
        q.remove(g);
        // Dropping an emptied key keeps the map from growing with keys that have nothing open.
        if (q.isEmpty()) {
            open.remove(g.key);
        }
    }

    @Override
    protected long nextDeadline() {
        // Ended gatherings at the head are discarded so that the reported deadline belongs to an
        // open one.
        while (!byDeadline.isEmpty() && byDeadline.peek().ended) {
            byDeadline.poll();
        }
        return byDeadline.isEmpty() ? Long.MAX_VALUE : after(byDeadline.peek().deadline);
    }
}
