/*
 * Builds an ExtensionPointIr for one interface. The constructor records the interface's fully
 * qualified name, sets the multiplicity to INTERFACE and creates a broadcast InputDispatchInfo for
 * each interface input stream. withModuleInstance appends concrete instances that refer to an
 * implementation by its fully qualified name. withNameDispatch switches a known input stream to
 * name dispatch. build and getInputDispatchInfoMap expose the IR and the dispatch settings
 * separately to code in the same package.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.util.Location;

import java.util.HashMap;
import java.util.Map;

public class ExtensionPointIrBuilder {
    private final ExtensionPointIr extensionPointIr = new ExtensionPointIr(Location.NOWHERE);
    private final Map<InputStreamIr, InputDispatchInfo> inputDispatchInfoMap = new HashMap<>();

    ExtensionPointIrBuilder(final String name, final AppIr iface) {
        extensionPointIr.name().set(name);
        extensionPointIr.file().set(iface.typeMetaData().fullyQualifiedName().get());
        final MultiplicityIr multiplicity = extensionPointIr.multiplicity();
        multiplicity.multiplicityType().set(MultiplicityIr.MultiplicityType.INTERFACE);
        // The keys are the interface's own InputStreamIr objects, so withNameDispatch must receive
        // one of those streams.
        iface.inputStreams().forEach(input -> inputDispatchInfoMap.put(input, new InputDispatchInfo()));
    }

    /** Add an extension module. Currently attached by name. */
    public ExtensionPointIrBuilder withModuleInstance(AppIr implementation, String name) {
        ConcreteInstanceSpecIr instance = new ConcreteInstanceSpecIr(Location.NOWHERE);
        extensionPointIr.multiplicity().concreteInstances().add(instance);
        instance.setModule(implementation.typeMetaData().fullyQualifiedName().get());
        instance.setName(name);
        return this;
    }

    public ExtensionPointIrBuilder withNameDispatch(InputStreamIr interfaceInputStream, String expression) {
        // With assertions disabled, an unknown stream makes get return null, and the next call
        // then fails with NullPointerException.
        assert this.inputDispatchInfoMap.containsKey(interfaceInputStream) : interfaceInputStream;
        this.inputDispatchInfoMap.get(interfaceInputStream).setNameDispatch(expression);
        return this;
    }

    Map<InputStreamIr, InputDispatchInfo> getInputDispatchInfoMap() {
        return inputDispatchInfoMap;
    }

    ExtensionPointIr build() {
        return this.extensionPointIr;
    }
}
