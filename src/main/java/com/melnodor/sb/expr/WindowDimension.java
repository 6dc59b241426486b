/*
 * Describes one window dimension of an aggregate and builds it from either of two specification
 * sources: a predicate dimension driven by boolean open, emit and close expressions, or an
 * interval dimension over tuples, time or a field value. Both makeDimension overloads reduce their
 * input to located strings and unbound expressions. They then bind interval values through
 * checkValue and pass everything to makeWindowDimensionImpl, which range-checks the intervals and
 * constructs the concrete subclass. The resulting object is read by the aggregate code generator,
 * which gets its per-dimension generator through createGenerator. Interval dimensions compute
 * their close value through stateClassFieldRef, so setStateClassFieldRef has to be called before
 * getCloseval is used.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Optional;

/**
 * Root of the dimension hierarchy; it holds only the shared stateClassFieldRef, while the concrete
 * kinds below supply name, type, open and close values and a generator.
 */
public abstract class WindowDimension {

    /**
     * Located name of the dimension, used in error messages and, for interval dimensions, in the
     * generated window-open field name.
     */
    public abstract LocatedString getName();

    /**
     * @return whether windows of this dimension never close
     */
    public abstract boolean hasInfiniteWindows();

    /**
     * Is this a window dimension that always applies to just one partition
     */
    public abstract boolean isLocalDimension();

    /**
     * @return value at which the window opens. Has type this.getType()
     */
    public abstract CValue getOpenval(GenerationContext gc);

    /**
     * Code-generation value at which a window of this dimension closes; for interval dimensions it
     * is derived from the open value and the size.
     */
    public abstract CValue getCloseval(GenerationContext gc);

    /**
     * Window dimension whose windows open, emit and close on boolean predicates instead of numeric
     * intervals; its type is always bool and its open and close values are the literal true.
     */
    public static final class PredicateDimension extends WindowDimension {
        /**
         * Binds each predicate and rejects a dimension that has neither a close nor a closeAll
         * predicate, so every predicate window has at least one way to end.
         */
        private PredicateDimension(LocatedString name, ExprContext exprCtxt,
                AggregateContext aggrCtxt, SBExpr open, SBExpr emit,
                SBExpr close, SBExpr emitAll, SBExpr closeAll,
                boolean emitCloseFirst, LocatedString streamName)
                throws TypecheckException {
            assert exprCtxt != null;
            assert aggrCtxt != null;
            this.name = name;
            // The open predicate is bound as a simple expression in exprCtxt, before the alias and
            // constant marking below are applied to the aggregate context, so those changes do not
            // affect it.
            this.open = (CExpr) parsePredicate(open, false, exprCtxt, aggrCtxt,
                    name, "open");
            // The tuple variables of the input stream are marked constant so the aggregate
            // predicates bound afterwards can read the current tuple's fields; this must happen
            // before emit, close, closeAll and emitAll are parsed.
            String inputName = streamName.getString();
            // The old qualifier "last" keeps resolving to the input stream but produces a
            // deprecation message when used.
            aggrCtxt.addDeprecatedAlias("last",
                    streamName.getString(),
                    "The qualifier \"last\" is deprecated, use \"input\" instead.");
            for (String f : aggrCtxt.getTupleVariables(inputName)) {
                aggrCtxt.markVariableConstant(inputName, f);
            }
            this.emit = parsePredicate(emit, true, exprCtxt, aggrCtxt, name,
                    "emit");
            this.close = parsePredicate(close, true, exprCtxt, aggrCtxt, name,
                    "close");
            this.closeAll = parsePredicate(closeAll, true, exprCtxt, aggrCtxt,
                    name, "closeAll");
            this.emitAll = parsePredicate(emitAll, true, exprCtxt, aggrCtxt,
                    name, "emitAll");
            this.emitCloseFirst = emitCloseFirst;
            // Either close predicate is enough; emit, emitAll and open are optional and stay null
            // when not given.
            if ((this.close == null) && (this.closeAll == null)) {
                throw new TypecheckException(name, Msg.format(
                        "Dimension {0}: missing close predicate", name));
            }
        }

