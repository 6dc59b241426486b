/*
 * Base of the built-in operator parameter classes. Subclasses supply their parameters through
 * getOperatorParams, which also serves as getChildren. All of them share the visitor's
 * acceptOpParams entry and a legacy-parameter map that setImpl copies along with the rest.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a built-in operator, listed by {@link #getOperatorParams()}. Parameters found in
 * the XML that no descriptor reads are kept as legacy parameters, for the typecheckers that
 * upgrade old documents.
 */
public abstract class BaseOpParamsIr extends OpParamsIr {
    /**
     * LinkedHashMap keeps the legacy parameters in insertion order.
     */
    private final Map<String, LocatedString> legacyParams = new LinkedHashMap<String, LocatedString>();

    protected BaseOpParamsIr(LocatedItem location) {
        super(location);
    }

    /**
     * @return the parameters, in XML order
     */
    protected abstract List<? extends IrObj> getOperatorParams();

    @Override
    public List<? extends IrObj> getChildren() {
        return getOperatorParams();
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        super.setImpl(other, location, deepOrShallow);
        // Clearing first makes the copy replace the map rather than merge into it. The cast
        // requires other to be a BaseOpParamsIr. The LocatedString values are shared by reference
        // in deep and shallow copies alike.
        legacyParams.clear();
        legacyParams.putAll(((BaseOpParamsIr) other).legacyParams);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptOpParams(this);
    }

    /**
     * @return the parameters read from XML that no descriptor took; the map itself
     */
    public Map<String, LocatedString> getLegacyParams() {
        return legacyParams;
    }
}
