/*
 * Signals a typecheck failure caused by an operator property value, optionally with the located
 * item that caused it.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * A typecheck failure caused by the value of an operator property.
 */
public class PropertyTypecheckException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    public PropertyTypecheckException(String message) {
        super(message);
    }

    /**
     * Use this form when the failing property has a location to report.
     */
    public PropertyTypecheckException(LocatedItem item, String message) {
        super(item, message);
    }
}
