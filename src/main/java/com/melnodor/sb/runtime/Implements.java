package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IStreamWrapper;
import com.melnodor.sb.appwrapper.QueryTableWrapper;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.NamedListIr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents the {@code IMPLEMENTS} clause in the application file.
 * It keeps track of the {@code IMPLEMENT} statement and listeners of them.
 *
 */
public class Implements {
    /**
     * This holds the list passed to the constructor, not a copy, so add, remove and clear change
     * the caller's list as well.
     */
    private final NamedListIr<ImplementsInterfaceIr> allImplements;

    /**
     * Interface for listeners of {@link ImplementEvent ImplementEvents}.
     *
     */
    public interface ImplementsListener {

        /**
         * Handle a {@code IMPLEMENTS} event.
         * @param e The event from {@code IMPLEMENTS}.
         */
        public void handleImplementsEvent(ImplementEvent e);
    }

    /**
     * Interface for a method called after the implements interfaces are revalidated.
     *
     */
    public interface ImplementsValidatedListener {

        /**
         * Called once per listener by notifyValidated. The callback carries no data about what
         * changed.
         */
        public void implementsRevalidated();
    }

    /**
     * Events for {@code IMPLEMENTS}.
     *
     */
    public class ImplementEvent {
        // type of event
        private EventType type;
        // whether the event came from an external application
        private boolean fromExternalApp = false;

        /**
         * Constructor for class.
         * @param type The type of event {@link EventType}
         * @param fromExternalApp Whether the event came from an external application.
         */
        public ImplementEvent(EventType type, boolean fromExternalApp) {
            this.type = type;
            this.fromExternalApp = fromExternalApp;
        }

        /**
         * Get the type of event.
         * @return The type of event.
         */
        public EventType getType() {
            return type;
        }

        /**
         * Return true if the event is from an external application.
         */
        public boolean isFromExternalApp() {
            return fromExternalApp;
        }
    }


    // Map of ImplementsInterface file names to a map of Item name to Error Message
    private Map<String, Map<String, String>> badImplements = new HashMap<String, Map<String, String>>();

    // Map of ImplementsInterface file names to a MissingItems containing any streams or tables
    // that are missing from the implementation of this interface.
    private Map<String, MissingItems> missingParts = new HashMap<String, MissingItems>();

    // Set of all known good items in the interface
    private final Set<String> implementedItem = new HashSet<String>();

    // listeners for IMPLEMENTS events
    private List<ImplementsListener> implementsListeners = new CopyOnWriteArrayList<ImplementsListener>();

    /**
     * Both listener lists are CopyOnWriteArrayLists. Notification iterates a snapshot, so a
     * listener may add or remove listeners during a callback without a
     * ConcurrentModificationException. That change takes effect from the next notification.
     */
    private List<ImplementsValidatedListener> implementsValidatedListeners = new CopyOnWriteArrayList<ImplementsValidatedListener>();

    // exception thrown when trying to add this implement
    private StreamBaseException implementException;


    /**
     * Constructor
     *
     * @param implementsInterfaces The implements interfaces of the application.
     */
    public Implements(NamedListIr<ImplementsInterfaceIr> implementsInterfaces) {
        this.allImplements = implementsInterfaces;
    }

    /**
     * Add the single {@code IMPLEMENTS} to the data structure.
     * @param singleImplement The new {@code IMPLEMENT} to add.
     */
    public void add(ImplementsInterfaceIr singleImplement) {
        // The entry is added before notifying, so listeners already see it in the list.
        allImplements.add(singleImplement);

        // notify listeners so objects can make any changes
        notifyAdd(false);
    }

    /**
     * Remove an {@code IMPLEMENTS}.
     * @param singleImplement The {@code IMPLEMENTS} to remove.
     */
    public void remove(String singleImplement) {
        // Removal is by name. Listeners are notified even when no entry had that name.
        allImplements.remove(singleImplement);

        // notify listeners so objects can make any changes
        notifyRemove();
    }

