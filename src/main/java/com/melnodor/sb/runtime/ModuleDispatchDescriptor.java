/*
 * Records how a box runs and how its ports connect to the outer application. One of three
 * constructors fixes the parallel flag, the multiplicity, the instance count (as a literal
 * expression) and the default key, and these fields stay final afterwards. Callers then add port
 * dispatches and named instances, and each addition is checked for duplicates as it arrives.
 * addInputStreamDispatch derives the kind of an input dispatch from getDefaultDispatchType, and
 * the keyed kinds bind and typecheck their key expression while being constructed. Consumers read
 * the ports back in insertion order and handle each kind through PortDispatchVisitor.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes how a box (an operator or a module reference) runs: in the caller's thread or in a
 * parallel region of its own, as one instance or several, and how the streams and tables of its
 * ports are dispatched between the outer application and the instances.
 */
public class ModuleDispatchDescriptor implements LocatedItem {

    /**
     * How tuples of an outer stream reach the instances of a module.
     */
    public enum DispatchType {
        /** to the one instance */
        SIMPLE,
        /** to every instance */
        BROADCAST,
        /** to the instances in turn */
        ROUND_ROBIN,
        /** to the instance named by the value of an expression */
        NAME,
        /** to the instance numbered by the value of an expression modulo the instance count */
        NUMERICAL
    }

    /**
     * Visits the kinds of port dispatch.
     */
    public interface PortDispatchVisitor<E extends Exception> {
        /**
         * Each concrete port class calls exactly one of these methods from its visit, so a new
         * port kind needs a new method here and an implementation in every class that implements
         * this interface.
         */
        void visitSingleton(SingletonStreamDispatch disp) throws E;

        void visitBroadcast(BroadcastStreamDispatch disp) throws E;

        void visitRoundRobin(RoundRobinStreamDispatch disp) throws E;

        void visitName(NameStreamDispatch disp) throws E;

        void visitNumerical(NumericalStreamDispatch disp) throws E;

        void visitBasicOutput(BasicOutputStreamDispatch disp) throws E;

        void visitBasicInputTable(BasicInputTableDispatch disp) throws E;

        void visitBasicOutputTable(BasicOutputTableDispatch disp) throws E;
    }

    /**
     * Connects a stream or table of the outer application (outer name) with one of the module
     * (inner name).
     */
    public static abstract class PortDispatchDescriptor implements LocatedItem {
        /**
         * May be null; getLocation then reports Location.NOWHERE instead of failing.
         */
        private final LocatedString outerName;
        /**
         * May be null; addPort skips existing ports with a null inner name when it looks for
         * duplicates.
         */
        private final LocatedString innerName;

        protected PortDispatchDescriptor(LocatedString outerName, LocatedString innerName) {
            this.outerName = outerName;
            this.innerName = innerName;
        }

        public LocatedString getOuterName() {
            return outerName;
        }

        public LocatedString getInnerName() {
            return innerName;
        }

        /**
         * @return true for the dispatch of an input stream of the module
         */
        public boolean isInputStream() {
            // Only the singleton, broadcast, round-robin and keyed stream kinds override this to
            // return true; the output stream kind and both table kinds keep false.
            return false;
        }

        @Override
        public Location getLocation() {
            return outerName == null ? Location.NOWHERE : outerName.getLocation();
        }

