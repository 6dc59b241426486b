/*
 * Base of every StreamSQL statement: the walker locates it with setLocationFrom and later calls
 * modifyApp, which does nothing unless a subclass adds streams, operators or data.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;

/**
 * A complete StreamSQL statement: once walked it is added to the {@link SSQLApplication}, which
 * has it put its streams, operators and data into the application.
 */
public abstract class SSQLStatement extends SSQLElement {

    /**
     * Adds what the statement declares to the application. Statements that are applied by the
     * walker as it reads them do nothing here.
     */
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
    }

    /**
     * Locates the statement at the tree of the node; returns this so that it can be chained.
     */
    public SSQLStatement setLocationFrom(AST n) {
        setLocation(n);
        // Returning this lets the walker build, locate and return a statement in one expression.
        return this;
    }

    /**
     * A statement whose work was done while it was walked (such as CREATE SCHEMA).
     */
    public static class NoOp extends SSQLStatement {
    }
}