        /**
         * Binds one predicate and coerces it to bool; aggregate predicates go through aggrCtxt and
         * must be real aggregate expressions, while simple ones go through simpleCtxt. A null spec
         * yields null, so absent predicates stay absent. A predicate whose type cannot be coerced
         * to bool is rejected with the dimension name, the predicate kind and the found type.
         */
        private static AggregateExpr parsePredicate(SBExpr spec,
                boolean aggregate, ExprContext simpleCtxt,
                AggregateContext aggrCtxt, LocatedString name, String type)
                throws TypecheckException {
            if (spec == null) {
                return null;
            }
            AggregateExpr res;
            if (aggregate) {
                try {
                    res = spec.bindSingle(aggrCtxt);
                    // Binding may succeed with an expression that is still not an aggregate in
                    // this context, so that case is rejected separately from a binding failure.
                    if (!aggrCtxt.isAggregateExpr(res)) {
                        throw new TypecheckException(res,
                                "Not a valid aggregate expression");
                    }
                } catch (ExprException e) {
                    throw new TypecheckException(e);
                }
            } else {
                // A binding failure in the simple context is reported as an aggregate used where a
                // simple expression is required, with the underlying message appended.
                try {
                    res = spec.bindSingle(simpleCtxt);
                } catch (ExprException e) {
                    throw new TypecheckException(
                            spec,
                            Msg.format(
                                    "Aggregate expression used where a simple expression is required: {0}",
                                    e.getMessage()), e);
                }
            }
            if (!Coercer.canCoerce(res.getType(), CType.BOOL)) {
                throw new TypecheckException(spec,
                        Msg.format(
                                "Dimension {0}: {1} predicate must have type bool, expression \"{2}\" has type {3}",
                                name, type, spec, res.getType()));
            }
            // The returned expression is the coerced one, so callers always get a bool-typed
            // predicate even when the source had another coercible type.
            return Coercer.coerce(res, CType.BOOL);
        }

        public CValue getCloseval(GenerationContext gc) {
            // XXX Should this really be a boolean?
            return CValue.literal(true);
        }

        @Override
        public CValue getOpenval(GenerationContext gc) {
            return CValue.literal(true);
        }

        @Override
        public boolean hasInfiniteWindows() {
            // Predicate windows always end through their close predicates, so they are never
            // treated as infinite.
            return false;
        }

        public CExpr getOpen() {
            return open;
        }

        public AggregateExpr getClose() {
            return close;
        }

        public AggregateExpr getEmit() {
            return emit;
        }

        public AggregateExpr getCloseAll() {
            return closeAll;
        }

        public AggregateExpr getEmitAll() {
            return emitAll;
        }

        public boolean getEmitCloseFirst() {
            return emitCloseFirst;
        }

        // Fields
        private final CExpr open;
        private final AggregateExpr close;
        private final AggregateExpr emit;
        private final AggregateExpr closeAll;
        private final AggregateExpr emitAll;
        private final boolean emitCloseFirst;
        private final LocatedString name;

        /**
         * Name given when the dimension was built, reported in the missing-close and type errors
         * above.
         */
        @Override
        public LocatedString getName() {
            return name;
        }

        @Override
        public CType getType() {
            return CType.BOOL;
        }

        @Override
        public boolean isAutoGenerated() {
            return false;
        }

        /**
         * Predicate windows are not tied to a single partition.
         */
        @Override
        public boolean isLocalDimension() {
            return false;
        }

        /**
         * Uses an inner class of the passed AggregateGenerator, so the generator is bound to that
         * aggregate instance.
         */
        @Override
        public AggregateGenerator.AbstractDimensionGenerator createGenerator(
                AggregateGenerator aggGen) {
            return aggGen.new PredicateDimensionGenerator(this);
        }

        @Override
        public String toString() {
            return "PredicateDimension [open=" + open + ", close=" + close
                    + ", emit=" + emit + ", closeAll=" + closeAll
                    + ", emitAll=" + emitAll + ", emitCloseFirst="
                    + emitCloseFirst + ", name=" + name + "]" + " -> "
                    + super.toString()
                    ;
        }

    }

    /**
     * Interval-based dimension whose windows are measured in steps of its value type: size,
     * advance, emit and offset are bound IntervalExprs, and a null size means windows that do not
     * close.
     */
    public abstract static class Dimension extends WindowDimension {

