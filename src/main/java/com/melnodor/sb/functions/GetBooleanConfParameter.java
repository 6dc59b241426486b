/*
 * Names the boolean variant get_boolean_conf_param and gives it the BOOL type; everything else
 * comes from NonStringGetConfParameter.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;

public class GetBooleanConfParameter extends NonStringGetConfParameter {
    public static final String NAME = "get_boolean_conf_param";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected CType getType() {
        return CType.BOOL;
    }
}
