/*
 * Fills in an existing AggregateParamsIr in place through fluent calls. The constructor clears the
 * target list's additional expressions. withTargetList hands that same target list to a
 * TargetListIrBuilder, and withDimension builds a fresh AggregateDimensionIr through the inner
 * DimensionBuilder before appending it. build returns the instance passed to the constructor, so
 * the caller and the builder share one params object.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Location;

import java.util.function.Consumer;

public class AggregateParamsIrBuilder {

    private final AggregateParamsIr params;

    public AggregateParamsIrBuilder(AggregateParamsIr params) {
        this.params = params;
        // Any additional expressions already on the passed-in params are dropped before
        // configuration starts.
        params.getTargetList().getAdditionalExpressions().clear();
    }

    public AggregateParamsIrBuilder withTargetList(Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        targetListIrBuilderConsumer.accept(new TargetListIrBuilder(params.getTargetList()));
        return this;
    }

    public AggregateParamsIrBuilder withOutputGroupBy(boolean value) {
        this.params.setShouldOutputGroupBy(value);
        return this;
    }

    public AggregateParamsIrBuilder withDimension(String name, Consumer<DimensionBuilder> dimensionBuilderConsumer) {
        AggregateDimensionIr dimension = new AggregateDimensionIr(Location.NOWHERE);
        dimension.setName(name);
        // The consumer configures the dimension before it is appended, so dimensions accumulate in
        // call order.
        dimensionBuilderConsumer.accept(new DimensionBuilder(dimension));
        this.params.getDimensions().add(dimension);
        return this;
    }

    public AggregateParamsIr build() {
        return this.params;
    }


    /**
     * Each predicate setter also sets the window type to PREDICATE, and withNbTupleSize sets it to
     * TUPLE, so the last type-setting call wins. For example, withNbTupleSize(5) then
     * withOpenPredicate("x") leaves the type PREDICATE with size "5" still set.
     */
    public class DimensionBuilder {
        private final AggregateDimensionIr dimensionIr;

        private DimensionBuilder(AggregateDimensionIr dimensionIr) {
            this.dimensionIr = dimensionIr;
        }
        public DimensionBuilder withClosePredicate(String predicate) {
            dimensionIr.setClosePred(predicate);
            dimensionIr.setType(WindowTypes.PREDICATE.toString());
            return this;
        }
        public DimensionBuilder withEmitPredicate(String emitPredicate) {
            dimensionIr.setEmitPred(emitPredicate);
            dimensionIr.setType(WindowTypes.PREDICATE.toString());
            return this;
        }
        public DimensionBuilder withOpenPredicate(String openPredicate) {
            dimensionIr.setOpenPred(openPredicate);
            dimensionIr.setType(WindowTypes.PREDICATE.toString());
            return this;
        }
        public DimensionBuilder withNbTupleSize(int nbTuples) {
            dimensionIr.setType(WindowTypes.TUPLE.toString());
            // The tuple count is stored as its decimal string, so 10 becomes "10".
            dimensionIr.setSize("" + nbTuples);
            return this;
        }
        public DimensionBuilder withPartial(String partial) {
            dimensionIr.setPartialWin(partial);
            return this;
        }
        public DimensionBuilder withEmitCloseFirst(String emit) {
            dimensionIr.setEmit(emit);
            return this;
        }
    }
}