        public abstract <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E;

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + outerName + " -> " + innerName + "]";
        }
    }

    /** An input stream sent to the one instance. */
    public static class SingletonStreamDispatch extends PortDispatchDescriptor {
        public SingletonStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public boolean isInputStream() {
            return true;
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitSingleton(this);
        }
    }

    /** An input stream sent to every instance. */
    public static class BroadcastStreamDispatch extends PortDispatchDescriptor {
        public BroadcastStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public boolean isInputStream() {
            return true;
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitBroadcast(this);
        }
    }

    /** An input stream sent to the instances in turn. */
    public static class RoundRobinStreamDispatch extends PortDispatchDescriptor {
        public RoundRobinStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public boolean isInputStream() {
            return true;
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitRoundRobin(this);
        }
    }

    /**
     * An input stream dispatched by the value of a key expression over the fields of the outer
     * stream.
     */
    public static abstract class KeyedStreamDispatch extends PortDispatchDescriptor {
        /**
         * Set by the constructor after binding against the outer stream's context, and always a
         * CExpr, because an aggregate result is rejected there.
         */
        private final CExpr key;
        /**
         * Used in the constructors' error messages and exposed through getOuterStreamName.
         */
        private final String outerStreamName;

        /**
         * @param onExpr the unbound key expression
         * @param ctxt the context in which the fields of the outer stream are known
         * @param outerStreamName the name of the outer stream, for messages
         * @throws TypecheckException if the expression does not bind
         */
        protected KeyedStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr onExpr,
                ExprContext ctxt, String outerStreamName) throws TypecheckException {
            super(outerName, innerName);
            this.outerStreamName = outerStreamName;
            try {
                // bindSingle may yield an aggregate expression, and only a plain CExpr is accepted
                // as a dispatch key, so anything else is reported at the unbound expression's
                // location.
                AggregateExpr bound = onExpr.bindSingle(ctxt);
                if (!(bound instanceof CExpr)) {
                    throw new TypecheckException(onExpr.getLocation(), Msg.format(
                            "The dispatch expression on stream {0} may not use aggregate functions", outerStreamName));
                }
                this.key = (CExpr) bound;
            } catch (ExprException e) {
                // Binding failures are rewrapped so that callers handle one exception type for
                // every problem with the key.
                throw new TypecheckException(e);
            }
        }

        /**
         * @return the bound key expression
         */
        public CExpr getKey() {
            return key;
        }

        public String getOuterStreamName() {
            return outerStreamName;
        }

        @Override
        public boolean isInputStream() {
            return true;
        }
    }

    /** An input stream sent to the instance whose name is the value of the key. */
    public static class NameStreamDispatch extends KeyedStreamDispatch {
        public NameStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr onExpr,
                ExprContext ctxt, String outerStreamName) throws TypecheckException {
            super(outerName, innerName, onExpr, ctxt, outerStreamName);
            // Runs after the super constructor has bound the key, so the type checked is that of
            // the bound expression; the message names both the stream and the offending type.
            if (!getKey().getType().isString()) {
                throw new TypecheckException(getKey().getLocation(), Msg.format(
                        "The name dispatch expression on stream {0} must be of type string, not {1}",
                        outerStreamName, getKey().getType()));
            }
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitName(this);
        }
    }

    /** An input stream sent to the instance numbered by the value of the key. */
    public static class NumericalStreamDispatch extends KeyedStreamDispatch {
        public NumericalStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr onExpr,
                ExprContext ctxt, String outerStreamName) throws TypecheckException {
            super(outerName, innerName, onExpr, ctxt, outerStreamName);
            // Same order as the name dispatch: bind first, then require a numeric type, so that
            // the key can be taken modulo the instance count.
            if (!getKey().getType().isNumeric()) {
                throw new TypecheckException(getKey().getLocation(), Msg.format(
                        "The numerical dispatch expression on stream {0} must be numeric, not {1}",
                        outerStreamName, getKey().getType()));
            }
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitNumerical(this);
        }
    }

    /** An output stream of the module, written onto an outer stream. */
    public static class BasicOutputStreamDispatch extends PortDispatchDescriptor {
        public BasicOutputStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitBasicOutput(this);
        }
    }

    /** An outer table bound to an input table of the module. */
    public static class BasicInputTableDispatch extends PortDispatchDescriptor {
        public BasicInputTableDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitBasicInputTable(this);
        }
    }

    /** An output table of the module made visible in the outer application. */
    public static class BasicOutputTableDispatch extends PortDispatchDescriptor {
        public BasicOutputTableDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E {
            visitor.visitBasicOutputTable(this);
        }
    }

    /**
     * A named instance of an extension point or multiple module: the module it runs and the
     * parameters it gets.
     */
    public static final class ConcreteInstance {
        /**
         * The instance name; addConcreteInstance uses its plain string as the unique key.
         */
        private final LocatedString name;
        private final LocatedString module;
        private final Params parameters;

        public ConcreteInstance(LocatedString name, LocatedString module, Params parameters) {
            this.name = name;
            this.module = module;
            // Null parameters become an empty Params, so getParameters never returns null.
            this.parameters = parameters == null ? new Params() : parameters;
        }

        public LocatedString getName() {
            return name;
        }

        public LocatedString getModule() {
            return module;
        }

        public Params getParameters() {
            return parameters;
        }
    }

    /**
     * Never null: the constructors substitute Location.NOWHERE. It is also the location of the
     * count literal, the fallback multiplicity and the default dispatch type.
     */
    private final Location location;
    private final boolean parallel;
    /**
     * Always a CValue literal built by a constructor, for example 1 from the Location-only
     * constructor or from the multiplicity constructor when no count applies.
     */
    private final CExpr dataParallelCount;
    /**
     * The key used when an input dispatch gives none. Whether it is empty also decides between
     * broadcast and keyed dispatch in getDefaultDispatchType.
     */
    private final LocatedString dataParallelKey;
    /**
     * Never null and never wraps null: both constructors fall back to SINGLE, so the switch in
     * getDefaultDispatchType always has a value.
     */
    private final Loc<MultiplicityIr.MultiplicityType> multiplicityType;
    /**
     * Kept in insertion order. addPort keeps the inner names of ports unique, except that ports
     * with a null inner name are never compared.
     */
    private final List<PortDispatchDescriptor> ports = new ArrayList<PortDispatchDescriptor>();
    /**
     * The LinkedHashMap keeps instances in the order they were added, keyed by their plain name
     * string.
     */
    private final Map<String, ConcreteInstance> concreteInstances = new LinkedHashMap<String, ConcreteInstance>();
    /**
     * Not set by any constructor; it stays null until setExtensionPointId is called.
     */
    private LocatedString extensionPointId;
    /**
     * Only the MultiplicityIr constructor sets it at construction; otherwise it stays null (the
     * default) until the setter is called.
     */
    private StorageMethod parallelRegionQueueStorageMethod;

    /**
     * A descriptor of one instance running in the caller's thread, with no ports yet.
     */
    public ModuleDispatchDescriptor(Location location) {
        // Delegates with a count of 1, no key and no multiplicity, so the multiplicity falls back
        // to SINGLE and the default dispatch type is SIMPLE.
        this(false, 1, null, location, null);
    }

    /**
     * @param parallel true if the box runs in a parallel region of its own
     * @param parallelCount the number of instances
     * @param parallelKey the default key expression for keyed dispatch, or null
     * @param where where the descriptor was given
     * @param multiplicityType the multiplicity, or null for a single instance
     */
    public ModuleDispatchDescriptor(boolean parallel, int parallelCount, LocatedString parallelKey,
            LocatedItem where, Loc<MultiplicityIr.MultiplicityType> multiplicityType) {
        // Must be assigned first, because the count literal and the fallback multiplicity on the
        // following lines take this location.
        this.location = where == null ? Location.NOWHERE : where.getLocation();
        this.parallel = parallel;
        // parallelCount is used as given here; only the MultiplicityIr constructor checks that the
        // count is positive.
        this.dataParallelCount = CValue.literal(this.location, parallelCount);
        this.dataParallelKey = parallelKey;
        // A null wrapper and a wrapper holding null both become SINGLE at this descriptor's
        // location.
        this.multiplicityType = multiplicityType != null && multiplicityType.getValue() != null ? multiplicityType
                : Loc.wrap(MultiplicityIr.MultiplicityType.SINGLE, this.location);
    }

    /**
     * A descriptor read from the multiplicity of an EventFlow module reference or operator.
     *
     * @param parallelKey the default key expression for keyed dispatch, or null
     * @param multiplicity the multiplicity read from the application
     * @param errors collects the problems found in the multiplicity
     */
    public ModuleDispatchDescriptor(LocatedString parallelKey, MultiplicityIr multiplicity, TypecheckErrors errors) {
        this.location = multiplicity.getLocation() == null ? Location.NOWHERE : multiplicity.getLocation();
        this.dataParallelKey = parallelKey;
        // An absent multiplicity type reads as SINGLE, which makes the default dispatch SIMPLE.
        MultiplicityIr.MultiplicityType type = multiplicity.multiplicityType().get();
        if (type == null) {
            type = MultiplicityIr.MultiplicityType.SINGLE;
        }
        this.multiplicityType = Loc.wrap(type, this.location);
        // May be null, which the getter documents as the default storage method.
        this.parallelRegionQueueStorageMethod = multiplicity.parallelRegionQueueStorageMethod().get();
        this.parallel = multiplicity.isParallel();
        // Stays 1 unless a valid count is given for a CONCRETE multiplicity.
        int count = 1;
        String countText = multiplicity.numberOfInstances().get();
        // The count text is read only for CONCRETE; for INTERFACE or SINGLE any text is ignored
        // and the count stays 1.
        if (type == MultiplicityIr.MultiplicityType.CONCRETE && !Util.isEmpty(countText)) {
            try {
                // The text is trimmed first, so " 4 " gives 4. A value such as "0" or "-2" parses,
                // is reported, and is replaced by 1.
                count = Integer.parseInt(countText.trim());
                if (count < 1) {
                    errors.error(this, Msg.format("The number of instances must be positive, not {0}", countText));
                    count = 1;
                }
            } catch (NumberFormatException e) {
                // A non-integer such as "four" is reported, and count keeps its initial 1, so
                // construction still completes with a usable literal.
                errors.error(this, Msg.format("The number of instances must be an integer, not {0}", countText));
            }
        }
        this.dataParallelCount = CValue.literal(this.location, count);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * @return true if the box runs in a parallel region of its own
     */
    public boolean isParallel() {
        return parallel;
    }

    public MultiplicityIr.MultiplicityType getMultiplicityType() {
        return multiplicityType.getValue();
    }

    /**
     * @return the expression giving the number of instances
     */
    public CExpr getDataParallelCountExpr() {
        return dataParallelCount;
    }

    /**
     * @return the default key expression for keyed dispatch, or null
     */
    public LocatedString getDataParallelKey() {
        return dataParallelKey;
    }

    /**
     * @return the dispatch of an input stream given without one: one instance gets everything;
     *         several get the tuples by key when there is a key, else all of them
     */
    public Loc<DispatchType> getDefaultDispatchType() {
        DispatchType type;
        // The multiplicity is never null here because both constructors supply a fallback.
        switch (getMultiplicityType()) {
        case CONCRETE:
            // For example, CONCRETE with the key "symbol" gives NUMERICAL, and CONCRETE with an
            // empty or null key gives BROADCAST. INTERFACE chooses NAME the same way, and SINGLE
            // gives SIMPLE whatever the key.
            type = Util.isEmpty(dataParallelKey) ? DispatchType.BROADCAST : DispatchType.NUMERICAL;
            break;
        case INTERFACE:
            type = Util.isEmpty(dataParallelKey) ? DispatchType.BROADCAST : DispatchType.NAME;
            break;
        default:
            type = DispatchType.SIMPLE;
            break;
        }
        return Loc.wrap(type, location);
    }

    /**
     * @return the storage method of the queues of the parallel region, or null for the default
     */
    public StorageMethod getParallelRegionQueueStorageMethod() {
        return parallelRegionQueueStorageMethod;
    }

    public void setParallelRegionQueueStorageMethod(StorageMethod method) {
        this.parallelRegionQueueStorageMethod = method;
    }

    /**
     * @throws TypecheckException if a port of the same inner name was added before
     */
    public void addPort(PortDispatchDescriptor port) throws TypecheckException {
        // A linear scan over earlier ports. It throws before adding, so the list is unchanged on
        // failure. Outer names may repeat, so one outer stream can feed several inner ports.
        for (PortDispatchDescriptor p : ports) {
            if (p.getInnerName() != null && p.getInnerName().equals(port.getInnerName())) {
                throw new TypecheckException(port, Msg.format("{0} is dispatched to more than once", port.getInnerName()));
            }
        }
        ports.add(port);
    }

    /**
     * @return the port dispatches in the order they were added
     */
    public List<PortDispatchDescriptor> getPortDescriptors() {
        return Collections.unmodifiableList(ports);
    }

    /**
     * Adds the dispatch of an outer stream to an input stream of the module, of the default type
     * of this descriptor.
     *
     * @param onExpr the key expression, or null for the data-parallel key
     * @throws TypecheckException if the key is missing or does not typecheck
     */
    public void addInputStreamDispatch(LocatedString outerName, LocatedString innerName, ExprContext ctxt,
            LocatedString onExpr) throws TypecheckException {
        // The kind comes from the descriptor as a whole, so every input stream added this way gets
        // the same kind of dispatch.
        DispatchType type = getDefaultDispatchType().getValue();
        // An explicit onExpr wins over the data-parallel key. For example, an onExpr of "id"
        // overrides a default key of "symbol" for this stream only.
        LocatedString key = Util.isEmpty(onExpr) ? dataParallelKey : onExpr;
        switch (type) {
        case NAME:
        case NUMERICAL:
            // Only possible when both keys are empty. The message gives the lower-cased kind, for
            // example "numerical dispatch of stream".
            if (Util.isEmpty(key)) {
                throw new TypecheckException(outerName, Msg.format("Missing dispatch expression for {0} dispatch of stream {1}",
                        type.toString().toLowerCase(), outerName));
            }
            SBExpr unbound;
            try {
                // The key is parsed here and bound in the dispatch constructor. A parse error is
                // rewrapped, and nothing is added.
                unbound = ExprUtil.parseUnbound(key);
            } catch (ExprException e) {
                throw new TypecheckException(e);
            }
            // The plain outer name is used only in the constructors' error messages.
            String outer = LocatedString.unwrap(outerName);
            // If binding or the type check fails in the constructor, addPort is never reached and
            // the ports stay unchanged.
            addPort(type == DispatchType.NAME ? new NameStreamDispatch(outerName, innerName, unbound, ctxt, outer)
                    : new NumericalStreamDispatch(outerName, innerName, unbound, ctxt, outer));
            break;
        case BROADCAST:
            // Broadcast ignores any key, even an explicit onExpr.
            addPort(new BroadcastStreamDispatch(outerName, innerName));
            break;
        case ROUND_ROBIN:
            addPort(new RoundRobinStreamDispatch(outerName, innerName));
            break;
        default:
            // Covers SIMPLE: the single instance receives the stream.
            addPort(new SingletonStreamDispatch(outerName, innerName));
            break;
        }
    }

    public void addOutputStreamDispatch(LocatedString outerName, LocatedString innerName) throws TypecheckException {
        // Output dispatches share the inner-name uniqueness check with input dispatches and
        // tables.
        addPort(new BasicOutputStreamDispatch(outerName, innerName));
    }

    /**
     * Adds a named instance running the given module.
     * @throws TypecheckException if an instance of that name exists already
     */
    public void addConcreteInstance(LocatedString name, LocatedString module, Params params) throws TypecheckException {
        // Uniqueness is by the plain name string, so two names from different locations still
        // clash.
        String key = LocatedString.unwrap(name);
        if (concreteInstances.containsKey(key)) {
            throw new TypecheckException(name, Msg.format("Duplicate instance name {0}", key));
        }
        // A null params becomes an empty Params inside ConcreteInstance.
        concreteInstances.put(key, new ConcreteInstance(name, module, params));
    }

    /**
     * @return the named instances by name, in the order they were added
     */
    public Map<String, ConcreteInstance> getConcreteInstances() {
        // An unmodifiable view, so later additions show through it, but callers cannot modify it.
        return Collections.unmodifiableMap(concreteInstances);
    }

    /**
     * @return the extension point the instances come from, or null
     */
    public LocatedString getExtensionPointId() {
        return extensionPointId;
    }

    /**
     * Not validated; null clears the extension point.
     */
    public void setExtensionPointId(LocatedString extensionPointId) {
        this.extensionPointId = extensionPointId;
    }

    @Override
    public String toString() {
        // Leaves out the instances, the extension point and the queue storage method.
        return "ModuleDispatchDescriptor[parallel=" + parallel + ", multiplicity=" + getMultiplicityType()
                + ", count=" + dataParallelCount + ", key=" + dataParallelKey + ", ports=" + ports + "]";
    }
}
