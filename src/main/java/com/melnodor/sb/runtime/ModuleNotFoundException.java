/*
 * Signals a module that could not be located and keeps its name apart from the message for
 * callers. One constructor ties the error to the location of the referring item; the other has no
 * location and names the place that was searched in the message instead.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

/**
 * Thrown when a module (application file) cannot be found on the module search path.
 */
public class ModuleNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Set by both constructors to the name passed in, which getModuleName returns unchanged.
     */
    private final String moduleName;

    /**
     * @param moduleName the module that was looked for
     * @param where the reference to the module, whose location the error carries
     */
    public ModuleNotFoundException(String moduleName, LocatedItem where) {
        super(where, Msg.format("Module {0} not found", moduleName));
        this.moduleName = moduleName;
    }

    /**
     * @param moduleName the module that was looked for
     * @param searched a description of where it was searched, e.g. "class path"
     */
    public ModuleNotFoundException(String moduleName, String searched) {
        super(Msg.format("Module {0} not found on the {1}", moduleName, searched));
        this.moduleName = moduleName;
    }

    /**
     * @return the module that was looked for
     */
    public String getModuleName() {
        return moduleName;
    }
}
