/*
 * Immutable holder that pairs an interface stream's abstract method with its schema; both are
 * fixed at construction and returned as given.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

/**
 * A stream of an interface module: the abstract method that the implementing modules define, and
 * the stream's schema.
 */
public class InterfaceStreamGen implements IStreamGen {
    private final CMethodDecl methodDecl;
    private final Schema schema;

    /**
     * Package-private, so only code in this package creates these; the arguments are stored as
     * given.
     */
    InterfaceStreamGen(CMethodDecl methodDecl, Schema schema) {
        this.methodDecl = methodDecl;
        this.schema = schema;
    }

    @Override
    public CMethodDecl getMethodDecl() {
        return methodDecl;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }
}
