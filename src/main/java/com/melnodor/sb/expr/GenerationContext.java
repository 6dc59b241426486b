/*
 * Tracks where generated Java statements go while expressions are compiled. Each context wraps one
 * statement container and links to the context it came from, forming a chain that is walked for
 * field values, properties and the innermost open construct. Opening an if, try or loop adds the
 * statement to the current block and returns a child writing into its body. Branch methods return
 * siblings with the same parent, and end methods return that parent, so constructs close innermost
 * first. Aggregate increment marks and flags live in one Shared object for the whole chain.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.ForEach;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.ClassInitializerBlock;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where generated statements go while an expression is turned into Java source: the current
 * statement container, the class being generated, the values of the tuple fields in scope, and
 * the generated expressions for the window object, capture manager and module.
 * <p>
 * A context is immutable in its position: {@code startIf}, {@code startTry}, {@code startFor},
 * {@code push}, ... return a new context whose statements go inside the new construct, and
 * {@code endIf}, {@code endTry}, {@code endFor}, ... return the context the construct was started
 * in. So code reads {@code ctxt = ctxt.startIf(c); ...; ctxt = ctxt.addElse(); ...; ctxt =
 * ctxt.endIf();}.
 */
public class GenerationContext implements IStmtContainer {

    private static final String RUNTIME_ENV = "RUNTIME_ENV";

    /**
     * ROOT starts a chain or enters another method, and PUSH changes only the block, class, window
     * or capture manager. The other kinds mark an open construct that frame can find and close.
     */
    private enum Kind { ROOT, PUSH, IF, TRY, FOR, FOREACH, WHILE }

    /** State shared by every context of one root. */
    private static final class Shared {
        /**
         * An identity map, so two aggregate nodes that compare equal are still marked, and
         * incremented, separately.
         */
        final Map<AggregateExpr, Boolean> incred = new IdentityHashMap<AggregateExpr, Boolean>();
        /**
         * Set through setters on any context; since Shared is one object per chain, a change made
         * in a nested context is seen by its ancestors too.
         */
        boolean parkingSpot;
        boolean generatingNestedTupleMethods;
    }

    private final GenerationContext parent;
    private final Kind kind;
    private final IStmtContainer block;
    private final ClassDecl clazz;
    private final Shared shared;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /** The construct this context was opened with (If, Try, For, While), or null. */
    private final Object construct;

    /**
     * Field values defined in this context, by tuple handle and then field name; contexts below
     * reach them through dereferenceField.
     */
    private final Map<TupleHandle, Map<String, CValue>> fields = new HashMap<TupleHandle, Map<String, CValue>>();
    /** Values computed in this very context, reusable by equal expressions later in it. */
    private Map<HashHolder, CValue> cache;
    /** Whether field lookups stop here instead of going on to the parent. */
    private boolean fieldsCut;
    /**
     * These three are copied from the parent at creation, so a later change in one context affects
     * only contexts made from it afterwards.
     */
    private Expr windowObj;
    private Expr captureManager;
    private Expr module;

    /**
     * A context with no capture manager: generated code that needs one gets the null literal.
     * @param block where the statements go
     * @param clazz the class they are generated in (fields for cached state go there); may be null
     */
    public GenerationContext(IStmtContainer block, ClassDecl clazz) {
        this(null, Kind.ROOT, block, clazz, new Shared(), null);
        // With no parent nothing is inherited, so the capture manager defaults to the null literal
        // here; the other public constructor has no such default.
        this.captureManager = CG.Null;
    }

    /**
     * A context generating into another method (block) of another class, in the environment of
     * an existing context.
     * @param environment the context whose properties (and, with inheritFields, field values)
     *        remain visible; may be null
     * @param windowObj the aggregate window object, or null
     * @param captureManager the capture manager expression, or null
     * @param module the module expression, or null
     * @param inheritFields whether the fields defined in the environment stay defined
     */
    public GenerationContext(GenerationContext environment, IStmtContainer block, Expr windowObj, ClassDecl clazz,
            Expr captureManager, Expr module, boolean inheritFields) {
        // The environment becomes the parent, so properties, window, capture manager and module
        // are inherited and the Shared state is reused. Because the kind is ROOT, end and branch
        // calls made here cannot reach constructs opened in the environment.
        this(environment, Kind.ROOT, block, clazz, environment == null ? new Shared() : environment.shared, null);
        // Cutting stops dereferenceField at this context, while property lookup still goes on into
        // the environment.
        if (environment != null && !inheritFields) {
            this.fieldsCut = true;
        }
        if (windowObj != null) {
            this.windowObj = windowObj;
        }
        if (captureManager != null) {
            this.captureManager = captureManager;
        }
        if (module != null) {
            this.module = module;
        }
    }

