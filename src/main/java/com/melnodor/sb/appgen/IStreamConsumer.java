package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.InputPort;

/**
 * Something that generates code consuming a stream.
 */
public interface IStreamConsumer {
    /**
     * Generate code consuming the incoming stream.
     * @param inPort the input port
     * @param ctxt the GenerationContext to use to add statements
     * @param streamExpr an Expr representing the incoming stream
     * @param args the method arguments
     */
    public void consumeStream(InputPort inPort, GenerationContext ctxt, Expr streamExpr, CMethodArguments args);
}
