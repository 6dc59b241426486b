/*
 * Builds a ModuleDynamicVariableIr that has no source location and is named at construction. Each
 * with-method sets one expression or stream property and returns this. build hands back the same
 * instance the setters wrote into.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.util.Location;

public class ModuleDynamicVariableIrBuilder {
    private final ModuleDynamicVariableIr variableIr;

    ModuleDynamicVariableIrBuilder(String name) {
        this.variableIr = new ModuleDynamicVariableIr(Location.NOWHERE);
        variableIr.name().set(name);
    }

    public ModuleDynamicVariableIrBuilder withInitialExpression(String expression) {
        variableIr.initialExpr().set(expression);
        return this;
    }

    public ModuleDynamicVariableIrBuilder withSetterExpression(String expression) {
        variableIr.setterExpr().set(expression);
        return this;
    }

    /**
     * Only the stream's name is stored, not the stream object itself.
     */
    public ModuleDynamicVariableIrBuilder withSetterStream(InputStreamIr stream) {
        variableIr.setterStream().set(stream.name().get());
        return this;
    }

    /**
     * This method is package-private, so only builders in this package obtain the variable.
     */
    ModuleDynamicVariableIr build() {
        return variableIr;
    }
}
