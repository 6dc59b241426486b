package com.melnodor.sb.expr;

/**
   TupleHandle objects are used to uniquely identify an item in the current
   iteration context.  As opposed to a tuple, which represents an actual
   row in the current iteration.

   TupleHandles are immutable objects!
*/
public final class TupleHandle
{

    static final TupleHandle NULL_HANDLE = new TupleHandle("null");
    private final String debugOrigin;


    public TupleHandle(String debugOrigin)
    {
        this.debugOrigin = debugOrigin;
    }

    @Override
    public String toString()
    {
        // The identity hash tells apart handles that share a debug origin.
        return "TupleHandle@" + System.identityHashCode(this) + "(" + debugOrigin + ")";
    }

}
