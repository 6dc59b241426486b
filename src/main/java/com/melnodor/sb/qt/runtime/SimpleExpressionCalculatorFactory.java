/*
 * Static wrappers around SimpleExprsCalculatorGen.createCalculatorWithCaching that take either a
 * list of parsed projection expressions or a single projection string, passing null for whichever
 * form is not used. Each checked failure from generation is rethrown as an unchecked
 * StreamBaseRuntimeException. The short overloads pass no context populator and set alwaysRefresh
 * to false.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.gen.SimpleExprsCalculatorGen;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * This is a factory class for use in generating SimpleExpressionCalculators.
 */
public final class SimpleExpressionCalculatorFactory {
    /**
     * List form with the defaults: a null populator and alwaysRefresh false.
     */
    public static SimpleExprsCalculator createCacheCalculator(
        final List<SBExpr> projections,
        final Schema inputSchema,
        final int nTableFields,
        final String blacklistedFunctions) {
        return createCacheCalculator(projections, inputSchema, nTableFields, null, false, blacklistedFunctions);
    }

    private static SimpleExprsCalculator createCacheCalculator(
            final List<SBExpr> projections,
            final Schema inputSchema,
            final int nTableFields,
            final SimpleExprsCalculatorGen.ContextPopulator populator,
            final boolean alwaysRefresh,
            final String blacklistedFunctions) {

        // The projection string argument is null here, so the generator works from the expression
        // list.
        try {
            return SimpleExprsCalculatorGen.createCalculatorWithCaching(
                null, projections, inputSchema, nTableFields, populator, alwaysRefresh,blacklistedFunctions);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException |
                 StreamBaseException | IOException e) {
            // Reflection, class-loading, I/O and StreamBase errors all end up here with the same
            // message, the original exception being the cause.
            throw new StreamBaseRuntimeException("Error creating calculator", e);
        }
    }

    /**
     * Single-string form with a null populator and alwaysRefresh false.
     */
    public static SimpleExprsCalculator createCacheCalculator(final String projection,
        final Schema inputSchema,
        final int nTableFields,
        final String blacklistedFunctions) {
        return createCacheCalculator(projection, inputSchema, nTableFields, null, false,blacklistedFunctions);
    }

    /**
     * Full string form, letting the caller supply a context populator and the alwaysRefresh flag.
     */
    public static SimpleExprsCalculator createCacheCalculator(
            final String projection,
            final Schema inputSchema,
            final int nTableFields,
            final SimpleExprsCalculatorGen.ContextPopulator populator,
            final boolean alwaysRefresh,
            final String blacklistedFunctions) {


        try {
            // The expression list argument is null here, so the generator works from the
            // projection string.
            return SimpleExprsCalculatorGen.createCalculatorWithCaching(
                projection, null, inputSchema, nTableFields, populator, alwaysRefresh,blacklistedFunctions);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException |
                 StreamBaseException | IOException e) {
            throw new StreamBaseRuntimeException("Error creating calculator", e);
        }
    }
}
