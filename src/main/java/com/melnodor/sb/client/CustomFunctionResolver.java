/*
 * RUNTIME retention keeps the annotation visible to reflection; value holds only the resolver's
 * method name, not a signature.
 */
package com.melnodor.sb.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a custom Java function (or an aggregate's accumulate method): names the static method of
 * the same class that computes the function's result type from its argument types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomFunctionResolver {
    String value();
}
