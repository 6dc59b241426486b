package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A <code>CFunction</code> to create a list of elements.  For each
 * element, we coerce it to the proper type and assign.
 */
public class CListExpr extends CFunction {

    /**
     * Creates a new <code>CListExpr</code>, with
     * the given <code>Location</code>, <code>CListType</code>, and children.
     *
     * @param loc location in the StreamBase application
     * @param listType type of list
     * @param exprs list elements
     */
    public CListExpr(Location loc, CListType listType, AggregateExpr[] exprs) {
        super(loc, listType, exprs);
    }

    @Override
    public String getFunctionName() {
    	return "list";
    }

    /**
     * Returns the length, in elements, of the list to create.
     *
     * @return length of list
     */
    protected int getLengthInElements() {
    	// One element per child. Overriding this changes the allocated length and the loop bound
    	// together.
    	return getChildCount();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CListType listType = (CListType)getType();
        CVarDecl list = new CVarDecl(getLocation(), listType, genCtxt);
        int lengthInElements = getLengthInElements();
        // Arrays are allocated at their final length before any element is stored. Three children
        // give length 3, filled at indices 0 to 2.
        listType.generateNewArrays(list, CG.literal(lengthInElements), genCtxt);
        // Coerce each child to the element type and store it in the list
        CType elementType = listType.getElementType();
        for(int i = 0; i < lengthInElements; i++) {
            // Each child is coerced to the element type before it is evaluated, so the stored
            // value matches the list's element type.
            CValue childVal = Coercer.coerce(getChild(i), elementType).calculate(genCtxt);
            CLValue element = listType.getElementLValue(list, CG.literal(i));
            element.assignFrom(genCtxt, childVal);
        }
        return list;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> children) throws ExprException {
        CListType listType = (CListType)getType();
        // Keeps this list type; the new child count becomes the new list length.
        return new CListExpr(getLocation(), listType, children.toArray(new AggregateExpr[children.size()]));
    }
}
