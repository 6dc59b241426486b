/*
 * Double-typed configuration-parameter function that only supplies its name and result type,
 * leaving the lookup itself to NonStringGetConfParameter.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;

public class GetDoubleConfParameter extends NonStringGetConfParameter {

    public static final String NAME = "get_double_conf_param";
    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected CType getType() {
        return CType.DOUBLE;
    }
}
