/*
 * Matches a pattern template incrementally over tuples from several ports. The constructor parses
 * the prefix-coded template into a Node tree. add records each tuple as an Event and asks matches
 * for the combinations whose newest tuple is that event. holds then checks each combination's
 * Absences against the held events. Matches with an absence open toward later tuples wait in
 * waiting until advance, called by add or expire, moves the time past their bound; nextDeadline
 * tells the inherited timer when that will be.
 */
package com.melnodor.sb.operators.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The matches of a pattern operator's template. Each input port is one stream of the template; a
 * match takes one tuple of some of them, all positioned within the bound of one another. A stream
 * matches any of its tuples; "l THEN r" a match of l and a match of r whose tuples all came after
 * those of l; "l AND r" a match of each, in any order; "l OR r" a match of either (the other's
 * streams have no tuple). "NOT t" beside another pattern p matches when no match of t comes where
 * it stands: after p up to the next match of the THEN it is in ("p THEN NOT t"), before p from the
 * previous one ("NOT t THEN p"), or anywhere around p ("p AND NOT t"); where nothing bounds it,
 * within the bound of p's tuples. Every match is found once, when its last tuple comes; one whose
 * absence reaches past the tuples it has is given back once the time passes the bound.
 */
public class PatternMatcher extends HeldTuples {

    /** The codes of the combinations, in the prefix form of a template; a stream is its port. */
    public static final int THEN = -1, AND = -2, OR = -3, NOT = -4;

    /**
     * A template node: op is a port for a stream or a combination code. ports marks every port
     * under the node, NOT operands included, so matches can skip subtrees that cannot contain a
     * required event.
     */
    private static final class Node {
        final int op;
        final Node left;
        final Node right;
        final boolean[] ports;

        Node(int op, Node left, Node right, int portCount) {
            this.op = op;
            this.left = left;
            this.right = right;
            this.ports = new boolean[portCount];
            if (op >= 0) {
                ports[op] = true;
            }
            for (int i = 0; i < portCount; i++) {
                ports[i] |= left != null && left.ports[i] || right != null && right.ports[i];
            }
        }
    }

    /**
     * seq is the arrival order, used for THEN and for absence bounds; pos is the position the
     * within bound is measured on.
     */
    private static final class Event {
        final int port;
        final Object tuple;
        final double pos;
        final long seq;

        Event(int port, Object tuple, double pos, long seq) {
            this.port = port;
            this.tuple = tuple;
            this.pos = pos;
            this.seq = seq;
        }
    }

    /** A pattern that must not match between two tuples; null for a bound not set by a tuple. */
    private static final class Absence {
        final Node template;
        final Event after;
        final Event before;

        Absence(Node template, Event after, Event before) {
            this.template = template;
            this.after = after;
            this.before = before;
        }
    }

    /**
     * min and max are the lowest and highest positions of the match's tuples; first and last are
     * its earliest and latest by arrival.
     */
    private static final class Match {
        final Event[] events;
        final List<Absence> absences;
        final double min;
        final double max;
        final Event first;
        final Event last;

        Match(Event[] events, List<Absence> absences) {
            this.events = events;
            this.absences = absences;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            Event f = null, l = null;
            for (Event e : events) {
                if (e != null) {
                    lo = Math.min(lo, e.pos);
                    hi = Math.max(hi, e.pos);
                    f = f == null || e.seq < f.seq ? e : f;
                    l = l == null || e.seq > l.seq ? e : l;
                }
            }
            this.min = lo;
            this.max = hi;
            this.first = f;
            this.last = l;
        }

        /**
         * Copies the absence list, so lists shared between matches, such as the empty list of a
         * stream match, are never changed.
         */
        Match with(Absence a) {
            List<Absence> as = new ArrayList<Absence>(absences);
            as.add(a);
            return new Match(events, as);
        }
    }

    private final Node root;
    private final int ports;
    private final double within;
    private final List<Event> events = new ArrayList<Event>();
    private final List<Match> waiting = new ArrayList<Match>();
    /**
     * The highest position or time seen so far; it never moves back.
     */
    private double time = Double.NEGATIVE_INFINITY;
    private long seq;
    /**
     * Index of the next template code read by parse; it advances only while the constructor
     * parses.
     */
    private int parsed;

    /**
     * @param template the template in prefix form: a combination's code, then its operands
     * @param ports the number of input ports
     * @param within how far apart the positions of a match's tuples may be
     */
    public PatternMatcher(int[] template, int ports, double within) {
        this.ports = ports;
        this.within = within;
        this.root = parse(template);
    }

    private Node parse(int[] template) {
        // Reads the template depth first: the prefix THEN 0 NOT 1 gives THEN(0, NOT(1)). A NOT
        // takes one operand, and every other combination takes two.
        int op = template[parsed++];
        if (op >= 0) {
            return new Node(op, null, null, ports);
        }
        Node left = parse(template);
        return new Node(op, left, op == NOT ? null : parse(template), ports);
    }

    /**
     * Adds the tuple of the port, at the position of its time.
     *
     * @param time the tuple's value of the field the bound is on, or the time it came (milliseconds);
     *     a tuple with none is matched with nothing
     * @return the matches to emit, each the tuples by port (null for a port not in the match)
     */
    public List<Object[]> add(int port, Object tuple, Object time) {
        List<Object[]> out = new ArrayList<Object[]>();
        double pos = position(time);
        // A tuple without a position is dropped before advancing, so it neither moves the time nor
        // is held.
        if (Double.isNaN(pos)) {
            return out;
        }
        // Waiting matches whose bound this position has passed are released and emitted before the
        // new tuple is considered.
        advance(pos, out);
        Event e = new Event(port, tuple, pos, seq++);
        events.add(e);
        // Only matches containing e are built. Since e is the newest event, each match is found
        // exactly once, when its last tuple comes.
        for (Match m : matches(root, events, e)) {
            if (waits(m)) {
                waiting.add(m);
            } else if (holds(m)) {
                out.add(tuples(m));
            }
        }
        return out;
    }

