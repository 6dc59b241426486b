/*
 * Exception subtype that adds no state or behaviour and passes its message straight to
 * StreamBaseRuntimeException.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseRuntimeException;

class DereferenceNonExistentFieldException extends StreamBaseRuntimeException {

    /**
     * A fixed ID keeps serialized instances readable across recompiles of this class.
     */
    private static final long serialVersionUID = -4585334796697814997L;
    
    public DereferenceNonExistentFieldException(String message)
    {
        super(message);
    }

}
