/*
 * Sends the single input's tuple to every output port, in port order, from one input method.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Each output receives the input tuple, in port order.
 */
public class SplitGenerator extends OpGenerator
{
    @Override
    protected void generateForwards()
    {
        GenerationContext methodContext = newGenerationContext(INPUT(0));
        for (int i = 0; i < getOutputCount(); i++)
        {
            // Every output gets the same input arguments.
            callOutputs(methodContext, OUTPUT(i), getInputArgs(INPUT(0)));
        }
    }
}
