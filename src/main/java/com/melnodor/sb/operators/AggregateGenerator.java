/*
 * Generates the Java code and state for an Aggregate operator through the code-building API.
 * generateForwards first sorts the dimension generators into sized dimensions and at most one
 * predicate dimension, and gives a lone predicate dimension its own simpler path. Otherwise it
 * builds a window class and a group class, adds state fields, and lays out the per-tuple code in a
 * fixed order. That order is: find the group, close and emit before aggregating, open windows,
 * feed the tuple to every open window, close and emit after aggregating, run predicate emits and
 * closes, then schedule timers. The helpers and inner generators read the class and field
 * declarations that generateForwards sets first, so they depend on that setup. The inner
 * generators supply each dimension kind's position, size, advance and alignment expressions.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;

import java.lang.reflect.Modifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generates an Aggregate operator. Each window dimension of the operator gets a dimension
 * generator (made by {@link WindowDimension#createGenerator(AggregateGenerator)}), which owns the
 * code that opens, advances and closes the windows of its dimension. Generated windows carry an
 * id, read by {@link #getWindowIdExpr(Expr)}. With several (tuple, time and value) dimensions, a
 * group opens a window when every dimension has reached its next open position, and a window
 * closes when any dimension closes it (a predicate dimension opens at most one window per tuple).
 */
public class AggregateGenerator extends OpGenerator {

    /** The name of the id of a generated window object. */
    private static final String WINDOW_ID_FIELD = "windowId";

    /**
     * Filled at the start of generateForwards, one generator per window dimension in typecheck
     * order.
     */
    private final List<AbstractDimensionGenerator> dimensionGenerators = new ArrayList<>();

    /**
     * @param window a generated window object
     * @return the id of the window
     */
    public static Expr getWindowIdExpr(Expr window) {
        // Reads the public window-id field that generateForwards and generate declare under the
        // same constant.
        return window.field(WINDOW_ID_FIELD);
    }

    /** The window class: the aggregates' state, the window id and the dimensions' open values. */
    private DataClassWrapperGen windowClass;
    /** The group class: the open windows of one group and the dimensions' bookkeeping. */
    private DataClassWrapperGen groupClass;
    /**
     * openWindow assigns it from the state's nextWindowId counter.
     */
    private FieldDecl windowIdField;
    /**
     * Each group's list of open windows, in opening order. openWindow appends to it, and
     * position-based closes remove from index 0, which is always the earliest-opened window.
     */
    private FieldDecl windowsField;
    /**
     * False until the group's first window opens. It decides whether a window's open position
     * comes from firstOpen or from the group's next open positions.
     */
    private FieldDecl startedField;
    /**
     * A counter in the state shared by all groups, so window ids are unique across groups and
     * increase in opening order.
     */
    private FieldDecl nextWindowId;
    /** The groups by key (with a group by), else the one group. */
    private FieldDecl groupsField;
    /**
     * Set only without a group by. generateTimer walks whichever of groupsField and
     * singleGroupField lookupGroup has set.
     */
    private FieldDecl singleGroupField;
    /**
     * Per target that is not an aggregate, the window field keeping its value of the window's last
     * tuple, when windows also close with no tuple to compute it on (else null).
     */
    private final List<CFieldDecl> targetValueFields = new ArrayList<>();
    /** The aggregates the windows keep: the targets' and the dimension's predicates'. */
    private final List<AggregateExpr> aggregates = new ArrayList<>();