    private GenerationContext(GenerationContext parent, Kind kind, IStmtContainer block, ClassDecl clazz,
            Shared shared, Object construct) {
        this.parent = parent;
        this.kind = kind;
        this.block = block;
        this.clazz = clazz;
        this.shared = shared;
        this.construct = construct;
        // Only the three expressions are copied; fields, properties and the cache start empty, and
        // the first two are reached through the parent chain.
        if (parent != null) {
            this.windowObj = parent.windowObj;
            this.captureManager = parent.captureManager;
            this.module = parent.module;
        }
    }

    private GenerationContext child(Kind k, IStmtContainer b, Object c) {
        return new GenerationContext(this, k, b, clazz, shared, c);
    }

    /** Another branch of the construct of kind k: same parent, another block. */
    private GenerationContext sibling(Kind k, IStmtContainer b) {
        // The frame is looked up first so that, for example, addElse still works after pushes
        // inside the then branch. The sibling takes the frame's parent, so a later endIf returns
        // where startIf was called: P.startIf gives A, A.addElse gives B with parent P, and
        // B.endIf returns P.
        GenerationContext f = frame(k, "branch");
        return new GenerationContext(f.parent, k, b, f.clazz, shared, f.construct);
    }

    // ---------------------------------------------------------------- IStmtContainer

    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt);
    }

    @Override
    public void insertFirst(Stmt stmt) {
        block.insertFirst(stmt);
    }

    @Override
    public List<Stmt> getStatements() {
        return block.getStatements();
    }

    @Override
    public boolean isEmpty() {
        return block.isEmpty();
    }

    @Override
    public void addComment(String comment) {
        block.addComment(comment);
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        block.accept(v);
    }

    @Override
    public void doRefactorStatement(RefactorContext ctxt, Type type, Expr res, boolean isCond) {
        block.doRefactorStatement(ctxt, type, res, isCond);
    }

    /** The statement container statements are added to. */
    public IStmtContainer getBlock() {
        return block;
    }

    public ClassDecl getEnclosingClass() {
        return clazz;
    }

    /** A context adding to another container, keeping fields, window and capture manager. */
    public GenerationContext push(IStmtContainer newBlock) {
        return child(Kind.PUSH, newBlock, null);
    }

    /** The context this one was pushed from. */
    public GenerationContext pop() {
        return parent;
    }

    /** The same place, generating into another class (fields for cached state go there). */
    public GenerationContext pushClass(ClassDecl newClass) {
        return new GenerationContext(this, Kind.PUSH, block, newClass, shared, null);
    }

    /** The same place, with another aggregate window object. */
    public GenerationContext pushWindow(Expr window) {
        GenerationContext ret = child(Kind.PUSH, block, null);
        ret.windowObj = window;
        return ret;
    }

    public GenerationContext pushCaptureManager(Expr cm) {
        GenerationContext ret = child(Kind.PUSH, block, null);
        ret.captureManager = cm;
        return ret;
    }

    public GenerationContext startIf(Expr condition) {
        If ifStmt = new If();
        // The If is added to the current block at once, so it appears there even if no branch
        // statements follow.
        block.add(ifStmt);
        return child(Kind.IF, ifStmt.addCondition(condition), ifStmt);
    }

    public GenerationContext addElseIf(Expr condition) {
        // The condition is appended to the If found by frame, so this must be called from the then
        // branch or an earlier else-if branch, or from pushes below one.
        return sibling(Kind.IF, this.<If>enclosing(Kind.IF, "addElseIf").addCondition(condition));
    }

    public GenerationContext addElse() {
        return sibling(Kind.IF, this.<If>enclosing(Kind.IF, "addElse").getElseBlock());
    }

    public GenerationContext endIf() {
        // Returns the context startIf was called on and drops any pushes made since: startIf, then
        // pushWindow, then endIf restores the old window.
        return frame(Kind.IF, "endIf").parent;
    }

    public GenerationContext startTry() {
        Try tryStmt = new Try();
        block.add(tryStmt);
        return child(Kind.TRY, tryStmt.getBlock(), tryStmt);
    }

    /** The catch block of the current try, catching into variable e. */
    public GenerationContext addCatch(VarDecl e) {
        // addCatch and addFinally extend the Try found by frame, so they work from the try body or
        // from a catch block.
        return sibling(Kind.TRY, ((Try) enclosing(Kind.TRY, "addCatch")).addCatch(e));
    }

    public GenerationContext addFinally() {
        return sibling(Kind.TRY, ((Try) enclosing(Kind.TRY, "addFinally")).getFinallyBlock());
    }

    /** Makes the innermost try rethrow exceptions of class from wrapped in an exception of class to. */
    public void promoteException(Class<? extends Throwable> from, Class<? extends Throwable> to) {
        // Unlike frame, this walk crosses every kind, roots included, so the innermost try
        // anywhere up the chain receives the rule.
        for (GenerationContext c = this; c != null; c = c.parent) {
            if (c.kind == Kind.TRY) {
                ((Try) c.construct).promoteException(from, to);
                return;
            }
        }
        throw new IllegalStateException("promoteException outside of a try");
    }

    public GenerationContext endTry() {
        return frame(Kind.TRY, "endTry").parent;
    }

    /** A loop over an int counter from start (inclusive) to end (exclusive), ascending. */
    public GenerationContext startForCounter(Expr start, Expr end) {
        return startForCounter(start, end, true);
    }

    public GenerationContext startForCounter(Expr start, Expr end, boolean ascending) {
        return startFor(For.forCounter(start, end, block, ascending));
    }

    public GenerationContext startFor(For forStmt) {
        block.add(forStmt);
        // The For is both the container of the loop body and the construct that getForCounter
        // reads.
        return child(Kind.FOR, forStmt, forStmt);
    }

    /** The counter of the innermost loop started with startFor. */
    public Expr getForCounter() {
        // Every kind is walked past, so the counter of an enclosing loop is found from inside ifs
        // or tries nested in it.
        for (GenerationContext c = this; c != null; c = c.parent) {
            if (c.kind == Kind.FOR) {
                return ((For) c.construct).getCounter();
            }
        }
        throw new IllegalStateException("not in a for loop");
    }

    public GenerationContext endFor() {
        return frame(Kind.FOR, "endFor").parent;
    }

    /** A loop over the elements of a Java array or Iterable. */
    public GenerationContext startForEach(Expr container, Type elementType) {
        ForEach f = new ForEach(container, elementType);
        block.add(f);
        return child(Kind.FOREACH, f, f);
    }

    /** The element variable of the innermost for-each loop. */
    public Expr getForEachElement() {
        for (GenerationContext c = this; c != null; c = c.parent) {
            if (c.kind == Kind.FOREACH) {
                return ((ForEach) c.construct).getVariable();
            }
        }
        throw new IllegalStateException("not in a for-each loop");
    }

    public GenerationContext endForEach() {
        return frame(Kind.FOREACH, "endForEach").parent;
    }

    public GenerationContext startWhile(Expr condition) {
        While w = new While(condition);
        block.add(w);
        return child(Kind.WHILE, w, w);
    }

    public GenerationContext endWhile() {
        return frame(Kind.WHILE, "endWhile").parent;
    }

    /**
     * The context that opened the innermost construct of kind k: this one, or the one below the
     * contexts pushed (push, pushWindow, ...) since.
     */
    private GenerationContext frame(Kind k, String what) {
        // Only PUSH contexts are skipped. Any other kind in between, such as a loop still open
        // inside an if, ends the search with an IllegalStateException, which forces constructs to
        // close innermost first.
        for (GenerationContext c = this; c != null; c = c.parent) {
            if (c.kind == k) {
                return c;
            }
            if (c.kind != Kind.PUSH) {
                break;
            }
        }
        throw new IllegalStateException(Msg.format("{0} outside of {1}", what, k));
    }

    @SuppressWarnings("unchecked")
    private <T> T enclosing(Kind k, String what) {
        return (T) frame(k, what).construct;
    }

    /** Makes field name of the tuple handle read as value below this context. */
    public void defineField(TupleHandle handle, CharSequence name, CValue value) {
        // Stored in this context only: a redefinition here replaces the value, and one in a child
        // shadows it without touching this map. Keys are the name's string form, so a
        // LocatedString and an equal String match.
        Map<String, CValue> m = fields.get(handle);
        if (m == null) {
            fields.put(handle, m = new HashMap<String, CValue>());
        }
        m.put(name.toString(), value);
    }

    /** Defines every field of the item as null. */
    public void defineNullFields(TupleItem item) {
        for (Schema.Field f : item.getSchema().getFields()) {
            defineField(item.getTupleHandle(), f.getName(), CValue.nullValue(f));
        }
    }

    /** Defines the fields named by the expressions' targets as their values. */
    public void defineFields(TupleHandle handle, TargetedSimpleExpr[] exprs) {
        for (TargetedSimpleExpr e : exprs) {
            // Each calculate call generates its code into this context in target order, and a
            // later target with the same name replaces an earlier one.
            defineField(handle, e.getNameString(), e.calculate(this));
        }
    }

    /** Defines the fields of the data class's schema as the fields of the instance. */
    public void defineFields(TupleHandle handle, DataClassGen dataClass, Expr instance) {
        Schema s = dataClass.getSchema();
        for (int i = 0; i < s.getFieldCount(); i++) {
            defineField(handle, s.getField(i).getName(), dataClass.getValue(instance, i));
        }
    }

    /** The value of field name of the handle, as defined in this context or one it came from. */
    public CValue dereferenceField(TupleHandle handle, String name, CType type) {
        // The innermost definition wins, and the search stops after a context whose fields are
        // cut. An undefined name raises an IllegalStateException rather than giving null.
        for (GenerationContext c = this; c != null; c = c.parent) {
            Map<String, CValue> m = c.fields.get(handle);
            if (m != null && m.containsKey(name)) {
                return m.get(name);
            }
            if (c.fieldsCut) {
                break;
            }
        }
        throw new IllegalStateException(Msg.format("Field \"{0}\" of {1} is not defined here", name, handle));
    }

    /** The aggregate window object, or null outside a window. */
    public Expr getWindowObj() {
        return windowObj;
    }

    /**
     * The capture manager expression: the null literal in a context opened on its own, null in one
     * opened in another context's environment outside a capture block.
     */
    public Expr getCaptureManager() {
        return captureManager;
    }

    public void setModule(Expr module) {
        this.module = module;
    }

    public Expr getModule() {
        return module;
    }

    /**
     * The runtime environment: the RUNTIME_ENV property when one is set (in methods that get it
     * as an argument), else that of the generated object.
     */
    public Expr getRuntimeEnv() {
        Object env = getProperty(RUNTIME_ENV);
        // Without the property, the environment comes from a getEnv call with no target
        // expression.
        return env != null ? (Expr) env : new MethodCall((Expr) null, "getEnv");
    }

    /** The current time, as the long a timestamp is stored in. */
    public Expr getNowExpr() {
        return new StaticMethodCall(TimestampOps.class, "Timestamp_now_system");
    }

    /** Keys of the properties an aggregate generator sets (as Exprs) where it emits a window. */
    public static final String OLDEST_WINDOW = "OLDEST_WINDOW", EMITTED_BY = "EMITTED_BY";

    /** The oldest open aggregate window (property OLDEST_WINDOW); null when no window generator provides one. */
    public Expr getOldestWindow() {
        return (Expr) getProperty(OLDEST_WINDOW);
    }

    /** The name of the dimension that emitted the current aggregate (property EMITTED_BY); null when unknown. */
    public Expr getEmittedBy() {
        return (Expr) getProperty(EMITTED_BY);
    }

    /** Declares a local variable (with a unique name made from name) holding init. */
    public VarDecl addVariable(Class<?> type, String name, Expr init) {
        VarDecl v = new VarDecl(type, CG.unique(name), init);
        block.add(v);
        return v;
    }

    /** A value generators pass down to the code below (looked up here and in the contexts before). */
    public Object getProperty(String key) {
        // The nearest context that has the key wins even when its value is null, which hides a
        // value set further out.
        for (GenerationContext c = this; c != null; c = c.parent) {
            if (c.properties.containsKey(key)) {
                return c.properties.get(key);
            }
        }
        return null;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** Marks code generated here as part of the nested-tuple methods of a data class. */
    public void setGeneratingNestedTupleMethods() {
        shared.generatingNestedTupleMethods = true;
    }

    /**
     * A field of the enclosing class holding initialValue, computed once; without an enclosing
     * class the value is computed in place.
     */
    public Expr addCachedState(Class<?> type, Expr initialValue) {
        // Without a class, the value goes into a local variable in the current block, computed
        // each time that code runs.
        if (clazz == null) {
            VarDecl v = new VarDecl(type, null, initialValue);
            block.add(v);
            return v.ref();
        }
        FieldDecl f = clazz.addField(Type.forClass(type), CG.unique("cachedState"), b -> b.withDefault(initialValue));
        return f.ref();
    }

    /**
     * As {@link #addCachedState(Class, Expr)}: the field itself, which other cached state may be
     * built from; with catchExceptions an exception computing the value leaves the state null
     * instead of failing, and the state is read into a local variable.
     */
    public VarDecl addCachedState(Class<?> type, Expr initialValue, boolean catchExceptions) {
        VarDecl v;
        // With catchExceptions false, the field itself is returned when there is a class, and
        // otherwise a local is declared. With catchExceptions true, the value is assigned inside a
        // try whose catch assigns null: either to a local, or to a field in a new initializer
        // block that is then copied into a local.
        if (!catchExceptions && clazz != null) {
            return clazz.addField(Type.forClass(type), CG.unique("cachedState"), b -> b.withDefault(initialValue));
        } else if (!catchExceptions) {
            v = new VarDecl(type, null, initialValue);
        } else if (clazz == null) {
            v = new VarDecl(type, null, CG.Null.cast(type));
            block.add(v);
            // The local is declared as null first, so it still has a value when the assignment in
            // the try fails.
            block.add(CG.wrapInTryCatch(v.assign(initialValue), v.assign(CG.Null.cast(type)), false));
            return v;
        } else {
            FieldDecl f = clazz.addField(Type.forClass(type), CG.unique("cachedState"));
            ClassInitializerBlock init = new ClassInitializerBlock(false);
            clazz.add(init);
            // The field is set through this inside the initializer block, so the try runs when an
            // instance is initialized, not in the current block.
            init.add(CG.wrapInTryCatch(f.assign(new This(), initialValue), f.assign(new This(), CG.Null.cast(type)), false));
            v = new VarDecl(type, null, f.ref());
        }
        block.add(v);
        return v;
    }

    public boolean isParkingSpot() {
        return shared.parkingSpot;
    }

    public void setIsParkingSpot(boolean parkingSpot) {
        shared.parkingSpot = parkingSpot;
    }

    /** Increments the aggregate once, however often it occurs in the expressions. */
    public void incrOnce(AggregateFunctionBase agg) {
        // put returns null only on the first insertion, so agg.incrOnce runs once per aggregate
        // object until unmarkIncredNodes. The mark is made before generating, so a re-entrant call
        // for the same aggregate does nothing.
        if (shared.incred.put(agg, Boolean.TRUE) == null) {
            agg.incrOnce(this);
        }
    }

    /** Forgets which aggregates were incremented. */
    public void unmarkIncredNodes() {
        // Clears the marks for every context sharing this Shared state, not just this one.
        shared.incred.clear();
    }

    /** A value computed earlier in this same context for an equal expression, or null. */
    CValue getCachedValue(AggregateExpr expr) {
        // Only this context's own cache is read, so a value cached in a parent is recomputed in a
        // child. The map is created lazily by cacheValue, so it gives null until something is
        // cached.
        return cache == null ? null : cache.get(new HashHolder(expr));
    }

    void cacheValue(AggregateExpr expr, CValue value) {
        if (cache == null) {
            cache = new HashMap<HashHolder, CValue>();
        }
        cache.put(new HashHolder(expr), value);
    }

    @Override
    public String toString() {
        return "GenerationContext[" + kind + "]";
    }
}
