/*
 * Resolves names in expressions being bound. A bare name is looked up first among local variables,
 * then dynamic variables, then constants, then handle names, and finally as a field of any input;
 * it fails when two inputs supply different references. Qualified names go through input scopes,
 * deprecated aliases or handles. A child copies the parent's maps when it is made, so later
 * additions on either side are not seen by the other. The warning list and function table stay
 * shared unless setupChildContext replaces them.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The names an expression is bound against: the inputs whose fields it may use (qualified by the
 * input's name, or bare when only one input has the field), tuple handles given names, local and
 * dynamic variables and constants, and the function table. Warnings found while binding are
 * collected here.
 * <p>
 * A context made from a parent sees everything the parent sees (when it was made); names added
 * to the child hide the parent's and do not reach the parent.
 */
public class ExprContext implements WarningCollector {

    /** A name that is none of the context's variables or fields. */
    public static class MissingVariableException extends ExprException {
        private static final long serialVersionUID = 1L;

        public MissingVariableException(LocatedItem where, String message) {
            super(where, message);
        }
    }

    /** The fields of one input, by name. */
    private static final class TupleScope {
        /**
         * The handle that reads this input at run time; several scopes may share one handle, and
         * getTupleExprs groups them by it.
         */
        final TupleHandle handle;
        final Schema schema;
        /**
         * Each field name maps to a TupleFieldRef, in schema order.
         */
        final Map<String, CExpr> fields = new LinkedHashMap<String, CExpr>();

        TupleScope(TupleHandle handle, Schema schema) {
            this.handle = handle;
            this.schema = schema;
        }
    }

    private final TypecheckEnv env;
    /**
     * Fixed at construction; a child may choose its own value.
     */
    private final boolean isPreCtxt;

    /** Inputs by qualifier, in the order they were added. */
    private final Map<String, TupleScope> tuples = new LinkedHashMap<String, TupleScope>();
    /** Deprecated qualifier -> [qualifier it stands for, warning]. */
    private final Map<String, String[]> deprecatedAliases = new LinkedHashMap<String, String[]>();
    /** Names standing for a whole tuple handle. */
    private final Map<String, TupleHandle> handles = new LinkedHashMap<String, TupleHandle>();

    /** Local variables. */
    protected final Map<String, Var> vars = new LinkedHashMap<String, Var>();
    /** Dynamic variables (of the module). */
    protected final Map<String, Var> dynVars = new LinkedHashMap<String, Var>();
    /** Constants. */
    protected final Map<String, Var> constants = new LinkedHashMap<String, Var>();

    /**
     * Null until createFunctionsFromNamedSchema sets it; until then getFunctions falls back to the
     * standard table.
     */
    private COpTable<String> functions;
    /**
     * Replaced by the caller's list in the two-argument constructor, and shared by reference with
     * children that inherit it.
     */
    private List<Warning> warnings = new ArrayList<Warning>();

    public ExprContext(TypecheckEnv env) {
        // A null environment means the built-in one.
        this.env = env == null ? TypecheckEnv.getBuiltinTypecheckEnv() : env;
        this.isPreCtxt = false;
    }

    /**
     * A context whose warnings, and those of the contexts made from it that share them, go to the
     * list: an application's typecheck warnings.
     */
    public ExprContext(TypecheckEnv env, List<Warning> warnings) {
        this(env);
        // The chained constructor first assigns a fresh list; this replaces it with the given
        // list, which is then written to directly.
        this.warnings = warnings;
    }

    /** A context seeing all the names of parent. */
    public ExprContext(ExprContext parent) {
        this(parent, parent.isPreCtxt);
    }