    /**
     * Must run before any helper, because it sets the class and field declarations they use. In
     * the generated order, windows that close before aggregation leave before new ones open and
     * before the tuple is added, so a window that has reached its end never takes that tuple.
     */
    @Override
    protected void generateForwards() {
        AggregateTypecheckInfo ti = (AggregateTypecheckInfo) getTypecheckInfo();
        for (WindowDimension d : ti.getDimensions()) {
            dimensionGenerators.add(d.createGenerator(this));
        }
        List<DimensionGenerator> dims = new ArrayList<>();
        PredicateDimensionGenerator pdim = null;
        for (AbstractDimensionGenerator g : dimensionGenerators) {
            // Only supported sized dimensions get an index. The index is their place in dims and
            // in positions, so those two lists stay parallel.
            if (g instanceof DimensionGenerator && ((DimensionGenerator) g).isSupported()) {
                ((DimensionGenerator) g).index = dims.size();
                dims.add((DimensionGenerator) g);
            } else if (g instanceof PredicateDimensionGenerator && pdim == null) {
                pdim = (PredicateDimensionGenerator) g;
            }
        }
        // A lone predicate dimension uses the simpler path, with no positions, started flag or
        // open bookkeeping.
        if (pdim != null && dims.isEmpty() && dimensionGenerators.size() == 1) {
            pdim.generate(ti);
            return;
        }
        // Every generator must be accounted for. Example: three dimensions, two supported and one
        // predicate, pass (2 + 1 = 3). One unsupported value dimension makes the sum 2 and
        // generation is refused. A predicate dimension is refused unless it is alone or has sized
        // dimensions with it.
        if (dims.isEmpty() || dims.size() + (pdim == null ? 0 : 1) != dimensionGenerators.size()) {
            throw new UnsupportedOperationException(MessageFormat.format(
                    "Generating aggregate operator {0} ({1} window dimensions) is not supported",
                    getOperatorName(), dimensionGenerators.size()));
        }
        Expr state = getStateClassRef();
        List<TargetedExpr> targets = ti.getAggTargets();
        // True if any dimension closes on a timer. In that case non-aggregate targets are also
        // stored per window, because a timer close has no tuple to compute them from.
        boolean onTimer = false;
        for (DimensionGenerator dim : dims) {
            onTimer |= dim.closesOnTimer();
        }

        windowClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        windowIdField = new FieldDecl(Type.INT, WINDOW_ID_FIELD, Modifier.PUBLIC);
        windowClass.addField(windowIdField);
        for (DimensionGenerator dim : dims) {
            // The dimension index in each name keeps several dimensions' fields apart within one
            // class.
            dim.openPositionField = new FieldDecl(dim.positionType(), "openPosition" + dim.index, Modifier.PUBLIC);
            windowClass.addField(dim.openPositionField);
            // The dimension's own open-value field; it is set when the window opens, from
            // openValue.
            dim.getDimension().getWindowOpenField().addTo(windowClass.getClassDecl());
            if (dim.getDimension().hasEmit()) {
                dim.nextEmitField = new FieldDecl(dim.positionType(), "nextEmit" + dim.index, Modifier.PUBLIC);
                windowClass.addField(dim.nextEmitField);
            }
        }
        // Targets come first, then the predicate dimension's predicates, then the emit predicates.
        // All of them must be in the list before setupInnerDataClass adds their state to the
        // window class.
        aggregates.addAll(targets);
        if (pdim != null) {
            pdim.addAggregates();
        }
        for (DimensionGenerator dim : dims) {
            if (dim.getDimension().getEmitPredicate() != null) {
                aggregates.add(dim.getDimension().getEmitPredicate());
            }
        }
        AggregateFunctionBase.setupInnerDataClass(aggregates, windowClass);
        for (TargetedExpr t : targets) {
            CFieldDecl f = null;
            // Only simple (non-aggregate) targets need a kept copy. A null entry keeps
            // targetValueFields index-aligned with targets, which incrWindows and emitWindow rely
            // on.
            if (onTimer && t.isSimpleExpr()) {
                f = new CFieldDecl(t.getType(), "targetValue" + targetValueFields.size(), Modifier.PUBLIC);
                f.addTo(windowClass.getClassDecl());
            }
            targetValueFields.add(f);
        }
        // Called only after every window field has been added, including those from
        // setupInnerDataClass and the kept target values.
        windowClass.populate();

        groupClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        // A raw ArrayList, so the generated code casts to the window class on every get.
        windowsField = new FieldDecl(ArrayList.class, "windows", Modifier.PUBLIC, new New(ArrayList.class));
        startedField = new FieldDecl(Type.BOOLEAN, "started", Modifier.PUBLIC);
        groupClass.addField(windowsField);
        groupClass.addField(startedField);
        for (DimensionGenerator dim : dims) {
            // The per-group next open position. addGroupFields then adds kind-specific
            // bookkeeping, such as the tuple count.
            dim.nextOpenField = new FieldDecl(dim.positionType(), "nextOpen" + dim.index, Modifier.PUBLIC);
            groupClass.addField(dim.nextOpenField);
            dim.addGroupFields(groupClass);
        }
        groupClass.populate();

        // Lives in the state, starting at 0, so ids keep increasing from tuple to tuple.
        nextWindowId = new FieldDecl(Type.INT, createName("nextWindowId"), Modifier.PUBLIC, CG.literal(0));
        getStateClassDecl().add(nextWindowId);

        // Intervals that are not constant are computed into the state when the operator starts.
        GenerationContext initCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
        // The state reference is set before each present interval (size, advance, emit, offset) is
        // initialized in the operators' init block. interval() later reads those values back
        // through getValue(state).
        for (DimensionGenerator dim : dims) {
            dim.getDimension().setStateClassFieldRef(state);
            if (dim.getDimension().hasSize()) {
                dim.getDimension().getSize().initializeValue(getStateClassDecl(), state, initCtxt);
            }
            if (dim.getDimension().hasAdvance()) {
                dim.getDimension().getAdvance().initializeValue(getStateClassDecl(), state, initCtxt);
            }
            if (dim.getDimension().hasEmit()) {
                dim.getDimension().getEmit().initializeValue(getStateClassDecl(), state, initCtxt);
            }
            if (dim.getDimension().hasOffset()) {
                dim.getDimension().getOffset().initializeValue(getStateClassDecl(), state, initCtxt);
            }
        }

        // The code for input port 0. lookupGroup and each position() may break out early, so later
        // steps only see tuples that have a group and a position in every dimension.
        GenerationContext genCtxt = newGenerationContext(INPUT(0));
        VarDecl group = lookupGroup(genCtxt, ti);

        Expr windows = windowsField.ref(group);
        List<Expr> positions = new ArrayList<>();
        for (DimensionGenerator dim : dims) {
            positions.add(dim.position(genCtxt, group));
        }
        // Before the tuple is added, time and value dimensions close the windows its position has
        // passed, and interval emits fire.
        closeWindows(genCtxt, targets, dims, positions, group, false, false);
        emitWindows(genCtxt, targets, dims, positions, group, false);

        // Opens the windows whose opening positions every dimension has reached, oldest first,
        // skipping those that would already be closed (a window closes when any dimension closes it).
        Expr doOpen = null;
        // Example of the skip: nextOpen 100, size 10, advance 5, position 137. Since 137 >= 110,
        // nextOpen becomes aligned(127, 100, 5) + 5 = 125 + 5 = 130. The window at 125 would
        // already close at 135, but the one at 130 closes at 140, so it is the first to open.
        for (DimensionGenerator dim : dims) {
            if (dim.getDimension().hasSize()) {
                Expr pos = positions.get(dim.index);
                Expr nextOpen = dim.nextOpenField.ref(group);
                If ifSkip = new If();
                genCtxt.add(ifSkip);
                GenerationContext skipCtxt = genCtxt.push(ifSkip.addCondition(Op.AND(startedField.ref(group),
                        Op.GTE(pos, Op.ADD(nextOpen, dim.size(genCtxt))))));
                skipCtxt.add(dim.nextOpenField.assign(group, Op.ADD(dim.alignedOpen(skipCtxt,
                        Op.SUBSTRACT(pos, dim.size(skipCtxt)), nextOpen), dim.advance(skipCtxt))));
                Expr reached = Op.GTE(pos, nextOpen);
                doOpen = doOpen == null ? reached : Op.AND(doOpen, reached);
            }
        }
        // A group that has not started always opens a window on its first tuple. After that,
        // windows open only when every sized dimension has reached its next open position. With no
        // sized dimension, only the first tuple opens one.
        doOpen = doOpen == null ? Op.NOT(startedField.ref(group)) : Op.OR(Op.NOT(startedField.ref(group)), doOpen);
        // On the group's first tuple, the windows a partial dimension opens before it open at their own positions.
        VarDecl wasStarted = new VarDecl(Type.BOOLEAN, null, startedField.ref(group)).addTo(genCtxt);
        GenerationContext openCtxt;
        if (pdim == null) {
            // One tuple can open several windows. Example: nextOpen 100, advance 5, size 20,
            // position 112. The loop opens at 100, 105 and 110, and stops when nextOpen reaches
            // 115.
            While opening = new While(doOpen);
            genCtxt.add(opening);
            openCtxt = genCtxt.push(opening);
        } else {
            // With a predicate dimension, a tuple opens at most one window.
            openCtxt = genCtxt.startIf(Op.AND(pdim.opens(genCtxt, windows), doOpen));
        }
        List<VarDecl> opens = new ArrayList<>();
        for (DimensionGenerator dim : dims) {
            // An unstarted group takes each dimension's firstOpen. Later iterations, and later
            // tuples, take openPosition.
            opens.add(new VarDecl(dim.positionType(), null, Op.TERNARY(startedField.ref(group),
                    dim.openPosition(dim.nextOpenField.ref(group), positions.get(dim.index), wasStarted),
                    dim.firstOpen(openCtxt, positions.get(dim.index)))).addTo(openCtxt));
        }
        VarDecl window = openWindow(openCtxt, windows);
        // Set after the first open, so the next loop test uses the reached-position rule.
        openCtxt.add(startedField.assign(group, CG.literal(true)));
        for (DimensionGenerator dim : dims) {
            VarDecl open = opens.get(dim.index);
            openCtxt.add(dim.openPositionField.assign(window, open));
            dim.getDimension().getWindowOpenField().select(window).assignFrom(openCtxt, dim.openValue(open));
            if (dim.getDimension().hasSize()) {
                // Advancing nextOpen by one advance per opened window is what ends the loop: each
                // open moves nextOpen forward by one advance.
                openCtxt.add(dim.nextOpenField.assign(group, Op.ADD(open, dim.advance(openCtxt))));
            }
            if (dim.getDimension().hasEmit()) {
                // A window's first intermediate emission is one emit interval after its open
                // position.
                openCtxt.add(dim.nextEmitField.assign(window, Op.ADD(open, dim.emit(openCtxt))));
            }
        }

        // Every open window takes the tuple, including those just opened.
        incrWindows(genCtxt, targets, windows);

        List<Expr> after = new ArrayList<>();
        for (DimensionGenerator dim : dims) {
            Expr pos = positions.get(dim.index);
            // For a tuple dimension, the count is written back and the close test uses position +
            // 1. Example: size 3 opened at count 0; the third tuple has position 2, and 2 + 1 = 3
            // >= 0 + 3 closes the window.
            if (dim.closesAfterIncr()) {
                dim.advancePosition(genCtxt, group, pos);
                pos = dim.positionAfter(pos);
            }
            after.add(pos);
        }
        // After aggregation, tuple dimensions close their windows and emit predicates fire.
        closeWindows(genCtxt, targets, dims, after, group, true, false);
        emitWindows(genCtxt, targets, dims, after, group, true);
        if (pdim != null) {
            // The predicate dimension's emits and closes come after all position-based closes.
            pdim.emitAndClose(genCtxt, targets, windows);
        }
        for (DimensionGenerator dim : dims) {
            if (dim.closesOnTimer()) {
                generateTimer(genCtxt, targets, dim, group);
            }
        }
    }

