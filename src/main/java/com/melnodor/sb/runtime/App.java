/*
 * Holds one parsed and typechecked module: an insertion-ordered map of items by name, plus
 * windows, module dynamic variables, annotations and one shared TypecheckErrors collector. create
 * first substitutes module parameters when a module context is given, then picks
 * EventFlowApplication or SSQLApplication by whether the text starts with '<', and throws the
 * first recorded error. Lookups by name return null on a miss and check the item's kind. Imports
 * copy only named schemas, constants, table schemas and lock sets into this module, and expression
 * contexts are built from the constants and dynamic variables registered here.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A typechecked application (a module): its items (streams, operators, tables, schemas,
 * constants, module references, ...) by name, the errors and warnings found while building it,
 * and what it was built from.
 * {@link #create} builds the kind of application its text is: an EventFlow application for XML
 * text, a StreamSQL application otherwise.
 */
public class App implements LocatedItem, SchemaUtil.SchemaProvider {

    /**
     * Annotations an application may carry.
     */
    public enum AppAnnotation {
        /** the module keeps its names to itself: captured fields stay captured */
        HYGIENIC,
        /** the state of the module is public */
        PUBLIC_STATE
    }

    /**
     * The suffixes of application files, tried in this order when a module is named without one.
     */
    public static final String[] STANDARD_APP_SUFFIXES = { ".sbapp", ".ssql", ".sbint" };

    /**
     * The dispatch descriptor of a box that runs in its caller's thread as one instance.
     */
    public static final ModuleDispatchDescriptor NO_PARALLELISM = new ModuleDispatchDescriptor(Location.NOWHERE);

    /** The items by name, in the order they were added. */
    final Map<String, Item> items = new LinkedHashMap<String, Item>();

    private final CharSequence text;
    /**
     * Stored as a String although the constructor accepts any CharSequence; when it is null,
     * getLocation gives Location.NOWHERE and the type name starts as "default".
     */
    private final String filename;
    private final AppParseContext appParseContext;
    private final ModuleParseContext moduleParseContext;
    /**
     * One collector for errors, audit errors and warnings: create throws its first error, and
     * every expression context made by newExprContextWithNoDynamicVariables reports its warnings
     * into this collector's list.
     */
    private final TypecheckErrors errors = new TypecheckErrors();
    /**
     * An EnumSet, so annotations come back in enum order and adding one twice changes nothing.
     */
    private final Set<AppAnnotation> annotations = EnumSet.noneOf(AppAnnotation.class);
    /**
     * Windows are kept apart from items, so a window and an item may share a name; duplicate names
     * are refused only among windows.
     */
    private final Map<String, Window> windows = new LinkedHashMap<String, Window>();
    private final TupleHandle moduleDynamicVariableHandle = new TupleHandle("ModuleDynamicVariables");
    /**
     * Insertion-ordered, so declaration order decides both the field order of
     * getModuleDynamicVariablesSchema and the order in which variables are added to an expression
     * context.
     */
    private final Map<String, ModuleDynamicVariable> moduleDynamicVariables = new LinkedHashMap<String, ModuleDynamicVariable>();
    private Stream errorOutputStream;
    private String fullyQualifiedTypeName;
    /**
     * Stays Path.EMPTY_PATH, the path of the main module, until setFullyQualifiedPath is called.
     */
    private Path fullyQualifiedPath = Path.EMPTY_PATH;
    /**
     * Starts at HEAP, and setModuleStorageMethod turns a null argument back into HEAP, so the
     * getter never returns null.
     */
    private StorageMethod moduleStorageMethod = StorageMethod.HEAP;
    private TransactionIsolationLevel moduleTransactionIsolationLevel;