    /**
     * @return the matches whose absences the time (milliseconds) has ended
     */
    public List<Object[]> expire(long now) {
        List<Object[]> out = new ArrayList<Object[]>();
        advance(now, out);
        return out;
    }

    private void advance(double now, List<Object[]> out) {
        time = Math.max(time, now);
        for (Iterator<Match> it = waiting.iterator(); it.hasNext();) {
            Match m = it.next();
            // Released once the time exceeds min + within: with within 10 and min 100, any time
            // above 110 means no later tuple can lie in its window, so its absences can be judged
            // from what is held.
            if (m.min + within < time) {
                it.remove();
                if (holds(m)) {
                    out.add(tuples(m));
                }
            }
        }
        // no later match or absence reaches further back than twice the bound
        events.removeIf(ev -> ev.pos < time - 2 * within);
    }

    @Override
    protected long nextDeadline() {
        double at = Double.POSITIVE_INFINITY;
        for (Match m : waiting) {
            // The earliest bound among waiting matches; with none waiting, after gives
            // Long.MAX_VALUE.
            at = Math.min(at, m.min + within);
        }
        return after(at);
    }

    private Object[] tuples(Match m) {
        Object[] ret = new Object[ports];
        for (int i = 0; i < ports; i++) {
            ret[i] = m.events[i] == null ? null : m.events[i].tuple;
        }
        return ret;
    }

    /**
     * @return the matches of the node among the events, within the bound; only those with the
     *     event must, if not null
     */
    private List<Match> matches(Node n, List<Event> evs, Event must) {
        List<Match> ret = new ArrayList<Match>();
        // Prunes subtrees that lack the required event's port; this is also why tuples of a NOT's
        // streams never start a match of the pattern beside it.
        if (must != null && !n.ports[must.port]) {
            return ret;
        }
        if (n.op >= 0) {
            for (Event e : evs) {
                // A stream node matches each of its port's events, or only the required one.
                if (e.port == n.op && (must == null || e == must)) {
                    Event[] es = new Event[ports];
                    es[n.op] = e;
                    ret.add(new Match(es, Collections.<Absence>emptyList()));
                }
            }
        } else if (n.op == OR) {
            ret.addAll(matches(n.left, evs, must));
            ret.addAll(matches(n.right, evs, must));
        } else if (n.right.op == NOT) {
            for (Match m : matches(n.left, evs, must)) {
                ret.add(m.with(new Absence(n.right.left, n.op == THEN ? m.last : null, null)));
            }
        } else if (n.left.op == NOT) {
            // For NOT t THEN p, the absence ends before p's first tuple and its start is left
            // open.
            for (Match m : matches(n.right, evs, must)) {
                ret.add(m.with(new Absence(n.left.left, null, n.op == THEN ? m.first : null)));
            }
        } else {
            boolean then = n.op == THEN;
            // The required event goes to the side holding its port, the left one if both hold it;
            // the other side is matched among all events.
            boolean inLeft = must != null && n.left.ports[must.port];
            List<Match> rights = matches(n.right, evs, inLeft ? null : must);
            for (Match a : matches(n.left, evs, inLeft ? must : null)) {
                for (Match b : rights) {
                    // THEN needs every left tuple to arrive before every right one. Both THEN and
                    // AND need the joined positions to span at most within: with within 10,
                    // positions 100 and 108 join, but 100 and 111 do not.
                    if ((!then || a.last.seq < b.first.seq) && Math.max(a.max, b.max) - Math.min(a.min, b.min) <= within) {
                        ret.add(join(a, b, then));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @return the two matches as one; after THEN, the absences of the first that reach forward end
     *     at the second, those of the second that reach back start after the first
     */
    private Match join(Match a, Match b, boolean then) {
        // Takes each port from either side; where both sides have one, a's event is kept.
        Event[] es = a.events.clone();
        for (int i = 0; i < ports; i++) {
            es[i] = es[i] == null ? b.events[i] : es[i];
        }
        List<Absence> as = new ArrayList<Absence>();
        for (Absence x : a.absences) {
            as.add(then && x.before == null ? new Absence(x.template, x.after, b.first) : x);
        }
        for (Absence x : b.absences) {
            as.add(then && x.after == null ? new Absence(x.template, a.last, x.before) : x);
        }
        return new Match(es, as);
    }

    /**
     * @return whether the match waits for the time to pass its bound: an absence reaches past it
     */
    private static boolean waits(Match m) {
        for (Absence a : m.absences) {
            // An absence with no closing event reaches past the match's tuples, so later tuples
            // could still break it.
            if (a.before == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether no absence of the match is broken by a match among the events held
     */
    private boolean holds(Match m) {
        for (Absence a : m.absences) {
            List<Event> range = new ArrayList<Event>();
            for (Event e : events) {
                // An event falls in the absence when its port is in the template and it lies
                // between the bounds. A set bound compares arrival order. An open side uses
                // positions, from max - within up to min + within, the widest span a tuple sharing
                // the match's window could have.
                if (a.template.ports[e.port] && (a.after != null ? e.seq > a.after.seq : e.pos >= m.max - within)
                        && (a.before != null ? e.seq < a.before.seq : e.pos <= m.min + within)) {
                    range.add(e);
                }
            }
            // The absence is broken if its template matches among those events within the bound;
            // matches runs with no required event here.
            if (!range.isEmpty() && !matches(a.template, range, null).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