    /** Declares a new window with the next id and its aggregates' state, added last to the windows. */
    private VarDecl openWindow(GenerationContext genCtxt, Expr windows) {
        // The window is built with the state's current id before the counter is incremented.
        // Aggregate state is initialized in the window's context, skipping simple expressions.
        // Appending at the end keeps the list in opening order.
        VarDecl window = windowClass.VarDecl(null, windowClass.New()).addTo(genCtxt);
        genCtxt.add(windowIdField.assign(window, nextWindowId.ref(getStateClassRef())));
        genCtxt.add(new Op.PreIncr(nextWindowId.ref(getStateClassRef())));
        GenerationContext initCtxt = genCtxt.pushWindow(window);
        for (AggregateExpr a : aggregates) {
            if (!a.isSimpleExpr()) {
                a.init(initCtxt);
            }
        }
        genCtxt.add(windows.call("add", window));
        return window;
    }

    /**
     * @return true if the value is true (not null)
     */
    private static Expr isTrue(GenerationContext genCtxt, CValue value) {
        // A null value counts as false.
        return Op.AND(Op.NOT(value.nullExpr()), value.toExternalExpression(genCtxt));
    }

    /** Every open window takes the tuple. */
    private void incrWindows(GenerationContext genCtxt, List<TargetedExpr> targets, Expr windows) {
        For each = For.forCounter(CG.literal(0), windows.call("size"), genCtxt, true);
        genCtxt.add(each);
        GenerationContext eachCtxt = genCtxt.push(each);
        VarDecl w = windowClass.VarDecl(null, windows.call("get", each.getCounter()).cast(windowClass.getType())).addTo(eachCtxt);
        GenerationContext incrCtxt = eachCtxt.pushWindow(w);
        for (int i = 0; i < targets.size(); i++) {
            // Overwritten on every tuple, so a timer emission shows the value computed on the
            // window's last tuple.
            if (targetValueFields.get(i) != null) {
                targetValueFields.get(i).select(w).assignFrom(incrCtxt, targets.get(i).calculate(incrCtxt));
            }
        }
        boolean oldVal = incrCtxt.isParkingSpot();
        // The context's parking-spot flag is forced on only while aggregates are incremented, then
        // restored, so it does not affect code generated later in that context.
        incrCtxt.setIsParkingSpot(true);
        for (AggregateExpr a : aggregates) {
            if (!a.isSimpleExpr()) {
                a.incr(incrCtxt);
            }
        }
        genCtxt.unmarkIncredNodes();
        incrCtxt.setIsParkingSpot(oldVal);
    }

