/*
 * Turns a function literal into generated code. At calculation it builds a schema from the
 * captured expressions and gets a shared data class for it. It declares an environment instance
 * and fills it by evaluating each captured expression in map order. It then declares a
 * FunctionBase variable built by a FunctionGen for the body. The captured values are also this
 * node's children, so copyWithDifferentChildren rebuilds the map by pairing the same keys, in
 * iteration order, with the new children.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A function literal ("function name(args) { body }"). Its value is an instance of a class
 * generated for the body (see {@link FunctionGen}); the captured expressions are computed when the
 * value is made and become the function's environment.
 */
public class CFunctionExpr extends CExpr {

    /** The metadata a function body can read: "metadata.argc", the number of arguments passed. */
    public static final Schema METADATA = new Schema(null,
            new Schema.Field[] { new Schema.Field("argc", CompleteDataType.forInt()) });

    /**
     * The expression compiled into the generated class; it is not a child of this node, so
     * copyWithDifferentChildren carries it over unchanged.
     */
    private final CExpr body;
    /**
     * Handles through which the body reads its environment, its arguments, the function itself and
     * the metadata; all four go to FunctionGen as given.
     */
    private final TupleHandle envHandle;
    private final TupleHandle argHandle;
    private final TupleHandle recursionHandle;
    private final TupleHandle metadataHandle;
    private final LocatedString name;
    /**
     * Its iteration order fixes both the child order given to the superclass and the environment
     * field index each value is written to, so that order must stay stable.
     */
    private final Map<String, ? extends AggregateExpr> captured;
    /**
     * Passed through to FunctionGen and kept by copyWithDifferentChildren.
     */
    private final boolean cacheable;

    /**
     * @param captured the values of the environment, by the names the body reads them under
     * @param cacheable whether calls with equal arguments may share results
     */
    public CFunctionExpr(LocatedItem loc, CFunctionType type, CExpr body, TupleHandle envHandle, TupleHandle argHandle,
            TupleHandle recursionHandle, TupleHandle metadataHandle, LocatedString name,
            Map<String, ? extends AggregateExpr> captured, boolean cacheable) {
        // The children are the captured values in the map's iteration order;
        // copyWithDifferentChildren relies on the same order to pair children back with keys.
        super(loc, type, new ArrayList<AggregateExpr>(captured.values()));
        this.body = body;
        this.envHandle = envHandle;
        this.argHandle = argHandle;
        this.recursionHandle = recursionHandle;
        this.metadataHandle = metadataHandle;
        this.name = name;
        this.captured = captured;
        this.cacheable = cacheable;
    }

    public CExpr getBody() {
        return body;
    }

    public boolean isAnnotatedAsCacheable() {
        return cacheable;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    /**
     * One field per captured entry, named by its key and typed by the expression's complete data
     * type, in map order, so field i matches the i-th value assigned in calculateImpl.
     */
    private Schema environmentSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Map.Entry<String, ? extends AggregateExpr> e : captured.entrySet()) {
            fields.add(new Schema.Field(e.getKey(), e.getValue().getType().createCompleteDataType()));
        }
        return new Schema(null, fields);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CFunctionType type = (CFunctionType) getType();
        Schema env = environmentSchema();
        // The generated class gets the argument schema and return type from the function type,
        // plus the environment schema, the body and the handles; an anonymous literal passes a
        // null name.
        FunctionGen gen = new FunctionGen(type.getArgumentSchema(), type.getReturnType(), env, body, envHandle,
                argHandle, recursionHandle, metadataHandle, name == null ? null : name.getString(), cacheable);
        DataClassGen envDC = DataClassCache.createSharedDataClass(env);
        // The environment instance is declared under a unique name and added to the context before
        // its fields are assigned, so the assignments follow the declaration in the generated
        // code.
        VarDecl envInstance = envDC.varDecl(CG.unique("fnEnv"), envDC.New());
        genCtxt.add(envInstance);
        // Index i walks the captured values in the same order as environmentSchema's fields, so
        // each value lands in its matching field; each captured expression is calculated once,
        // here, when the function value is made.
        int i = 0;
        for (AggregateExpr e : captured.values()) {
            envDC.assignValue(genCtxt, i++, envInstance, e.calculate(genCtxt));
        }
        // The function object is constructed from the runtime environment, the filled environment
        // instance and the name, which is null for an anonymous literal.
        final VarDecl fn = new VarDecl(FunctionBase.class, CG.unique("fn"),
                gen.New(genCtxt.getRuntimeEnv(), envInstance, name == null ? null : name.getString()));
        genCtxt.add(fn);
        // A function is one runtime object, so every component reference, whatever the index, is
        // the same variable.
        return new AbstractCValues.CExpressionValue(getLocation(), type, fn.ref()) {
            @Override
            public Expr componentRef(int i) {
                return fn.ref();
            }
        };
    }

    /**
     * Reported as purely functional whatever the captured expressions are.
     */
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        // The text is "function ", the name and a space if there is one, then the argument
        // schema's human string, the return type's external string and the body wrapped in "{ }".
        CFunctionType type = (CFunctionType) getType();
        StringBuilder b = new StringBuilder("function ");
        if (name != null) {
            b.append(name.getString()).append(' ');
        }
        b.append(type.getArgumentSchema().toHumanString()).append(' ');
        b.append(type.getReturnType().toStringExternal()).append(" { ").append(body.getStringRep()).append(" }");
        return b.toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
        // A LinkedHashMap keeps the keys in their old order, so the i-th new child is paired with
        // the i-th key; children needs at least as many entries as there are keys, or get throws.
        Map<String, AggregateExpr> c = new LinkedHashMap<String, AggregateExpr>();
        int i = 0;
        for (String k : captured.keySet()) {
            c.put(k, children.get(i++));
        }
        return new CFunctionExpr(getLocation(), (CFunctionType) getType(), body, envHandle, argHandle,
                recursionHandle, metadataHandle, name, c, cacheable);
    }
}
