/*
 * Extends the JavaBeans property descriptor with three per-instance settings: display hints, the
 * input port that an expression value refers to, and whether a value is required. The setters
 * return the descriptor itself, so a bean info can chain them while building its array. The
 * constructor leaves finding the accessor methods to PropertyDescriptor.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A parameter of an operator: a bean property (read and write method) with what the tools and
 * the compiler need to know about it.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {

    /** How tools show the value. */
    public static class UIHints {
        /** The value is secret (a password): shown masked. */
        public boolean maskStringDisplay = false;
    }

    /**
     * There is one hints object per descriptor, and the getter returns it directly, so callers
     * change it in place.
     */
    private final UIHints uiHints = new UIHints();
    /**
     * Stays -1 until setExpressionInputPort is called; any other value marks the property as an
     * expression.
     */
    private int expressionInputPort = -1;
    private boolean required = false;

    /**
     * @param propertyName the name; the bean class has getName/isName and setName methods
     * @throws IntrospectionException if the methods are missing
     */
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public UIHints getUIHints() {
        return uiHints;
    }

    /**
     * @return the input port whose fields an expression value refers to, or -1 for a property
     *         whose value is not an expression
     */
    public int getExpressionInputPort() {
        return expressionInputPort;
    }

    /** Makes the value an expression over the fields of the input port. */
    public SBPropertyDescriptor setExpressionInputPort(int port) {
        this.expressionInputPort = port;
        return this;
    }

    /**
     * @return true if a value must be given
     */
    public boolean isRequired() {
        return required;
    }

    public SBPropertyDescriptor setRequired(boolean required) {
        this.required = required;
        return this;
    }
}
