/*
 * Holds a function value's type, text, name and environment tuple, all fixed at construction, plus
 * an optional coercion set later through setCoercion. Until setCoercion is given a non-null inner
 * type, getInnerType answers the outer type and the coercion getters answer null. Afterwards the
 * text is read against the inner type, while callers still see the outer one through getType,
 * getArgumentSchema and getReturnType.
 */
package com.melnodor.sb;

import java.io.Serializable;

/**
 * A function value defined by text. It may be coerced: its definition is then of an inner type,
 * and its arguments and result go through the coercions (JSON descriptions of field transformers)
 * between the outer and the inner type.
 */
public abstract class AbstractFunction implements Function, Serializable {

    private static final long serialVersionUID = 1L;

    private final CompleteDataType.FunctionType type;
    private final Tuple environment;
    private final String stringRep;
    private final String body;
    private final String name;
    private CompleteDataType.FunctionType innerType;
    private Object inputCoercion;
    private Object outputCoercion;

    protected AbstractFunction(CompleteDataType.FunctionType type, Tuple environment, String stringRep, String body, String name) {
        if (type == null) {
            throw new IllegalArgumentException("a function needs a type");
        }
        this.type = type;
        this.environment = environment;
        this.stringRep = stringRep;
        this.body = body;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CompleteDataType.FunctionType getType() {
        return type;
    }

    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    public String getStringRep() {
        return stringRep;
    }

    public String getBody() {
        return body;
    }

    public Tuple getEnvironmentBindings() {
        return environment;
    }

    /**
     * Makes this a coerced function: its text defines a function of innerType, and the given
     * coercions map the outer arguments to the inner ones and the inner result to the outer one.
     */
    public void setCoercion(CompleteDataType.FunctionType innerType, Object inputCoercion, Object outputCoercion) {
        // No checks are made here: a null innerType leaves the function uncoerced whatever
        // coercions are passed, since isCoerced and getInnerType test only that field.
        this.innerType = innerType;
        this.inputCoercion = inputCoercion;
        this.outputCoercion = outputCoercion;
    }

    public boolean isCoerced() {
        return innerType != null;
    }

    /**
     * @return the type the text defines, for a coerced function; else the function's type
     */
    public CompleteDataType.FunctionType getInnerType() {
        return innerType == null ? type : innerType;
    }

    /**
     * @return the JSON description of the argument coercion, or null
     */
    public Object getInputCoercion() {
        return inputCoercion;
    }

    /**
     * @return the JSON description of the result coercion, or null
     */
    public Object getOutputCoercion() {
        return outputCoercion;
    }

    @Override
    public String toString() {
        // The whole text is used when present. Otherwise a text is built from the name ("function"
        // when there is none), the argument schema's toHumanString(false) text and the body; for
        // example, name f, arguments "a int" and body "a + 1" give "f(a int) a + 1".
        return stringRep != null ? stringRep : (name == null ? "function" : name) + "(" + type.getArgumentSchema().toHumanString(false) + ") " + body;
    }
}
