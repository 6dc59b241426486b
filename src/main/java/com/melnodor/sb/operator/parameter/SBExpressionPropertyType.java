/*
 * A method annotation kept at runtime, holding one string: the expression type of a property whose
 * Java type does not show it.
 */
package com.melnodor.sb.operator.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the read method of an expression property whose Java type is not simple: the StreamBase
 * type of the expression, such as "list(int)".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SBExpressionPropertyType {
    String value();
}
