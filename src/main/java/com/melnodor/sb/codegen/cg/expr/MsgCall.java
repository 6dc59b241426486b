/*
 * Generates calls to static logging and formatting methods on Msg, with one nested subclass per
 * method name. Every variant treats its first expression as the message and packs any further
 * expressions into an Object array, so each generated call takes one or two arguments. The private
 * constructor allows only the nested subclasses to exist. The reflective arity check inherited
 * from StaticMethodCall runs against the expressions as they are passed in.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public abstract class MsgCall extends StaticMethodCall {
    private MsgCall(String method, Expr... expr) {
        super(Msg.class, method, expr);
    }
    
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // At least one expression is required, because an empty call has no message to pass.
        assert this.getExprs().length > 0;
        Java.Rvalue[] args;
        // With MsgWarn(msg, a, b) this yields Msg.warn(msg, new Object[]{a, b}); the trailing
        // elements go through wrapPrimitives before entering the array, while the first expression
        // is passed as is.
        if (this.getExprs().length > 1) {
            args = new Java.Rvalue[2];
            args[0] = this.getExprs()[0].createRValue(opCtxt);
            Expr[] remainder = new Expr[this.getExprs().length - 1];
            System.arraycopy(this.getExprs(), 1, remainder, 0, remainder.length);
            args[1] = JaninoUtil.convertToInitializedArray(getLocation(),
                                                           opCtxt,
                                                           Type.OBJECT_ARRAY, 
                                                           JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(remainder, opCtxt), opCtxt));
        } else {
            // A lone expression becomes the only argument, and no array is added.
            args = new Java.Rvalue[]{ this.getExprs()[0].createRValue(opCtxt) };
        }
        return new Java.MethodInvocation(getLocation(), 
                                         new Java.AmbiguousName(getLocation(), 
                                                                                Type.forClass(Msg.class)
                                                                                .getComponents(opCtxt)),
                                                                                this.getMethodName(), 
                                                                                args);
         
    }
    
    public static class MsgError extends MsgCall {
        public MsgError(Expr... expr) {
            super("error", expr);
        }
        /** Variant for string constants */
        public MsgError(String str) {
            // The string is turned into a literal expression by CG.literal and passed as the sole
            // message.
            this(CG.literal(str));
        }
    }
    
    public static class MsgNotice extends MsgCall {
        public MsgNotice(Expr... expr) {
            super("notice", expr);
        }
        /** Variant for string constants */
        public MsgNotice(String str) {
            this(CG.literal(str));
        }
    }

    public static class MsgInfo extends MsgCall {
        public MsgInfo(Expr... expr) {
            super("info", expr);
        }
        /** Variant for string constants */
        public MsgInfo(String str) {
            this(CG.literal(str));
        }
    }
    
    public static class MsgDebug extends MsgCall {
        public MsgDebug(Expr... expr) {
            super("debug", expr);
        }
        /** Variant for string constants */
        public MsgDebug(String str) {
            this(CG.literal(str));
        }
    }

    public static class MsgWarn extends MsgCall {
        public MsgWarn(Expr... expr) {
            super("warn", expr);
        }
        /** Variant for string constants */
        public MsgWarn(String str) {
            this(CG.literal(str));
        }
    }
    
    public static class MsgFormat extends MsgCall {
        /** Generates a call to {@link Msg#format}; the first expression is the format string. */
        public MsgFormat(Expr... expr) {
            super("format", expr);
        }
        
        /** Variant for string constants */
        public MsgFormat(String str, Expr... expr) {
            // Util.concat places the literal in front of the extra expressions, so it becomes the
            // format string and the rest become its arguments.
            this(Util.concat(CG.literal(str), expr));
        }
    }
}
