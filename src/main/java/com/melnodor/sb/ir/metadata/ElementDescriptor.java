package com.melnodor.sb.ir.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the XML element that an IR class is read from and written to. An IR class without this
 * annotation has no element of its own: its children are written into the enclosing element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface ElementDescriptor {
    /** The element name. */
    String name();
}
