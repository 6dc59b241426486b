/*
 * Carries the result of typechecking a pattern operator through to code generation. The
 * constructor takes the template, the time bound, the time field of each port, the timer flag, the
 * output expressions and the predicate, and the getters hand them back. Both arrays are cloned on
 * the way in, and the template is cloned again on the way out, so no caller shares them with this
 * object. The operator always keeps its data on the heap, and each createGenerator call makes a
 * new PatternGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.PatternGenerator;

/**
 * What the typecheck of a pattern operator found: its template over the input ports (one a stream),
 * the bound its matches fall within, on a field of each port or on arrival, and the output
 * expressions and the predicate over the matched tuples.
 */
public class PatternTypecheckInfo extends TypecheckInfo {
    private final int[] template;
    private final double within;
    private final int[] timeFields;
    private final boolean onTimer;
    private final CExprList targets;
    private final CExpr where;

    /**
     * @param outputSchema the schema of the output
     * @param template the template in the prefix form of {@link com.melnodor.sb.operators.runtime.PatternMatcher}
     * @param within how far apart the tuples of a match may be (in milliseconds on arrival or on a
     *        timestamp field)
     * @param timeFields for each input port, the index of the field the bound is on, or null for the
     *        arrival time
     * @param onTimer whether a timer ends matches that wait for the time to pass
     * @param targets the output expressions, in the order of the output fields
     * @param where the predicate the matches must satisfy, or null
     */
    public PatternTypecheckInfo(Schema outputSchema, int[] template, double within, int[] timeFields,
            boolean onTimer, CExprList targets, CExpr where) {
        super(outputSchema);
        // A null template throws NullPointerException here. Cloning keeps later writes to the
        // caller's array from changing the stored template.
        this.template = template.clone();
        this.within = within;
        // A null array means every port is bounded on arrival time, and getTimeField reports that
        // as -1.
        this.timeFields = timeFields == null ? null : timeFields.clone();
        this.onTimer = onTimer;
        this.targets = targets;
        this.where = where;
    }

    public int[] getTemplate() {
        // A fresh copy is returned on each call, so changing it leaves the stored template intact.
        return template.clone();
    }

    public double getWithin() {
        return within;
    }

    /**
     * @return the index of the field of the input port that the bound is on, or -1 on arrival
     */
    public int getTimeField(int port) {
        // When the array is null, every port answers -1 whatever its number. Otherwise a port
        // beyond the array's length throws ArrayIndexOutOfBoundsException.
        return timeFields == null ? -1 : timeFields[port];
    }

    public boolean isOnTimer() {
        return onTimer;
    }

    public CExprList getTargets() {
        return targets;
    }

    /**
     * @return the predicate, or null
     */
    public CExpr getWhere() {
        return where;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new PatternGenerator();
    }
}