        /**
         * Validates the option combinations and resolves the partial-window flag before declaring
         * the generated field that holds each window's open value.
         */
        public Dimension(LocatedItem loc, CType type, LocatedString name,
                boolean isAutoGenerated, IntervalExpr size, IntervalExpr emit,
                IntervalExpr advance, IntervalExpr offset, Boolean doPartial)
                throws TypecheckException {
            this.name = name;
            this.type = type;
            this.size = size;
            this.emit = emit;
            this.offset = offset;
            this.advance = advance;
            this.isAutoGenerated = isAutoGenerated;

            // Partial windows need a closing size, so an explicit true without a size is rejected;
            // an explicit false or no setting passes.
            if (size == null && (doPartial != null && doPartial)) {
                throw new TypecheckException(loc, "The Partial Windows option is not supported for windows that do not close");
            }

            // Advancing also needs a size; a dimension without size may still carry emit and
            // offset.
            if (size == null && advance != null) {
                throw new TypecheckException(advance, "The Advance option is not supported for windows that do not close");
            }
            
            // A null doPartial means no setting was given, so the subclass default applies;
            // getPartialDefault is called from this constructor, so implementations must not rely
            // on subclass fields.
            if (doPartial == null) {
                this.doPartial = getPartialDefault();
            } else {
                this.doPartial = doPartial.booleanValue();
            }

            // The open value and size are added to get the close value, so the value type must
            // support addition.
            if (!this.type.isAddable()) {
                throw new TypecheckException(
                        loc,
                        Msg.format(
                                com.melnodor.sb.operators.Messages.getString("AggregateGenerator.UnsupportedWindowingTypeException"), this.type)); //$NON-NLS-1$
            }
            // The field name is built from the dimension name and made safe for Java, so each
            // dimension in the state class gets its own open-value field.
            windowOpenField = new CFieldDecl(
                    getType(),
                    Util.makeJavaSafe("windowOpenField_" + name), //$NON-NLS-1$
                    1);
        }

        public boolean doPartial() {
            return doPartial;
        }

        /**
         * Partial-window default used when no explicit setting is given: false for tuple windows,
         * true for time and value windows.
         */
        public abstract boolean getPartialDefault();

        @Override
        public abstract boolean isLocalDimension();

        @Override
        public boolean isAutoGenerated() {
            return isAutoGenerated;
        }

        /**
         * Windows are infinite exactly when no size was given, which also rules out advance and
         * partial windows per the constructor checks.
         */
        @Override
        public boolean hasInfiniteWindows() {
            return size == null;
        }

        /**
         * Declaration of the generated field holding a window's open value; getOpenval and
         * getCloseval read it from the window object.
         */
        public CFieldDecl getWindowOpenField() {
            return windowOpenField;
        }

        public boolean hasSize() {
            return size != null;
        }

        public boolean hasAdvance() {
            return advance != null;
        }

        public boolean hasEmit() {
            return emit != null;
        }

        public IntervalExpr getSize() {
            return size;
        }

        public IntervalExpr getAdvance() {
            return advance;
        }

        public IntervalExpr getEmit() {
            return emit;
        }

        /**
         * @return the predicate (VALID ON) on which the windows also emit in passing, or null
         */
        public AggregateExpr getEmitPredicate() {
            return emitPredicate;
        }

        public boolean hasOffset() {
            return offset != null;
        }

        public IntervalExpr getOffset() {
            return offset;
        }

        /**
         * Reads the open value from the current window object of the generation context.
         */
        @Override
        public CValue getOpenval(GenerationContext gc) {
            return windowOpenField.select(gc.getWindowObj());
        }

        /**
         * Close value is the open value plus the evaluated size, e.g. a window opened at 100 with
         * size 10 closes at 110; the size is read through stateClassFieldRef, which must already
         * be set.
         */
        public CValue getCloseval(GenerationContext genCtxt) {
            return CValue.eval(
                    genCtxt,
                    "{0} + {1}", //$NON-NLS-1$
                    windowOpenField.select(genCtxt.getWindowObj()),
                    size.getValue(getStateClassFieldRef()));
        }

        @Override
        public final LocatedString getName() {
            return name;
        }

        @Override
        public final CType getType() {
            return type;
        }

        /**
         * A dimension produces timed events only if windows close on a size or emit at an
         * interval.
         */
        public boolean hasEvents() {
            return size != null || emit != null;
        }

        /**
         * Prints the StreamSQL keyword or clause for this dimension kind into the given
         * representation.
         */
        public abstract void printStreamSQLType(SQLRep rep, Operator op);

        // Fields
        private final LocatedString name;
        private final CType type;
        private final IntervalExpr size;
        private final IntervalExpr emit;
        private final IntervalExpr advance;
        private final IntervalExpr offset;
        private final CFieldDecl windowOpenField;
        private final boolean doPartial;
        private final boolean isAutoGenerated;
        /**
         * Set only by the factory methods when a VALID ON predicate is given or a valid-always
         * window has no emit interval; stays null otherwise.
         */
        private AggregateExpr emitPredicate;

