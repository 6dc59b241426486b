package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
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

    @Override
    protected void generateForwards() {
        AggregateTypecheckInfo ti = (AggregateTypecheckInfo) getTypecheckInfo();
        for (WindowDimension d : ti.getDimensions()) {
            dimensionGenerators.add(d.createGenerator(this));
        }
        // The window bookkeeping of the dimensions is not available in this build.
        throw new UnsupportedOperationException(MessageFormat.format(
                "Generating aggregate operator {0} ({1} window dimensions) is not supported",
                getOperatorName(), dimensionGenerators.size()));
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

    /** Generates the windows of a dimension with a size and an advance. */
    public abstract class DimensionGenerator extends AbstractDimensionGenerator {
        protected DimensionGenerator(WindowDimension.Dimension dimension) {
            super(dimension);
        }
    }

    /** Windows counted in tuples. */
    public class TupleDimensionGenerator extends DimensionGenerator {
        public TupleDimensionGenerator(WindowDimension.TupleDimension dimension) {
            super(dimension);
        }
    }

    /** Windows measured in time by the tuples' arrival. */
    public class TimeDimensionGenerator extends DimensionGenerator {
        public TimeDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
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
    }
}