    /**
     * A context seeing all the names of parent.
     * @param isPreCtxt whether expressions here are evaluated before the input tuple is there
     */
    public ExprContext(ExprContext parent, boolean isPreCtxt) {
        this.env = parent.env;
        this.isPreCtxt = isPreCtxt;
        // The function table and warning list are shared by reference, so warnings a child adds
        // appear in the parent's list.
        this.functions = parent.functions;
        this.warnings = parent.warnings;
        // Scopes are copied by reference into a new map: the child can add or hide qualifiers
        // without changing the parent, but the scope objects themselves are shared.
        for (Map.Entry<String, TupleScope> e : parent.tuples.entrySet()) {
            tuples.put(e.getKey(), e.getValue());
        }
        deprecatedAliases.putAll(parent.deprecatedAliases);
        handles.putAll(parent.handles);
        vars.putAll(parent.vars);
        dynVars.putAll(parent.dynVars);
        constants.putAll(parent.constants);
    }

    public TypecheckEnv getTypecheckEnv() {
        return env;
    }

    public boolean isPreCtxt() {
        return isPreCtxt;
    }

    /** Resolves named schemas (for type names) through the typecheck environment. */
    public SchemaUtil.SchemaProvider getSchemaProvider() {
        // Lookups by hash always give null; only names resolve.
        return new SchemaUtil.SchemaProvider() {
            @Override
            public Schema getNamedSchema(String name) {
                return env.getNamedSchema(name);
            }

            @Override
            public Schema getSchemaByHash(byte[] hash) {
                return null;
            }
        };
    }

