/*
 * Records how one interface input stream is dispatched: it is broadcast with no expression until
 * setNameDispatch switches it to name dispatch with the given expression.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.runtime.ModuleDispatchDescriptor.DispatchType;

import java.util.Optional;

class InputDispatchInfo {
    private DispatchType dispatchType = DispatchType.BROADCAST;
    private Optional<String> expression = Optional.empty();

    InputDispatchInfo() {}

    DispatchType getDispatchType() {
        return dispatchType;
    }

    void setNameDispatch(String expression) {
        dispatchType = DispatchType.NAME;
        this.expression = Optional.of(expression);
    }

    Optional<String> getExpression() {
        return expression;
    }
}
