/*
 * Builds an application module from query text in two phases. build parses the text and
 * substitutes module parameter defaults, parsing again if that changed the text. The walker then
 * applies each statement through add, and once no errors remain, checkStreams and the
 * post-processing run. During the walk the class also serves as the walker's symbol table. It
 * names generated streams, holds stream renames until takeRenamedStream swaps them in, looks up
 * streams, tables and lock sets, and imports schemas and constants from other modules and
 * interfaces. Problems never escape build; they all land in the inherited error collection.
 */
package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.ModuleParameterSubstitution;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.expr.LineAST;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParserTokenTypes;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TextLocation;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An application read from StreamSQL text. The text is parsed, and the walker turns each statement
 * into an {@link SSQLStatement} that is added to the application as soon as it is read, so that
 * later statements see the streams, tables and schemas of earlier ones. Each statement builds the
 * same items (streams, typechecked operators, tables) an EventFlow application has. Problems are
 * collected in {@link #getErrors()}, one for each statement in error.
 */
public class SSQLApplication extends App {

    /**
     * True when the file name ends in .sbint; in that case declared output streams need no writer.
     */
    private final boolean isInterface;
    /**
     * Last number used for each prefix by generateName, so the search resumes there instead of
     * starting again at 1.
     */
    private final Map<String, Integer> nameCounters = new HashMap<String, Integer>();
    /**
     * Set when the walker reads a parameters definition; this class uses it only to tell whether
     * one exists.
     */
    private SSQLCreateParameters parameterDefinitions;
    /**
     * Interfaces declared as implemented, in declaration order. checkStreams compares their input
     * and output streams with this module's streams.
     */
    private final List<App> implementedInterfaces = new ArrayList<App>();
    /**
     * Pending renames, from stream to new name; an entry is removed when takeRenamedStream
     * replaces that stream.
     */
    private final Map<Stream, String> renames = new HashMap<Stream, String>();

    protected SSQLApplication(CharSequence text, CharSequence filename, AppParseContext appParseContext,
            ModuleParseContext moduleParseContext) {
        super(text, filename, appParseContext, moduleParseContext);
        // Only the file name decides this, so text without a file name is never treated as an
        // interface.
        this.isInterface = filename != null && filename.toString().endsWith(".sbint");
    }

    /**
     * Parses the StreamSQL text and builds the application from it.
     *
     * @param text the StreamSQL text
     * @param filename the file it comes from, or null
     * @param ctxt the context of the whole parse
     * @param moduleCtxt the context of this module
     * @param monitor a progress monitor; may be null
     * @return the application, whose problems are in {@link #getErrors()}
     */
    public static SSQLApplication create(CharSequence text, CharSequence filename, AppParseContext ctxt,
            ModuleParseContext moduleCtxt, IProgressMonitor monitor) throws StreamBaseException {
        SSQLApplication app = new SSQLApplication(text, filename, ctxt, moduleCtxt);
        // Parsing and walking problems are recorded rather than thrown, so the caller must check
        // getErrors on the returned application.
        app.build();
        return app;
    }

    private void build() {
        TypecheckErrors errors = getErrors();
        AST tree;
        try {
            // This first tree is needed only to find the parameter defaults; it is replaced below
            // when substitution produces a different text.
            tree = parse(getText());
            Params defaults = parameterDefaults(tree);
            // the defaults of the parameters the module reference gives no value, then the global
            // parameters of the configuration, go into the text
            RunnableText in = new RunnableText(getText(), getFilename() == null ? null : getFilename().toString());
            RunnableText out = new ModuleParameterSubstitution(in, null, defaults, getAppParseContext())
                    .expandModuleParameterReferences(null);
            // When the substitution returns a different text object, that text is parsed again so
            // the tree reflects the substituted values; otherwise the first tree is kept.
            if (out != in) {
                tree = parse(out.getText());
            }
        } catch (TypecheckException e) {
            // Any failure before the walk ends the build with one error, and no statement is
            // applied.
            errors.error(e);
            return;
        } catch (RecognitionException e) {
            errors.error(syntaxError(e));
            return;
        } catch (TokenStreamRecognitionException e) {
            // A lexer error wrapped in the token stream is reported through its inner recognition
            // error, so the error gets a line and column.
            errors.error(syntaxError(e.recog));
            return;
        } catch (TokenStreamException e) {
            // Other token stream failures carry no position, so they are placed at the
            // application's location.
            errors.error(new SSQLException(Msg.format("Syntax error: {0}", e.getMessage()), getLocation()));
            return;
        }
        try {
            new StreamSQLWalker().application(tree, this);
        } catch (SSQLException e) {
            // An SSQLException can carry errors from several statements, and those are added one
            // by one. Without such a list, the exception itself is the error.
            if (e.getErrors().isEmpty()) {
                errors.error(e);
            } else {
                errors.addAll(e.getErrors());
            }
        } catch (RecognitionException e) {
            errors.error(syntaxError(e));
        } catch (StreamBaseException e) {
            errors.error(e);
        } catch (RuntimeException e) {
            // Runtime failures during the walk are also recorded, with the exception kept as the
            // cause, so build does not throw them.
            errors.error(this, Msg.format("Internal error while reading the application: {0}", e), e);
        }
        // Skipped when anything has failed so far; the stream checks and post-processing run only
        // after an error-free walk.
        if (errors.isEmpty()) {
            checkStreams(errors);
            // then what items give when post-processed (a replicated table's replication module
            // among them) joins the application, as for EventFlow
            addPostProcessedItems(errors);
        }
    }

    private AST parse(CharSequence text) throws RecognitionException, TokenStreamException {
        StreamSQLLexer lexer = new StreamSQLLexer(new StringReader(text.toString()));
        // The lexer and the parser both get the file name so their errors carry it; a null file
        // name is passed on as is.
        lexer.setFilename(getFilename());
        StreamSQLParser parser = new StreamSQLParser(lexer);
        parser.setFilename(getFilename());
        parser.application();
        AST tree = parser.getAST();
        if (getFilename() != null) {
            // Every node of the tree also gets the file name, so locations taken from the tree
            // name the file.
            LineAST.setFilename(tree, getFilename().toString());
        }
        return tree;
    }

    /**
     * @return the defaults of the CREATE PARAMETERS statement for the parameters that have no
     *         given value, or null if there are none
     */
    private Params parameterDefaults(AST tree) {
        // Only top-level statements, the root and its siblings, are examined, and only the first
        // CREATE PARAMETERS found is used.
        for (AST stmt = tree; stmt != null; stmt = stmt.getNextSibling()) {
            AST kind = stmt.getFirstChild();
            if (stmt.getType() == StreamSQLParserTokenTypes.LITERAL_create && kind != null
                    && kind.getType() == StreamSQLParserTokenTypes.LITERAL_parameters) {
                try {
                    Params ret = ((SSQLCreateParameters) new StreamSQLWalker().create_parameters(kind.getNextSibling(),
                            this)).getDefaults(getModuleParseContext().getModuleScopeParameterValues());
                    // An empty set of defaults is turned into null, which the substitution
                    // receives as having no defaults.
                    return ret.paramNames().isEmpty() ? null : ret;
                } catch (RecognitionException | SSQLException e) {
                    return null; // the walk reports it
                }
            }
        }
        return null;
    }

    private SSQLException syntaxError(RecognitionException e) {
        Location loc = e.getLine() > 0 ? new TextLocation(getFilename(), e.getLine(), Math.max(e.getColumn(), 1))
                : getLocation();
        return new SSQLException(Msg.format("Syntax error: {0}", e.getMessage()), e, loc);
    }

    /**
     * Once all statements are in, every stream but an error stream must have a schema, every
     * declared output stream but an error stream (which the module's unhandled errors write) must
     * be written (except in an interface, whose streams only declare schemas), and the input and output streams of each implemented interface must be declared.
     */
    private void checkStreams(TypecheckErrors errors) {
        for (Stream s : getStreams()) {
            // A stream without a schema is reported once and not also checked as an unwritten
            // output. Error streams are exempt from both checks.
            if (s.getSchema() == null && !s.isErrorStream()) {
                errors.error(s, Msg.format("Stream {0} has no schema", s.getName()));
            } else if (!isInterface && s.isExplicitOutputStream() && s.getSource() == null && !s.isErrorStream()) {
                errors.error(s, Msg.format("Output stream {0} is never written", s.getName()));
            }
        }
        for (App iface : implementedInterfaces) {
            for (Stream is : iface.getStreams()) {
                // Only the interface's input and output streams are compared; its other streams
                // are skipped.
                if (!is.isInputStream() && !is.isOutputStream()) {
                    continue;
                }
                Stream s = getStream(is.getName());
                // An error when the stream is missing, or declared in the other direction: for
                // example, the interface has an input stream S but this module declares S as an
                // output.
                if (s == null || s.isInputStream() != is.isInputStream()) {
                    errors.error(this, Msg.format("The module implements {0}, but does not declare its {1} stream {2}",
                            iface.getTypeName(), is.isInputStream() ? "input" : "output", is.getName()));
                } else if (s.getSchema() != null && is.getSchema() != null && !s.sameFieldsAs(is)) {
                    errors.error(s, Msg.format("Stream {0} has the schema {1}, but interface {2} declares {3}",
                            s.getName(), s.getSchema().toHumanString(), iface.getTypeName(),
                            is.getSchema().toHumanString()));
                }
            }
        }
    }

    /**
     * Applies the statement to the application.
     */
    public void add(SSQLStatement stmt) throws StreamBaseException {
        try {
            // Called by the walker as each statement is read, so every statement sees the items
            // added by the statements before it.
            stmt.modifyApp(this);
        } catch (StreamBaseException e) {
            // an error that has no place of its own is reported at the statement
            throw e.getLocation() != Location.NOWHERE || stmt.getLocation() == null ? e : new SSQLException(e, stmt);
        }
    }

    public boolean isInterface() {
        return isInterface;
    }

    // Names
    // =========================================================================

    /**
     * @return a name, starting with the prefix, that no item of the application has
     */
    public String generateName(String prefix) {
        // With no counter yet for t_ and with t_1 and t_2 already taken, the loop tries t_1, then
        // t_2, returns t_3 and stores 3; the next call starts at t_4.
        int n = nameCounters.containsKey(prefix) ? nameCounters.get(prefix) : 0;
        String name;
        do {
            name = prefix + (++n);
        } while (getItem(name) != null);
        nameCounters.put(prefix, n);
        return name;
    }

    // Streams
    // =========================================================================

    /**
     * Adds a stream of the given name, or returns the one of that name that has no writer yet
     * (declared by CREATE STREAM before an INTO writes it).
     *
     * @param name the name
     * @param description the description, or null
     * @throws StreamBaseException if another item has that name
     */
    public Stream addStream(LocatedString name, String description) throws StreamBaseException {
        Item old = getItem(name);
        // A stream with no source yet is handed back, which lets a later statement attach its
        // writer to a stream declared earlier.
        if (old instanceof Stream && ((Stream) old).getSource() == null) {
            return (Stream) old;
        }
        if (old != null) {
            // Any other item with this name, or a stream that already has a writer, is reported as
            // a duplicate definition.
            throw new SSQLException(Msg.format("{0} is already defined as a {1}", name, old.describeType()), name);
        }
        Stream s = new Stream(this, name, description);
        // Streams named in the text are marked as not internally generated, unlike the anonymous
        // streams below.
        s.setInternallyGenerated(false);
        addItem(s);
        return s;
    }

    /**
     * Adds a stream that joins two parts of one statement; its name starts with the prefix.
     */
    public Stream createAnonymousStream(String prefix, LocatedItem where) throws SSQLException {
        // The name is the prefix, an underscore and a counter, such as insert_1 then insert_2;
        // generateName skips names already taken.
        Stream s = new Stream(this, LocatedString.wrap(generateName(prefix + "_"), where));
        s.setInternallyGenerated(true);
        try {
            // addItem failures are turned into an SSQLException at the given item; those that
            // already are one pass through unchanged.
            addItem(s);
        } catch (SSQLException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new SSQLException(e, where);
        }
        return s;
    }

    /**
     * Gives the stream the name: an expression that declares a stream ({@code CREATE INPUT STREAM
     * ...} on the left of an arrow or in a subquery) names the anonymous stream made for it. As an
     * item keeps its name, the stream is replaced, by {@link #takeRenamedStream}, once the
     * expression has set it up.
     *
     * @throws SSQLException if another item has the name
     */
    public void renameStream(Stream stream, String name) throws StreamBaseException {
        // A null name, or the stream's current name, leaves nothing pending.
        if (name == null || name.equals(stream.getName())) {
            return;
        }
        Item old = getItem(name);
        // The name is checked against existing items now; the rename itself takes effect only in
        // takeRenamedStream.
        if (old != null) {
            throw new SSQLException(Msg.format("{0} is already defined as a {1}", name, old.describeType()), stream);
        }
        // Renaming the same stream again replaces the pending name.
        renames.put(stream, name);
    }

    /**
     * @return the stream that replaces the given one if it was renamed (with its schema, scope,
     *         location and kind), else the given one
     */
    public Stream takeRenamedStream(Stream stream) throws StreamBaseException {
        // Removing the entry means the swap happens once; a second call with the same stream
        // returns it unchanged.
        String name = renames.remove(stream);
        if (name == null) {
            return stream;
        }
        // A new stream is built because an item keeps its name, and only the properties set here
        // are carried over to it.
        Stream ret = new Stream(this, LocatedString.wrap(name, stream.getLocation()));
        ret.setLocation(stream.getLocation());
        ret.setSchema(stream.getSchema());
        ret.setScope(stream.getScope());
        ret.setExplicitInputStream(stream.isExplicitInputStream());
        ret.setExplicitOutputStream(stream.isExplicitOutputStream());
        ret.setInternallyGenerated(false);
        // The old stream's item is removed under its old name, then the replacement is added under
        // the new one.
        removeItem(stream.getName());
        addItem(ret);
        return ret;
    }

    /**
     * @return the table of the name of the node, or null if there is no item of that name
     * @throws SSQLException if the item of that name is not a table
     */
    public AppQueryTable getTable(AST name) throws SSQLException {
        try {
            // Lookup failures are turned into an SSQLException at the name node; those that
            // already are one pass through unchanged.
            return getTable(name.getText());
        } catch (SSQLException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new SSQLException(e, name);
        }
    }

    /**
     * @return the stream of the name of the node
     * @throws SSQLException if there is none, or it has no schema yet
     */
    public Stream getValidatedStream(AST name) throws SSQLException {
        Stream s = getStream(name.getText());
        if (s == null) {
            throw new SSQLException(Msg.format("Unknown stream {0}", name.getText()), name);
        }
        if (s.getSchema() == null) {
            throw new SSQLException(Msg.format("Stream {0} has no schema here: it is read before it is written",
                    name.getText()), name);
        }
        return s;
    }

    /**
     * @return the context patterns are parsed in: it knows the streams of this application
     */
    public TemplateParseContext getTemplateParseContext() {
        return new TemplateParseContext() {
            @Override
            public Stream getStream(String name) throws TypecheckException {
                // The lookup runs at call time against this application, so streams added after
                // the context was made are also found.
                Stream s = SSQLApplication.this.getStream(name);
                if (s == null) {
                    throw new TypecheckException(Msg.format("Unknown stream {0}", name));
                }
                return s;
            }

            @Override
            public Location getOuterLocation() {
                return null;
            }
        };
    }

    /**
     * @return the predicate of a stream, to be bound once the stream has its schema
     */
    public StreamPredicate newStreamPredicate(AST predicate) throws SSQLException {
        try {
            // The predicate is walked with a null context and left unbound. Walk errors and
            // expression errors are both reported at the predicate node.
            return new StreamPredicate(this, new StreamSQLWalker().expr(predicate, null));
        } catch (RecognitionException e) {
            throw new SSQLException(e, predicate);
        } catch (ExprException e) {
            throw new SSQLException(e, predicate);
        }
    }

    /**
     * @return the schema the module gives the input stream of that name, as
     *         {@link ModuleParseContext#getInputStreamSchema(CharSequence, Schema)} says
     */
    public Schema getSchemaOverride(LocatedString name, Schema declared) {
        return getModuleParseContext().getInputStreamSchema(name, declared);
    }

    // Schemas, constants, tables
    // =========================================================================

    public void addNamedSchema(Schema schema, LocatedString name) throws StreamBaseException {
        addItem(new NamedSchemaItem(this, schema, name));
    }

    public void addTableSchema(LocatedString name, TableSchema tableSchema, String description)
            throws TypecheckException {
        try {
            // A clash or any other failure is reported as a TypecheckException at the name,
            // keeping the original message.
            addItem(new TableSchemaItem(this, name, tableSchema, description));
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(name, e.getMessage(), e);
        }
    }

    public void addConstant(LocatedString name, CExpr value, TupleHandle handle) throws StreamBaseException {
        // The handle is optional; importItem passes null, which selects the constructor without
        // one.
        addItem(handle == null ? new ConstantItem(this, name, value) : new ConstantItem(this, name, value, handle));
    }

    public void addData(Item data) throws StreamBaseException {
        addItem(data);
    }

    /**
     * @return the lock set of the name of the node, or null
     */
    public LockSet getLockset(AST name) {
        Item item = getItem(name.getText());
        // An item with this name that is not a lock set also gives null, the same as no item at
        // all.
        return item instanceof LockSet ? (LockSet) item : null;
    }

    /**
     * Makes the input table of the module: bound to the table the module reference gives, if
     * any, else a table of the declared schema to be bound later.
     */
    public AppQueryTable makeInputTable(LocatedString name, TableSchema tableSchema, StorageMethod storageMethod,
            TableVisibility visibility, Location location, TypecheckErrors errors,
            com.melnodor.sb.ir.DeltaStreamPortIr delta) {
        // The source records that the table comes from the module's input, with the table's name
        // as its path.
        TableSourceDefinition source = new TableSourceDefinition(TableSourceType.INPUT, new Path(name.getString()));
        Relation override = getModuleParseContext().getTableOverride(name);
        ImportQueryTable ret;
        // The override from the module reference is used only when it is a PlannableTable. Any
        // other kind, or none, gives a table of the declared schema and indexes.
        if (override instanceof PlannableTable) {
            ret = ImportQueryTable.createOverriddenTable(name, (PlannableTable) override, this, storageMethod,
                    visibility, source, errors, delta);
        } else {
            ret = ImportQueryTable.createHygenicInputTable(name, this, tableSchema.getSchema(),
                    tableSchema.getIndexes(), storageMethod, visibility, source, errors, delta);
        }
        return ret;
    }

    // Parameters, imports, interfaces
    // =========================================================================

    public boolean hasParameterDefinitions() {
        return parameterDefinitions != null;
    }

    void setParameterDefinitions(SSQLCreateParameters params) {
        this.parameterDefinitions = params;
    }

    /**
     * Imports the named schemas, table schemas and constants of the module, each under its name
     * between the prefix and the suffix.
     */
    public void importEverything(App from, LocatedString prefix, LocatedString suffix, LocatedString moduleRef,
            boolean quiet) throws StreamBaseException {
        for (Item item : from.items()) {
            // Only named schemas, table schemas and constants are imported; streams and other
            // items are skipped.
            if (isImportable(item)) {
                // With prefix p_ and no suffix, an item S is imported as p_S. Every imported name
                // carries the module reference's location.
                String name = (prefix == null ? "" : prefix.getString()) + item.getName()
                        + (suffix == null ? "" : suffix.getString());
                importItem(item, LocatedString.wrap(name, moduleRef));
            }
        }
    }

    /**
     * Imports one named schema, table schema or constant of the module, under the alias if one is
     * given.
     */
    public void importOneThing(App from, LocatedString name, LocatedString alias, LocatedString moduleRef)
            throws StreamBaseException {
        Item item = from.getItem(name);
        // A name that exists but cannot be imported gets the same error as a missing name.
        if (item == null || !isImportable(item)) {
            throw new SSQLException(Msg.format("Module {0} has no schema, table schema or constant {1}", moduleRef,
                    name), name);
        }
        // Without an alias, the item keeps the name and location it was requested by.
        importItem(item, alias == null ? name : alias);
    }

    private static boolean isImportable(Item item) {
        return item instanceof NamedSchemaItem || item instanceof TableSchemaItem || item instanceof ConstantItem;
    }

    private void importItem(Item item, LocatedString name) throws StreamBaseException {
        // A lookup match counts only if the found item's name equals the requested text exactly.
        if (getItem(name) != null && getItem(name).getName().equals(name.getString())) {
            Item old = getItem(name);
            // The same kind under the same name is treated as a repeated import and skipped. A
            // different kind goes on to the add below.
            if (old.getClass() == item.getClass()) {
                return; // imported twice, such as through two modules
            }
        }
        if (item instanceof NamedSchemaItem) {
            // The schema is passed through SchemaUtil.createSchema with the new name, so it
            // carries the name it is imported under.
            addNamedSchema(SchemaUtil.createSchema(name.getString(), ((NamedSchemaItem) item).getSchema()), name);
        } else if (item instanceof TableSchemaItem) {
            addTableSchema(name, ((TableSchemaItem) item).getTableSchema(), item.describe());
        } else {
            // Anything reaching this branch is a constant, because isImportable admits only these
            // three kinds; the constant is added without a tuple handle.
            addConstant(name, ((ConstantItem) item).getExpr(), null);
        }
    }

    /**
     * Records that this module implements the interface: its named schemas, table schemas and
     * constants are imported, and each input and output stream it declares must be declared alike
     * here, which is checked once all statements are in.
     */
    public void implementsInterface(App iface, LocatedString moduleRef, ModuleParseContext ctxt)
            throws StreamBaseException {
        if (iface == null) {
            // A null interface, meaning the module reference did not resolve, is reported at the
            // reference.
            throw new SSQLException(Msg.format("Interface {0} not found", moduleRef), moduleRef);
        }
        implementedInterfaces.add(iface);
        for (Item item : iface.items()) {
            // Unlike importEverything, names already defined in this module are left alone, so its
            // own definitions win over the interface's items of the same name.
            if (isImportable(item) && getItem(item.getName()) == null) {
                importItem(item, LocatedString.wrap(item.getName(), moduleRef));
            }
        }
    }
}
