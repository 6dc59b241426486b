/*
 * Adds nothing to SBPropertyDescriptor beyond its own type, which is what marks a parameter as
 * naming a resource file.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * A parameter whose value names a resource file, looked up by the operator's resource search.
 */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {

    public ResourceFilePropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
