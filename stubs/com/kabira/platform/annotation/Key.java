// Stand-in for the host platform's annotation com.kabira.platform.annotation.Key (not served by any registry).
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a named key of a managed class over some of its fields; KeyManager queries search by it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    String name();
    String[] fields();
    boolean unique() default true;
    boolean ordered() default false;
    boolean mutable() default false;
}