        @Override
        public String toString() {
            return "Dimension [name="
                    + name + ", type=" + type + ", size=" + size
                    + ", emit=" + emit + ", advance=" + advance + ", offset="
                    + offset + ", windowOpenField=" + windowOpenField
                    + ", doPartial=" + doPartial + ", isAutoGenerated="
                    + isAutoGenerated + "]" + " -> " + super.toString()
                    ;
        }
    }

    /**
     * Interval dimension counted in tuples, typed long, local to one partition and with partial
     * windows off by default.
     */
    public static final class TupleDimension extends Dimension {
        private TupleDimension(LocatedString name, boolean isAutoGenerated,
                IntervalExpr size, IntervalExpr emit, IntervalExpr advance,
                IntervalExpr offset, Boolean doPartial)
                throws TypecheckException {
            // The name doubles as the location for constructor errors, since a tuple dimension has
            // no value expression.
            super(name, CType.LONG, name, isAutoGenerated, size, emit, advance,
                    offset, doPartial);
        }

        @Override
        public boolean isLocalDimension() {
            return true;
        }

        /**
         * Without an explicit setting, tuple windows emit only when full.
         */
        @Override
        public boolean getPartialDefault() {
            return false;
        }

        @Override
        public void printStreamSQLType(SQLRep rep, Operator op) {
            rep.print("TUPLES");
        }

        @Override
        public AggregateGenerator.DimensionGenerator createGenerator(AggregateGenerator aggGen) {
            return aggGen.new TupleDimensionGenerator(this);
        }

        @Override
        public String toString() {
            return "TupleDimension []" + " -> " + super.toString()
                    ;
        }
    }

    /**
     * Interval dimension over timestamps, shared across partitions, with partial windows on by
     * default.
     */
    public static final class TimeDimension extends Dimension {
        private TimeDimension(LocatedString name, boolean isAutoGenerated,
                IntervalExpr size, IntervalExpr emit, IntervalExpr advance,
                IntervalExpr offset, Boolean doPartial)
                throws TypecheckException {
            super(name, CType.TIMESTAMP, name, isAutoGenerated, size, emit, advance, offset, doPartial);
        }

        @Override
        public boolean isLocalDimension() {
            return false;
        }

        @Override
        public boolean getPartialDefault() {
            return true;
        }

        @Override
        public void printStreamSQLType(SQLRep rep, Operator op) {
            rep.print("TIME");
        }

        /**
         * A compiler property chooses between the asynchronous-timeout generator and the plain
         * time generator; both receive this dimension.
         */
        @Override
        public AggregateGenerator.DimensionGenerator createGenerator(AggregateGenerator aggGen) {
            if (CompilerProperties.getInstance().APPGEN.ASYNC_TIMEOUT) {
                return aggGen.new AsyncTimeoutDimensionGenerator(this);
            }
            return aggGen.new TimeDimensionGenerator(this);
        }

        @Override
        public String toString() {
            return "TimeDimension []" + " -> " + super.toString()
                    ;
        }
    }

    /**
     * Interval dimension over the value of a bound field expression, whose type becomes the
     * dimension type and must be addable.
     */
    public static final class ValueDimension extends Dimension {
        private ValueDimension(CExpr value, LocatedString name,
                boolean isAutoGenerated, IntervalExpr size, IntervalExpr emit,
                IntervalExpr advance, IntervalExpr offset, Boolean doPartial)
                throws TypecheckException {
            // The value expression serves as the error location and supplies the dimension's type.
            super(value, value.getType(), name, isAutoGenerated, size, emit,
                    advance, offset, doPartial);
            this.value = value;
        }

        public CExpr getValue() {
            return value;
        }

        @Override
        public boolean isLocalDimension() {
            return false;
        }

        /**
         * Value windows emit partial results by default when no setting is given.
         */
        @Override
        public boolean getPartialDefault() {
            return true;
        }

        @Override
        public void printStreamSQLType(SQLRep rep, Operator op) {
            rep.print("ON ").print(value, op);
        }

        // Fields
        private final CExpr value;

        @Override
        public AggregateGenerator.DimensionGenerator createGenerator(AggregateGenerator aggGen) {
            return aggGen.new ValueDimensionGenerator(this);
        }

        @Override
        public String toString() {
            return "ValueDimension [value=" + value + "]" + " -> "
                    + super.toString()
                    ;
        }
    }

    /**
     * Marks dimensions built from a window that was itself generated rather than written; only
     * interval dimensions can report true.
     */
    public abstract boolean isAutoGenerated();

