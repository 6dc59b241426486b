package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IConstantWrapper;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the local constants in list order and mirrors them in allConstants, keyed by name,
 * together with the imported constants. When a local and an imported constant share a name, the
 * local one keeps the map entry. Changes are reported to ConstantsChangedListener instances.
 */
public class ConstantsIr extends NamedListIr<ConstantIr> implements ConstantIr.ConstantChangeListener {
    private static final ListDesc<ConstantIr> CONSTANT = ListDesc.create(ConstantIr.class);

    public interface ConstantsChangedListener {
        void handleConstantEvent(ConstantEvent event);
    }

    public class ConstantEvent {
        private final boolean isImported;
        private final ConstantIr constant;

        public ConstantEvent(ConstantIr constant, boolean isImported) {
            this.constant = constant;
            this.isImported = isImported;
        }

        public boolean isImported() {
            return isImported;
        }

        public ConstantIr getConstant() {
            return constant;
        }
    }

    /**
     * The listeners of this class.
     */
    private List<ConstantsChangedListener> listeners = new ArrayList<>();

    /**
     * A map of all the constants that are accessible, both local constants and
     * the imported constants.  This map should be maintained in parallel with
     * the collection defined the in NamedListIr superclass
     */
    private Map<String, ConstantIr> allConstants = new LinkedHashMap<>();
    /** All the imported constants. */
    private List<IConstantWrapper> importedConstants = new ArrayList<>();
    /** A set of the imported constants that are duplicates. */
    private Set<IConstantWrapper> duplicateImports = new HashSet<>();
    /**
     * Imported constants with names that duplicate local constant names
     */
    private Set<IConstantWrapper> localAndImported = new HashSet<>();

    /**
     * Main constructor for this class.  Create empty list
     */
    public ConstantsIr() {
        super(CONSTANT, Location.NOWHERE);
    }