    /**
     * Returns whether a file is in the {@code IMPLEMENT} list.
     *
     * @param file The file to check.
     * @return True if file is in the {@code IMPLEMENT} list.
     */
    public boolean containsImplement(File file) {
        // Only the last path component is compared, so files with the same name in different
        // directories both match.
        String fileName = file.getName();

        return allImplements.contains(fileName);
    }

    /**
     * Get the module references of all {@code IMPLEMENTS}.
     * @return The file names as a set of strings.
     */
    public Set<String> getFiles() {
        Set<String> files = new HashSet<String>();
        for (ImplementsInterfaceIr implement : allImplements) {
            // Entries with the same module reference collapse into one. The returned set has no
            // defined order.
            files.add(implement.moduleRef().get());
        }

        return files;
    }

    /**
     * Add the object as a listener of IMPLEMENT events.
     * @param l The listener to add.
     */
    public void addImplementsListener(ImplementsListener l) {
        implementsListeners.add(l);
    }

    /**
     * Remove the object from the listener list.
     * @param l The listener to remove.
     */
    public void removeImplementsListener(ImplementsListener l) {
        implementsListeners.remove(l);
    }

    public void addImplementsValidatedListener(ImplementsValidatedListener l) {
        implementsValidatedListeners.add(l);
    }

    public void removeImplementsValidatedListener(ImplementsValidatedListener l) {
        implementsValidatedListeners.remove(l);
    }

    /**
     * Each listener is called once, in registration order.
     */
    public void notifyValidated() {
        for (ImplementsValidatedListener target : implementsValidatedListeners) {
            target.implementsRevalidated();
        }
    }

    /**
     * Notify the listeners that a {@code IMPLEMENT} was added.
     */
    public void notifyAdd(boolean fromExternalApp) {
        // Each listener gets its own event instance. This method is public so callers reporting an
        // external change can pass true. add() always passes false.
        for (ImplementsListener target : implementsListeners) {
            target.handleImplementsEvent(new ImplementEvent(EventType.ADDED, fromExternalApp));
        }
    }

    /**
     * Notify the listeners that a {@code IMPLEMENT} was removed.
     */
    private void notifyRemove() {
        for (ImplementsListener target : implementsListeners) {
            // Removal events always report fromExternalApp as false.
            target.handleImplementsEvent(new ImplementEvent(EventType.REMOVED, false));
        }
    }

    /**
     * Get the collection of all {@code IMPLEMENTS}s.
     * @return The collection of all {@code IMPLEMENTS}s.
     */
    public NamedListIr<ImplementsInterfaceIr> getAllImplements() {
        return allImplements;
    }


    /**
     * @return The list of all {@code IMPLEMENTS} with errors.
     */
    public Collection<String> getBadImplements() {
        // This is the union of interfaces with wrongly implemented items and interfaces with
        // missing items. An interface with both appears once. The getMissing* lookups also create
        // missingParts keys, so an interface queried that way is listed here too.
        Set<String> ret = new HashSet<String>();
        ret.addAll(missingParts.keySet());
        ret.addAll(badImplements.keySet());
        return ret;
    }

    /**
     * @return The collection of all items within all implements interfaces that have an error.
     */
    public Collection<String> getBadlyImplementedItems() {
        Set<String> ret = new HashSet<String>();
        // Item names from all interfaces are merged, so a name flagged in two interfaces appears
        // once.
        for (Map<String, String> map : badImplements.values()) {
            ret.addAll(map.keySet());
        }
        return ret;
    }

    /**
     * @return The exception thrown when trying to add this implement.
     */
    public StreamBaseException getImplementException() {
        return implementException;
    }

    /**
     * Passing null clears the stored exception.
     */
    public void setImplementException(StreamBaseException implementException) {
        this.implementException = implementException;
    }

    /**
     * Clear all validation data used for the implements interfaces.
     */
    public void clearData() {
        // Only validation results are reset. The implements list, the listeners and
        // implementException are left untouched. Call this before revalidating so errors from an
        // earlier pass do not carry over.
        badImplements.clear();
        missingParts.clear();
        implementedItem.clear();
    }