    /**
     * Reference to the generated state-class member that interval expressions are evaluated
     * against; null until set by the generator.
     */
    private Expr stateClassFieldRef = null;

    Expr getStateClassFieldRef() {
        return stateClassFieldRef;
    }

    public void setStateClassFieldRef(Expr stateClassFieldRef) {
        this.stateClassFieldRef = stateClassFieldRef;
    }

    /**
     * Type of the window's open and close values: bool for predicate dimensions, long for tuple,
     * timestamp for time and the field's type for value.
     */
    public abstract CType getType();

    /**
     * Returns the code generator for this dimension kind, created as an inner instance of the
     * given aggregate generator.
     */
    public abstract AggregateGenerator.AbstractDimensionGenerator createGenerator(
            AggregateGenerator aggGen);

    @Override
    public String toString() {
        return "WindowDimension [stateClassFieldRef=" + stateClassFieldRef
                + "]"
                ;
    }

    public static WindowDimension makeDimension(String operatorName,
            AggregateDimensionIr info, ExprContext intervalExprCtxt,
            ExprContext predCtxt, AggregateContext aggrCtxt,
            LocatedString streamName) throws TypecheckException {
        
        // The type string is parsed into the enum; an absent type defaults to TUPLE, located at
        // the IR node.
        final Loc<WindowTypes> type = Util.extractEnumLoc(
                WindowTypes.class,
                info.getType(),
                Loc.wrap(WindowTypes.TUPLE, info));
        
        IntervalExpr sizeExpr = null;
        IntervalExpr advanceExpr = null;
        IntervalExpr emitExpr = null;
        IntervalExpr offsetExpr = null;
        
        // Interval settings are bound only for interval kinds; for predicates they stay null, so
        // the range checks in makeWindowDimensionImpl skip them.
        switch (Loc.unwrap(type)) {
        default:
            // The suffix combines operator and dimension names so the generated member names for
            // size, advance, emit and offset stay distinct across operators and dimensions.
            final String nameSuffix = Util
                    .getCapitalizedValidIdentifier(operatorName)
                    + Util.getCapitalizedValidIdentifier(info.getName()
                            .getValue());
            final CType windowValueType = getWindowValueType(aggrCtxt, type,
                    info.getValue());
            sizeExpr = checkValue(windowValueType, info.getSize(),
                    Optional.of("m_size" + nameSuffix), intervalExprCtxt);
            advanceExpr = checkValue(windowValueType, info.getAdvance(),
                    Optional.of("m_advance" + nameSuffix), intervalExprCtxt);
            emitExpr = checkValue(windowValueType, info.getEmit(),
                    Optional.of("m_emit" + nameSuffix), intervalExprCtxt);
            offsetExpr = checkValue(windowValueType, info.getOffset(),
                    Optional.of("m_offset" + nameSuffix), intervalExprCtxt);
            break;
        case PREDICATE:
            // Interval settings on a predicate dimension are ignored, so when any of them is
            // present the build continues after a warning.
            if (!Util.isEmpty(LocatedString.concat(
                    info.getValue(),
                    info.getSize(),
                    info.getAdvance(),
                    info.getEmit(),
                    info.getOffset()))) {
                Msg.warn("Spurious parameters for predicate aggregate");
            }
            break;
        }
        
        // Each predicate string is parsed unbound; a null result means the predicate is absent.
        SBExpr openPred = ExprUtil.parseUnboundOptional(info.getOpenPred());
        SBExpr emitPred = ExprUtil.parseUnboundOptional(info.getEmitPred());
        SBExpr closePred = ExprUtil.parseUnboundOptional(info.getClosePred());
        
        // Empty means the subclass default applies; otherwise only recognised true or false
        // strings are accepted, and anything else fails typechecking at the setting's location.
        final Boolean partial;
        if (Util.isEmpty(info.getPartialWin())) { //$NON-NLS-1$
            partial = null;
        } else if (Util.isTrue(info.getPartialWin())) { //$NON-NLS-1$
            partial = true;
        } else if(Util.isFalseString(info.getPartialWin())) {
            partial = false;
        } else {
            throw new TypecheckException(info.getPartialWin(), MessageFormat.format("Unexpected partial specification {0}", info.getPartialWin()));
        }
        
        SBExpr emitAllPred = ExprUtil.parseUnboundOptional(info.emitAllWindowsExpr().getLocated());
        SBExpr closeAllPred = ExprUtil.parseUnboundOptional(info.closeAllWindowsExpr().getLocated());
        // Whether close is handled before emit comes from the IR and is used only by predicate
        // dimensions.
        boolean emitCloseFirst = info.emitCloseFirst().get();
        
        return makeWindowDimensionImpl(predCtxt, aggrCtxt, type,
                info.getValue(), info.getName(), sizeExpr, advanceExpr,
                emitExpr, offsetExpr, openPred, emitPred, closePred, emitAllPred, closeAllPred, emitCloseFirst, partial, streamName, false);
    }
    