    /**
     * @param text the text the application is read from; may be null
     * @param filename the file the text comes from; may be null
     * @param appParseContext the context of the whole parse
     * @param moduleParseContext the context of this module
     */
    protected App(CharSequence text, CharSequence filename, AppParseContext appParseContext,
            ModuleParseContext moduleParseContext) {
        this.text = text;
        this.filename = filename == null ? null : filename.toString();
        this.appParseContext = appParseContext;
        // A null module context is replaced by a new one here, so isMainModule and
        // getModuleParseContext always have a non-null context to work with.
        this.moduleParseContext = moduleParseContext == null ? new ModuleParseContext(6) : moduleParseContext;
        // Derived from the file name at construction, for example "Trades" for
        // "models/Trades.sbapp"; setFullyQualifiedTypeName may replace it later.
        this.fullyQualifiedTypeName = typeNameFromFilename(this.filename);
    }

    /**
     * Parses and typechecks an application from resolved module text.
     */
    public static App create(RunnableText text, AppParseContext ctxt, ModuleParseContext moduleCtxt,
            IProgressMonitor monitor) throws StreamBaseException {
        return create(text.getText(), text.getFilename(), ctxt, moduleCtxt, monitor);
    }

    /**
     * Parses and typechecks an application from its text.
     */
    public static App create(CharSequence text, AppParseContext ctxt, ModuleParseContext moduleCtxt,
            IProgressMonitor monitor) throws StreamBaseException {
        return create(text, null, ctxt, moduleCtxt, monitor);
    }

    /**
     * Parses and typechecks an application: an EventFlow application if the text is XML, else a
     * StreamSQL application.
     *
     * @param text the text of the application
     * @param filename the file it comes from, or null
     * @param ctxt the context of the whole parse
     * @param moduleCtxt the context of this module
     * @param monitor a progress monitor; may be null
     * @return the application, whose warnings are in {@link #getWarnings()}
     * @throws StreamBaseException if the text can not be read as an application, or the first
     *         error found in it
     */
    public static App create(CharSequence text, CharSequence filename, AppParseContext ctxt,
            ModuleParseContext moduleCtxt, IProgressMonitor monitor) throws StreamBaseException {
        // Checked first because isXml and the parameter substitution both read the text; the
        // message shows the filename, which may itself be null.
        if (text == null) {
            throw new StreamBaseException(Msg.format("No application text for {0}", filename));
        }
        if (moduleCtxt != null) {
            // the parameter values given for the module and its container go into its text, and for
            // EventFlow the global ones (a StreamSQL module puts those in after its own defaults)
            text = new ModuleParameterSubstitution(new RunnableText(text, filename == null ? null : filename.toString()),
                moduleCtxt.getContainerScopeParameterValues(), moduleCtxt.getModuleScopeParameterValues(),
                isXml(text) ? ctxt : null).expandModuleParameterReferences(monitor).getText();
        }
        // The format is decided on the text after parameter substitution, and the chosen factory
        // gets the same filename and contexts.
        App app = isXml(text) ? EventFlowApplication.create(text, filename, ctxt, moduleCtxt, monitor)
                : SSQLApplication.create(text, filename, ctxt, moduleCtxt, monitor);
        // Only the module whose file name equals SystemApp.NAME gets the system streams, and they
        // are added before the error check below.
        if (filename != null && SystemApp.NAME.equals(filename.toString())) {
            SystemApp.addSystemStreams(app);
        }
        // Only errors stop creation, and only the first one is thrown; warnings and audit errors
        // stay available on the returned application.
        app.getErrors().throwFirstError();
        return app;
    }

