/*
 * Checked StreamBaseException with only a message, declared by
 * SharedObjectManager.registerSharedObject.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * Something is already registered under the key given.
 */
public class AlreadyRegisteredException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AlreadyRegisteredException(String message) {
        super(message);
    }
}
