package com.melnodor.sb.operator.parameter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Bean info of an operator: its properties are its parameters. The class named after the
 * operator class with "BeanInfo" appended supplies it.
 */
public interface SBBeanInfo extends BeanInfo {

    /**
     * @return the property descriptors; null if there are none
     * @throws IntrospectionException if they cannot be made, e.g. for a missing accessor
     */
    PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;
}
