/*
 * The default bean info. Its checked method returns null, meaning no parameters, and the standard
 * getPropertyDescriptors forwards to it.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Base of operator bean infos: a subclass gives {@link #getPropertyDescriptorsChecked}.
 */
public class SBSimpleBeanInfo extends SimpleBeanInfo implements SBBeanInfo {

    /**
     * @return null: no properties unless a subclass gives them
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        return null;
    }

    /**
     * @return the checked descriptors, or null if they cannot be made
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            // The standard BeanInfo method cannot throw a checked exception, so a failure is
            // reported the same way as having no descriptors.
            return null;
        }
    }
}
