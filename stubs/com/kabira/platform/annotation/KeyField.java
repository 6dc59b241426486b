// Stand-in for the host platform's annotation com.kabira.platform.annotation.KeyField (not served by any registry).
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a constructor parameter to the field of that name, so a key query can create the object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeyField {
    String fieldName();
}