    /**
     * Builds a dimension from a runtime Window description, checking first that the fields it
     * names exist in the input stream's schema.
     */
    public static WindowDimension makeDimension(
            Window window,
            TupleItem stream,
            ExprContext intervalExprCtxt,
            ExprContext exprCtxt,
            AggregateContext aggrCtxt,
            LocatedString streamName) 
            throws StreamBaseException
    {
        final Loc<WindowTypes> type = window.getType();
        final LocatedString valueField = window.getByValueField();
        
        // A value window needs its field, so the missing case is rejected before any schema
        // lookup.
        if (Loc.unwrap(type) == WindowTypes.VALUE
            && Util.isEmpty(valueField)) {
            throw new TypecheckException(type, Msg.format("Window type is VALUE, but no value field set"));
        }
        
        // verify we have the fields that we're using.
        if (valueField != null) {
            // The value field must be a field of the input schema; the error names the window, the
            // field and the stream.
            if (!stream.getSchema().hasField(valueField)) {
                throw new TypecheckException(valueField,
                        Msg.format(
                                com.melnodor.sb.operators.Messages.getString("AggregateGenerator.WindowSpecInfo.InvalidFieldException"),
                                window.getName(), valueField, streamName));
            }
        }
        
        // Every partition attribute must also be in the schema; the error covers the span of all
        // partition attributes.
        for (LocatedString attributeName:window.getPartitionAttributes()) {
            if (!stream.getSchema().hasField(attributeName)) {
                throw new TypecheckException(
                        Location.superSet(window.getPartitionAttributes()),
                        Msg.format(
                                com.melnodor.sb.operators.Messages.getString("AggregateGenerator.WindowSpecInfo.InvalidFieldException"),
                                window.getName(), attributeName, streamName));
            }
        }
        
        final IntervalExpr sizeExpr;
        final IntervalExpr advanceExpr;
        final IntervalExpr emitExpr;
        final IntervalExpr offsetExpr;
        
        final LocatedString name = window.getLocatedName();
        // Member-name suffix from the window name plus the stream name, used like the IR
        // overload's suffix.
        final String valueName = Util.getCapitalizedValidIdentifier(name.getString())
                + Util.getCapitalizedValidIdentifier(streamName.getString());
        // Interval values are bound with the dimension's value type, so a size on a time window is
        // a timestamp interval and on a tuple window an int.
        final CType windowValueType = getWindowValueType(aggrCtxt, type, valueField);
        
        sizeExpr = checkValue(windowValueType, window.getSize(),
                Optional.of("m_size" + valueName), intervalExprCtxt);
        advanceExpr = checkValue(windowValueType, window.getAdvance(),
                Optional.of("m_advance" + valueName), intervalExprCtxt);
        // VALID ALWAYS windows must not overlap, so this check runs before the emit interval is
        // chosen.
        if(window.isValidAlways())
        {
            checkOverlappingWindows(sizeExpr, advanceExpr);
        }
        if (window.isValidAlways() && Loc.unwrap(type) == WindowTypes.TUPLE)
        {
            // a tuple window that emits on every tuple is valid always, as the aggregate's printer reads it
            emitExpr = checkValue(windowValueType, LocatedString.wrap("1", window.getLocation()),
                    Optional.of("m_emitInterval" + valueName), intervalExprCtxt);
        }
        else if(window.getEmitInterval() != null)
        {
            // The emit interval is re-wrapped as a located string so it binds through the same
            // path as size and advance.
            emitExpr = checkValue(
                windowValueType,
                LocatedString.wrap(
                    window.getEmitInterval().getStringRep(),
                    window.getEmitInterval().getLocation()
                    ),
                Optional.of("m_emitInterval" + valueName),
                intervalExprCtxt
                );
        }
        else {
            // With no emit interval, a valid-always time or value window gets a true emit
            // predicate after construction below.
            emitExpr = null;
        }
        offsetExpr = checkValue(windowValueType, window.getOffset(),
                Optional.of("m_offset" + valueName), intervalExprCtxt);
        SBExpr openPred = window.getOpen();
        SBExpr emitPred = window.getEmitPredicate();
        SBExpr closePred = window.getClose();
        Boolean partial = window.getPartial();
        // The Window description carries no emit-close ordering, so close is never handled before
        // emit here.
        boolean emitCloseFirst = false;        
        WindowDimension dim = makeWindowDimensionImpl(exprCtxt, aggrCtxt, type,
                valueField, name, sizeExpr, advanceExpr, emitExpr, offsetExpr,
                openPred, emitPred, closePred, window.getEmitAll(), window.getCloseAll(), emitCloseFirst, partial, streamName, window.isAutoGenerated());
        // the time and value windows valid always emit on every tuple
        if (window.isValidAlways() && dim instanceof Dimension && emitExpr == null) {
            ((Dimension) dim).emitPredicate = CValue.literal(true);
        }
        return dim;
    }
    
