package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

/**
 * A constructor method. Differs from a {@link MethodDecl} in that the name and return type are determined
 * from the {@link ClassDecl} instead of received as explicit arguments.
 * 
 */
public class CtorMethodDecl extends MethodDecl
{
    /**
     * Create a constructor
     * @param classDecl class declaration
     * @param modifier constructor modifiers
     * @param arguments constructor arguments
     */
    public CtorMethodDecl( final ClassDecl classDecl,
                           final int modifier,
                           final VarDecl... arguments )
    {
        // The name is the last component of the class type, and there is no return type, as a
        // constructor requires.
        super( classDecl.getType().getLastComponent(), modifier, (Type)null/*void*/, false, arguments );
    }
}
