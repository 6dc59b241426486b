/*
 * Gives callers of a stream both the receiving method to call and the layout of the tuples it
 * takes.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

/**
 * A generator of a stream that other items can call: the generated method that receives the
 * stream's tuples, and the schema of those tuples.
 */
public interface IStreamGen {
    CMethodDecl getMethodDecl();

    Schema getSchema();
}
