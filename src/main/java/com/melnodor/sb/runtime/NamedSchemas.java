package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IAppItemWrapper;
import com.melnodor.sb.appwrapper.SchemaWrapper;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.event.NameMapUpdatingListListener;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.LookupVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Predicate;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * Container for named schemas.
 */

public class NamedSchemas extends SchemaResolver  
    implements SchemaUtil.SchemaProvider, 
               SchemaIrProvider 
{
    // Private Data
    // =========================================================================

    private final NamedSchemasIr namedSchemas;

    // Schemas which do not have names are not saved here
    private Map<String, SchemaIr> allSchemas = Util.newSortedMap();
    
    private List<ImportedSchema> importedSchemas = new ArrayList<ImportedSchema>();
    private List<NamedSchemaListListener> listeners = 
        new CopyOnWriteArrayList<NamedSchemaListListener>();

    private Set<ImportedSchema> duplicateImports = new HashSet<ImportedSchema>();
    private Set<ImportedSchema> localAndImported = new HashSet<ImportedSchema>();
    
    /**
     * Receives allSchemas itself, not a copy, so name updates from the list land directly in the
     * lookup map.
     */
    private final IrListener schemaListener = new NameMapUpdatingListListener(allSchemas) {
        
        // This replaces the inherited listMemberChanged and forwards each member change to our
        // listeners as a CHANGED event.
        public void listMemberChanged(
                ListIrObjs<?> list,
                IrObj member,
                IrObj offspringOfMember,
                LocatedItem offspringNewValue,
                LocatedItem offspringOldValue) {
            SchemaIr schemaIr = (SchemaIr) member;
            LocatedString oldName = offspringOldValue instanceof LocatedString
                    ? (LocatedString) offspringOldValue : schemaIr.name().getLocated();
            NamedSchemas.this.notifyListeners(NamedSchemas.this.changedEvent(oldName, schemaIr));
        }
        
    };


    // 
    // Public Constructor(s)
    // =========================================================================
    
    public NamedSchemas(NamedSchemasIr namedSchemas) { 
        this.namedSchemas = namedSchemas;
        // Registers this object as both providers for the resolver before any schema is loaded or
        // resolved.
        setProviders(this, this);
        for (SchemaIr schema : namedSchemas) {
            String name = schema.getName();
            // Unnamed schemas stay in namedSchemas but never enter allSchemas, so they count in
            // size() while isEmpty() and name lookups ignore them.
            if (!Util.isEmpty(name)) {
                allSchemas.put(name, schema);
            } else {
                Msg.warn("attempted to load a schema with no name:\n{0}", new Object[]{XmlVisitorIr.toXml(schema)});
            }   
        }
        // Registered only after the initial fill. dispose() must remove it, or the list keeps this
        // object reachable.
        namedSchemas.addListener(schemaListener);
    }

    //
    // Public
    // =========================================================================

    public void dispose() {
        namedSchemas.removeListener(schemaListener);
    }
    
    public void appendElement(Element parent) {
        // Sorts the local list in place as a side effect, so the XML is written in sorted order.
        namedSchemas.sort();
        namedSchemas.appendXmlTo(parent);
    }
    
    public boolean isEmpty() {
        return allSchemas.isEmpty();
    }

    /**
     * allSchemas is switched to the new entry first, then listeners see REMOVED for any local
     * schema of the same name before ADDED for the new one.
     */
    public void add(SchemaIr schemaIr) {
        SchemaIr oldEntry = namedSchemas.getByName(schemaIr.getName());
        allSchemas.put(schemaIr.getName(), schemaIr);
        if (oldEntry != null) {
            notifyListeners(removedEvent(oldEntry));
        }
        namedSchemas.add(schemaIr);            
        notifyListeners(addedEvent(schemaIr));
    }

    /**
     * Add an imported Schema to list of named schemas.
     * 
     * Notifies listeners of the added schema.
     * 
     * @param schemaWrapper
     * @param isNotDuplicateImport true if we should not consider that this
     *            schema already exists from another import
     */
    public void addImportedSchema(SchemaWrapper schemaWrapper, boolean isNotDuplicateImport, SchemaIrProvider scope) {
        SchemaIr added = addImportedSchemaNoNotify(schemaWrapper, isNotDuplicateImport, scope);

        notifyListeners(addedEvent(added));
    }

    /**
     * A local schema always shadows an import of the same name. In that case allSchemas keeps the
     * local entry, and the local model is returned, so addImportedSchema announces the local
     * schema. The import is still recorded in importedSchemas either way.
     */
    public SchemaIr addImportedSchemaNoNotify(SchemaWrapper schemaWrapper, boolean isNotDuplicateImport, SchemaIrProvider scope) {
        ImportedSchema importedSchema = new ImportedSchema(schemaWrapper, scope);
        importedSchemas.add(importedSchema);

        SchemaIr model = namedSchemas.getByName(importedSchema.getName());
        if (model == null) {
            allSchemas.put(importedSchema.getName(), importedSchema.schema);
            model = importedSchema.schema;
        }

        // Flagged duplicates are reported by isDuplicateImport and isBadlyImportedSchema until
        // removeAllImportedSchemas clears them.
        if (!isNotDuplicateImport) {
            duplicateImports.add(importedSchema);
        }

        return model;
    }

    /**
     * Removes all local schemas from allSchemas
     */
    public void removeAllLocalSchemas() {
        // Names shared by a local and an imported schema are simply dropped here, not restored to
        // the import as remove(String) does.
        for (SchemaIr schema : namedSchemas) {
            allSchemas.remove(schema.getName());
        }
        namedSchemas.clear();
        
    }
    
    /**
     * Removes all imported schemas from allSchemas.
     */
    public void removeAllImportedSchemas() {
        for (ImportedSchema schema : importedSchemas) {
            String schemaName = schema.getName();
            // Keeps entries whose name is still owned by a local schema.
            if (!namedSchemas.contains(schemaName)) {
                allSchemas.remove(schemaName);
            }
        }
        importedSchemas.clear();
        // localAndImported is left as is and only rebuilt by validate().
        duplicateImports.clear();
    }

    /**
     * Notifies listeners that an imported schema was added.
     * @param schema
     */
    public void notifyImportAdd(SchemaWrapper schema) {
        // getSchemaIr may return null for an unknown schema, and the event is sent regardless,
        // unlike notifyRemove.
        notifyListeners(new NamedSchemaListEvent(NamedSchemaListEvent.ADDED,
                getSchemaIr(schema.getSchema()), true));
    }
    
    /**
     * Notifies listeners that an imported schema was removed.
     * @param schema
     */
    public void notifyRemove(SchemaWrapper schema) {
        SchemaIr irSchema = getSchemaIr(schema.getSchema());
        if (irSchema != null) {
            notifyListeners(new NamedSchemaListEvent(NamedSchemaListEvent.REMOVED,
                    irSchema,
                    true));
        }
        
    }

    public boolean isBadlyImportedSchema(SchemaWrapper wrapper) {
        return containsWrapper(duplicateImports, wrapper) || containsWrapper(localAndImported, wrapper);
    }
    
    public boolean isDuplicateImport(SchemaWrapper wrapper) {
        return containsWrapper(duplicateImports, wrapper);
    }
    public boolean isLocalAndImported(SchemaWrapper wrapper) {
        return containsWrapper(localAndImported, wrapper);
    }

    // The sets hold ImportedSchema entries, so match on their wrappers
    private static boolean containsWrapper(Set<ImportedSchema> set, SchemaWrapper wrapper) {
        // ImportedSchema keeps Object identity for equals and hashCode, so lookup by wrapper has
        // to scan using SchemaWrapper.equals.
        for (ImportedSchema importedSchema : set) {
            if (importedSchema.schemaWrapper.equals(wrapper)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return array of imported schemas
     */
    public SchemaWrapper[] getImportedSchemas() {
        SchemaWrapper[] array = new SchemaWrapper[importedSchemas.size()];
        for (int i = 0; i < importedSchemas.size(); i++) {
            array[i] = importedSchemas.get(i).schemaWrapper;
        }
        
        return array;
    }

    /** 
     * @param s
     * @return true if the named schema is imported, false otherwise
     */
    public boolean isImportedSchema(SchemaIr s) {
        return s != null && isImportedSchema(s.getName());
    }

    /**
     * @param name
     * @return true if a local schema with that name exists
     */
    public boolean contains(String name) {
        // Checks local schemas only. A null name gives false.
        return name != null && namedSchemas.contains(name);
    }

    /**
     * @param name
     * @return true if a schema with a given name exists
     */
    public boolean allSchemasContains(String name) {
        return name != null && allSchemas.containsKey(name);
    }

    /** 
     * @param schema
     * @return true if the given schema is loaded from (and -- possibly --
     * saved to) the datamodel in the project
     * 
     * The schema must be non-anonymous.
     */
    public boolean isLocalSchema(SchemaIr schema) {
        // Anonymous schemas are never local, even if the list holds them.
        return !schema.name().isEmpty() && contains(schema.getName());
    }

    public List<SchemaIr> getSchemaIrs(){
        // Returns the live local list. Changes made through it bypass allSchemas and send no
        // events.
        return namedSchemas;
    }

    public String[] getSchemaNames() {
        // Includes imported names as well as local ones.
        return allSchemas.keySet().toArray(new String[0]);
    }
    
    /**
     * @return the number of schemas
     */
    public int size() {
        // Counts local schemas only, including unnamed ones. Imports are not included.
        return namedSchemas.size();
    }

    /**
     * Dropping the local entry uncovers an imported schema of the same name, so the loop puts it
     * back. If several imports share the name, the last one in import order wins. Listeners are
     * told, and the cache is cleared, only when a local schema was actually removed.
     */
    public void remove(String name) {
        SchemaIr s = namedSchemas.remove(name);
        allSchemas.remove(name);
        
        // Update schema map if imported schemas exist
        for (ImportedSchema importedSchema : importedSchemas) {
            if (importedSchema.getName().equals(name)) {
                allSchemas.put(name, importedSchema.schema);
            }
        }
        
        if (s != null) {
            clearCache();
            notifyListeners(removedEvent(s));
        }
    }

    private NamedSchemaListEvent addedEvent(SchemaIr s) {
        return new NamedSchemaListEvent(NamedSchemaListEvent.ADDED, s);
    }

    private NamedSchemaListEvent changedEvent(LocatedString oldSchemaName, SchemaIr schemaIr) {
        return new NamedSchemaListEvent(NamedSchemaListEvent.CHANGED, oldSchemaName, schemaIr);
    }

    private NamedSchemaListEvent removedEvent(SchemaIr s) {
        return new NamedSchemaListEvent(NamedSchemaListEvent.REMOVED, s);
    }
    
    public void addListener(NamedSchemaListListener l) {
        listeners.add(l);
    }

    public void removeListener(NamedSchemaListListener l) {
        listeners.remove(l);
    }

    /**
     * Notify listeners of an event, thread-safe.
     */
    public void notifyListeners(NamedSchemaListEvent event) {
        // Iterates a snapshot, so listeners added or removed while handling an event only take
        // part from the next event on.
        Object[] list = listeners.toArray();
        for (Object aList : list) {
            ((NamedSchemaListListener) aList).handleSchemaEvent(event);
        }
    }

    //
    // Public Static Inner Classes
    // =========================================================================

    public static interface NamedSchemaListListener {            
        public void handleSchemaEvent(NamedSchemaListEvent event);
    }

    public static class NamedSchemaListEvent {
        /**
         * Event kinds returned by getType().
         */
        public static final byte ADDED = 1;
        public static final byte REMOVED = 2;
        public static final byte CHANGED = 3;

        final byte type;
        final SchemaIr schema;
        final LocatedString oldSchemaName;
        private final boolean isImported;

        public NamedSchemaListEvent(byte type, SchemaIr schema) {
            this.type = type;
            this.schema = schema;
            this.oldSchemaName = null;
            this.isImported = false;
        }

        public NamedSchemaListEvent(byte type, LocatedString oldSchema, SchemaIr schema) {
            this.type = type;
            this.schema = schema;
            this.oldSchemaName = oldSchema;
            this.isImported = false;
        }

        public NamedSchemaListEvent(byte type, SchemaIr schemaIr, boolean isImported) {
            this.type = type;
            this.schema = schemaIr;
            // Events built this way always carry a null old name.
            this.oldSchemaName = null; // At this time we don't send old schema
                                                                // name in this kind of event
            this.isImported = isImported;
        }
        public byte getType() {
            return type;
        }

        public SchemaIr getSchema() {
            return schema;
        }
        
        public boolean isImported() {
            return isImported;
        }
    }
    
    /**
     * Creation errors overwrite one another, so only the last failing local schema is reported.
     * The local-and-imported message is used only when no creation error was found.
     * localAndImported is rebuilt on every call, even when this throws, so isLocalAndImported and
     * isBadlyImportedSchema reflect the last validate().
     */
    public void validate() throws StreamBaseException {
        StreamBaseException ex = null;
        
        //make sure every local schema can be created without errors
        for (SchemaIr schemaIr : namedSchemas) {
            
            TypecheckErrors errorsOnCreation = getErrorsOnCreation(schemaIr);
            if (!errorsOnCreation.isEmpty()) {
                ex = new StreamBaseException("Named schema " + schemaIr.getName() + ": " + errorsOnCreation.getFirst().getMessage());                
            }
        }
 
        // Make sure there are no schemas declared both as local schema and an imported schema
        localAndImported.clear();
        for (ImportedSchema isc : importedSchemas) {
            if (namedSchemas.contains(isc.getName())){
                if (ex == null) {
                    ex = new StreamBaseException(isc.getName() + " is defined as a local schema and an imported schema");
                }
                localAndImported.add(isc);
            }
        }
        if (ex != null){
            throw ex;
        }
    }
    
    public void validateSchema(SchemaIr schema) throws StreamBaseException {        
        getErrorsOnCreation(schema).throwFirstError();
    }

    public String getNameForCopy(String origName) {
        // Tries "<name>Copy" first. If that is taken, it falls back to numeric suffixes without
        // "Copy". For example, "Trade" with "TradeCopy" and "Trade1" taken gives "Trade2". Only
        // local names are checked.
        String name = origName + "Copy";
        if (namedSchemas.contains(name)) {
            int i = 1;
            do {
                name = origName + i;
                i++;
            } while (namedSchemas.contains(name));
        }
        return name;
    }
    
    public Set<SchemaIr> getLocalSchemasReferencedBy( SchemaReferenceIr schemaRef ) {
        return SchemaIrUtil.findSchemasReferencedBy( schemaRef, namedSchemas, true );
    }

    public Set<SchemaIr> getLocalSchemasReferencedBy(SchemaIr schemaIr) {
        return SchemaIrUtil.findSchemasReferencedBy( schemaIr, namedSchemas, true );
    }

    public boolean isNamedSchemaReferenced( SchemaIr schemaIr, final String name) {
        // Matches only named references whose name equals the given one. Anonymous references are
        // ignored.
        SchemaReferenceIr schemaReferenceIr = LookupVisitorIr.lookup( schemaIr, null, this, new Predicate<IrObj>() {
            public boolean evaluate( IrObj object ) {
                if (object instanceof SchemaReferenceIr) {
                    SchemaReferenceIr ref = (SchemaReferenceIr) object;
                    return ref.isNamed() && ref.getSchemaName().equals( name );
                }
                return false;
            }
        } );

        return schemaReferenceIr != null;
    }

    /**
     * An unknown name yields an empty schema with that name rather than null.
     */
    public Schema getNamedSchema( String name ) {
        SchemaIr s = getSchemaIr(name );
        if (s == null ) {
            return new Schema( name, new ArrayList<Schema.Field>() );
        }
        return resolveSchema( s );
    }
    
    /**
     * Lookup by hash is not supported here, so the result is always null.
     */
    public Schema getSchemaByHash( byte[] hash ) {
        return null;
    }
    
    /**
     * Any CharSequence is accepted, and the key is its String form. A null name gives null.
     */
    public SchemaIr getSchemaIr( CharSequence schemaName ) {
        if (schemaName == null) {
            return null;
        }
        return allSchemas.get(schemaName.toString());
    }

    /**
     * Collect all SchemaWrappers for imported named schemas that are directly 
     * or indirectly referenced by a given SchemaIr.
     * 
     * @param schemaIr
     */
    public List<SchemaWrapper> getReferencedImportedNamedSchemas(SchemaIr schemaIr) {
        List<SchemaWrapper> list = new ArrayList<SchemaWrapper>();
        // Passing this as the provider lets the search follow imported schemas as well as local
        // ones.
        Set<SchemaIr> schemas = SchemaIrUtil.findSchemasReferencedBy(schemaIr, this, true);
        for (SchemaIr schema : schemas) {
            if (isImportedSchema(schema)) {
                // getImportedSchema returns the first import with a matching name.
                list.add(getImportedSchema(schema));                
            }
        }
        return list;
    }

    public SchemaWrapper getImportedSchema(SchemaIr s) {
        for (ImportedSchema isc : importedSchemas) {
            if (isc.getName().equals(s.getName())) {
                return isc.schemaWrapper;
            }
        }
        return null;        
    }


    /**
     * @param stringSchemaName
     * @return true iff the named schema is a local schema
     */
    public boolean isLocalSchema(String stringSchemaName) {
        return stringSchemaName != null && contains(stringSchemaName);
    }

    /**
     * @param schemaName
     * @return true iff the named schema is an imported schema
     */
    public boolean isImportedSchema(String schemaName) {
        if (schemaName != null) {
            for (ImportedSchema isc : importedSchemas) {
                if (isc.getName().equals(schemaName)) {
                    return true;
                }
            }
        }
        return false;        
    }

    
    public NamedSchemasIr getLocalSchemas() {
        return namedSchemas;
    } 
    
    public Collection<SchemaIr> getAllSchemas() {
        return allSchemas.values();
    }

    public Map <String, SchemaIr> getAllSchemasAsMap() {
        return new HashMap<String, SchemaIr>(allSchemas);
    }

    /**
     * Given a collection of schema names, recursively walk up their parents
     * collecting every name we find.
     * @param parents schema names of parents
     * @return set of parent names in this schema hierarchy
     */
    public Set<String> getAllParentSchemaNames(Collection<String> parents) {
        // The result includes the given names themselves. Names unknown here are kept but not
        // expanded further.
        Set<String> allNames = new HashSet<String>(parents);
        for (String parentName : parents) {
            SchemaIr parentSchemaIr = allSchemas.get(parentName);
            if (parentSchemaIr != null) {
                allNames.addAll(getAllParentSchemaNames(parentSchemaIr.getParentSchemaNames()));
            }
        }
        return allNames;
    }

    /**
     * Sort the local schema list.
     * @return sorted list
     */
    public List<SchemaIr> sortLocalSchemas() {
        namedSchemas.sort();
        return namedSchemas;
    }

    private class ImportedSchema {
        private SchemaWrapper schemaWrapper;
        private SchemaIr schema;

        public ImportedSchema(SchemaWrapper wrapper, SchemaIrProvider scope) {
            // The model is built from the wrapper and then bound to the importing scope, so its
            // references resolve against that scope.
            this.schema = new SchemaIr(wrapper.getItem(), wrapper.getSchema());
            this.schemaWrapper = wrapper;
            SchemaIrUtil.bind(schema, scope);
        }
        public String getName(){return schema.getName();}        
    }
    
    public static abstract class BadName {
        private String schemaName;

        public BadName(String schemaName) {
            this.schemaName = schemaName;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public abstract String getMessage();
    }

    public static class BadNamedSchema extends BadName {
        public BadNamedSchema(String parentName) {
            super(parentName);
        }

        @Override
        public String getMessage() {
            return "The named schema ( " + getSchemaName() + " ) is not available.";
        }
    }

    


    /**
     * Check if the given Schema is defined in the same import as the given Wrapper.
     * @param imported
     * @param schema
     */
    public boolean isSchemaDefinedInSameImport(IAppItemWrapper imported,
            Schema schema) {
        for (ImportedSchema impSchema : importedSchemas) {
            // Both the import origin and the schema must match. A schema of the same name from
            // another import does not count.
            if (impSchema.schemaWrapper.getImportedFrom().equals(imported.getImportedFrom())
                    && impSchema.schemaWrapper.getSchema().equals(schema)) {
                return true;
            }
        }
        return false;
    }

    public Schema get(String schemaName) {
        if (schemaName == null) {return null;}
        return resolveSchema(allSchemas.get(schemaName));
    }
    
    /**
     * Retrieve a schemaIr model from an instance of schema.
     * This may not return the original schemaIr, if the schemaIr
     * was resolved at some point in the past.
     * @param schema
     */
    public SchemaIr getSchemaIr(Schema schema) {
        if (schema == null) {return null;}
        // A previously resolved model takes precedence, so the result may not be the original
        // SchemaIr. The name lookup is only a fallback.
        SchemaIr resolved = findResolvedSchema(schema);
        if (resolved == null) {
            resolved = getSchemaIr(schema.getName());
        }
        return resolved;
    }

    /**
     * Get the parent schemas of the given schema.  When the schema is known here, its parents are
     * looked up by name in this NamedSchemas and parents that cannot be found are omitted; otherwise
     * the parent schemas stored in the given schema object itself are returned.
     * @param schema
     */
    public List<Schema> getParentSchemas(Schema schema) {
        SchemaIr schemaModel = getSchemaIr(schema);
        if (schemaModel != null) {
            List<Schema> parentSchemas = new ArrayList<Schema>();
            for (String parentSchemaName : schemaModel.getParentSchemaNames()) {
                // get() resolves through allSchemas, so parents may come from imports as well as
                // local schemas.
                Schema parentSchema = get(parentSchemaName);
                if (parentSchema != null) {
                    parentSchemas.add(parentSchema);
                }
            }
            return parentSchemas;
        }
        return schema.getParentSchemas();
    }
}
