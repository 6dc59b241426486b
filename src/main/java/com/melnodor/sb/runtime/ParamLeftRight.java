/*
 * Holds one parameter that carries separate values for an operator's left and right inputs, under
 * the parameter's name. Either side may be null when only one input has a value, and all three
 * fields are set once by the constructor.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * A parameter given for the left and the right input of an operator ("left-name" and
 * "right-name").
 */
public class ParamLeftRight {
    private final LocatedString name;
    private final LocatedString left;
    private final LocatedString right;

    /**
     * @param name the name of the parameter
     * @param left the value for the left input, or null
     * @param right the value for the right input, or null
     */
    public ParamLeftRight(LocatedString name, LocatedString left, LocatedString right) {
        this.name = name;
        this.left = left;
        this.right = right;
    }

    public LocatedString getName() {
        return name;
    }

    public LocatedString getLeft() {
        return left;
    }

    public LocatedString getRight() {
        return right;
    }
}
