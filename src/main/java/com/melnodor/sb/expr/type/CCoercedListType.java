/*
 * Views an existing list value through a different element type. Storage questions such as
 * component classes, class names, class count, length and the null test go to baseType, while
 * declarations, null values and external conversion use the ordinary list type for the new element
 * type. Each element read through getElementValue is coerced from the base element to the new
 * element type. Writing is not supported: setting null, allocating arrays or asking for an element
 * lvalue throws.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

/**
 * A special CType that defers to some other CType with a specified element type.
 */
public class CCoercedListType extends CListType {
    /**
     * The list type the underlying value really has; its layout is used to read the data.
     */
    private final CListType baseType;
    
    public CCoercedListType(CListType baseType, CType elementType) {
        super(elementType);
        this.baseType = baseType;
    }

    @Override
    public CValue createNullValue() {
        return getDeclType().createNullValue();
    }
    
    @Override
    public CListType getDeclType() {
        // A fresh list type for the coerced element type, so a variable declared for this type is
        // an ordinary list with no coercion.
        return CListType.forType(getElementType());
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        return getDeclType().fromExternalExpression(block, expr);
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        return baseType.nullExprImpl(decl);
    }
    
    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // A coerced list is only ever read, so there is never an lvalue of this type to null out.
        throw new RuntimeException("There should be no coerced CLValues");
    }
    
    /* ********************************************
     * The rest of these methods forward to our base list type
     * or reject coerced CLValues.
     * ********************************************/
    
    @Override
    public final Class[] getClasses() {
        return baseType.getClasses();
    }

    @Override
    public String getClassName(int i) {
        return baseType.getClassName(i);
    }

    @Override
    public int getClassCount() {
        return baseType.getClassCount();
    }

    @Override
    public void generateNewArrays(CLValue decl, Expr lengthInElements, IStmtContainer block) {
        throw new RuntimeException("There should be no coerced CLValues");
    }

    @Override
    public Expr getLength(CValue list) {
        return baseType.getLength(list);
    }

    @Override
    public CValue getElementValue(CValue value, Expr elementIndex) {
        // The element is read with the base type's layout and then converted, so a caller sees
        // values of getElementType even though storage holds the base element type.
        return getElementType().coerceFrom(baseType.getElementValue(value, elementIndex));
    }

    @Override
    public CLValue getElementLValue(CValue value, Expr elementIndex) {
        throw new RuntimeException("There should be no coerced CLValues");
    }

    @Override
    public boolean needsNormalization() {
        // Always true, because element values differ from what is stored and must be converted.
        return true;
    }
}
