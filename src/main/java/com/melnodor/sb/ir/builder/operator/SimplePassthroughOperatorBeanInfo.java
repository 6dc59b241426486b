/*
 * Exposes operatorKey as the only bean property of SimplePassthroughOperator, matching the
 * parameter name the builder writes.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class SimplePassthroughOperatorBeanInfo extends SBSimpleBeanInfo {
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        return new SBPropertyDescriptor[] { new SBPropertyDescriptor("operatorKey",
                SimplePassthroughOperator.class) };
    }
}
