package com.melnodor.sb.eventflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link OpTypechecker} with the operator type it typechecks, such as "iterate".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeChecker {
    /**
     * @return the operator type
     */
    String value();
}
