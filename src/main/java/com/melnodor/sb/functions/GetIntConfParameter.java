package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;

/**
 * Int-typed configuration-parameter function that only supplies its name and result type, leaving
 * the lookup itself to NonStringGetConfParameter.
 */
public class GetIntConfParameter extends NonStringGetConfParameter {

    public static final String NAME = "get_int_conf_param";
    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected CType getType() {
        return CType.INT;
    }
}
