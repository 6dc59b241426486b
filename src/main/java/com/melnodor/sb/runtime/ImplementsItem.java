/*
 * Represents an implements clause as an application item: it is stored under the interface's name,
 * keeps the interface application beside it, and visitors reach it through visitImplements.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Records that an application implements an interface: the interface as read, kept under the
 * name of the interface.
 */
public class ImplementsItem extends ItemImpl {
    private final App interfaceApp;

    public ImplementsItem(App app, LocatedString interfaceName, App interfaceApp) {
        super(app, interfaceName, null);
        this.interfaceApp = interfaceApp;
    }

    /**
     * @return the implemented interface
     */
    public App getInterface() {
        return interfaceApp;
    }

    @Override
    public String describeType() {
        return "implements";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // The visitor's implements case is picked by this class, not by the visitor, so visitors
        // handle each item type in its own method.
        visitor.visitImplements(this, visitContext);
    }
}
