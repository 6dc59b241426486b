/*
 * Runs a one-input, one-output operator whose behaviour comes from a builder and is kept in a
 * static map, so each instance holds only an integer key. The builder registers its settings under
 * that key through setupOperator, and the key reaches the instance through setOperatorKey.
 * typecheck then applies the capture strategy, copies the input schema to the output and runs the
 * custom checker. init runs the custom initializer and sets tuple reuse, and processTuple hands
 * every tuple to the configured processor.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SimplePassthroughOperator extends Operator implements Parameterizable {
    private static final long serialVersionUID = -2375940785567854500L;
    /**
     * Shared by every instance in the JVM; entries are added here but never removed.
     */
    private static final ConcurrentMap<Integer, OperatorConfig> OPERATOR_CONFIG =
            new ConcurrentHashMap<>();
    private static final int NB_INPUT_PORT = 1;
    private static final int NB_OUTPUT_PORT = 1;
    private static final int INPUT_PORT = 0;
    private static final int OUTPUT_PORT = 0;

    private Integer operatorKey;

    public SimplePassthroughOperator() {
        setPortHints(NB_INPUT_PORT, NB_OUTPUT_PORT);
        setDisplayName(getClass().getName());
        setShortDisplayName(getClass().getSimpleName());
    }

    public static void setupOperator(Integer key, SimplePassthroughOperatorBuilder builder) {
        // Each key may be registered once; with assertions disabled, a repeat silently replaces
        // the earlier config.
        assert !OPERATOR_CONFIG.containsKey(key) : key;

        // The config copies the builder's values at this moment, so later with* calls on that
        // builder are not seen.
        final OperatorConfig operatorConfig = new OperatorConfig(builder);
        OPERATOR_CONFIG.put(key, operatorConfig);
    }

    public static SimplePassthroughOperatorBuilder make() {
        return new SimplePassthroughOperatorBuilder();
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        assert operatorKey != null;

        // A key with no registered config makes this lookup return null and throws
        // NullPointerException. The initializer runs after the base init and before tuple reuse is
        // set.
        OPERATOR_CONFIG.get(operatorKey).getInitializer().handle(this);

        setReuseTuple(OPERATOR_CONFIG.get(operatorKey).getReuseTuple());
    }

    @Override
    public void typecheck() throws PropertyTypecheckException, TypecheckException {
        assert operatorKey != null;

        setCaptureStrategy(OPERATOR_CONFIG.get(operatorKey).getCaptureTransformStrategy());

        requireInputPortCount(NB_INPUT_PORT);
        // The output schema is the input schema unchanged; the custom checker runs after this, so
        // it sees that schema and can replace it.
        setOutputSchema(OUTPUT_PORT, getInputSchema(INPUT_PORT));

        OPERATOR_CONFIG.get(operatorKey).getTypeChecker().handle(this);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        OPERATOR_CONFIG.get(operatorKey).getProcessor().process(this, inputPort, tuple);
    }

    /**
     * Unboxes the Integer, so calling this before setOperatorKey throws NullPointerException.
     */
    public int getOperatorKey() {
        return operatorKey;
    }

    public void setOperatorKey(int operatorKey) {
        this.operatorKey = operatorKey;
    }

    @FunctionalInterface
    public interface TypeChecker {
        void handle(SimplePassthroughOperator op) throws PropertyTypecheckException,
                TypecheckException;
    }

    @FunctionalInterface
    public interface Initializer {
        void handle(SimplePassthroughOperator op) throws StreamBaseException;
    }

    private static class OperatorConfig {
        private final CaptureTransformStrategy captureTransformStrategy;
        private final TypeChecker typeChecker;
        private final Initializer initializer;
        private final ITupleOperatorProcessor processor;
        private final boolean reuseTuple;

        private OperatorConfig(SimplePassthroughOperatorBuilder builder) {
            this.captureTransformStrategy = builder.getCaptureTransformStrategy();
            this.typeChecker = builder.getOnTypeCheck();
            this.initializer = builder.getOnInitialize();
            this.processor = builder.getTupleProcessor();
            this.reuseTuple = builder.getReuseTuple();
        }

        public CaptureTransformStrategy getCaptureTransformStrategy() {
            return captureTransformStrategy;
        }

        public TypeChecker getTypeChecker() {
            return typeChecker;
        }

        public Initializer getInitializer() {
            return initializer;
        }

        public ITupleOperatorProcessor getProcessor() {
            return processor;
        }

        public boolean getReuseTuple() {
            return reuseTuple;
        }
    }
}
