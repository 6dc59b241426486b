/*
 * Refers to a static field of a given type in generated code, emitted as the type's name parts
 * followed by the field name. The Class-based constructor checks by reflection that a public
 * static field of that name exists.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.BitOps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

import org.codehaus.janino.Java;

public class StaticVarRef extends Expr {
    private final Type containingType;
    private final String var;

    public StaticVarRef(Type containingType, String var) {
        this.containingType = containingType;
        this.var = var;
    }
    
    public StaticVarRef(Class<?> containingClass, String var) {
        this(Type.forClass(containingClass), var);
        try {
            // getField finds public fields only, inherited ones included; a missing or
            // inaccessible field, or an instance field, raises a RuntimeException.
            final Field field = containingClass.getField(var);
            if (!BitOps.isSet(field.getModifiers(), Modifier.STATIC)) {
                throw new RuntimeException(MessageFormat.format("{0}.{1} is not static", containingClass.getName(), var));
            }
        } catch (SecurityException|NoSuchFieldException e) {
            throw new RuntimeException(MessageFormat.format("{0}.{1} does not exists", containingClass.getName(), var));
        }
    }
    
    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {}
    
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) {                        
        // If the type's components are {"a", "B"} and var is "x", the name built is a.B.x.
        final String[] subComp = this.containingType.getComponents(opCtxt);
        final String[] components = new String[subComp.length + 1]; 
        System.arraycopy(subComp, 0, components, 0, subComp.length);
        components[subComp.length] = this.var;
        return new Java.AmbiguousName(getLocation(), components);
    }
}
