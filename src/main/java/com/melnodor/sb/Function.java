package com.melnodor.sb;

/**
 * A function value, as held by a function field of a tuple: its type (argument schema and return
 * type), its name and its definition, either the whole function text or its body alone, plus the
 * tuple of values its body refers to from where it was defined.
 */
public interface Function {

    /**
     * @return the function's name, or null
     */
    String getName();

    /**
     * @return the function's type
     */
    CompleteDataType.FunctionType getType();

    /**
     * @return the schema of the function's arguments
     */
    Schema getArgumentSchema();

    /**
     * @return the type of the function's result
     */
    CompleteDataType getReturnType();

    /**
     * @return the whole text of the function (e.g. "function f(a int) { a + 1 }"), or null
     */
    String getStringRep();

    /**
     * @return the body expression of the function, used when there is no whole text; or null
     */
    String getBody();

    /**
     * @return the values of the names the body refers to from where it was defined, or null
     */
    Tuple getEnvironmentBindings();
}
