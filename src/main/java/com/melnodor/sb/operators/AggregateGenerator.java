package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;

import java.lang.reflect.Modifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generates an Aggregate operator. Each window dimension of the operator gets a dimension
 * generator (made by {@link WindowDimension#createGenerator(AggregateGenerator)}), which owns the
 * code that opens, advances and closes the windows of its dimension. Generated windows carry an
 * id, read by {@link #getWindowIdExpr(Expr)}.
 */
public class AggregateGenerator extends OpGenerator {

    /** The name of the id of a generated window object. */
    private static final String WINDOW_ID_FIELD = "windowId";

    private final List<AbstractDimensionGenerator> dimensionGenerators = new ArrayList<>();

    /**
     * @param window a generated window object
     * @return the id of the window
     */
    public static Expr getWindowIdExpr(Expr window) {
        return window.field(WINDOW_ID_FIELD);
    }

    /** The window class: the aggregates' state, the window id and the dimension's open value. */
    private DataClassWrapperGen windowClass;
    /** The group class: the open windows of one group and the dimension's bookkeeping. */
    private DataClassWrapperGen groupClass;
    private FieldDecl windowIdField;
    private FieldDecl openPositionField;
    private FieldDecl windowsField;
    private FieldDecl startedField;
    private FieldDecl nextOpenField;

    @Override
    protected void generateForwards() {
        AggregateTypecheckInfo ti = (AggregateTypecheckInfo) getTypecheckInfo();
        for (WindowDimension d : ti.getDimensions()) {
            dimensionGenerators.add(d.createGenerator(this));
        }
        DimensionGenerator dim = dimensionGenerators.size() == 1 && dimensionGenerators.get(0) instanceof DimensionGenerator
                ? (DimensionGenerator) dimensionGenerators.get(0) : null;
        if (dim == null || !dim.isSupported()) {
            throw new UnsupportedOperationException(MessageFormat.format(
                    "Generating aggregate operator {0} ({1} window dimensions) is not supported",
                    getOperatorName(), dimensionGenerators.size()));
        }
        Expr state = getStateClassRef();
        List<TargetedExpr> targets = ti.getAggTargets();

        windowClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        windowIdField = new FieldDecl(Type.INT, WINDOW_ID_FIELD, Modifier.PUBLIC);
        windowClass.addField(windowIdField);
        openPositionField = new FieldDecl(dim.positionType(), "openPosition", Modifier.PUBLIC);
        windowClass.addField(openPositionField);
        dim.getDimension().getWindowOpenField().addTo(windowClass.getClassDecl());
        AggregateFunctionBase.setupInnerDataClass(targets, windowClass);
        windowClass.populate();

        groupClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        windowsField = new FieldDecl(ArrayList.class, "windows", Modifier.PUBLIC, new New(ArrayList.class));
        startedField = new FieldDecl(Type.BOOLEAN, "started", Modifier.PUBLIC);
        nextOpenField = new FieldDecl(dim.positionType(), "nextOpen", Modifier.PUBLIC);
        groupClass.addField(windowsField);
        groupClass.addField(startedField);
        groupClass.addField(nextOpenField);
        dim.addGroupFields(groupClass);
        groupClass.populate();

        FieldDecl nextWindowId = new FieldDecl(Type.INT, createName("nextWindowId"), Modifier.PUBLIC, CG.literal(0));
        getStateClassDecl().add(nextWindowId);

        // Intervals that are not constant are computed into the state when the operator starts.
        dim.getDimension().setStateClassFieldRef(state);
        GenerationContext initCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
        if (dim.getDimension().hasSize()) {
            dim.getDimension().getSize().initializeValue(getStateClassDecl(), state, initCtxt);
        }
        if (dim.getDimension().hasAdvance()) {
            dim.getDimension().getAdvance().initializeValue(getStateClassDecl(), state, initCtxt);
        }

        GenerationContext genCtxt = newGenerationContext(INPUT(0));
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
            FieldDecl groups = new FieldDecl(HashMap.class, createName("groups"), Modifier.PUBLIC, new New(HashMap.class));
            FieldDecl findKey = new FieldDecl(keyClass.getType(), createName("findGroupKey"), Modifier.PUBLIC, keyClass.New());
            addByReferenceAnnotationIfNeeded(groups);
            addByReferenceAnnotationIfNeeded(findKey);
            getStateClassDecl().add(groups);
            getStateClassDecl().add(findKey);
            keyClass.callSetFields(genCtxt, findKey.ref(state), ti.getGroupByExprs());
            genCtxt.add(group.assign(groups.ref(state).call("get", findKey.ref(state)).cast(groupClass.getType())));
            If ifNew = new If();
            genCtxt.add(ifNew);
            Block newGroup = ifNew.addCondition(group.isNull());
            newGroup.add(group.assign(groupClass.New()));
            newGroup.add(groups.ref(state).call("put", findKey.ref(state), group));
            // The key now belongs to the map; the next lookup fills a fresh one.
            newGroup.add(findKey.assign(state, keyClass.New()));
        } else {
            FieldDecl single = new FieldDecl(groupClass.getType(), createName("group"), Modifier.PUBLIC, groupClass.New());
            addByReferenceAnnotationIfNeeded(single);
            getStateClassDecl().add(single);
            genCtxt.add(group.assign(single.ref(state)));
        }

        Expr windows = windowsField.ref(group);
        VarDecl pos = dim.position(genCtxt, group);
        if (!dim.closesAfterIncr()) {
            closeWindows(genCtxt, targets, dim, group, pos);
        }

        // Opens the windows whose opening positions the dimension has reached, oldest first,
        // skipping those that would already be closed.
        Expr doOpen = Op.NOT(startedField.ref(group));
        if (dim.getDimension().hasSize()) {
            If ifSkip = new If();
            genCtxt.add(ifSkip);
            GenerationContext skipCtxt = genCtxt.push(ifSkip.addCondition(Op.AND(startedField.ref(group),
                    Op.GTE(pos, Op.ADD(nextOpenField.ref(group), dim.size(genCtxt))))));
            skipCtxt.add(nextOpenField.assign(group, Op.ADD(dim.alignedOpen(skipCtxt,
                    Op.SUBSTRACT(pos, dim.size(skipCtxt)), nextOpenField.ref(group)), dim.advance(skipCtxt))));
            doOpen = Op.OR(doOpen, Op.GTE(pos, nextOpenField.ref(group)));
        }
        While opening = new While(doOpen);
        genCtxt.add(opening);
        GenerationContext openCtxt = genCtxt.push(opening);
        VarDecl open = new VarDecl(dim.positionType(), null,
                Op.TERNARY(startedField.ref(group), nextOpenField.ref(group), pos)).addTo(openCtxt);
        VarDecl window = windowClass.VarDecl(null, windowClass.New()).addTo(openCtxt);
        openCtxt.add(windowIdField.assign(window, nextWindowId.ref(state)));
        openCtxt.add(openPositionField.assign(window, open));
        openCtxt.add(new Op.PreIncr(nextWindowId.ref(state)));
        dim.getDimension().getWindowOpenField().select(window).assignFrom(openCtxt,
                CValue.simple(dim.getDimension().getType(), open));
        GenerationContext initWindow = openCtxt.pushWindow(window);
        for (TargetedExpr t : targets) {
            if (!t.isSimpleExpr()) {
                t.init(initWindow);
            }
        }
        openCtxt.add(windows.call("add", window));
        openCtxt.add(startedField.assign(group, CG.literal(true)));
        if (dim.getDimension().hasSize()) {
            openCtxt.add(nextOpenField.assign(group, Op.ADD(open, dim.advance(openCtxt))));
        }

        // Every open window takes the tuple.
        For each = For.forCounter(CG.literal(0), windows.call("size"), genCtxt, true);
        genCtxt.add(each);
        GenerationContext eachCtxt = genCtxt.push(each);
        VarDecl w = windowClass.VarDecl(null, windows.call("get", each.getCounter()).cast(windowClass.getType())).addTo(eachCtxt);
        GenerationContext incrCtxt = eachCtxt.pushWindow(w);
        boolean oldVal = incrCtxt.isParkingSpot();
        incrCtxt.setIsParkingSpot(true);
        for (TargetedExpr t : targets) {
            if (!t.isSimpleExpr()) {
                t.incr(incrCtxt);
            }
        }
        genCtxt.unmarkIncredNodes();
        incrCtxt.setIsParkingSpot(oldVal);

        if (dim.closesAfterIncr()) {
            dim.advancePosition(genCtxt, group, pos);
            closeWindows(genCtxt, targets, dim, group, dim.positionAfter(pos));
        }
    }

    /**
     * Emits and drops, oldest first, the windows of the group that the position closes.
     */
    private void closeWindows(GenerationContext genCtxt, List<TargetedExpr> targets, DimensionGenerator dim,
                              Expr group, Expr pos) {
        if (!dim.getDimension().hasSize()) {
            return;
        }
        Expr windows = windowsField.ref(group);
        Expr oldest = windows.call("get", CG.literal(0)).cast(windowClass.getType());
        VarDecl size = new VarDecl(dim.positionType(), null, dim.size(genCtxt)).addTo(genCtxt);
        Expr closes = Op.GTE(pos, Op.ADD(openPositionField.ref(oldest), size));
        While loop = new While(Op.AND(Op.GT_0(windows.call("size")), closes));
        genCtxt.add(loop);
        GenerationContext loopCtxt = genCtxt.push(loop);
        VarDecl window = windowClass.VarDecl(null, windows.call("remove", CG.literal(0)).cast(windowClass.getType()))
                .addTo(loopCtxt);
        GenerationContext emitCtxt = loopCtxt.pushWindow(window);
        List<CValue> values = new ArrayList<>();
        for (TargetedExpr t : targets) {
            values.add(t.calculate(emitCtxt));
        }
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

    /** Generates the windows of a dimension that opens and closes on predicates. */
    public class PredicateDimensionGenerator extends AbstractDimensionGenerator {
        public PredicateDimensionGenerator(WindowDimension.PredicateDimension dimension) {
            super(dimension);
        }
    }

    /**
     * Generates the windows of a dimension with a size and an advance. The windows of a group open
     * at positions advance apart and close when the position reaches their open position plus the
     * size.
     */
    public abstract class DimensionGenerator extends AbstractDimensionGenerator {
        protected DimensionGenerator(WindowDimension.Dimension dimension) {
            super(dimension);
        }

        @Override
        public WindowDimension.Dimension getDimension() {
            return (WindowDimension.Dimension) super.getDimension();
        }

        /** @return whether the generator can generate the dimension's options */
        boolean isSupported() {
            return !getDimension().hasEmit() && !getDimension().hasOffset();
        }

        /** @return the Java type of a position in the dimension */
        abstract Type positionType();

        /** Adds to the group class the fields the dimension keeps per group. */
        void addGroupFields(DataClassWrapperGen group) { }

        /** Declares the position of the current tuple; a tuple with no position is not aggregated. */
        abstract VarDecl position(GenerationContext genCtxt, Expr group);

        /** @return true if the windows close after the tuple is aggregated (else before) */
        boolean closesAfterIncr() {
            return false;
        }

        /** Records the current tuple in the group's bookkeeping. */
        void advancePosition(GenerationContext genCtxt, Expr group, Expr pos) { }

        /** @return the position that closes windows after the tuple is aggregated */
        Expr positionAfter(Expr pos) {
            return pos;
        }

        /** @return the last opening position at or before pos, the positions being advance apart from nextOpen */
        Expr alignedOpen(GenerationContext genCtxt, Expr pos, Expr nextOpen) {
            Expr steps = Op.DIVIDE(Op.SUBSTRACT(pos, nextOpen), advance(genCtxt));
            if (positionType() == Type.DOUBLE) {
                steps = new StaticMethodCall(Math.class, "floor", steps);
            }
            return Op.ADD(nextOpen, Op.MULTIPLY(steps, advance(genCtxt)));
        }

        /** @return the size of a window */
        Expr size(GenerationContext genCtxt) {
            return getDimension().getSize().getValue(getStateClassRef()).toExternalExpression(genCtxt);
        }

        /** @return the distance between the openings of two windows: the advance, else the size */
        Expr advance(GenerationContext genCtxt) {
            return getDimension().hasAdvance()
                    ? getDimension().getAdvance().getValue(getStateClassRef()).toExternalExpression(genCtxt)
                    : size(genCtxt);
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
            countField = new FieldDecl(Type.LONG, "tupleCount", Modifier.PUBLIC);
            group.addField(countField);
        }

        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            return new VarDecl(Type.LONG, null, countField.ref(group)).addTo(genCtxt);
        }

        /** A window of n tuples closes with its n-th tuple. */
        @Override
        boolean closesAfterIncr() {
            return true;
        }

        @Override
        void advancePosition(GenerationContext genCtxt, Expr group, Expr pos) {
            genCtxt.add(countField.assign(group, Op.ADD(pos, CG.literal(1L))));
        }

        @Override
        Expr positionAfter(Expr pos) {
            return Op.ADD(pos, CG.literal(1L));
        }
    }

    /** Windows measured in time by the tuples' arrival. */
    public class TimeDimensionGenerator extends DimensionGenerator {
        public TimeDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
        }

        /** Time windows need the timer bookkeeping, which this build does not have. */
        @Override
        boolean isSupported() {
            return false;
        }

        @Override
        Type positionType() {
            return Type.DOUBLE;
        }

        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            throw new UnsupportedOperationException();
        }
    }

    /** Windows measured in time that also close on a timer when no tuples arrive. */
    public class AsyncTimeoutDimensionGenerator extends TimeDimensionGenerator {
        public AsyncTimeoutDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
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

        /** Windows over int, long and double fields. */
        @Override
        boolean isSupported() {
            CType t = getDimension().getType();
            return super.isSupported() && (t == CType.INT || t == CType.LONG || t == CType.DOUBLE);
        }

        @Override
        Type positionType() {
            return getDimension().getType() == CType.DOUBLE ? Type.DOUBLE : Type.LONG;
        }

        /** A tuple whose value is null is not aggregated. */
        @Override
        VarDecl position(GenerationContext genCtxt, Expr group) {
            CValue value = getDimension().getValue().calculate(genCtxt);
            If ifNull = new If();
            genCtxt.add(ifNull);
            ifNull.addCondition(value.nullExpr()).add(BREAK);
            return new VarDecl(positionType(), null, value.toExternalExpression(genCtxt)).addTo(genCtxt);
        }
    }
}
