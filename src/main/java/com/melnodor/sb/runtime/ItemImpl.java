/*
 * Base implementation of Item that holds an item's name, source location, owning app, a property
 * map and a link to the item it was derived from. The location starts as the name's location and
 * is replaced by setLocation, or by setElement, which derives it from the XML node. Properties
 * live in a map created on the first setProperty, so reads before that return null.
 * getUserVisibleItem follows the chain of originals recursively until it reaches an item that has
 * none.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.XmlLocation;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

public abstract class ItemImpl implements Item {

    /**
     * Created lazily by setProperty and ordered by the TreeMap's ordering of Key.
     */
    private TreeMap<Key, Object> data;
    private final String description;
    private LocatedString name;
    /** Cache of fully qualified path */
    private Path fullPath;
    private Element element;
    private Location location;
    private App ownerApp;

    /**
     * The item this one was derived from. It is null if this item itself is the original item.
     */
    private Item originalItem = null;

    /**
     * Delegates with a null description, so describe() returns null for items built this way.
     */
    public ItemImpl(App app, LocatedString name) throws TypecheckException {
        this(app, name, null);
    }

    /**
     * name must be non-null because its location is read right away to seed the item's location.
     */
    public ItemImpl(App app, LocatedString name, String description) {
        this.name = name;
        this.description = description;
        this.location = name.getLocation();
        this.ownerApp = app;
    }

    /**
     * @return the location
     */
    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public void setElement(Element element) {
        // Overwrites any location set earlier by setLocation with the node's XML location.
        this.element = element;
        location = XmlLocation.forNode(element);
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getName() {
        return Loc.unwrap(name);
    }

    @Override
    public LocatedString getLocatedName() {
        // A name with no position borrows the item's current location, so callers still get a
        // usable position.
        if (name.getLocation().equals(Location.NOWHERE)) {
            return LocatedString.wrap(getName(), getLocation());
        }
        return name;
    }

    @Override
    public Object getProperty(Key key) {
        return data == null ? null : data.get(key);
    }

    @Override
    public Set<?> getPropertyKeys() {
        // Returns null rather than an empty set until the first property is stored; otherwise it
        // is the map's live key view.
        return data == null ? null : data.keySet();
    }

    @Override
    public Object setProperty(Key key, Object value) {
        if (data == null) {
            data = new TreeMap<Key, Object>();
        }
        return data.put(key, value);
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[name=" + name + "]";
    }

    @Override
    public void reset() {
        // Only the two generator keys are removed; all other properties survive a reset.
        deleteProperty(AppGenerator.GEN_KEY);
        deleteProperty(AppGenerator.GEN_CREATOR_KEY);
    }

    private void deleteProperty(Key key) {
        if (data != null) {
            data.remove(key);
        }
    }

    protected void internalRename(String name) {
        this.name = LocatedString.wrap(name);
    }

	@Override
	public List<Item> expand(App app) throws TypecheckException {
		return null;
	}

    @Override
    public void setOriginalItem(Item i) {
        // Ignoring self-links keeps getUserVisibleItem from recursing forever on this item.
        if (i != this) {
            originalItem = i;
        }
    }

    @Override
    public Item getOriginalItem() {
        return originalItem;
    }

    @Override
    public boolean isOriginalItem() {
        return originalItem == null;
    }

    @Override
    public Item getUserVisibleItem() {
        return originalItem != null ? originalItem.getUserVisibleItem() : this;
    }

    @Override
    public boolean isExported() {
        return false;
    }

    @Override
    public boolean isImported() {
        return false;
    }

    @Override
    public List<Item> postProcess() throws TypecheckException {
        return null;
    }

    /**
     * Gets the app on which this item was declared.
     * @return The app on which this item was declared.
     */
    @Override
    public App getOwnerApp() {
        // Checked only when assertions are enabled; otherwise a null owner is returned as is.
        assert ownerApp != null : this;
        return ownerApp;
    }

    protected void setOwnerApp(App app) {
        assert app != null;
        ownerApp = app;
    }

    /**
     * Gets the fully qualified path of the item, computed once and then cached.
     * @return Returns the fully qualified path of the item.
     * @deprecated Avoid using this method.
     */
    @Override
    @Deprecated
    public Path getFullyQualifiedPath() {
        // Built once from the owner app's path plus the current name, then reused on later calls.
        if (fullPath == null) {
            fullPath = getOwnerApp().getFullyQualifiedPath().child(getName());
        }

        return fullPath;
    }
}