    /**
     * A new context for a nested expression.
     * @param inheritWarningCollector share this context's warnings
     * @param copyVars see this context's variables
     */
    public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector, boolean copyVars) {
        // The child starts with copies of everything, and setupChildContext then removes what the
        // flags exclude; constants, scopes and handles always stay.
        ExprContext ret = new ExprContext(this, isPreCtxt);
        setupChildContext(inheritWarningCollector, copyVars, ret);
        return ret;
    }

    /** Drops what the child should not have of this context. */
    protected void setupChildContext(boolean inheritWarningCollector, boolean copyVars, ExprContext child) {
        if (!inheritWarningCollector) {
            // A fresh list cuts the link to the parent's warnings.
            child.warnings = new ArrayList<Warning>();
        }
        if (!copyVars) {
            // Only local and dynamic variables are dropped; constants stay visible.
            child.vars.clear();
            child.dynVars.clear();
        }
    }

    public void copyDynamicVariables(ExprContext from) {
        dynVars.putAll(from.dynVars);
    }

    public void copyConstants(ExprContext from) {
        constants.putAll(from.constants);
    }

    /** Makes the fields of schema, read through handle, visible qualified by name. */
    public void addFieldReferences(TupleHandle handle, Schema schema, String name) {
        // Each field becomes a TupleFieldRef read through handle; a second call with the same name
        // replaces the earlier scope.
        TupleScope scope = new TupleScope(handle, schema);
        for (Schema.Field f : schema.getFields()) {
            scope.fields.put(f.getName(), new TupleFieldRef(handle, f));
        }
        tuples.put(name, scope);
    }

    /** As {@link #addFieldReferences(TupleHandle, Schema, String)}, also qualified by alias. */
    public void addFieldReferences(TupleHandle handle, Schema schema, String name, String alias) {
        addFieldReferences(handle, schema, name);
        if (alias != null) {
            // The alias maps to the very same scope object, so its references equal those under
            // the name and are not ambiguous with them.
            tuples.put(alias, tuples.get(name));
        }
    }

    public void addFieldReferences(TupleItem item, Schema schema, String name) {
        addFieldReferences(item.getTupleHandle(), schema, name);
    }

    public void addFieldReferences(String name, TupleItem item) {
        addFieldReferences(item.getTupleHandle(), item.getSchema(), name);
    }

    public void addFieldReferences(String name, String alias, TupleItem item) {
        addFieldReferences(item.getTupleHandle(), item.getSchema(), name, alias);
    }

    /** The fields of the stream, qualified by its name. */
    public void addFieldReferences(Stream stream) {
        addFieldReferences(stream.getName(), stream);
    }

    /** The fields of the FROM-clause item, qualified by its name (its alias if it has one). */
    public void addFieldReferences(com.melnodor.sb.streamsql.SSQLAliasedTupleItem item) {
        addFieldReferences(item.getName(), item);
    }

    /** Makes name stand for the whole tuple read through the handle. */
    public void addHandle(String name, TupleHandle handle) {
        handles.put(name, handle);
    }

    /** The handle named name (see {@link #addHandle}), or null. */
    public TupleHandle getHandle(String name) {
        return handles.get(name);
    }

    /** Makes alias a qualifier for the input named name; using it gives the warning. */
    public void addDeprecatedAlias(String alias, String name, String warning) {
        deprecatedAliases.put(alias, new String[] { name, warning });
    }

    /** The qualifiers: the names of inputs and handles. */
    public Set<String> getTopLevelNames() {
        // Deprecated aliases are listed too, though they resolve to other inputs.
        Set<String> ret = new LinkedHashSet<String>(tuples.keySet());
        ret.addAll(handles.keySet());
        ret.addAll(deprecatedAliases.keySet());
        return ret;
    }

    /** The field names of the input qualifier (none when there is no such input). */
    public String[] getTupleVariables(String qualifier) {
        TupleScope s = scope(qualifier, null);
        // An unknown qualifier gives an empty array rather than an exception; the null location
        // means no deprecation warning is logged.
        return s == null ? new String[0] : s.fields.keySet().toArray(new String[s.fields.size()]);
    }

    /** The tuples (of the inputs read through handle) a field reference on it may be rebound to. */
    public List<CTupleExpr> getTupleExprs(TupleHandle handle) {
        List<CTupleExpr> ret = new ArrayList<CTupleExpr>();
        // The LinkedHashSet merges a scope stored under both a name and an alias, so each input
        // gives one tuple, in first-added order.
        for (TupleScope s : new LinkedHashSet<TupleScope>(tuples.values())) {
            if (s.handle == handle) {
                // The tuple's fields are the scope's own TupleFieldRefs, in schema order.
                ret.add(new CTupleExpr(Location.NOWHERE, s.schema, new ArrayList<AggregateExpr>(s.fields.values())));
            }
        }
        return ret;
    }

    private TupleScope scope(String qualifier, LocatedItem where) {
        TupleScope s = tuples.get(qualifier);
        // A real qualifier wins over a deprecated alias with the same name.
        if (s == null && deprecatedAliases.containsKey(qualifier)) {
            String[] alias = deprecatedAliases.get(qualifier);
            // only a reference written in the source warns, not a lookup of every qualifier's fields
            if (where != null && where.getLocation() != null && where.getLocation() != Location.NOWHERE) {
                Msg.warn("{0}: {1}", where.getLocation().toHumanReadableString(), alias[1]);
            }
            // The alias resolves to whatever scope its target name has now, or null if that input
            // is absent.
            s = tuples.get(alias[0]);
        }
        return s;
    }

    /** A local variable with the value expr. */
    public void addVariable(String name, CExpr expr) {
        vars.put(name, new Var(null, name, expr, null));
    }

    /** A dynamic variable of the module. */
    public void addDynamicVariable(String name, CExpr expr) {
        dynVars.put(name, new Var(null, name, expr, null));
    }

    protected void addConstant(Var v) {
        constants.put(v.name, v);
    }

    /** The expression a bare name stands for. */
    public CExpr getVariable(LocatedString name) throws ExprException {
        String n = name.getString();
        // Lookup order decides hiding: locals hide dynamic variables, which hide constants, which
        // hide handle names and fields.
        Var v = vars.get(n);
        if (v == null) {
            v = dynVars.get(n);
        }
        if (v == null) {
            v = constants.get(n);
        }
        if (v != null) {
            // Using a deprecated variable only logs a warning; its expression is still returned.
            if (v.isDeprecated()) {
                Msg.warn("{0}: {1}", name.getLocation().toHumanReadableString(), v.getDeprecation());
            }
            return v.expr;
        }
        TupleHandle h = handles.get(n);
        if (h != null) {
            // A handle name gives the first input read through it as a whole tuple; with no such
            // input the search goes on to fields.
            List<CTupleExpr> t = getTupleExprs(h);
            if (!t.isEmpty()) {
                return t.get(0);
            }
        }
        CExpr found = null;
        String foundIn = null;
        for (Map.Entry<String, TupleScope> e : tuples.entrySet()) {
            CExpr f = e.getValue().fields.get(n);
            // f == found skips the same reference reached through an alias, while two different
            // references under the same name are ambiguous; for example, if inputs A and B both
            // have field x, the loop takes A's x, then meets B's different x and throws naming A
            // and B.
            if (f == null || f == found) {
                continue;
            }
            if (found != null) {
                throw new ExprException(name, Msg.format("Ambiguous field reference \"{0}\": it is a field of both {1} and {2}",
                        n, foundIn, e.getKey()));
            }
            found = f;
            foundIn = e.getKey();
        }
        if (found != null) {
            // The shared field reference is copied so errors point at this use, not at where the
            // input was added.
            return relocate(found, name);
        }
        throw new MissingVariableException(name, Msg.format("Unable to find variable {0}", n));
    }

    /** The field name of the input (or handle) qualifier. */
    public CExpr getVariable(LocatedString qualifier, LocatedString name) throws ExprException {
        TupleScope s = scope(qualifier.getString(), qualifier);
        // Only when the qualifier is neither an input nor an alias is it tried as a handle, taking
        // the first input on that handle that has the field.
        if (s == null && handles.containsKey(qualifier.getString())) {
            TupleHandle h = handles.get(qualifier.getString());
            for (TupleScope t : tuples.values()) {
                if (t.handle == h && t.fields.containsKey(name.getString())) {
                    s = t;
                    break;
                }
            }
        }
        if (s == null) {
            throw new MissingVariableException(qualifier, Msg.format("Unable to find {0}", qualifier.getString()));
        }
        CExpr f = s.fields.get(name.getString());
        if (f == null) {
            throw new MissingVariableException(name, Msg.format("Unable to find variable {0}.{1}",
                    qualifier.getString(), name.getString()));
        }
        return relocate(f, name);
    }

    /** A field reference located where the name is used. */
    private static CExpr relocate(CExpr f, LocatedItem where) {
        // The check is on the exact class, so subclasses of TupleFieldRef and other expressions
        // are returned unchanged.
        if (f.getClass() == TupleFieldRef.class) {
            TupleFieldRef r = (TupleFieldRef) f;
            return new TupleFieldRef(where.getLocation(), r.getType(), r.getTupleHandle(), r.getFieldName());
        }
        return f;
    }

    /** The table functions called by name are looked up in. */
    public COpTable<String> getFunctions() {
        // Falls back to the standard functions on every call while no table has been set.
        return functions != null ? functions : CStandardFunctions.get();
    }

    /**
     * Makes the named schemas of the environment callable as constructors: a call of a name that
     * is no function builds a tuple of the schema of that name.
     */
    public void createFunctionsFromNamedSchema() {
        // Wraps the current table, so calling this twice stacks two wrappers.
        COpTable<String> base = getFunctions();
        functions = new NamedSchemaFunctions(base, env);
    }

    /** A function table also knowing the named schemas of an environment as tuple constructors. */
    private static final class NamedSchemaFunctions extends COpTable<String> {
        private final COpTable<String> base;
        private final TypecheckEnv env;

        NamedSchemaFunctions(COpTable<String> base, TypecheckEnv env) {
            super(base);
            this.base = base;
            this.env = env;
        }

        @Override
        protected COpTable<String> createChild() {
            // Child tables keep the named-schema lookup.
            return new NamedSchemaFunctions(this, env);
        }

        @Override
        public boolean containsKey(String key) {
            return base.containsKey(key) || env.getNamedSchema(key) != null;
        }

        @Override
        public CExpr find(Location loc, String key, ExprContext ctxt, AggregateExpr[] args, Sugar sugar)
                throws ExprException {
            // A function of the base table wins over a named schema with the same name.
            Schema s = base.containsKey(key) ? null : env.getNamedSchema(key);
            if (s == null) {
                return base.find(loc, key, ctxt, args, sugar);
            }
            // Zero arguments give a null tuple of the schema.
            if (args.length == 0) {
                return com.melnodor.sb.expr.type.CTupleType.forSchema(s).createNullValue();
            }
            // Otherwise there must be one argument per field, matched by position; for example, a
            // schema of two fields called with three arguments fails here.
            if (args.length != s.getFieldCount()) {
                throw new ExprException(loc, Msg.format("{0}() takes {1} arguments, not {2}", key, s.getFieldCount(),
                        args.length));
            }
            List<AggregateExpr> fields = new ArrayList<AggregateExpr>(args.length);
            for (int i = 0; i < args.length; i++) {
                com.melnodor.sb.expr.type.CType ft = com.melnodor.sb.expr.type.CUtil.toCType(s.getField(i));
                if (!Coercer.canCoerce(args[i].getType(), ft)) {
                    throw new ExprException(args[i], Msg.format("Field {0} of {1} cannot take a value of type {2}",
                            s.getField(i).getName(), key, args[i].getType()));
                }
                // Each argument is widened to its field's type; the check above gives a
                // field-specific message before coerce could throw its own.
                fields.add(Coercer.coerce(args[i], ft));
            }
            return new CTupleExpr(loc, s, fields);
        }
    }

    /** Parses and binds an expression in this context. */
    public CExpr parse(String text) throws ExprException {
        return parse(LocatedString.wrap(text, Location.NOWHERE));
    }

    /** Parses and binds an expression in this context. */
    public CExpr parse(LocatedString text) throws ExprException {
        // Binding may give an aggregate; this parser accepts only a plain CExpr with no aggregate
        // inside.
        AggregateExpr e = ExprUtil.parseUnbound(text).bindSingle(this);
        if (!(e instanceof CExpr) || e.containsAggregate()) {
            throw new ExprException(e, Msg.format("Expected a simple expression; \"{0}\" is an aggregate expression",
                    e.getStringRep()));
        }
        return (CExpr) e;
    }

    /**
     * Parses and binds an expression in this context.
     * @param what what the text is, put before the message of an error (null: nothing)
     */
    public CExpr parse(String text, String what) throws ExprException {
        try {
            return parse(text);
        } catch (ExprException e) {
            if (what == null) {
                throw e;
            }
            // Adds a prefix while keeping the original location and cause; for example, what =
            // "filter" gives "filter: " followed by the old message.
            throw new ExprException(e.getLocation(), what + ": " + e.getMessage(), e);
        }
    }

    /** Whether the expression is valid where aggregates are computed; none in a plain context. */
    public boolean isAggregateExpr(AggregateExpr expr) {
        return false;
    }

    @Override
    public void addWarning(Warning.WarningKind kind, LocatedItem loc, String message) {
        warnings.add(new Warning(kind, loc, message));
    }

    @Override
    public List<Warning> getWarnings() {
        // A read-only view of the live list, so later warnings show through it.
        return Collections.unmodifiableList(warnings);
    }

    @Override
    public boolean clearWarnings() {
        // Clearing the shared list also clears it for every context sharing it.
        boolean had = !warnings.isEmpty();
        warnings.clear();
        return had;
    }

    @Override
    public String toString() {
        return "ExprContext" + getTopLevelNames() + vars.keySet();
    }
}