    /**
     * Shared construction step: range-checks the bound intervals, then builds the dimension for
     * the enum value, and for interval kinds binds any VALID ON predicate.
     */
    private static WindowDimension makeWindowDimensionImpl(ExprContext exprCtxt, 
            AggregateContext aggrCtxt,
            final Loc<WindowTypes> type, 
            final LocatedString valueField, 
            final LocatedString name, 
            IntervalExpr sizeExpr,
            IntervalExpr advanceExpr, 
            IntervalExpr emitExpr, 
            IntervalExpr offsetExpr,
            SBExpr openPred, 
            SBExpr emitPred, 
            SBExpr closePred, 
            SBExpr emitAll, 
            SBExpr closeAll,
            boolean emitCloseFirst,
            Boolean partial, 
            LocatedString streamName,
            boolean isAutoGen) throws TypecheckException {
        
        // A zero or negative advance, size or emit interval is rejected; absent values pass.
        checkPositive("The Advance value", advanceExpr);
        checkPositive("The Window Size", sizeExpr);
        checkPositive("The intermediate emission value", emitExpr);
        
        // Neither the emit interval nor the advance may exceed the size; equal values are allowed.
        checkGreaterThan(sizeExpr, emitExpr, 
                "the window size", "The intermediate emission value");
        checkGreaterThan(sizeExpr, advanceExpr, 
                "the window size", "The Advance value");
        
        // Assigned only on the interval branches; the predicate branch returns directly, so the
        // VALID ON step after the switch applies only to interval dimensions.
        final Dimension dim;
        switch (Loc.unwrap(type)) {
        case PREDICATE:
            return new PredicateDimension(
                    name,
                    exprCtxt,
                    aggrCtxt,
                    openPred, 
                    emitPred,
                    closePred, 
                    emitAll,
                    closeAll,
                    emitCloseFirst,
                    streamName);
        case TIME:
            dim = new TimeDimension(name, isAutoGen, sizeExpr, emitExpr, advanceExpr, offsetExpr, partial);
            break;
        case VALUE:
            final CExpr value = extractValueField(aggrCtxt, valueField);
            dim = new ValueDimension(value, name, isAutoGen, sizeExpr, emitExpr, advanceExpr, offsetExpr, partial);
            break;
        case TUPLE:
            dim = new TupleDimension(name, isAutoGen, sizeExpr, emitExpr, advanceExpr, offsetExpr, partial);
            break;
        default:
            throw new RuntimeException("Enum should be exhausted");
        }
        // VALID ON: the windows also emit when the predicate is true, an aggregate over the window
        // that reads the tuple's fields as a predicate window's emit does
        if (emitPred != null) {
            // As in the predicate constructor, the stream's tuple variables are marked constant
            // before the emit predicate is bound, so it can read the current tuple.
            for (String f : aggrCtxt.getTupleVariables(streamName.getString())) {
                aggrCtxt.markVariableConstant(streamName.getString(), f);
            }
            // Bound as an aggregate predicate coerced to bool, with "emit" as the kind shown in
            // its errors.
            dim.emitPredicate = PredicateDimension.parsePredicate(emitPred, true, exprCtxt, aggrCtxt, name, "emit");
        }
        return dim;
    }

    /**
     * Compares the two evaluated intervals as doubles and fails when little exceeds big, e.g. size
     * 10 with emit 20 fails, while size 10 with emit 10 passes; either being null skips the check.
     */
    private static void checkGreaterThan(IntervalExpr big, 
            IntervalExpr little,
            String bigDescription, String littleDescription) 
    throws TypecheckException {
        if (big != null && little != null) {
            if (little.getIntervalEvaluatedForTypecheck().getDoubleValue() > (big
                    .getIntervalEvaluatedForTypecheck().getDoubleValue())) {
                throw new TypecheckException(little,
                        MessageFormat.format(
                                "{0} cannot be greater than {1}", 
                                littleDescription, 
                                bigDescription));
            }
        }
    }

