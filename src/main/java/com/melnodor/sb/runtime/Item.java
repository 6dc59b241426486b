/*
 * Declares what every named application element offers: its location and source XML element,
 * descriptions, names, and a property map keyed by Key. It also declares the hooks the application
 * calls while processing items. These are reset before a new code generation, expand to replace
 * the item with others, and postProcess once everything is typechecked. Items chain to the item
 * they were made from, which getUserVisibleItem follows, and accept visitors through visit.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A named element of an application: a stream, an operator, a table, a schema, a constant, ...
 */
public interface Item extends LocatedItem {

    @Override
    Location getLocation();

    void setLocation(Location location);

    /**
     * @return the XML element this item was read from, or null
     */
    Element getElement();

    void setElement(Element element);

    /**
     * @return the description of this item, or null
     */
    String describe();

    /**
     * @return a short human readable name of the kind of this item, such as "stream"
     */
    String describeType();

    String getName();

    LocatedString getLocatedName();

    /**
     * Keys compare by creation order, not name, so two keys named alike hold separate values.
     */
    Object getProperty(Key key);

    Set<?> getPropertyKeys();

    /**
     * @return the value previously held under the key, or null
     */
    Object setProperty(Key key, Object value);

    /**
     * Forgets what a previous code generation attached to this item.
     */
    void reset();

    /**
     * Expands the item into other items of the given application.
     * @return the items that replace this one, or null to keep it as it is
     */
    List<Item> expand(App app) throws TypecheckException;

    /**
     * Called once all items of the application are typechecked.
     * @return further items to add to the application, or null
     */
    List<Item> postProcess() throws TypecheckException;

    /**
     * Sets the link that getOriginalItem returns and getUserVisibleItem follows back to what the
     * user wrote.
     */
    void setOriginalItem(Item i);

    Item getOriginalItem();

    boolean isOriginalItem();

    /**
     * @return the item the user wrote, following the chain of original items
     */
    Item getUserVisibleItem();

    boolean isExported();

    boolean isImported();

    App getOwnerApp();

    /**
     * @deprecated Avoid using this method.
     */
    @Deprecated
    Path getFullyQualifiedPath();

    <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E;
}
