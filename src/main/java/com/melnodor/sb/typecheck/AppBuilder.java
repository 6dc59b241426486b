/*
 * Collects the items an operator's expansion produces. addModuleReference removes the operator's
 * item from the application by name, then creates a ModuleReference under that same name, so the
 * reference takes the operator's place. The reference is only recorded here, and getItems hands
 * the recorded items to the caller in insertion order.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the items an operator expands into (see {@link TypecheckInfo#expand}), collecting them
 * for the application to add in place of the operator.
 */
public class AppBuilder {
    private final App app;
    private final List<Item> items = new ArrayList<Item>();

    /**
     * @param app the application the items are for
     */
    public AppBuilder(App app) {
        this.app = app;
    }

    /**
     * Adds a reference to the module, in place of the item of the same name (the operator that
     * expands into it), which is removed from the application and so gives up its streams.
     *
     * @param subApp the typechecked module
     * @param name the name of the reference
     * @param moduleName the name the module is known by
     * @param parallel the dispatch of the ports of the reference
     * @return the reference
     * @throws StreamBaseException if the ports do not fit the module
     */
    public ModuleReference addModuleReference(App subApp, String name, String moduleName,
            ModuleDispatchDescriptor parallel) throws StreamBaseException {
        // The operator's item is removed before the reference is created under its name.
        app.removeItem(name);
        // Both names carry the dispatch descriptor's location, so errors about the reference point
        // at the expanded operator.
        ModuleReference ref = new ModuleReference(app, LocatedString.wrap(name, parallel.getLocation()),
                LocatedString.wrap(moduleName, parallel.getLocation()), subApp, parallel, null,
                subApp.getModuleParseContext(), null);
        items.add(ref);
        return ref;
    }

    /**
     * @return the items built, in order
     */
    public List<Item> getItems() {
        // This is a read-only view of the live list, so it also reflects items added after it was
        // returned.
        return Collections.unmodifiableList(items);
    }
}
