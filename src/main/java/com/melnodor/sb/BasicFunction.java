/*
 * A concrete function value that adds nothing to AbstractFunction: its constructor hands all five
 * parts to the superclass, which rejects a null type and leaves the function uncoerced until
 * setCoercion is called.
 */
package com.melnodor.sb;

/**
 * A function value made from its type and text.
 */
public class BasicFunction extends AbstractFunction {

    private static final long serialVersionUID = 1L;

    /**
     * @param type the function's type
     * @param environment values of the names the body refers to, or null
     * @param stringRep the whole text of the function, or null
     * @param body the body expression, used when there is no whole text
     * @param name the function's name
     */
    public BasicFunction(CompleteDataType.FunctionType type, Tuple environment, String stringRep, String body, String name) {
        super(type, environment, stringRep, body, name);
    }
}
