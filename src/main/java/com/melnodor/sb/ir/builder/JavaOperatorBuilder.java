/*
 * Holds an operator class together with one consumer that fills in a JavaParamsIr. The consumer
 * defaults to a no-op.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.operator.Operator;

import java.util.function.Consumer;

public class JavaOperatorBuilder<T extends Operator> {
    private final Class<T> operatorClass;
    private Consumer<JavaParamsIr> paramsIrConsumer = (paramsIr) -> {};

    public JavaOperatorBuilder(Class<T> operatorClass) {
        this.operatorClass = operatorClass;
    }

    Class<T> getOperatorClass() {
        return operatorClass;
    }

    Consumer<JavaParamsIr> getParamsIrConsumer() {
        return paramsIrConsumer;
    }

    /**
     * Each call replaces the stored consumer rather than combining with it, so only the last one
     * set is kept.
     */
    public JavaOperatorBuilder<T> withParamsIrConsumer(Consumer<JavaParamsIr> paramsIrConsumer) {
        this.paramsIrConsumer = paramsIrConsumer;
        return this;
    }
}