    /**
     * Create an empty list of constants owned by our parent
     * 
     * @param location Location item
     */
    public ConstantsIr(LocatedItem location) {
        super(CONSTANT, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Returns a copy, so changes to the returned list don't reach this container.
        return new ArrayList<>(getLocalConstants());
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptConstants(this);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        super.setImpl(other, location, deepOrShallow);
        ConstantsIr constants = (ConstantsIr) other;
        // The local list is emptied before the other container's constants are added back, so
        // constants from the old state don't survive the copy.
        clear();
        for (ConstantIr constant : constants.getLocalConstants()) {
            if (deepOrShallow == DeepOrShallowCopy.DEEP) {
                constant = IrUtil.clone(constant, location);
            }
            addLocalConstant(constant);
        }
        removeAllImportedConstants();
        for (IConstantWrapper constant : constants.getImportedConstants()) {
            addImportedConstant(constant, !constants.isDuplicateImport(constant));
        }
    }

    /**
     * Adds a constant to this container
     * 
     * @param constant Constant full IR object
     */
    public void addLocalConstant(ConstantIr constant) {
        add(constant);
        addToAll(constant);
        constant.addListener(this);
        fireConstantAdded(constant, false);
    }

    /**
     * Indicate that a constant was changed.
     * 
     * @param oldValue Original constant value
     * @param newValue New constant value
     */
    public void constantEdited(ConstantIr oldValue, ConstantIr newValue) {
        // The entry is removed under the old name before setValue, because the value being applied
        // may carry a different name. Otherwise the map would keep a stale key.
        allConstants.remove(oldValue.getName());
        oldValue.setValue(newValue);
        allConstants.put(oldValue.getName(), oldValue);
        // Listeners receive newValue, not the object that stays in the list.
        fireConstantAdded(newValue, false);
    }

    @Override
    protected void onAdd(ConstantIr item) {
        super.onAdd(item);
        addToAll(item);
    }

    @Override
    protected void onRemove(ConstantIr item) {
        super.onRemove(item);
        removeFromAll(item);
    }

    /**
     * Add a new constant into the map containing all constants.
     */
    private void addToAll(ConstantIr constant) {
        allConstants.put(constant.getName(), constant);
    }

    /**
     * Remove a constant from the map containing all constants.
     */
    private void removeFromAll(ConstantIr constant) {
        String name = constant.getName();
        if (allConstants.get(name) != constant) {
            return;
        }
        allConstants.remove(name);
        for (IConstantWrapper imported : importedConstants) {
            if (imported.getName().equals(name)) {
                addToAll(new ConstantIr(name, imported.getExpression(), ""));
                break;
            }
        }
    }

    /**
     * Add an imported constant to the list of constants and fire a change
     * event.
     * 
     * @param constant - the constant to add.
     * @param isNotDuplicateImport - indicate whether the import is
     *        a duplicate import (true means this is no a duplicate import)
     */
    public void addImportedConstant(IConstantWrapper constant,
                                    boolean isNotDuplicateImport) {
        addImportedConstantNoNotify(constant, isNotDuplicateImport);
        fireChanged(true);
    }

    /**
     * Add an imported constant to the list of constants.
     * 
     * @param constant - the constant to add.
     * @param isNotDuplicateImport - indicate whether the import is
     *        a duplicate import (true means this is no a duplicate import)
     */
    public void addImportedConstantNoNotify(IConstantWrapper constant,
                                            boolean isNotDuplicateImport) {
        importedConstants.add(constant);
        // contains() checks local names only, so the entry for a name also used by a local
        // constant stays with that local. The imported entry is built with an empty third
        // argument.
        if (!contains(constant.getName())) {
            addToAll(new ConstantIr(constant.getName(),
                                    constant.getExpression(),
                                    ""));
        }
        if (!isNotDuplicateImport) {
            duplicateImports.add(constant);
        }
    }

    /**
     * @return Returns all the local constants
     */
    public Collection<ConstantIr> getLocalConstants() {
        // Returns this container itself, not a copy, so changes through the result edit the local
        // list directly.
        return this;
    }

    /**
     * Return all the constants.  This is a mix of local and imported.
     */
    public Collection<ConstantIr> getAllConstants() {
        // Live view of the map; it changes as constants are added, removed or imported.
        return allConstants.values();
    }

    /**
     * Get a set of the names of all the constants.  This is a set of the local
     * and the imported constant names.
     */
    public Set<String> getAllConstantNames() {
        return allConstants.keySet();
    }

    /**
     * @return Returns all the imported constants
     */
    public Collection<IConstantWrapper> getImportedConstants() {
        return importedConstants;
    }

    /**
     * Returns the next unused name for a pasted constant, given the name of
     * the copied constant. First try c.getName() + "Copy", then
     * c.getName() + "Copy1", continue until till an unused name is found, and
     * then return it.
     * 
     * @param c The constant being copied.
     * @return The name to be used for the created copy.
     */
    public String getNameForCopy(ConstantIr c) {
        String name;
        String origName = c.getName() + "Copy";
        name = origName;
        // Only local names are checked. For a constant named "x" this tries "xCopy", then
        // "xCopy1", "xCopy2" and so on until a name is unused.
        if (contains(name)) {
            for (int i = 1; true; i++) {
                name = origName + i;
                if (!contains(name)) {
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Given a string containing a constant's identifier, this method will
     * return the corresponding {@link ConstantIr}.  This consults all
     * constants, both local and imported.  This may return null if there is
     * no such constant.
     */
    public ConstantIr getConstant(String constantName) {
        return allConstants.get(constantName);
    }

    /**
     * Determine if the given constant is an imported constants
     */
    public boolean isImportedConstant(ConstantIr c) {
        for (IConstantWrapper constant : importedConstants) {
            // The match is by name only, so a local constant that shares a name with an import
            // also counts as imported.
            if (constant.getName().equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(String name) {
        // Looks at local constants only. allConstantsContains also covers imported names.
        return super.getByName(name) != null;
    }

    public boolean allConstantsContains(String name) {
        return allConstants.containsKey(name);
    }

    /**
     * See if the given constant is a local constant
     */
    public boolean isLocalConstant(ConstantIr c) {
        if (c == null) {
            return false;
        }
        return contains(c.getName());
    }

    /**
     * Remove a constant from this module
     */
    public void removeLocalConstant(ConstantIr constant) {
        removeItem(constant);
        removeFromAll(constant);
        constant.removeListener(this);
        fireChanged(false);
    }

    /**
     * Let this container know an import was removed
     */
    public void notifyImportRemoved() {
        fireChanged(true);
    }

    /**
     * Remove all the imported constants
     */
    public void removeAllImportedConstants() {
        for (IConstantWrapper constant : importedConstants) {
            String name = constant.getName();
            // A name that is also a local constant keeps its entry, because that entry belongs to
            // the local one.
            if (!contains(name)) {
                allConstants.remove(name);
            }
        }
        importedConstants.clear();
        duplicateImports.clear();
    }

    /**
     * Check whether any of the imported constants are named the same as
     * anything in the local constants.
     * 
     * @throws StreamBaseException If any such name collisions are found.
     */
    public void validate() throws StreamBaseException {
        // Cleared on every call, so the set reflects only the imports present now. Every collision
        // is recorded before the exception for the last one is thrown.
        localAndImported.clear();
        StreamBaseException ex = null;
        for (IConstantWrapper constant : importedConstants) {
            String name = constant.getName();
            if (contains(name)) {
                ex = new StreamBaseException(name +
                        " is defined as a local constant and an " +
                        "imported constant");
                localAndImported.add(constant);
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Remove the named constant from the set of all constants.
     * This should not be used on a permanent basis.
     */
    public void temporarilyRemoveConstant(String constName) {
        if (allConstants.containsKey(constName)) {
            removeFromAll(allConstants.remove(constName));
        }
    }

    /**
     * Undo a previous temporarilyRemoveConstant() call.
     */
    public void addBackConstant(String constName, ConstantIr c) {
        // constName is not used; the entry is keyed by c's own name.
        addToAll(c);
    }

    /**
     * See if the given import is either a duplicate import or it's name
     * matches a local.
     */
    public boolean isBadlyImportedConstant(IConstantWrapper wrapper) {
        return duplicateImports.contains(wrapper) ||
               localAndImported.contains(wrapper);
    }

    /**
     * See if the given import is a duplicate import.
     */
    public boolean isDuplicateImport(IConstantWrapper wrapper) {
        return duplicateImports.contains(wrapper);
    }

    /**
     * See if this constant is a local constant that duplicates an imported
     * constant.
     */
    public boolean isLocalAndImported(IConstantWrapper wrapper) {
        return localAndImported.contains(wrapper);
    }

    /**
     * Add a constants changed event listener to this container
     * 
     * @param l Listener of container events
     */
    public void addListener(ConstantsChangedListener l) {
        listeners.add(l);
    }

    /**
     * Remove listener of constant container events
     * 
     * @param l Listner of constant container events
     */
    public void removeListener(ConstantsChangedListener l) {
        listeners.remove(l);
    }

    @Override
    public void constantChanged() {
        // Every edit to a single constant is reported as a non-imported change with a null
        // constant.
        fireChanged(false);
    }

    /**
     * Collect all local expressions within a constant
     * @param collectedSoFar A set of constants that have already been added.
     * @return The set collectedSoFar plus any new ones
     */
    public Collection<ConstantIr>
               collectLocalDependencies(ConstantIr constant,
                                        Collection<ConstantIr> collectedSoFar) {
        String expr = constant.getExpr();
        // First look at any local constants
        for (final ConstantIr localConst : getLocalConstants()) {
            // This is a plain substring test, so a constant named "A" counts as used by an
            // expression that mentions "AB". Dependencies can therefore be over-reported.
            final int index = expr.indexOf(localConst.getName());
            // The membership check before recursing stops the recursion when constants refer to
            // each other in a loop.
            if (index >= 0 && !collectedSoFar.contains(localConst)) {
                collectedSoFar.add(localConst);
                collectedSoFar.addAll(collectLocalDependencies(localConst,
                                                               collectedSoFar));
            }
        }

        return collectedSoFar;
    }

    public List<ConstantIr> getSortedLocalConstants() {
        sort();
        return this;
    }

    /**
     * Move the constants to an order based on their dependencies on other
     * constants.  If a constant uses a different constant, that different
     * constant should appear earlier in the list.
     */
    @Override
    public void sort() {
        // The superclass order is applied first. The passes below then keep that order among
        // constants that don't depend on each other.
        super.sort();

        List<ConstantIr> orderedConstants = new ArrayList<ConstantIr>();
        final List<ConstantIr> constants = new ArrayList<ConstantIr>(this);
        // The outer loop is bounded by the list size so that it terminates
        // even when some dependencies can't be resolved.
        for (int maxLoop = 0 ; (orderedConstants.size() < this.size()) &&
                               (maxLoop < this.size()); maxLoop++) {
            final List<ConstantIr> constantsLeft = new ArrayList<ConstantIr>(constants);
            for (final ConstantIr constant : constantsLeft) {
                boolean toAdd = true;

                Collection<ConstantIr> dependencies = new HashSet<ConstantIr>();
                dependencies = collectLocalDependencies(constant, dependencies);

                for (final ConstantIr dependent : dependencies) {
                    if (!orderedConstants.contains(dependent)) {
                        toAdd = false;
                        break;
                    }
                }
                if (toAdd) {
                    if (!orderedConstants.contains(constant)) {
                        orderedConstants.add(constant);
                    }
                    constants.remove(constant);
                }
            }
        }

        // Add anything left that couldn't be resolved
        orderedConstants.addAll(constants);

        if (!orderedConstants.equals(constants)) {
            super.doClear();
            super.doAddAll(0, orderedConstants);
        }
    }

    /**
     * Collect all imported expressions within a constant.
     */
    public Collection<IConstantWrapper>
               collectImportedDependencies(String constantName)
    {
        Set<IConstantWrapper> dependencies = new HashSet<IConstantWrapper>();
        collectImportedDependencies(constantName, dependencies);
        return dependencies;
    }

    private void collectImportedDependencies(String constantName,
                                             Set<IConstantWrapper> dependencies) {
        // constantName must be present in allConstants; otherwise getExpr is called on null.
        ConstantIr constant = allConstants.get(constantName);

        String expr = constant.getExpr();

        // Look at any imported constants.
        for (final IConstantWrapper localConst : getImportedConstants()) {
            // Same substring test as for local constants. Each matching import is added before
            // its own dependencies are collected, so every import is visited only once.
            final int index = expr.indexOf(localConst.getName());
            if (index >= 0 && dependencies.add(localConst)) {
                collectImportedDependencies(localConst.getName(), dependencies);
            }
        }
    }

    private void fireConstantAdded(ConstantIr constant, boolean isImported) {
        // A new event is created for each listener. Adding or removing a listener from inside a
        // handler changes this ArrayList during iteration and causes a
        // ConcurrentModificationException.
        for (final ConstantsChangedListener listener : listeners) {
            listener.handleConstantEvent(new ConstantEvent(constant,
                                                           isImported));
        }
    }

    private void fireChanged(boolean isImported) {
        // A null constant means "something changed" rather than a particular constant being added.
        fireConstantAdded(null, isImported);
    }
}