    /**
     * Mark an item as implemented, but not necessarily correct.
     *
     * @param itemName The name of the item that is implemented.
     */
    public void addImplementedItem(String itemName) {
        implementedItem.add(itemName);
    }

    public boolean isItemImplemented(String itemName) {
        // True means the item is present, not that it is correct. Use isBadlyImplementedItem to
        // check correctness.
        return implementedItem.contains(itemName);
    }

    /**
     * Is an item associated with the given implementName badly implemented?
     * @param implementName The name of an implement.
     * @return True if any items from that implement are badly implemented, false otherwise.
     */
    public boolean isBadImplement(String implementName) {
        // Only wrongly implemented items count here. An interface that only has missing items
        // returns false.
        return badImplements.containsKey(implementName);
    }

    /**
     * Is the item in one of the implements interfaces badly implemented?
     * @param name The name of the item from the implements interface.
     * @return True if the item is not well implemented, false otherwise.
     */
    public boolean isBadlyImplementedItem(String name) {
        // Returns true as soon as any interface has flagged the item.
        for (Map<String, String> map : badImplements.values()) {
            if (map.containsKey(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is the item in the named implements interface badly implemented?
     * @param implementName The name of the implements interface.
     * @param itemName The name of the item from the implements interface.
     * @return True if the item is not well implemented, false otherwise.
     */
    public boolean isBadlyImplementedItem(String implementName, String itemName) {
        Map<String, String> collection = badImplements.get(implementName);
        return collection != null && collection.containsKey(itemName);
    }

    /**
     * Get the error message associated with a bad implementation of an item.
     * @param implementName The name of the implements interface.
     * @param itemName The name of the item.
     * @return The message describing how this item is wrong.
     */
    public String getBadMessage(String implementName, String itemName) {
        Map<String, String> collection = badImplements.get(implementName);
        if (collection == null) {
            // Null is returned both when the interface has no bad items and, below, when the item
            // has no message.
            return null;
        }

        return collection.get(itemName);
    }


    /**
     * Get all error messages associated with a bad implementation of an item.
     * @param itemName The name of the item.
     * @return The messages describing how this item is wrong, one per implements interface.
     */
    public List<String> getBadMessages(String itemName) {
        List<String> ret = new ArrayList<String>();
        for (Map<String, String> collection : badImplements.values()) {
            // There is one entry per interface that has any bad item. The entry is null where that
            // interface has no message for itemName. The list is empty when no interface has bad
            // items, and its order follows HashMap iteration.
            ret.add(collection.get(itemName));
        }
        return ret;
    }

    /**
     * Add error messages associated with an item in an implements interface.
     * @param moduleName The name of the implements interface.
     * @param itemName The name of the item.
     * @param message The error message.
     */
    public void addBadlyImplementedItem(String moduleName, String itemName, String message) {
        Map<String, String> badItems = badImplements.get(moduleName);
        if (badItems == null) {
            badItems = new HashMap<String, String>();
            badImplements.put(moduleName, badItems);
        }
        // A later message for the same item in the same interface replaces the earlier one.
        badItems.put(itemName, message);
    }


    /**
     * Add an input stream definition that is required by interfaceFileName, but is missing.
     *
     * @param interfaceFileName The name of the file containing the .implements metadata.
     * @param stream The definition of the input stream that is required, but missing.
     */
    public void addMissingInputStream(String interfaceFileName, IStreamWrapper stream) {
        // The first call for an interface creates its MissingItems entry.
        MissingItems missingItems = getMissingParts(interfaceFileName);

        missingItems.addInputStream(stream);
    }

    /**
     * Add an output stream definition that is required by interfaceFileName, but is missing.
     *
     * @param interfaceFileName The name of the file containing the .implements metadata.
     * @param stream The definition of the output stream that is required, but missing.
     */
    public void addMissingOutputStream(String interfaceFileName, IStreamWrapper stream) {
        MissingItems missingItems = getMissingParts(interfaceFileName);

        missingItems.addOutputStream(stream);
    }


    /**
     * Add a query table definition that is required by interfaceFileName, but is missing.
     *
     * @param interfaceFileName The name of the file containing the .implements metadata.
     * @param table The definition of the query table that is required, but missing.
     */
    public void addMissingTable(String interfaceFileName, QueryTableWrapper table) {
        MissingItems missingItems = getMissingParts(interfaceFileName);

        missingItems.addTable(table);
    }


    /**
     * Get a collection of input stream definitions that are required by the .implements file,
     * but missing from the application.
     *
     * @param interfaceFileName The name of the .implements interface file.
     * @return A collection of input stream definitions missing from application.
     */
    public Collection<IStreamWrapper> getMissingInputStreams(String interfaceFileName) {
        // When no entry exists, this lookup creates an empty one. From then until clearData, the
        // interface is listed by getBadImplements. The returned collection is the live set held by
        // MissingItems, not a copy.
        MissingItems items = getMissingParts(interfaceFileName);
        return items.getInputStreams();
    }


    /**
     * Get a collection of output stream definitions that are required by the .implements file,
     * but missing from the application.
     *
     * @param interfaceFileName The name of the .implements interface file.
     * @return A collection of output stream definitions missing from application.
     */
    public Collection<IStreamWrapper> getMissingOutputStreams(String interfaceFileName) {
        MissingItems items = getMissingParts(interfaceFileName);
        return items.getOutputStreams();
    }


    /**
     * Get a collection of query table definitions that are required by the .implements file,
     * but missing from the application.
     *
     * @param interfaceFileName The name of the .implements interface file.
     * @return A collection of query table metadata objects missing from application.
     */
    public Collection<QueryTableWrapper> getMissingTables(String interfaceFileName) {
        MissingItems items = getMissingParts(interfaceFileName);
        return items.getTables();
    }


    /**
     * Get the MissingItems object associated with interfaceFileName.
     * Create a new instance if needed.
     *
     * @param interfaceFileName The name of the file containing the .implements metadata.
     * @return The MissingItems object associated with interfaceFileName.
     */
    private MissingItems getMissingParts(String interfaceFileName) {
        // data associated with the particular interface being missing
        MissingItems missing = missingParts.get(interfaceFileName);
        // The entry is created lazily and stored, so every later call for the same name shares it.
        if (missing == null) {
            missing = new MissingItems();
            missingParts.put(interfaceFileName, missing);
        }

        return missing;
    }

    /**
     * Clear the map of IMPLEMENTS.
     */
    public void clear() {
        // The validation data in badImplements and missingParts is kept. clearData resets it
        // separately.
        allImplements.clear();

        // Listeners get a single REMOVED event for the whole clear, not one per entry.
        notifyRemove();
    }

    /**
     * Container class used to hold all items missing from an ImplementsInterface
     * file.
     */
    public class MissingItems {
        // the entire definitions of missing items are kept, rather than just the names
        private Collection<IStreamWrapper> inputStreams = new HashSet<IStreamWrapper>();
        /**
         * These are HashSets, so an item equal to one already recorded (by the wrapper's equals
         * and hashCode) is stored only once.
         */
        private Collection<IStreamWrapper> outputStreams = new HashSet<IStreamWrapper>();
        private Collection<QueryTableWrapper> tables = new HashSet<QueryTableWrapper>();

        public void addInputStream(IStreamWrapper inputStream) {
            inputStreams.add(inputStream);
        }

        public void addOutputStream(IStreamWrapper outputStream) {
            outputStreams.add(outputStream);
        }

        public void addTable(QueryTableWrapper inputTable) {
            tables.add(inputTable);
        }

        public Collection<IStreamWrapper> getInputStreams() {
            // These getters return the live sets, so changes made through them alter the recorded
            // missing items.
            return inputStreams;
        }

        public Collection<IStreamWrapper> getOutputStreams() {
            return outputStreams;
        }

        public Collection<QueryTableWrapper> getTables() {
            return tables;
        }
    }
}