    /**
     * Skips the tuple if it fails the where clause, else declares its group, made with no windows
     * for a new key.
     */
    private VarDecl lookupGroup(GenerationContext genCtxt, AggregateTypecheckInfo ti) {
        Expr state = getStateClassRef();
        if (ti.getWhere() != null) {
            // A tuple that fails the where clause (or gives null) is not aggregated.
            CValue where = ti.getWhere().calculate(genCtxt);
            If skip = new If();
            genCtxt.add(skip);
            skip.addCondition(Op.NOT(Op.AND(Op.NOT(where.nullExpr()), where.toExternalExpression(genCtxt)))).add(BREAK);
        }

        // The group of the tuple; a new group starts with no windows.
        VarDecl group = new VarDecl(groupClass.getType()).addTo(genCtxt);
        if (ti.doGroupBy()) {
            DataClassGen keyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupByExprs()));
            // Also saved in groupsField, which generateTimer needs in order to iterate the groups.
            FieldDecl groups = groupsField = new FieldDecl(HashMap.class, createName("groups"), Modifier.PUBLIC, new New(HashMap.class));
            // One reusable key object in the state. Each lookup fills it from the tuple's group-by
            // values, so a lookup that finds an existing group allocates nothing.
            FieldDecl findKey = new FieldDecl(keyClass.getType(), createName("findGroupKey"), Modifier.PUBLIC, keyClass.New());
            addByReferenceAnnotationIfNeeded(groups);
            addByReferenceAnnotationIfNeeded(findKey);
            getStateClassDecl().add(groups);
            getStateClassDecl().add(findKey);
            keyClass.callSetFields(genCtxt, findKey.ref(state), ti.getGroupByExprs());
            // The map has no entry for a new key, so the cast yields null and the branch below
            // creates the group.
            genCtxt.add(group.assign(groups.ref(state).call("get", findKey.ref(state)).cast(groupClass.getType())));
            If ifNew = new If();
            genCtxt.add(ifNew);
            Block newGroup = ifNew.addCondition(group.isNull());
            newGroup.add(group.assign(groupClass.New()));
            newGroup.add(groups.ref(state).call("put", findKey.ref(state), group));
            // The key now belongs to the map; the next lookup fills a fresh one.
            newGroup.add(findKey.assign(state, keyClass.New()));
        } else {
            // Without a group by, a single group is created with the state and used for every
            // tuple.
            FieldDecl single = singleGroupField = new FieldDecl(groupClass.getType(), createName("group"), Modifier.PUBLIC, groupClass.New());
            addByReferenceAnnotationIfNeeded(single);
            getStateClassDecl().add(single);
            genCtxt.add(group.assign(single.ref(state)));
        }
        return group;
    }

    /**
     * Closes windows on a timer when no tuple comes to close them: after each tuple the timer is
     * set for the close of the group's oldest window, when that is before the time already set.
     * The timer closes the windows of every group that its time closes and is set again for the
     * next close. A timer that a later setting replaced does nothing.
     */
    private void generateTimer(GenerationContext genCtxt, List<TargetedExpr> targets, DimensionGenerator dim, Expr group) {
        Expr state = getStateClassRef();
        // Zero means no timer is pending. The field is shared by all groups, so one timer serves
        // the dimension.
        FieldDecl timerAt = new FieldDecl(Type.LONG, createName("timerAt" + dim.index), Modifier.PUBLIC, CG.literal(0L));
        getStateClassDecl().add(timerAt);

        // The task remembers the time it was scheduled for, and its run method passes that time to
        // the callback.
        InnerClassDecl task = new InnerClassDecl(getClassDecl(), createName("CloseTask" + dim.index), Modifier.FINAL);
        getClassDecl().add(task);
        task.addImplements(ModuleRunnable.class);
        FieldDecl taskAt = new FieldDecl(Type.LONG, "at", Modifier.PUBLIC);
        task.add(taskAt);

        VarDecl atArg = new VarDecl(Type.LONG, "at");
        MethodDecl callback = new MethodDecl(createName("CloseOnTimer" + dim.index), Modifier.FINAL, void.class, atArg);
        callback.addThrows(EvalException.class);
        getClassDecl().add(callback);
        MethodDecl run = new MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class);
        run.addThrows(EvalException.class);
        task.add(run);
        run.add(callback.call(new This(getClassDecl().getType()), taskAt.ref(new This())));

        // After a tuple: the close of the group's oldest window.
        Expr windows = windowsField.ref(group);
        GenerationContext ifOpen = genCtxt.startIf(Op.GT_0(windows.call("size")));
        // The earliest-opened window, at index 0, is the one whose close is computed: open
        // position plus size.
        VarDecl close = new VarDecl(Type.LONG, null, Op.ADD(dim.openPositionField.ref(
                windows.call("get", CG.literal(0)).cast(windowClass.getType())), dim.size(ifOpen))).addTo(ifOpen);
        // The timer is set only when none is pending or this close is earlier. A later close is
        // left to the pending timer, which reschedules after it fires.
        GenerationContext ifEarlier = ifOpen.startIf(Op.OR(Op.EQ(timerAt.ref(state), CG.literal(0L)),
                Op.LT(close, timerAt.ref(state))));
        scheduleTimer(ifEarlier, task, taskAt, timerAt, close);

        // The timer: a replaced one does nothing.
        GenerationContext cbCtxt = newGenerationContext(callback, getClassDecl());
        // A callback whose time is not the current timerAt was replaced by a later setting and
        // returns at once.
        cbCtxt.startIf(Op.NOT(Op.EQ(atArg, timerAt.ref(state)))).add(new Return());
        // Cleared before closing, so the rescheduling below starts fresh.
        cbCtxt.add(timerAt.assign(state, CG.literal(0L)));
        AppGenUtil.createIncrementTupleIdCall(null, cbCtxt);
        // The current time in milliseconds; the windows of every group are closed against it.
        VarDecl now = new VarDecl(Type.LONG, null, dim.msecs(cbCtxt.getNowExpr())).addTo(cbCtxt);
        // Long.MAX_VALUE means no group still has a window; then no timer is set again.
        VarDecl next = new VarDecl(Type.LONG, null, CG.literal(Long.MAX_VALUE)).addTo(cbCtxt);
        GenerationContext groupCtxt;
        VarDecl g;
        if (groupsField != null) {
            VarDecl it = new VarDecl(Iterator.class, null, groupsField.ref(state).call("values").call("iterator")).addTo(cbCtxt);
            While loop = new While(it.call("hasNext"));
            cbCtxt.add(loop);
            groupCtxt = cbCtxt.push(loop);
            g = new VarDecl(groupClass.getType(), null, it.call("next").cast(groupClass.getType())).addTo(groupCtxt);
        } else {
            groupCtxt = cbCtxt;
            g = new VarDecl(groupClass.getType(), null, singleGroupField.ref(state)).addTo(cbCtxt);
        }
        // Closes only this dimension's windows. The singleton lists put its position at index 0,
        // and onTimer makes non-aggregate targets use the values kept in the window.
        closeWindows(groupCtxt, targets, Collections.singletonList(dim), Collections.singletonList(now), g, false, true);
        Expr gWindows = windowsField.ref(g);
        GenerationContext ifLeft = groupCtxt.startIf(Op.GT_0(gWindows.call("size")));
        // Example: group A's oldest remaining window opened at 1250 with size 500, and group B's
        // at 1200. next becomes min(1750, 1700) = 1700.
        ifLeft.add(next.assign(new StaticMethodCall(Math.class, "min", next, Op.ADD(dim.openPositionField.ref(
                gWindows.call("get", CG.literal(0)).cast(windowClass.getType())), dim.size(ifLeft)))));
        scheduleTimer(cbCtxt.startIf(Op.LT(next, CG.literal(Long.MAX_VALUE))), task, taskAt, timerAt, next);
    }

    /** Sets the timer for the position (milliseconds), as the heartbeat and metronome operators do. */
    private void scheduleTimer(GenerationContext genCtxt, InnerClassDecl task, FieldDecl taskAt, FieldDecl timerAt, Expr at) {
        // timerAt is recorded before scheduling, so the callback's staleness test matches this
        // task's time.
        genCtxt.add(timerAt.assign(getStateClassRef(), at));
        VarDecl t = new VarDecl(task.getType(), null, new New(task.getType())).addTo(genCtxt);
        genCtxt.add(taskAt.assign(t, at));
        // With transactional memory storage, the timer takes the milliseconds directly. Otherwise
        // the position is wrapped as a Timestamp for the parallel root's scheduler.
        if (getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
            genCtxt.add(new MethodCall("getDtmTimer").call("scheduleOnceAt", t, at));
        } else {
            genCtxt.add(new MethodCall("getParallelRoot").call("schedule",
                    new StaticMethodCall(Timestamp.class, "msecs", CG.literal(Timestamp.TIMESTAMP), at), t));
        }
    }

    /**
     * Emits and drops, oldest first, the windows of the group that a dimension closes: one whose
     * position reached the window's open position plus its size.
     *
     * @param afterIncr whether the tuple was aggregated: only the dimensions that close windows
     *     before (after) aggregating it are checked
     * @param onTimer whether no tuple is at hand: the targets that are not aggregates then take
     *     the values kept in the window
     */
    private void closeWindows(GenerationContext genCtxt, List<TargetedExpr> targets, List<DimensionGenerator> dims,
                              List<? extends Expr> positions, Expr group, boolean afterIncr, boolean onTimer) {
        Expr windows = windowsField.ref(group);
        // Re-evaluated on every loop test, so after a removal it refers to the new front window.
        Expr oldest = windows.call("get", CG.literal(0)).cast(windowClass.getType());
        List<DimensionGenerator> closing = new ArrayList<>();
        List<Expr> sizes = new ArrayList<>();
        for (int i = 0; i < dims.size(); i++) {
            DimensionGenerator dim = dims.get(i);
            // Only sized dimensions whose close phase matches afterIncr take part in this pass.
            if (dim.getDimension().hasSize() && dim.closesAfterIncr() == afterIncr) {
                closing.add(dim);
                // Sizes are evaluated once into locals, before the loop.
                sizes.add(new VarDecl(dim.positionType(), null, dim.size(genCtxt)).addTo(genCtxt));
            }
        }
        if (closing.isEmpty()) {
            return;
        }
        Expr closes = null;
        for (int i = 0; i < closing.size(); i++) {
            // The position is found through dims.indexOf, not dim.index, because the timer passes
            // a one-element list where the dimension's own index does not apply.
            Expr c = closes(closing.get(i), positions.get(dims.indexOf(closing.get(i))), sizes.get(i), oldest);
            closes = closes == null ? c : Op.OR(closes, c);
        }
        // The loop stops at the first window that no dimension closes. Later windows opened no
        // earlier, so they do not close either.
        While loop = new While(Op.AND(Op.GT_0(windows.call("size")), closes));
        genCtxt.add(loop);
        GenerationContext loopCtxt = genCtxt.push(loop);
        // The window is removed before it is emitted, so it is also passed as its own oldest
        // window.
        VarDecl window = windowClass.VarDecl(null, windows.call("remove", CG.literal(0)).cast(windowClass.getType()))
                .addTo(loopCtxt);
        // emittedBy is the first closing dimension, in list order, that closes this window. The
        // list's last entry is the default. Example: for [time, value], the name is "time" if time
        // closes the window, else "value".
        Expr by = dimensionName(closing.get(closing.size() - 1));
        for (int i = closing.size() - 2; i >= 0; i--) {
            by = Op.TERNARY(closes(closing.get(i), positions.get(dims.indexOf(closing.get(i))), sizes.get(i), window),
                    dimensionName(closing.get(i)), by);
        }
        emitWindow(loopCtxt, targets, window, onTimer, window, by);
    }

    /**
     * @return whether the position closes the window in the dimension
     */
    private static Expr closes(DimensionGenerator dim, Expr pos, Expr size, Expr window) {
        // Example: a window opened at 100 with size 10 closes at position 110 or later.
        return Op.GTE(pos, Op.ADD(dim.openPositionField.ref(window), size));
    }

    /**
     * @return the dimension's name, as a String
     */
    private static Expr dimensionName(AbstractDimensionGenerator dim) {
        return CG.literal(dim.getDimension().getName().getString());
    }

    /**
     * Emits, oldest first, the windows of the group that a dimension with an emit interval emits
     * in passing: one whose position reached the window's next emit position, which then moves
     * past the position by emit intervals. After the tuple is aggregated, a dimension with an
     * emit predicate (VALID ON) emits the windows for which it is true.
     */
    private void emitWindows(GenerationContext genCtxt, List<TargetedExpr> targets, List<DimensionGenerator> dims,
                             List<? extends Expr> positions, Expr group, boolean afterIncr) {
        List<DimensionGenerator> emitting = new ArrayList<>();
        List<DimensionGenerator> onPredicate = new ArrayList<>();
        for (DimensionGenerator dim : dims) {
            // Emit intervals fire in the same phase in which the dimension closes. Emit predicates
            // only fire after the tuple is aggregated.
            if (dim.getDimension().hasEmit() && dim.closesAfterIncr() == afterIncr) {
                emitting.add(dim);
            }
            if (dim.getDimension().getEmitPredicate() != null && afterIncr) {
                onPredicate.add(dim);
            }
        }
        if (emitting.isEmpty() && onPredicate.isEmpty()) {
            return;
        }
        Expr windows = windowsField.ref(group);
        // Unlike closes, this pass visits every open window, because any of them may be due for an
        // emission.
        For each = For.forCounter(CG.literal(0), windows.call("size"), genCtxt, true);
        genCtxt.add(each);
        GenerationContext eachCtxt = genCtxt.push(each);
        VarDecl w = windowClass.VarDecl(null, windows.call("get", each.getCounter()).cast(windowClass.getType())).addTo(eachCtxt);
        Expr emits = null;
        Expr by = null;
        for (int i = onPredicate.size() - 1; i >= 0; i--) {
            DimensionGenerator dim = onPredicate.get(i);
            GenerationContext wCtxt = eachCtxt.pushWindow(w);
            // Each predicate is computed in the window's context into a boolean local, once per
            // window.
            Expr e = new VarDecl(Type.BOOLEAN, null, isTrue(wCtxt, dim.getDimension().getEmitPredicate().calculate(wCtxt)))
                    .addTo(eachCtxt);
            emits = emits == null ? e : Op.OR(e, emits);
            by = by == null ? dimensionName(dim) : Op.TERNARY(e, dimensionName(dim), by);
        }
        // Wrapping this after the predicate loop gives interval dimensions precedence. The name is
        // that of the first interval dimension that emits, else that of the first predicate
        // dimension that is true.
        for (int i = emitting.size() - 1; i >= 0; i--) {
            DimensionGenerator dim = emitting.get(i);
            Expr e = Op.GTE(positions.get(dim.index), dim.nextEmitField.ref(w));
            emits = emits == null ? e : Op.OR(e, emits);
            by = by == null ? dimensionName(dim) : Op.TERNARY(e, dimensionName(dim), by);
        }
        emitWindow(eachCtxt.startIf(emits), targets, w, false,
                windows.call("get", CG.literal(0)).cast(windowClass.getType()), by);
        for (DimensionGenerator dim : emitting) {
            Expr pos = positions.get(dim.index);
            Expr nextEmit = dim.nextEmitField.ref(w);
            // Runs after the emission. Example: nextEmit 100, emit 10, position 127 gives
            // aligned(127, 100, 10) + 10 = 120 + 10 = 130, so the skipped emit positions do not
            // fire again.
            GenerationContext ifReached = eachCtxt.startIf(Op.GTE(pos, nextEmit));
            ifReached.add(dim.nextEmitField.assign(w, Op.ADD(dim.aligned(pos, nextEmit, dim.emit(ifReached)),
                    dim.emit(ifReached))));
        }
    }

    /**
     * Emits the targets' values of the window.
     *
     * @param oldest the group's oldest open window (getOldestWindowID, isOldestWindow)
     * @param emittedBy the name of the dimension that emits the window (emittedByDim)
     */
    private void emitWindow(GenerationContext genCtxt, List<TargetedExpr> targets, Expr window, boolean onTimer,
                            Expr oldest, Expr emittedBy) {
        GenerationContext emitCtxt = genCtxt.pushWindow(window);
        // The group's oldest window and the emitting dimension's name are made available to the
        // target expressions evaluated in this context.
        emitCtxt.setProperty(GenerationContext.OLDEST_WINDOW, oldest);
        emitCtxt.setProperty(GenerationContext.EMITTED_BY, emittedBy);
        List<CValue> values = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            // On a timer, simple targets take their kept copies. Aggregates, and simple targets
            // without a copy, are computed from the window.
            values.add(onTimer && targetValueFields.get(i) != null ? targetValueFields.get(i).select(window)
                    : targets.get(i).calculate(emitCtxt));
        }
        // One output tuple per emitted window, sent on output port 0.
        callOutputs(emitCtxt, OUTPUT(0), new CExprList(values.toArray(new CExpr[values.size()])));
    }

    /** Generates the windows of one dimension. */
    public abstract class AbstractDimensionGenerator {
        private final WindowDimension dimension;

        protected AbstractDimensionGenerator(WindowDimension dimension) {
            this.dimension = dimension;
        }

        public WindowDimension getDimension() {
            return dimension;
        }
    }

    /**
     * Generates the windows of a dimension that opens and closes on predicates. A tuple for which
     * the open predicate is true opens a window (with no open predicate, a tuple opens one when
     * its group has none); every open window takes the tuple. Then each window for which the emit
     * predicate is true is emitted, and each one for which the close predicate is true is emitted
     * and dropped, the emits first unless the dimension says closes first. When the emit-all
     * (close-all) predicate is true for a window, every window is emitted (closed). The emit and
     * close predicates are aggregates over the window, and may read the tuple's fields.
     */
    public class PredicateDimensionGenerator extends AbstractDimensionGenerator {
        public PredicateDimensionGenerator(WindowDimension.PredicateDimension dimension) {
            super(dimension);
        }

        @Override
        public WindowDimension.PredicateDimension getDimension() {
            return (WindowDimension.PredicateDimension) super.getDimension();
        }

        /** Generates the operator when the dimension is its only one. */
        void generate(AggregateTypecheckInfo ti) {
            List<TargetedExpr> targets = ti.getAggTargets();
            windowClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
            windowIdField = new FieldDecl(Type.INT, WINDOW_ID_FIELD, Modifier.PUBLIC);
            windowClass.addField(windowIdField);
            aggregates.addAll(targets);
            addAggregates();
            AggregateFunctionBase.setupInnerDataClass(aggregates, windowClass);
            for (int i = 0; i < targets.size(); i++) {
                // Filled with nulls to stay index-aligned with targets; with no timer, nothing is
                // kept.
                targetValueFields.add(null);
            }
            windowClass.populate();

            groupClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
            windowsField = new FieldDecl(ArrayList.class, "windows", Modifier.PUBLIC, new New(ArrayList.class));
            groupClass.addField(windowsField);
            groupClass.populate();
            nextWindowId = new FieldDecl(Type.INT, createName("nextWindowId"), Modifier.PUBLIC, CG.literal(0));
            getStateClassDecl().add(nextWindowId);

            GenerationContext genCtxt = newGenerationContext(INPUT(0));
            VarDecl group = lookupGroup(genCtxt, ti);
            Expr windows = windowsField.ref(group);
            // The window is opened before incrWindows, so the tuple that opens it is aggregated
            // into it.
            openWindow(genCtxt.startIf(opens(genCtxt, windows)), windows);
            incrWindows(genCtxt, targets, windows);
            emitAndClose(genCtxt, targets, windows);
        }

        /** Adds the predicates' aggregates to those the windows keep. */
        void addAggregates() {
            WindowDimension.PredicateDimension pd = getDimension();
            // The emit, close, emit-all and close-all predicates that are present are added in
            // that fixed order.
            for (AggregateExpr p : new AggregateExpr[] {pd.getEmit(), pd.getClose(), pd.getEmitAll(), pd.getCloseAll()}) {
                if (p != null) {
                    aggregates.add(p);
                }
            }
        }

        /**
         * @return whether the tuple opens a window: the open predicate, else the group has none open
         */
        Expr opens(GenerationContext genCtxt, Expr windows) {
            return getDimension().getOpen() == null ? Op.EQ(windows.call("size"), CG.literal(0))
                    : isTrue(genCtxt, getDimension().getOpen().calculate(genCtxt));
        }

        /** Emits the windows the emit predicates select and closes those the close predicates select. */
        void emitAndClose(GenerationContext genCtxt, List<TargetedExpr> targets, Expr windows) {
            WindowDimension.PredicateDimension pd = getDimension();
            // By default, emits run before closes, so a window selected by both predicates is
            // emitted twice.
            if (!pd.getEmitCloseFirst()) {
                pass(genCtxt, targets, windows, pd.getEmit(), pd.getEmitAll(), false);
            }
            pass(genCtxt, targets, windows, pd.getClose(), pd.getCloseAll(), true);
            if (pd.getEmitCloseFirst()) {
                pass(genCtxt, targets, windows, pd.getEmit(), pd.getEmitAll(), false);
            }
        }

        /** Emits, oldest first, the windows the predicate or the all-windows predicate selects; drops them if close. */
        private void pass(GenerationContext genCtxt, List<TargetedExpr> targets, Expr windows,
                          AggregateExpr pred, AggregateExpr allPred, boolean close) {
            if (pred == null && allPred == null) {
                return;
            }
            Expr all = CG.literal(false);
            if (allPred != null) {
                // A first pass over all windows: if the all-windows predicate is true for any of
                // them, every window is selected. It finishes before any removal.
                VarDecl any = new VarDecl(Type.BOOLEAN, null, CG.literal(false)).addTo(genCtxt);
                For each = For.forCounter(CG.literal(0), windows.call("size"), genCtxt, true);
                genCtxt.add(each);
                GenerationContext eachCtxt = genCtxt.push(each);
                VarDecl w = windowClass.VarDecl(null, windows.call("get", each.getCounter()).cast(windowClass.getType())).addTo(eachCtxt);
                GenerationContext wCtxt = eachCtxt.pushWindow(w);
                wCtxt.add(any.assign(Op.OR(any, isTrue(wCtxt, allPred.calculate(wCtxt)))));
                all = any;
            }
            // A manual index is used because closing removes at i. After a removal, the next
            // window has moved into i, so i is not incremented.
            VarDecl i = new VarDecl(Type.INT, null, CG.literal(0)).addTo(genCtxt);
            While loop = new While(Op.LT(i, windows.call("size")));
            genCtxt.add(loop);
            GenerationContext loopCtxt = genCtxt.push(loop);
            VarDecl w = windowClass.VarDecl(null, windows.call("get", i).cast(windowClass.getType())).addTo(loopCtxt);
            GenerationContext wCtxt = loopCtxt.pushWindow(w);
            Expr selected = pred == null ? all : Op.OR(all, isTrue(wCtxt, pred.calculate(wCtxt)));
            GenerationContext selCtxt = loopCtxt.startIf(selected);
            // Captured before the removal, so a closed window at index 0 is reported as its own
            // oldest.
            VarDecl oldest = windowClass.VarDecl(null, windows.call("get", CG.literal(0)).cast(windowClass.getType()))
                    .addTo(selCtxt);
            if (close) {
                selCtxt.add(windows.call("remove", i));
            }
            emitWindow(selCtxt, targets, w, false, oldest, dimensionName(this));
            if (close) {
                selCtxt.addElse().add(new Op.PreIncr(i));
            } else {
                loopCtxt.add(new Op.PreIncr(i));
            }
        }
    }

    /**
     * Generates the windows of a dimension with a size and an advance. The windows of a group open
     * at positions advance apart and close when the position reaches their open position plus the
     * size.
     */
    public abstract class DimensionGenerator extends AbstractDimensionGenerator {
        /** The dimension's place among the operator's dimensions. */
        int index;
        /** The window's open position in the dimension. */
        FieldDecl openPositionField;
        /** The group's next open position in the dimension. */
        FieldDecl nextOpenField;
        /** The window's next intermediate emission position in the dimension (with an emit interval). */
        FieldDecl nextEmitField;

        protected DimensionGenerator(WindowDimension.Dimension dimension) {
            super(dimension);
        }

        @Override
        public WindowDimension.Dimension getDimension() {
            return (WindowDimension.Dimension) super.getDimension();
        }

        /**
         * @return whether the generator can generate the dimension's options
         */
        boolean isSupported() {
            return true;
        }

        /**
         * @return the Java type of a position in the dimension
         */
        abstract Type positionType();

        /** Adds to the group class the fields the dimension keeps per group. */
        void addGroupFields(DataClassWrapperGen group) { }

        /** Declares the position of the current tuple; a tuple with no position is not aggregated. */
        abstract VarDecl position(GenerationContext genCtxt, Expr group);

        /**
         * @return true if the windows close after the tuple is aggregated (else before)
         */
        boolean closesAfterIncr() {
            // Closing before aggregation keeps the tuple at exactly open position plus size out of
            // the closing window.
            return false;
        }

        /**
         * @return the open position of a window the group opens at the position, the next open
         *     position being reached: that one, so the windows stay advance apart
         * @param wasStarted whether the group had opened windows before the tuple
         */
        Expr openPosition(Expr nextOpen, Expr pos, Expr wasStarted) {
            // Opening exactly at nextOpen keeps windows advance apart even when the tuple's
            // position is past it.
            return nextOpen;
        }

        /**
         * @return whether a timer closes the windows when no tuple arrives
         */
        boolean closesOnTimer() {
            return false;
        }

        /** Records the current tuple in the group's bookkeeping. */
        void advancePosition(GenerationContext genCtxt, Expr group, Expr pos) { }

        /**
         * @return the position that closes windows after the tuple is aggregated
         */
        Expr positionAfter(Expr pos) {
            return pos;
        }

        /**
         * @return the last opening position at or before pos, the positions being advance apart from nextOpen
         */
        Expr alignedOpen(GenerationContext genCtxt, Expr pos, Expr nextOpen) {
            return aligned(pos, nextOpen, advance(genCtxt));
        }

        /**
         * @return the last position at or before pos of those step apart from from
         */
        Expr aligned(Expr pos, Expr from, Expr step) {
            // floorDiv rounds down for negative differences too. Example: position 7, from 10,
            // step 5 gives floorDiv(-3, 5) = -1, so the result is 10 - 5 = 5, which is at or
            // before 7. Double positions use floor of the quotient.
            Expr steps = positionType() == Type.DOUBLE
                    ? new StaticMethodCall(Math.class, "floor", Op.DIVIDE(Op.SUBSTRACT(pos, from), step))
                    : new StaticMethodCall(Math.class, "floorDiv", Op.SUBSTRACT(pos, from), step.cast(Type.LONG));
            return Op.ADD(from, Op.MULTIPLY(steps, step));
        }

        /**
         * @return the open position of the group's first window, opened at the position: the
         *     last of the positions advance apart (from the offset, else from the position) at or
         *     before it; with partial windows the first of those whose window would hold the
         *     position (those after it open too), so that windows that opened before the group's
         *     first tuple are emitted with what they hold
         */
        Expr firstOpen(GenerationContext genCtxt, Expr pos) {
            // Without a size, or with neither offset nor partial windows, the first window opens
            // at the tuple's own position.
            if (!getDimension().hasSize() || !getDimension().hasOffset() && !getDimension().doPartial()) {
                return pos;
            }
            Expr from = getDimension().hasOffset() ? interval(getDimension().getOffset(), genCtxt) : pos;
            if (!getDimension().doPartial()) {
                // Example: offset 0, advance 60, position 125 gives 120.
                return aligned(pos, from, advance(genCtxt));
            }
            // Example: from 0, size 100, advance 30, position 125 gives aligned(25, 0, 30) + 30 =
            // 30. The window 30 to 130 holds 125, but the one at 0 would not. The open loop then
            // adds 60, 90 and 120.
            return Op.ADD(aligned(Op.SUBSTRACT(pos, size(genCtxt)), from,
                    advance(genCtxt)), advance(genCtxt));
        }

        /**
         * @return the distance between two intermediate emissions of a window
         */
        Expr emit(GenerationContext genCtxt) {
            return interval(getDimension().getEmit(), genCtxt);
        }

        /**
         * @return the size of a window
         */
        Expr size(GenerationContext genCtxt) {
            return interval(getDimension().getSize(), genCtxt);
        }

        /**
         * @return the distance between the openings of two windows: the advance, else the size
         */
        Expr advance(GenerationContext genCtxt) {
            // Without an advance, windows open one size apart, so they do not overlap.
            return getDimension().hasAdvance() ? interval(getDimension().getAdvance(), genCtxt) : size(genCtxt);
        }

        /**
         * @return whether the positions are timestamps, kept as their milliseconds
         */
        boolean isTimestamp() {
            return getDimension().getType() == CType.TIMESTAMP;
        }

        /**
         * @return the interval as a distance between positions (milliseconds for timestamps)
         */
        private Expr interval(IntervalExpr interval, GenerationContext genCtxt) {
            // Reads the value that was initialized into the state at start. Timestamp intervals
            // are taken as longs and converted to milliseconds, so all arithmetic is in positions.
            CValue value = interval.getValue(getStateClassRef());
            return isTimestamp() ? msecs(CType.TIMESTAMP.toExternalExpressionAsLong(value, genCtxt))
                    : value.toExternalExpression(genCtxt);
        }

        /**
         * @return the position of the timestamp (its milliseconds)
         */
        Expr msecs(Expr timestamp) {
            return new StaticMethodCall(TimestampOps.class, "Timestamp_toMsecs", timestamp);
        }

        /**
         * @return the dimension's value of a window that opens at the position
         */
        CValue openValue(Expr open) {
            CType t = getDimension().getType();
            // Converts a position back into the dimension's type: milliseconds become an absolute
            // timestamp, long positions of int dimensions are cast to int, and others are used as
            // they are.
            return CValue.simple(t, isTimestamp() ? new StaticMethodCall(TimestampOps.class, "Timestamp_msecs_absolute", open)
                    : t == CType.INT ? open.cast(Type.INT) : open);
        }
    }

    /** Windows counted in tuples. */
    public class TupleDimensionGenerator extends DimensionGenerator {
        /** The number of tuples the group has taken. */
        private FieldDecl countField;

        public TupleDimensionGenerator(WindowDimension.TupleDimension dimension) {
            super(dimension);
        }

        @Override
        Type positionType() {
            return Type.LONG;
        }

        @Override
        void addGroupFields(DataClassWrapperGen group) {
            // A per-group count; the index in the name keeps several tuple dimensions apart.
            countField = new FieldDecl(Type.LONG, "tupleCount" + index, Modifier.PUBLIC);
            group.addField(countField);
        }

        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            // The count before this tuple, so a group's first tuple is at position 0.
            return new VarDecl(Type.LONG, null, countField.ref(group)).addTo(genCtxt);
        }

        /**
         * A window opens with the tuple that opens it, also when another dimension held it back
         * past the next open position; the partial windows the group's first tuple opens keep theirs.
         */
        @Override
        Expr openPosition(Expr nextOpen, Expr pos, Expr wasStarted) {
            return Op.TERNARY(wasStarted, pos, nextOpen);
        }

        /** A window of n tuples closes with its n-th tuple. */
        @Override
        boolean closesAfterIncr() {
            return true;
        }

        @Override
        void advancePosition(GenerationContext genCtxt, Expr group, Expr pos) {
            // Runs only after the tuple has been aggregated. A tuple that broke out earlier,
            // through the where clause or another dimension's null value, is not counted.
            genCtxt.add(countField.assign(group, Op.ADD(pos, CG.literal(1L))));
        }

        @Override
        Expr positionAfter(Expr pos) {
            // Equal to the count just written back.
            return Op.ADD(pos, CG.literal(1L));
        }
    }

    /**
     * Windows measured in time by the tuples' arrival: a tuple's position is the time it arrives
     * at, in milliseconds, and a window closes with the first tuple that arrives at or after its
     * open time plus the size.
     */
    public class TimeDimensionGenerator extends DimensionGenerator {
        public TimeDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
        }

        @Override
        Type positionType() {
            return Type.LONG;
        }

        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            // The same arrival time applies to every group.
            return new VarDecl(Type.LONG, null, msecs(genCtxt.getNowExpr())).addTo(genCtxt);
        }
    }

    /** Windows measured in time that also close on a timer when no tuples arrive. */
    public class AsyncTimeoutDimensionGenerator extends TimeDimensionGenerator {
        public AsyncTimeoutDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
        }

        @Override
        boolean closesOnTimer() {
            // Only a sized dimension has a close time to set the timer for.
            return getDimension().hasSize();
        }
    }

    /** Windows over the values of a field. */
    public class ValueDimensionGenerator extends DimensionGenerator {
        public ValueDimensionGenerator(WindowDimension.ValueDimension dimension) {
            super(dimension);
        }

        @Override
        public WindowDimension.ValueDimension getDimension() {
            return (WindowDimension.ValueDimension) super.getDimension();
        }

        /** Windows over int, long, double and timestamp fields. */
        @Override
        boolean isSupported() {
            CType t = getDimension().getType();
            // For any other field type the generator stays out of the dimension list, and
            // generateForwards refuses the operator.
            return super.isSupported() && (t == CType.INT || t == CType.LONG || t == CType.DOUBLE || t == CType.TIMESTAMP);
        }

        @Override
        Type positionType() {
            // Double fields keep double positions. Int fields and timestamps (as milliseconds) use
            // long positions.
            return getDimension().getType() == CType.DOUBLE ? Type.DOUBLE : Type.LONG;
        }

        /** A tuple whose value is null is not aggregated. */
        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            CValue value = getDimension().getValue().calculate(genCtxt);
            If ifNull = new If();
            genCtxt.add(ifNull);
            // The generated code breaks out before the position is used.
            ifNull.addCondition(value.nullExpr()).add(BREAK);
            Expr pos = isTimestamp() ? msecs(CType.TIMESTAMP.toExternalExpressionAsLong(value, genCtxt))
                    : value.toExternalExpression(genCtxt);
            return new VarDecl(positionType(), null, pos).addTo(genCtxt);
        }
    }
}
