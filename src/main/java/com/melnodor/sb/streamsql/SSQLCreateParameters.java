/*
 * Checks a module's declared parameters against the values its module reference gives, and
 * supplies the defaults for the parameters left unset. modifyApp registers the statement with the
 * application and fails on the first parameter that has neither a given value nor a default;
 * getDefaults later returns the defaults that fill the gaps.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

/**
 * CREATE PARAMETERS (name [= default], ...): the parameters of the module. Each must have a value:
 * the one the module reference gives, or else its default.
 */
public class SSQLCreateParameters extends SSQLStatement {

    private final SSQLParameterList params;

    public SSQLCreateParameters(SSQLParameterList params) {
        this.params = params;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // Registered before the check, so the application holds the definitions even if a
        // parameter then fails.
        app.setParameterDefinitions(this);
        Params given = app.getModuleParseContext().getModuleScopeParameterValues();
        for (SSQLParameterPair p : params.getParameters()) {
            // A null set of given values is treated as giving nothing, so every parameter must
            // then have its own default.
            LocatedString value = given == null ? null : given.param(p.getName());
            if (value == null && p.getValue() == null) {
                throw new SSQLException(Msg.format("Module parameter {0} has no value", p.getName()), p);
            }
        }
    }

    /**
     * @param given the values the module reference gives; may be null
     * @return the defaults of the parameters given no value
     */
    Params getDefaults(Params given) {
        Params ret = new Params();
        for (SSQLParameterPair p : params.getParameters()) {
            // A given value always wins: a default is returned only for a parameter that the
            // reference leaves unset, so getDefaults(null) returns every default.
            if (p.getValue() != null && (given == null || given.param(p.getName()) == null)) {
                ret.addParam(p.getName(), p.getValue());
            }
        }
        return ret;
    }
}