    /**
     * Rejects an interval whose evaluated double is zero or negative, reporting the found value; a
     * null interval passes.
     */
    private static void checkPositive(String what, IntervalExpr toCheck) throws TypecheckException {
        if (toCheck != null) {
            if (toCheck.getIntervalEvaluatedForTypecheck().getDoubleValue() <= 0) {
                throw new TypecheckException(
                        toCheck,
                        MessageFormat.format(
                                "{0} must be greater than zero, found: {1}", 
                                what,
                                toCheck.getIntervalEvaluatedForTypecheck().getDoubleValue()));
            }
        }
    }

    /**
     * Binds the value field in the aggregate context and reports any binding failure as a missing
     * field at the field's location.
     */
    private static CExpr extractValueField(AggregateContext ctxt,
            LocatedString valueField) throws TypecheckException {
        final CExpr field;
        
        try {
            field = ctxt.parse(valueField);
        } catch (ExprException e) {
            throw new TypecheckException(valueField.getLocation(),
                    MessageFormat.format("{0}: No such field", valueField));
        }
        
        return field;
    }

    /**
     * Chooses the type interval values are bound with: none for predicates, timestamp for time,
     * int for tuple, and the bound field's type for value windows, which must be addable.
     */
    private static CType getWindowValueType(AggregateContext aggrCtxt,
            final Loc<WindowTypes> type, final LocatedString byValueField)
            throws TypecheckException {
        final CType windowValueType;
        switch (Loc.unwrap(type)) {
        case PREDICATE:
            windowValueType = null;
            break;
        case TIME:
            windowValueType = CType.TIMESTAMP;
            break;
        case VALUE:
            // The field is bound here only to learn its type; makeWindowDimensionImpl binds it
            // again to build the value dimension.
            windowValueType = extractValueField(aggrCtxt, byValueField).getType();
            if (!windowValueType.isAddable()) {
                throw new TypecheckException(type, MessageFormat.format(
                        "It is not possible to use a field of type {0} for a value-based dimension",
                        windowValueType.getDataType()));
            }
            break;
        case TUPLE:
            windowValueType = CType.INT;
            break;
        default:
            throw new RuntimeException("This should exhaust the enum");
        }
        return windowValueType;
    }

    /**
     * Binds the given expression into the given context and returns an
     * IntervalExpr
     *
     * @param type The expected value type of the interval
     * @param value The expression
     * @param name The java name used for the member field
     * @param ctxt Context for binding
     * @return The equivalent IntervalExpr or {@code null} if value is empty
     */
    private static IntervalExpr checkValue(CType type,
            LocatedString value,
            Optional<String> name, ExprContext ctxt) throws TypecheckException {

        // An empty setting means absent, so the dimension field stays null and its has* accessor
        // returns false.
        if (Util.isEmpty(value)) {
            return null;
        }

        // Binding and evaluation errors from IntervalExpr are rethrown as typecheck errors so all
        // failures reach the caller as one exception type.
        try {
            return new IntervalExpr(ctxt, value, name, type);
        } catch (EvalException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * Check whether the windows are non-overlapping
     *
     * @param size size of a window
     * @param advance offset between window openings
     * @throws TypecheckException
     */
    private static void checkOverlappingWindows(IntervalExpr size, IntervalExpr advance)
            throws TypecheckException {
        // Without a size the windows do not close, so there is nothing to overlap; advance is
        // expected to be absent too.
        if (size == null) {
            assert advance == null;
            // Windows that do not close
            return;
        }
        // No advance given means the overlap comparison is skipped.
        if (advance == null) {
            return;
        }

        // Windows overlap when the next one opens before the current one closes, e.g. size 10 with
        // advance 5 overlaps and fails, while size 10 with advance 10 passes.
        final boolean overlappingWindows =
                advance.getIntervalEvaluatedForTypecheck().compareTo(
                        size.getIntervalEvaluatedForTypecheck()) < 0;
        if (overlappingWindows) {
            throw new TypecheckException(
                    Location.superSet(size, advance),
                    Msg.format(
                            "VALID ALWAYS not supported with overlapping Windows: SIZE {0} ADVANCE {1}",
                            size.getIntervalEvaluatedForTypecheck().getDoubleValue(),
                            advance.getIntervalEvaluatedForTypecheck().getDoubleValue()));
        }
    }
}
