/*
 * Carries the compiler's report of a failed compilation both as the exception message and in its
 * own field, which getCompilerOutput returns unchanged.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when generated code does not compile, or its classes cannot be produced. The message
 * holds the compiler output: where in the generated source the error is, and what it is.
 */
public class CompilationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Set from the same text passed to the superclass as the message, by both constructors.
     */
    private final String compilerOutput;

    public CompilationException(String compilerOutput) {
        super(compilerOutput);
        this.compilerOutput = compilerOutput;
    }

    public CompilationException(String compilerOutput, Throwable cause) {
        super(compilerOutput, cause);
        this.compilerOutput = compilerOutput;
    }

    /**
     * @return the compiler's report of the failure
     */
    public String getCompilerOutput() {
        return compilerOutput;
    }
}