    /**
     * @return true if the first character other than white space or a byte order mark is '<'
     */
    static boolean isXml(CharSequence text) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Leading whitespace and byte order marks are skipped and the first other character
            // decides: a newline and spaces followed by '<' is XML, text starting with a letter is
            // not, and empty or all-blank text is not XML either.
            if (!Character.isWhitespace(c) && c != '\uFEFF') {
                return c == '<';
            }
        }
        return false;
    }

    private static String typeNameFromFilename(String filename) {
        if (filename == null) {
            return "default";
        }
        // Both kinds of separator are handled: "c:\apps\Trades.sbapp" becomes
        // "c:/apps/Trades.sbapp", the part after the last slash is "Trades.sbapp", and cutting at
        // the last dot gives "Trades".
        String name = filename.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at position 0 is not taken as an extension, so ".sbapp" stays whole; "a.b.c" gives
        // "a.b" because only the text after the last dot is cut off.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public Location getLocation() {
        // A new Location is made from the stored filename on every call.
        return filename == null ? Location.NOWHERE : new Location(filename);
    }

    /**
     * @return the text the application was read from, or null
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * @return the file the application was read from, or null
     */
    public String getFilename() {
        return filename;
    }

    public AppParseContext getAppParseContext() {
        return appParseContext;
    }

    public ModuleParseContext getModuleParseContext() {
        return moduleParseContext;
    }

    /**
     * @return the typecheck environment of the parse, or null without a parse context
     */
    public TypecheckEnv getTypecheckEnv() {
        return appParseContext == null ? null : appParseContext.getTypecheckEnv();
    }

    /**
     * @return true for the module the parse started with
     */
    public boolean isMainModule() {
        // Relies on the constructor having replaced a null module context.
        return moduleParseContext.isMainModule();
    }

    /**
     * @return the fully qualified name of the module type, such as "com.example.Trades"
     */
    public String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    public void setFullyQualifiedTypeName(String name) {
        this.fullyQualifiedTypeName = name;
    }

    /**
     * @return the last part of {@link #getFullyQualifiedTypeName()}
     */
    public String getTypeName() {
        String n = fullyQualifiedTypeName;
        // lastIndexOf gives -1 when there is no dot, so the substring starts at 0 and the whole
        // name comes back; "default" stays "default".
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /**
     * @return the path of this module in the application: empty for the main module, else the
     *         names of the module references leading to it
     */
    public Path getFullyQualifiedPath() {
        return fullyQualifiedPath;
    }

    public void setFullyQualifiedPath(Path path) {
        this.fullyQualifiedPath = path;
    }

    public Set<AppAnnotation> getAnnotations() {
        // A read-only view over the live set, so annotations added later show up in it.
        return Collections.unmodifiableSet(annotations);
    }

    public boolean hasAnnotation(AppAnnotation annotation) {
        return annotations.contains(annotation);
    }

    public void addAnnotation(AppAnnotation annotation) {
        annotations.add(annotation);
    }

    // Items
    // =========================================================================

    /**
     * @return the items in the order they were added
     */
    public Collection<Item> items() {
        // A live read-only view: items added later appear in it, which is why loops that may add
        // items iterate over a copy.
        return Collections.unmodifiableCollection(items.values());
    }

    /**
     * Adds the item under its name.
     * @throws StreamBaseException if the application has an item of that name already
     */
    public void addItem(Item item) throws StreamBaseException {
        Item old = items.get(item.getName());
        // Adding the same instance again is allowed and only rewrites its entry, which keeps its
        // place in the insertion order; a different item under the same name is refused whatever
        // its kind.
        if (old != null && old != item) {
            throw new StreamBaseException(item, Msg.format("{0} {1} is already defined as a {2}",
                    capitalize(item.describeType()), item.getName(), old.describeType()));
        }
        items.put(item.getName(), item);
    }

    private static String capitalize(String s) {
        // Null or empty type descriptions become "Item", so every message starts with a
        // capitalized word, and "table" becomes "Table".
        return s == null || s.isEmpty() ? "Item" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Adds what each item gives when post-processed (such as a replicated table's replication
     * module) to the application; the errors of doing so go to errors.
     */
    protected void addPostProcessedItems(TypecheckErrors errors) {
        // Loops over a copy taken up front because addItem grows the map; items added here are
        // therefore not post-processed in this pass.
        for (Item item : new ArrayList<Item>(items())) {
            try {
                List<Item> more = item.postProcess();
                if (more != null) {
                    for (Item x : more) {
                        addItem(x);
                    }
                }
            } catch (StreamBaseException e) {
                // A failure is recorded and the loop goes on with the next item; items from the
                // failing list that were added before the failure stay in the application.
                errors.error(e);
            }
        }
    }

    /**
     * Removes the item of the given name. A box removed (one replaced by what it expands into)
     * no longer reads or writes its streams, so that the items it is replaced by can.
     * @return the item removed, or null
     */
    public Item removeItem(CharSequence name) {
        // A null or unknown name removes nothing and returns null; only a removed Box has its
        // ports detached.
        Item item = name == null ? null : items.remove(name.toString());
        if (item instanceof Box) {
            Box box = (Box) item;
            // Inputs, outputs and the error port are gathered into one list, and ports with no
            // stream attached are skipped.
            List<Port> ports = new ArrayList<Port>(box.getInputs());
            ports.addAll(box.getOutputs());
            if (box.hasErrorPort()) {
                ports.add(box.getErrorPort());
            }
            for (Port port : ports) {
                if (port.getStream() != null) {
                    port.getStream().detach(port);
                }
            }
        }
        return item;
    }

    /**
     * @return the item of the given name, or null
     */
    public Item getItem(CharSequence name) {
        return name == null ? null : items.get(name.toString());
    }

    /**
     * @return the stream of the given name, or null if there is no stream of that name
     */
    public Stream getStream(CharSequence name) {
        Item item = getItem(name);
        return item instanceof Stream ? (Stream) item : null;
    }

    /**
     * @return the table of the given name, or null if there is no item of that name
     * @throws StreamBaseException if the item of that name is not a table
     */
    public AppQueryTable getTable(CharSequence name) throws StreamBaseException {
        Item item = getItem(name);
        // A miss returns null without error, since casting null succeeds; only an item of another
        // kind throws.
        if (item == null || item instanceof AppQueryTable) {
            return (AppQueryTable) item;
        }
        throw new StreamBaseException(item, Msg.format("{0} is a {1}, not a table", name, item.describeType()));
    }

    /**
     * @return the module reference of the given name, or null
     */
    public ModuleReference getModuleReference(CharSequence name) {
        Item item = getItem(name);
        return item instanceof ModuleReference ? (ModuleReference) item : null;
    }

    /**
     * Walks all items on each call and returns a new list in insertion order, which the caller may
     * change without touching the application.
     */
    private <T> List<T> itemsOfType(Class<T> clazz) {
        List<T> ret = new ArrayList<T>();
        for (Item item : items.values()) {
            if (clazz.isInstance(item)) {
                ret.add(clazz.cast(item));
            }
        }
        return ret;
    }

    public List<Stream> getStreams() {
        return itemsOfType(Stream.class);
    }

    /**
     * @return the input streams in the order they were added
     */
    public List<Stream> getInputStreams() {
        List<Stream> ret = new ArrayList<Stream>();
        // Filters getStreams, so the order is insertion order; a stream that is neither an input
        // nor an output is left out of both this list and getOutputStreams.
        for (Stream s : getStreams()) {
            if (s.isInputStream()) {
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * @return the output streams in the order they were added
     */
    public List<Stream> getOutputStreams() {
        List<Stream> ret = new ArrayList<Stream>();
        for (Stream s : getStreams()) {
            if (s.isOutputStream()) {
                ret.add(s);
            }
        }
        return ret;
    }

    public List<Operator> getOperators() {
        return itemsOfType(Operator.class);
    }

    public List<AppQueryTable> getTables() {
        return itemsOfType(AppQueryTable.class);
    }

    public List<ConstantItem> getConstants() {
        return itemsOfType(ConstantItem.class);
    }

    /**
     * @return the stream errors of the module go to when it is used as a module, or null
     */
    public Stream getErrorOutputStream() {
        return errorOutputStream;
    }

    public void setErrorOutputStream(Stream stream) {
        this.errorOutputStream = stream;
    }

    // Schemas
    // =========================================================================

    /**
     * @return the named schema of the given name, or null
     */
    public Schema getNamedSchema(String name) {
        Item item = getItem(name);
        if (item instanceof NamedSchemaItem) {
            // Any other kind of item under the name gives null rather than an error, unlike
            // getTable.
            return ((NamedSchemaItem) item).schema;
        }
        return null;
    }

    /**
     * @return the named schema whose hash is the given one, or null
     */
    public Schema getSchemaByHash(byte[] hash) {
        for (NamedSchemaItem item : itemsOfType(NamedSchemaItem.class)) {
            // Hashes are compared by content; if two named schemas match, the one added first
            // wins.
            if (Arrays.equals(item.schema.getHash(), hash)) {
                return item.schema;
            }
        }
        return null;
    }

    // Windows
    // =========================================================================

    /**
     * Adds a window definition.
     * @throws StreamBaseException if a window of that name exists
     */
    public Window addWindow(LocatedString name, Loc<WindowTypes> type, LocatedString size, LocatedString advance)
            throws StreamBaseException {
        String key = LocatedString.unwrap(name);
        // The name is checked only against other windows, not against items.
        if (windows.containsKey(key)) {
            throw new StreamBaseException(name, Msg.format("Window {0} is already defined", key));
        }
        Window window = new Window(name, type, size, advance, false);
        windows.put(key, window);
        return window;
    }

    /**
     * @return the window of the given name, or null
     */
    public Window getWindow(CharSequence name) {
        return name == null ? null : windows.get(name.toString());
    }

    // Module properties
    // =========================================================================

    public StorageMethod getModuleStorageMethod() {
        return moduleStorageMethod;
    }

    public void setModuleStorageMethod(StorageMethod method) {
        this.moduleStorageMethod = method == null ? StorageMethod.HEAP : method;
    }

    /**
     * @return the transaction isolation level of the module, or null for the default
     */
    public TransactionIsolationLevel getModuleTransactionIsolationLevel() {
        return moduleTransactionIsolationLevel;
    }

    /**
     * A dynamic variable of the module: a value all its expressions may read, which starts as the
     * initial value and, if a setter is given, takes the value of the setter expression for each
     * tuple on the setter stream.
     */
    public static final class ModuleDynamicVariable {
        private final TupleFieldRef reference;
        private final CExpr initialValue;
        private final StorageMethod storageMethod;
        private Stream setterStream;
        private CExpr setterExpr;

        /**
         * Package-private; addModuleDynamicVariable is the path that checks the name and the
         * initial value before creating one.
         */
        ModuleDynamicVariable(TupleFieldRef reference, CExpr initialValue, StorageMethod storageMethod) {
            this.reference = reference;
            this.initialValue = initialValue;
            this.storageMethod = storageMethod;
        }

        public String getName() {
            // The variable's name is its field name in the tuple of
            // getModuleDynamicVariableHandle.
            return reference.getFieldName();
        }

        /**
         * @return the reference through which expressions read the variable
         */
        public TupleFieldRef getReference() {
            return reference;
        }

        public CExpr getInitialValue() {
            return initialValue;
        }

        public StorageMethod getStorageMethod() {
            return storageMethod;
        }

        /**
         * @return the stream whose tuples update the variable, or null
         */
        public Stream getSetterStream() {
            return setterStream;
        }

        /**
         * @return the new value for each tuple on the setter stream, or null
         */
        public CExpr getSetterExpr() {
            return setterExpr;
        }

        /**
         * Makes each tuple on the stream set the variable to the value of the expression.
         */
        public void setSetter(Stream stream, CExpr expr) {
            this.setterStream = stream;
            this.setterExpr = expr;
            // Also hands the variable's reference to the stream through
            // addDynamicVariableConsumer; the stream must not be null.
            stream.addDynamicVariableConsumer(reference);
        }
    }

    /**
     * @return the handle of the tuple holding the dynamic variables of the module
     */
    public TupleHandle getModuleDynamicVariableHandle() {
        return moduleDynamicVariableHandle;
    }

    /**
     * Declares a dynamic variable of the module.
     *
     * @param reference the reference to the variable, a field of the tuple of
     *        {@link #getModuleDynamicVariableHandle()}
     * @param initialValue the initial value
     * @param storageMethod where the variable is kept
     * @return the variable
     * @throws StreamBaseException if a variable of that name exists
     */
    public ModuleDynamicVariable addModuleDynamicVariable(TupleFieldRef reference, CExpr initialValue,
            StorageMethod storageMethod) throws StreamBaseException {
        String name = reference.getFieldName();
        // The clash check covers only other dynamic variables; an item or constant of the same
        // name does not count.
        if (moduleDynamicVariables.containsKey(name)) {
            throw new StreamBaseException(reference, Msg.format("Dynamic variable {0} is already defined", name));
        }
        // With no initial value the type check is skipped; otherwise Coercer.canCoerce must allow
        // the value's type to become the variable's type, and the error is placed on the initial
        // value.
        if (initialValue != null && !Coercer.canCoerce(initialValue.getType(), reference.getType())) {
            throw new StreamBaseException(initialValue, Msg.format("Dynamic variable {0} is of type {1}, but its default gives {2}",
                    name, reference.getType(), initialValue.getType()));
        }
        ModuleDynamicVariable v = new ModuleDynamicVariable(reference, initialValue, storageMethod);
        moduleDynamicVariables.put(name, v);
        return v;
    }

    /**
     * @return the dynamic variables of the module, in the order they were declared
     */
    public Collection<ModuleDynamicVariable> getModuleDynamicVariables() {
        return Collections.unmodifiableCollection(moduleDynamicVariables.values());
    }

    /**
     * @return the schema holding the dynamic variables of the module (with no fields if there are
     *         none)
     */
    public Schema getModuleDynamicVariablesSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (ModuleDynamicVariable v : moduleDynamicVariables.values()) {
            try {
                // Each variable becomes one field named after it, with its reference's type, in
                // declaration order.
                fields.add(v.getReference().getType().toField(v.getName()));
            } catch (StreamBaseException e) {
                // the type of each variable was checked when it was declared
                throw new IllegalStateException(e);
            }
        }
        // The schema has a null name and, when there are no variables, no fields.
        return new Schema(null, fields);
    }

    // Expressions
    // =========================================================================

    /**
     * @return a context for expressions of this application, in which its constants and dynamic
     *         variables are known
     */
    public ExprContext newExprContext() {
        // Starts from the constants-only context, then adds every dynamic variable under its name
        // in declaration order.
        ExprContext ctxt = newExprContextWithNoDynamicVariables();
        for (ModuleDynamicVariable v : moduleDynamicVariables.values()) {
            ctxt.addDynamicVariable(v.getName(), v.getReference());
        }
        return ctxt;
    }

    /**
     * @return a context for expressions of this application, in which its constants are known
     *         but no dynamic variable is
     */
    public ExprContext newExprContextWithNoDynamicVariables() {
        // With no parse context the environment passed here is null; the context writes its
        // warnings into this application's warning list.
        ExprContext ctxt = new ExprContext(getTypecheckEnv(), errors.getWarnings());
        // Each ConstantNamedSchemaItem is made known under its item name and read through its
        // reference.
        for (ConstantNamedSchemaItem c : itemsOfType(ConstantNamedSchemaItem.class)) {
            ctxt.addVariable(c.getName(), c.getReference());
        }
        return ctxt;
    }

    // Imports and interfaces
    // =========================================================================

    /**
     * Imports one item of another module: a named schema, a constant, a table schema or a lock
     * set, under the alias if one is given.
     *
     * @param from the module imported from
     * @param itemName the name of the item there
     * @param alias the name here, or null to keep the name
     * @param fileFrom the name of the module imported from
     * @throws StreamBaseException if there is no such item, it can not be imported, or the name is
     *         taken here
     */
    public void importOneThing(App from, LocatedString itemName, LocatedString alias, LocatedString fileFrom)
            throws StreamBaseException {
        Item item = from.getItem(itemName);
        if (item == null) {
            throw new StreamBaseException(itemName, Msg.format("Module {0} has no item {1}", fileFrom, itemName));
        }
        // An empty alias counts as none and keeps the item's name, yet the located name still
        // takes its location from the alias whenever an alias object was given.
        String localName = alias == null || alias.length() == 0 ? item.getName() : alias.toString();
        Import imp = new Import(fileFrom, item.getName(), alias == null ? null : alias.toString(), null, null);
        Item copy = importedCopy(item, LocatedString.wrap(localName, alias == null ? itemName : alias), imp);
        // Kinds other than named schemas, constants, table schemas and lock sets cannot be
        // imported one at a time and fail here.
        if (copy == null) {
            throw new StreamBaseException(itemName, Msg.format("{0} {1} of module {2} can not be imported",
                    capitalize(item.describeType()), itemName, fileFrom));
        }
        // addItem throws if the local name is already taken here, so a name clash fails the whole
        // import.
        addItem(copy);
    }

    /**
     * Imports every item of another module that can be imported and is its own (not imported
     * itself), named with the prefix and postfix.
     *
     * @param from the module imported from
     * @param prefix put before each name, or null
     * @param postfix put after each name, or null
     * @param fileFrom the name of the module imported from
     * @param skipExisting true to leave out items whose name is taken here, false to fail on them
     * @throws StreamBaseException if a name is taken here and skipExisting is false
     */
    public void importEverything(App from, LocatedString prefix, LocatedString postfix, LocatedString fileFrom,
            boolean skipExisting) throws StreamBaseException {
        String pre = prefix == null ? null : prefix.toString();
        String post = postfix == null ? null : postfix.toString();
        Import imp = new Import(fileFrom, null, null, pre, post);
        // Loops over a copy of the other module's items and takes only the exported ones; kinds
        // that importedCopy refuses are skipped without error.
        for (Item item : new ArrayList<Item>(from.items())) {
            if (!item.isExported()) {
                continue;
            }
            String localName = imp.localName(item.getName());
            Item copy = importedCopy(item, LocatedString.wrap(localName, fileFrom), imp);
            // The copy is made before the name check. With skipExisting a taken name is skipped
            // silently; otherwise addItem throws at the first clash, and items imported before it
            // stay.
            if (copy == null || skipExisting && getItem(localName) != null) {
                continue;
            }
            addItem(copy);
        }
    }

    /**
     * @return a copy of the item for this application, marked as imported; null for items that
     *         can not be imported
     */
    private Item importedCopy(Item item, LocatedString name, Import imp) throws StreamBaseException {
        PortableItem copy;
        if (item instanceof NamedSchemaItem) {
            // A named schema is rebuilt under the new name, so the schema's own name matches its
            // local name.
            copy = new NamedSchemaItem(this, new Schema(name.toString(), ((NamedSchemaItem) item).schema), name);
        } else if (item instanceof ConstantItem) {
            copy = new ConstantItem(this, name, ((ConstantItem) item).getExpr());
        } else if (item instanceof TableSchemaItem) {
            copy = new TableSchemaItem(this, name, ((TableSchemaItem) item).getTableSchema(), item.describe());
        } else if (item instanceof LockSet) {
            copy = new LockSet(this, name, ((LockSet) item).getKeySchema(), item.describe());
        } else {
            return null;
        }
        // Every copy records the import and the source item's name, and keeps the source item as
        // its original.
        copy.setImportInformation(imp, item.getName());
        copy.setOriginalItem(item);
        return copy;
    }

    /**
     * Records that this application implements the interface; {@link #checkImplementedInterfaces}
     * checks it once the application is built.
     *
     * @param iface the interface, as read
     * @param name the name of the interface
     * @param ctxt the context the interface was read in
     * @throws StreamBaseException if the interface is implemented already
     */
    public void implementsInterface(App iface, LocatedString name, ModuleParseContext ctxt) throws StreamBaseException {
        // The interface is recorded as an item under its name, so any existing item of that name,
        // of whatever kind, makes addItem throw.
        addItem(new ImplementsItem(this, name, iface));
    }

    /**
     * Records an error for each stream of an implemented interface this application lacks, has in
     * the other direction, or has with other fields.
     */
    public void checkImplementedInterfaces() {
        for (ImplementsItem impl : itemsOfType(ImplementsItem.class)) {
            for (Stream declared : impl.getInterface().getStreams()) {
                // Only boundary streams are required; streams inside the interface are ignored.
                if (!declared.isBoundaryStream()) {
                    continue;
                }
                Stream mine = getStream(declared.getName());
                // A missing stream and one going in the other direction get the same error, placed
                // on the ImplementsItem.
                if (mine == null || mine.isInputStream() != declared.isInputStream()) {
                    errors.error(impl, Msg.format("Interface {0} needs the {1} {2}", impl.getName(),
                            declared.describeType(), declared.getName()));
                } else if (declared.getSchema() != null && mine.getSchema() != null
                        && !declared.getSchema().sameFieldsAs(mine.getSchema())
                        // an output goes to the interface's stream field by field: the order may differ
                        // (as where a capture field of the interface stands for the caller's fields)
                        && !(mine.isOutputStream() && declared.getSchema().getFieldCount() == mine.getSchema().getFieldCount()
                                && declared.getSchema().isSubsetOf(mine.getSchema()))) {
                    // Schemas are compared only when both are known. An output stream also passes
                    // when it has the same field count and the interface's schema is a subset of
                    // its own, so with 3 fields on each side a subset match is enough.
                    errors.error(mine, Msg.format("Stream {0} has the schema {1}, but interface {2} declares {3}",
                            mine.getName(), mine.getSchema().toHumanString(), impl.getName(),
                            declared.getSchema().toHumanString()));
                }
            }
        }
    }

    // Errors and warnings
    // =========================================================================

    /**
     * @return the errors, audit errors and warnings of this application
     */
    public TypecheckErrors getErrors() {
        return errors;
    }

    public List<Warning> getWarnings() {
        return errors.getWarnings();
    }

    public List<AuditError> getAuditErrors() {
        return errors.getAuditErrors();
    }

    // Modules
    // =========================================================================

    /**
     * Parses and typechecks the module of the given name in the parse context of this
     * application.
     */
    public App resolveModule(LocatedString name, ModuleParseContext moduleCtxt, IProgressMonitor monitor)
            throws StreamBaseException {
        // Resolution goes through the shared AppParseContext, not through this application's
        // items.
        return appParseContext.resolveModule(name, moduleCtxt, monitor);
    }

    /**
     * Forgets what code generation attached to the items, so the application can be generated
     * again.
     */
    public void reset() {
        for (Item item : items.values()) {
            // Each item forgets its own generated state; the item map and everything else on the
            // application stay as they are.
            item.reset();
        }
    }

    @Override
    public String toString() {
        // Shows the file name when there is one, else the type name, for example
        // "SSQLApplication[default]" for text created without a file.
        return getClass().getSimpleName() + "[" + (filename == null ? fullyQualifiedTypeName : filename) + "]";
    }
}
