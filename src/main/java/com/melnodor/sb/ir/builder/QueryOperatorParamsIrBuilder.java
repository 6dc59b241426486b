/*
 * A fluent wrapper that writes straight into the QueryOperatorParamsIr passed to its constructor,
 * so the caller's object changes as each method runs and build returns that same object. The
 * scalar setters overwrite the previous value, while withFieldSpec appends. Each target-list
 * method creates a TargetListIrBuilder over one of four lists (target, insert, update, fallback)
 * and passes it to the caller's callback before returning.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.function.Consumer;

public class QueryOperatorParamsIrBuilder {
    private final QueryOperatorParamsIr params;

    public QueryOperatorParamsIrBuilder(QueryOperatorParamsIr params) {
        this.params = params;
    }

    public QueryOperatorParamsIrBuilder withOperation(QueryTypecheckInfo.QueryOperation operation) {
        params.setOperation(operation);
        return this;
    }

    public QueryOperatorParamsIrBuilder withWhere(QueryTypecheckInfo.WhereMode mode) {
        params.setWhere(mode);
        return this;
    }

    public QueryOperatorParamsIrBuilder withWhereExpression(String expression) {
        params.setWhereExpression(expression);
        return this;
    }

    /**
     * Each call appends a new Field, with both name and value wrapped as LocatedString. Repeated
     * calls accumulate, and duplicate field names are not checked here.
     */
    public QueryOperatorParamsIrBuilder withFieldSpec(String field, String value) {
        QueryOperatorParamsIr.Field spec = new QueryOperatorParamsIr.Field(params);
        spec.setFieldName(LocatedString.wrap(field));
        spec.setFieldValue(LocatedString.wrap(value));
        params.getFieldSpec().add(spec);
        return this;
    }

    public QueryOperatorParamsIrBuilder withWriteType(QueryTypecheckInfo.WriteType writeType) {
        params.setWriteType(writeType);
        return this;
    }

    public QueryOperatorParamsIrBuilder withWriteFailAction(QueryTypecheckInfo.WriteFailMode mode) {
        params.setWriteFailAction(mode);
        return this;
    }

    public QueryOperatorParamsIrBuilder withFallbackMode(QueryTypecheckInfo.NoMatchMode noMatchMode) {
        params.setFallbackMode(noMatchMode);
        return this;
    }

    public QueryOperatorParamsIrBuilder withOrderByDirection(QueryTypecheckInfo.OrderByDirection orderByDirection) {
        params.setOrderByDirection(orderByDirection);
        return this;
    }

    public QueryOperatorParamsIrBuilder withTargetList(Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        // The callback runs synchronously. The TargetListIrBuilder is built over whatever
        // getTargetList returns and is not kept after the callback returns.
        TargetListIrBuilder builder = new TargetListIrBuilder(params.getTargetList());
        targetListIrBuilderConsumer.accept(builder);
        return this;
    }

    /**
     * This follows the same pattern as withTargetList, applied to the insert target list.
     */
    public QueryOperatorParamsIrBuilder withInsertTargetList(Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        targetListIrBuilderConsumer.accept(new TargetListIrBuilder(params.getInsertTargetList()));
        return this;
    }

    /**
     * This follows the same pattern as withTargetList, applied to the update target list.
     */
    public QueryOperatorParamsIrBuilder withUpdateTargetList(Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        targetListIrBuilderConsumer.accept(new TargetListIrBuilder(params.getUpdateTargetList()));
        return this;
    }

    /**
     * This follows the same pattern as withTargetList, applied to the fallback target list.
     */
    public QueryOperatorParamsIrBuilder withFallbackTargetList(Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        targetListIrBuilderConsumer.accept(new TargetListIrBuilder(params.getFallbackTargetList()));
        return this;
    }

    /**
     * This method is package-private and returns the wrapped object, not a copy made by this
     * class.
     */
    QueryOperatorParamsIr build() {
        return params;
    }
}
