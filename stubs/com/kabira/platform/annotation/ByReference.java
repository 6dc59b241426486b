// Stand-in for the host platform's annotation com.kabira.platform.annotation.ByReference (not served by any registry).
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a managed object that holds a reference to a plain Java object (kept in this process) rather than a copy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ByReference {
}
