/*
 * Collects the callbacks and settings for one SimplePassthroughOperator and registers them under a
 * unique key when the builder's params IR is produced. Each with* call replaces one default and
 * returns the builder for chaining. The package-private getters are read by the operator's config
 * at registration.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.ir.builder.JavaOperatorBuilder;

import java.util.concurrent.atomic.AtomicInteger;

public class SimplePassthroughOperatorBuilder
        extends JavaOperatorBuilder<SimplePassthroughOperator> {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * Keys start at 1 and rise by one per builder across all threads, so no two builders share a
     * key.
     */
    private final int key = COUNTER.incrementAndGet();
    private SimplePassthroughOperator.TypeChecker onTypeCheck = op -> {
    };
    private SimplePassthroughOperator.Initializer onInitialize = op -> {
    };
    private CaptureTransformStrategy captureTransformStrategy = CaptureTransformStrategy.FLATTEN;
    private ITupleOperatorProcessor tupleProcessor = ITupleOperatorProcessor.DEFAULT_PROCESSOR;
    private boolean reuseTuple = false;

    /**
     * Package-private; SimplePassthroughOperator.make() is the public way in.
     */
    SimplePassthroughOperatorBuilder() {
        super(SimplePassthroughOperator.class);

        withParamsIrConsumer(javaParamsIr -> {
            // Registration waits until the params IR is built, so settings made before then are
            // captured; running this twice for one builder trips the assert in setupOperator.
            SimplePassthroughOperator.setupOperator(key, this);
            // Stored as a string, so key 7 becomes "7".
            javaParamsIr.remainder().put("operatorKey", key + "");
        });
    }

    public SimplePassthroughOperatorBuilder withOnTypeChecker(SimplePassthroughOperator
            .TypeChecker typeChecker) {
        this.onTypeCheck = typeChecker;
        return this;
    }

    public SimplePassthroughOperatorBuilder withOnInitialize(SimplePassthroughOperator
            .Initializer initializer) {
        this.onInitialize = initializer;
        return this;
    }

    public boolean getReuseTuple() {
        return this.reuseTuple;
    }

    public SimplePassthroughOperatorBuilder withReuseTuple(boolean reuseTuple) {
        this.reuseTuple = reuseTuple;
        return this;
    }

    public SimplePassthroughOperatorBuilder withCaptureTransformStrategy(CaptureTransformStrategy
                                                                                 captureTransformStrategy) {
        this.captureTransformStrategy = captureTransformStrategy;
        return this;
    }

    ITupleOperatorProcessor getTupleProcessor() {
        return tupleProcessor;
    }

    public SimplePassthroughOperatorBuilder withTupleProcessor(ITupleOperatorProcessor tupleProcessor) {
        this.tupleProcessor = tupleProcessor;
        return this;
    }

    SimplePassthroughOperator.TypeChecker getOnTypeCheck() {
        return onTypeCheck;
    }

    SimplePassthroughOperator.Initializer getOnInitialize() {
        return onInitialize;
    }

    CaptureTransformStrategy getCaptureTransformStrategy() {
        return captureTransformStrategy;
    }
}
