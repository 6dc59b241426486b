/*
 * Immutable pair of port counts in public final fields; toString gives e.g. "2 in, 1 out".
 */
package com.melnodor.sb.operator;

/**
 * Numbers of input and output ports of an operator.
 */
public class PortCounts {
    public final int inputs;
    public final int outputs;

    public PortCounts(int inputs, int outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    @Override
    public String toString() {
        return inputs + " in, " + outputs + " out";
    }
}
