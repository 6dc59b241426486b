package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Provides a way of grouping together different method 
 * call information so that it it provides a means to do 
 * code sharing without exposing the details of exactly 
 * what is done to save the dataclasses.
 * 
 * @see CMethodDecl#createCallSite()
 *
 */
public interface CMethodCallSite {

    /**
     * Get the return type of the method call.
     */
    public Type getReturnType();

    /**
     * @return Get the method call arguments, usable by methods in same
     * class or as input arguments to other methods in the same method family.
     */
    public CMethodArguments getCallSiteArgument();

    /**
     * Generates the method call on the given object.
     */
    public com.melnodor.sb.codegen.cg.expr.MethodCall call(
    		GenerationContext ctxt, Expr obj);
}
