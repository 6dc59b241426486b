/*
 * Supplies default behavior for every expression node by recursion over its children. Flags such
 * as containsAggregate or isPurelyFunctional combine the children's answers, and the
 * code-generation hooks for aggregate state (init, incr, decr, merge, release, state copying)
 * forward to each child. Tree transformations rebuild a node only when some child came back as a
 * different object. Leaves therefore inherit neutral answers, and subclasses override just the
 * steps they take part in. Compile-time values come from generating a small class around a node's
 * code, compiling and loading it, and calling its value method.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.visitor.BoundExprVisitor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.ExprUsageCollector;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bound, typed expression: a tree of typed nodes that may contain aggregate function calls.
 * Every node has a location, a {@link CType} and an ordered list of children. Nodes are
 * immutable apart from their cached string form; transformations (substitute, rewrite, simplify)
 * build new trees through {@link #copyWithDifferentChildren}.
 * <p>
 * Subclasses that compute a value in generated code override {@link #calculateImpl}; those that
 * can be evaluated at compile time override {@link #calculateCurrentValue}.
 */
public abstract class AggregateExpr implements TypedExpr, SBExpr {

    /** The name of the first partial state in merge expressions of aggregates. */
    public static final String STATE1 = "state1";
    /** The name of the second partial state in merge expressions of aggregates. */
    public static final String STATE2 = "state2";

    /** Precedence of atoms (literals, names, calls): they never need parentheses. */
    public static final double ATOM_PRECEDENCE = 100.0;

    /**
     * Never null: a missing location becomes Location.NOWHERE in the constructor.
     */
    private final Location location;
    private final CType type;
    /**
     * An unmodifiable copy, so neither the caller's list nor a caller of getChildren can change
     * the tree after construction.
     */
    private final List<AggregateExpr> children;
    /**
     * Filled lazily by getStringRep and replaceable by setStringRep; together with needsParens, it
     * is the only state that changes after construction.
     */
    private String stringRep;
    private boolean needsParens;

    protected AggregateExpr(LocatedItem loc, CType type, AggregateExpr... children) {
        // A null varargs array, from a call that passes null explicitly, is treated as no
        // children.
        this(loc, type, children == null ? Collections.<AggregateExpr>emptyList() : Arrays.asList(children));
    }

    protected AggregateExpr(LocatedItem loc, CType type, List<? extends AggregateExpr> children) {
        Location l = loc == null ? null : loc.getLocation();
        this.location = l == null ? Location.NOWHERE : l;
        this.type = type;
        this.children = children == null ? Collections.<AggregateExpr>emptyList()
                : Collections.unmodifiableList(new ArrayList<AggregateExpr>(children));
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public CType getType() {
        return type;
    }

    public List<AggregateExpr> getChildren() {
        return children;
    }

    public AggregateExpr[] getChildrenArray() {
        // Each call builds a new array, so callers may change it freely.
        return children.toArray(new AggregateExpr[children.size()]);
    }

    public int getChildCount() {
        return children.size();
    }

    public AggregateExpr getChild(int i) {
        return children.get(i);
    }

    /** The single child of a one-child node. */
    public AggregateExpr getOnlyChild() {
        // The check runs only with assertions enabled. Without them, a node with several children
        // yields its first child, and a node with none throws from List.get.
        assert children.size() == 1 : children.size() + " children in " + getClass().getName();
        return children.get(0);
    }

    /** The same node with other children (already bound and typed). */
    public abstract AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException;

    @Override
    public boolean isBound() {
        return true;
    }

    @Override
    public TargetedExpr createTargetedExpr(AsTarget target) throws ExprException {
        return unconditionallyCreateTargetedExpr(target);
    }

    /** This expression producing the field target (a {@link TargetedSimpleExpr} when simple). */
    @Override
    public TargetedExpr unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException {
        // A TargetedExpr is unwrapped first, so retargeting it replaces its target instead of
        // nesting one target inside another. The wrapper chosen depends on whether an aggregate
        // occurs anywhere in the tree.
        AggregateExpr e = this instanceof TargetedExpr ? ((TargetedExpr) this).getExpr() : this;
        return e.containsAggregate() ? new TargetedExpr(getLocation(), e, target)
                : new TargetedSimpleExpr(getLocation(), e, target);
    }

    /** This expression producing the field name. */
    public TargetedExpr createNamedExpr(String name) {
        try {
            return unconditionallyCreateTargetedExpr(new NamedAsTarget(LocatedString.wrap(name, getLocation())));
        } catch (ExprException e) {
            // The checked ExprException is rethrown unchecked, so callers of this method need not
            // handle it.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** This (aggregate-free) expression producing the field name. */
    public TargetedSimpleExpr createNamedSimpleExpr(CharSequence name) {
        // A LocatedString keeps its own location; any other text takes this expression's location.
        LocatedString n = name instanceof LocatedString ? (LocatedString) name
                : LocatedString.wrap(name.toString(), getLocation());
        AggregateExpr e = this instanceof TargetedExpr ? ((TargetedExpr) this).getExpr() : this;
        try {
            return new TargetedSimpleExpr(getLocation(), e, new NamedAsTarget(n));
        } catch (ExprException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** Whether no aggregate function occurs in this expression. */
    public boolean isSimpleExpr() {
        return !containsAggregate();
    }

    /** Whether this may be the argument of an aggregate function (aggregates do not nest). */
    public boolean isValidAggregateArgument() {
        return !containsAggregate();
    }

    /** Visits the tree: visitEnter, then the children (if it says so) or visit for a leaf, then visitLeave. */
    public void accept(BoundExprVisitor v) throws ExprException {
        // For a leaf, visit is called whatever visitEnter returned; for an inner node, a false
        // from visitEnter skips the whole subtree. visitLeave always follows, so enter and leave
        // calls stay paired.
        boolean descend = v.visitEnter(this);
        if (children.isEmpty()) {
            v.visit(this);
        } else if (descend) {
            for (AggregateExpr c : children) {
                c.accept(v);
            }
        }
        v.visitLeave(this);
    }

    /** The name this expression gives a field it is assigned to, or null. */
    public LocatedString getName() {
        return null;
    }

    @Override
    public boolean isExplicitlyNamed() {
        return getName() != null;
    }

    /** The name as text: {@link #getName()} or else the expression text. */
    public String getNameString() {
        LocatedString n = getName();
        // An unnamed node thus uses its own expression text as the field name.
        return n == null ? getStringRep() : n.toString();
    }

    /** The expression as the user would write it. */
    public String getStringRep() {
        // The text is built at most once, unless setStringRep replaces it; setting null makes the
        // next call build it again.
        if (stringRep == null) {
            stringRep = getStringRepImpl();
        }
        return stringRep;
    }

    public void setStringRep(String stringRep) {
        this.stringRep = stringRep;
    }

    protected String getStringRepImpl() {
        // The default text is the simple class name applied to the children's texts.
        return createFunctionStringRep(getClass().getSimpleName(), getChildrenArray());
    }

    /** "name(a, b)" */
    protected static String createFunctionStringRep(String name, AggregateExpr[] args) {
        // For name f and children a and b this gives "f(a, b)"; with no children it gives "f()".
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i].getStringRep());
        }
        return sb.append(')').toString();
    }

    public boolean needsParens() {
        return needsParens;
    }

    public void setNeedsParens(boolean needsParens) {
        this.needsParens = needsParens;
    }

    /** Whether the generated code of this expression (or of a child) needs the module instance. */
    public boolean isModuleInstanceRequired() {
        for (AggregateExpr c : children) {
            if (c.isModuleInstanceRequired()) {
                return true;
            }
        }
        return false;
    }

    /** Whether there is a child i (an optional argument given). */
    public boolean hasChild(int i) {
        // Negative indexes and indexes past the end both give false, never an exception.
        return i >= 0 && i < getChildCount();
    }

    /** The first child (left operand). */
    public AggregateExpr getLeftChild() {
        return getChild(0);
    }

    /** The second child (right operand). */
    public AggregateExpr getRightChild() {
        return getChild(1);
    }

    /** The text of child i, in parentheses when it binds weaker than this position requires. */
    protected String printChild(int i) {
        AggregateExpr c = getChild(i);
        // Parentheses are added when the child is flagged or binds weaker than this position
        // needs. With the defaults (every node at ATOM_PRECEDENCE, every position needing 0.0)
        // none are added. A child of precedence 10 in a position needing 20 prints inside
        // parentheses.
        boolean parens = c.needsParens() || c.getPrecedence() < getPrecedenceRequiredForChild(i);
        return parens ? "(" + c.getStringRep() + ")" : c.getStringRep();
    }

    /** Binding strength of the outermost operator; higher binds tighter. */
    public double getPrecedence() {
        return ATOM_PRECEDENCE;
    }

    /** The least precedence child childNum may have to print without parentheses. */
    public double getPrecedenceRequiredForChild(int childNum) {
        return 0.0;
    }

    @Override
    public String toString() {
        return getStringRep();
    }

    /** Equality of expression trees: same class, type and children. */
    public boolean exprEquals(TypedExpr o) {
        // Trees are equal when their classes match exactly (a subtype does not count), their types
        // are equal or both null, and their children are equal pairwise in order. Locations, names
        // and cached text are not compared here.
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AggregateExpr that = (AggregateExpr) o;
        if (type == null ? that.type != null : !type.equals(that.type)) {
            return false;
        }
        if (that.children.size() != children.size()) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (!children.get(i).exprEquals(that.children.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int exprHashCode() {
        // The hash mixes the class with the children's hashes but not the type, so trees equal
        // under exprEquals hash alike as long as subclasses keep both methods consistent. A leaf's
        // hash is its class's hash.
        int h = getClass().hashCode();
        for (AggregateExpr c : children) {
            h = h * 31 + c.exprHashCode();
        }
        return h;
    }

    /** Whether the value depends only on the inputs (no state, no side effects, no randomness). */
    public boolean isPurelyFunctional() {
        // A leaf without an override is purely functional, since the loop finds no child to say
        // otherwise.
        for (AggregateExpr c : children) {
            if (!c.isPurelyFunctional()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the value can be computed at compile time. */
    public boolean isStaticallyEvaluatable() {
        // An aggregate call is never computed at compile time, whatever its arguments. Other nodes
        // must be purely functional and have only statically evaluatable children, so by default a
        // leaf qualifies.
        if (isAggregateFunction() || !isPurelyFunctional()) {
            return false;
        }
        for (AggregateExpr c : children) {
            if (!c.isStaticallyEvaluatable()) {
                return false;
            }
        }
        return true;
    }

    public boolean isLiteral() {
        return false;
    }

    /** Whether a statically evaluatable node may be replaced by the literal of its value. */
    public boolean allowLiteralsFolding() {
        return true;
    }

    public boolean isAggregateFunction() {
        return false;
    }

    /** Whether this node or a node below it is an aggregate function call. */
    public boolean containsAggregate() {
        // The search stops at the first aggregate found, checking this node before its children.
        if (isAggregateFunction()) {
            return true;
        }
        for (AggregateExpr c : children) {
            if (c.containsAggregate()) {
                return true;
            }
        }
        return false;
    }

    /** The field reference under any wrappers, or null. */
    public TupleFieldRef getInnerFieldReference() {
        return null;
    }

    /** This expression without wrapper nodes. */
    public AggregateExpr getUnwrappedVersion() {
        return this;
    }

    /** Index of the aggregate state this node keeps, -1 for none. */
    public int getStateIndex() {
        return -1;
    }

    /** Every node of the tree (this one included) that is of the class, in pre-order. */
    public <T> List<T> subExprsOfType(Class<T> c) {
        List<T> ret = new ArrayList<T>();
        collect(c, ret);
        return ret;
    }

    /**
     * Adds this node before its children, and the children left to right, which gives pre-order.
     */
    private <T> void collect(Class<T> c, List<T> into) {
        if (c.isInstance(this)) {
            into.add(c.cast(this));
        }
        for (AggregateExpr ch : children) {
            ch.collect(c, into);
        }
    }

    /** Records the constants and named schemas the tree uses. */
    public void markUsed(ExprUsageCollector collector) {
        for (AggregateExpr c : children) {
            c.markUsed(collector);
        }
    }

    /** The field references the value depends on. */
    public Set<TupleFieldRef> getFunctionalInputs() {
        // A fresh set per call; a reference found under several children appears once, because the
        // HashSet merges equal references.
        Set<TupleFieldRef> ret = new HashSet<TupleFieldRef>();
        for (AggregateExpr c : children) {
            ret.addAll(c.getFunctionalInputs());
        }
        return ret;
    }

    /** Field field of this tuple-valued expression. */
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        // The member reference takes this node as its target and the field's name, placed at this
        // node's location.
        return new BoundMemberReference(getLocation(), this, LocatedString.wrap(field.getName(), getLocation()));
    }

    public boolean usesUnmanagedState() {
        for (AggregateExpr c : children) {
            if (c.usesUnmanagedState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * State copying and merging forward to every child; a leaf without overrides generates nothing
     * for them.
     */
    public void copyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever) {
        for (AggregateExpr c : children) {
            c.copyState(genCtxt, obj, retriever);
        }
    }

    public void unCopyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever) {
        for (AggregateExpr c : children) {
            c.unCopyState(genCtxt, obj, retriever);
        }
    }

    public void mergeUnmagedState(GenerationContext genCtxt, Expr state2) {
        for (AggregateExpr c : children) {
            c.mergeUnmagedState(genCtxt, state2);
        }
    }

    /** Whether the aggregate can run out of values when tuples leave the window. */
    public boolean canUnderflow() {
        for (AggregateExpr c : children) {
            if (c.canUnderflow()) {
                return true;
            }
        }
        return false;
    }

    /** Generates the initialization of the aggregate state of this tree. */
    public void init(GenerationContext genCtxt) {
        // Each hook forwards to every child in order, so the generated code handles the children's
        // states left to right; a leaf without overrides generates nothing.
        for (AggregateExpr c : children) {
            c.init(genCtxt);
        }
    }

    /** Generates the update of the aggregate state for a tuple entering the window. */
    public void incr(GenerationContext genCtxt) {
        for (AggregateExpr c : children) {
            c.incr(genCtxt);
        }
    }

    /** Like incr, for a node already known not to be incremented in this pass. */
    public void incrOnce(GenerationContext genCtxt) {
        // By default incrOnce does exactly what incr does.
        incr(genCtxt);
    }

    /** Generates the update of the aggregate state for a tuple leaving the window. */
    public void decr(GenerationContext genCtxt) {
        for (AggregateExpr c : children) {
            c.decr(genCtxt);
        }
    }

    /** Generates the merge of another partial state (given by the retriever) into this one. */
    public void merge(GenerationContext genCtxt, StateRetriever retriever) {
        for (AggregateExpr c : children) {
            c.merge(genCtxt, retriever);
        }
    }

    /** Generates the release of resources held by the aggregate state. */
    public void release(GenerationContext genCtxt) {
        for (AggregateExpr c : children) {
            c.release(genCtxt);
        }
    }

    /** Binds the aggregate state of the tree to the fields of a data class created elsewhere. */
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        // Keys extend the parent's key by child index: key k gives children k_child0 and k_child1,
        // and grandchild k_child0_child0. setupInnerDataClass walks the tree the same way, so both
        // walks name each node's state alike.
        int i = 0;
        for (AggregateExpr c : children) {
            c.setInnerDataClass(dataClass, key + "_child" + i++);
        }
    }

    /** Adds the fields of the aggregate state of the tree to a data class. */
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        int i = 0;
        for (AggregateExpr c : children) {
            c.setupInnerDataClass(dataClass, key + "_child" + i++);
        }
    }

    /** Generates the code computing the value; the value may be reused for equal expressions. */
    public CValue calculate(GenerationContext genCtxt) {
        return calculate(genCtxt, true);
    }

    /**
     * Generates the code computing the value.
     * @param allowCaching whether a value computed before in genCtxt for an equal expression may
     *        be reused
     */
    public CValue calculate(GenerationContext genCtxt, boolean allowCaching) {
        // Caching needs both allowCaching and isCacheable, which is false by default. The first
        // call stores the value in genCtxt, and later calls with the same context get it back, so
        // the code is generated only once.
        if (allowCaching && isCacheable()) {
            CValue cached = genCtxt.getCachedValue(this);
            if (cached != null) {
                return cached;
            }
            CValue v = calculateImpl(genCtxt);
            genCtxt.cacheValue(this, v);
            return v;
        }
        return calculateImpl(genCtxt);
    }

    /** Whether calculated values may be shared between equal expressions. */
    public boolean isCacheable() {
        return false;
    }

    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Nodes without code of their own end here, with a message that names the expression text.
        throw new IllegalStateException(Msg.format("{0} cannot be computed outside an aggregate", getStringRep()));
    }

    /** The value computed at compile time (see {@link #isStaticallyEvaluatable()}). */
    public final Object getCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // Final, so every compile-time evaluation goes through calculateCurrentValue.
        return calculateCurrentValue(env);
    }

    /** The value computed at compile time, in the static runtime environment. */
    public Object getStaticValue() throws ExprException, EvalException {
        return getCurrentValue(RuntimeEnv.DEFAULT_STATIC);
    }

    /**
     * A statically evaluatable node without an interpreter of its own is computed by its generated
     * code, compiled into a class and called; an error it raises at run time is an EvalException.
     * Children that have a value (constants and the like) enter that code as literals.
     */
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        String cannot = Msg.format("Expression {0} cannot be evaluated at compile time", getStringRep());
        // Checked first, so an aggregate or impure tree never reaches code generation.
        if (!isStaticallyEvaluatable()) {
            throw new ExprException(this, cannot);
        }
        List<AggregateExpr> args = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr arg = c;
            // A child whose value can be computed and written as a supported literal is replaced
            // by that literal, which is evaluated through the child's own getCurrentValue. Unless
            // subclasses override it, a deep tree may therefore compile one class for each such
            // child.
            if (!c.isLiteral() && c.isStaticallyEvaluatable()
                    && CValue.SUPPORTED_LITERALS.contains(c.getType().getDataType())) {
                try {
                    // Any failure leaves the child as it was; its code then runs inside the
                    // generated method, where the same error shows up at run time.
                    arg = CValue.literal(c.getLocation(), c.getCurrentValue(env), c.getType());
                } catch (ExprException | EvalException | RuntimeException e) {
                    // computed by the code below
                }
            }
            changed |= arg != c;
            args.add(arg);
        }
        // The node is copied only if some child was replaced, so an unchanged tree keeps its
        // identity.
        AggregateExpr code = changed ? copyWithDifferentChildren(args) : this;
        // The generated class is public, with a public method value that returns Object and may
        // throw any exception.
        TopClassDecl decl = new MainClassDecl(Type.unique("com.melnodor.sb.expr", "StaticValue"), Modifier.PUBLIC);
        MethodDecl value = new MethodDecl("value", Modifier.PUBLIC, Object.class);
        value.addThrows(Exception.class);
        decl.add(value);
        try {
            GenerationContext genCtxt = new GenerationContext(value, decl);
            // Caching is off because this context is new and belongs to this one method.
            genCtxt.add(new Return(getType().toJavaObject(code.calculate(genCtxt, false), genCtxt, EvalException.class)));
            ClassLoader parent = AggregateExpr.class.getClassLoader();
            // The class is compiled and loaded with AggregateExpr's own loader as parent, so
            // classes visible to AggregateExpr are visible to the generated code.
            Class<?> c = new CompilationUnit(decl).compile(parent).getClassLoader(parent).loadClass(decl.getName());
            // The class is instantiated through its no-argument constructor, and value is invoked
            // on the new instance.
            return c.getMethod("value").invoke(c.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            // An EvalException thrown by the generated code is passed on as it is; any other
            // failure inside value is wrapped in an EvalException carrying the cause's text.
            if (e.getCause() instanceof EvalException) {
                throw (EvalException) e.getCause();
            }
            throw new EvalException(e.getCause().toString(), e.getCause());
        } catch (CompilationException | ReflectiveOperationException | RuntimeException e) {
            // Failures to generate, compile, load or instantiate the class are compile-time
            // problems, so they become an ExprException with the cannot message.
            throw new ExprException(this, cannot, e);
        }
    }

    /** This expression with statically evaluatable parts folded to literals. */
    public AggregateExpr simplify() throws ExprException {
        // Children are simplified first, bottom up, so by the time simplifyImpl sees this node
        // every foldable subtree below it is already a literal.
        List<AggregateExpr> simple = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr s = c.simplify();
            changed |= s != c;
            simple.add(s);
        }
        AggregateExpr me = changed ? copyWithDifferentChildren(simple) : this;
        return me.simplifyImpl();
    }

    /** Simplifies this node, its children being simple already. */
    public AggregateExpr simplifyImpl() throws ExprException {
        // Folding needs a non-literal node that permits it, is statically evaluatable and has a
        // data type CValue can write as a literal. For example, an operator node over two literal
        // children becomes a single literal of its value.
        if (!isLiteral() && allowLiteralsFolding() && isStaticallyEvaluatable()
                && CValue.SUPPORTED_LITERALS.contains(getType().getDataType())) {
            try {
                return getStaticCValue();
            } catch (ExprException e) {
                // an error at run time stays one: keep the expression
                return this;
            }
        }
        return this;
    }

    /** The value computed at compile time, as a literal (see {@link #isStaticallyEvaluatable()}). */
    public CValue getStaticCValue() throws ExprException {
        try {
            // An EvalException from the generated code becomes an ExprException, which is what
            // simplifyImpl catches to keep the expression.
            return CValue.literal(getLocation(), getStaticValue(), getType());
        } catch (EvalException e) {
            throw new ExprException(getLocation(), "Exception while evaluating static value", e);
        }
    }

    /**
     * Returns this when nothing changed. Otherwise it copies, turning the checked ExprException
     * into an unchecked IllegalStateException, because the rewrite methods below do not declare
     * it.
     */
    private AggregateExpr copy(List<AggregateExpr> newChildren, boolean changed) {
        if (!changed) {
            return this;
        }
        try {
            return copyWithDifferentChildren(newChildren);
        } catch (ExprException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Replaces references to fields of handle by the given expressions. */
    public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes) throws ExprException {
        // Unlike rewrite, this propagates ExprException from copyWithDifferentChildren. A node
        // comes back as the same object when nothing below it changed, and that is how each parent
        // decides whether to copy.
        List<AggregateExpr> l = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr n = c.substitute(handle, substitutes);
            changed |= n != c;
            l.add(n);
        }
        return changed ? copyWithDifferentChildren(l) : this;
    }

    /** Moves field references from one tuple handle to another, renaming fields by the map. */
    public AggregateExpr rewrite(TupleHandle origTupleHandle, TupleHandle newTupleHandle, Map<String, String> fieldNameMap) {
        List<AggregateExpr> l = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr n = c.rewrite(origTupleHandle, newTupleHandle, fieldNameMap);
            changed |= n != c;
            l.add(n);
        }
        return copy(l, changed);
    }

    /** Replaces references to fields of the handle by fields of newExpr. */
    public AggregateExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
        List<AggregateExpr> l = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr n = c.rewrite(origTupleHandle, newExpr);
            changed |= n != c;
            l.add(n);
        }
        return copy(l, changed);
    }

    /** Replaces references to fields of named streams by the mangled fields of str. */
    public AggregateExpr rewrite(Stream str, Map<TupleHandle, String> ths) throws TypecheckException {
        // This variant may throw TypecheckException from a child, but a copying failure is still
        // unchecked.
        List<AggregateExpr> l = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr n = c.rewrite(str, ths);
            changed |= n != c;
            l.add(n);
        }
        return copy(l, changed);
    }

    /** Binds the children and then this node against the context. */
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        // Children are bound before this node, so bindSingle always sees bound children; the
        // default bindSingle returns the node unchanged.
        List<AggregateExpr> l = new ArrayList<AggregateExpr>(children.size());
        boolean changed = false;
        for (AggregateExpr c : children) {
            AggregateExpr n = c.bind(ctxt);
            changed |= n != c;
            l.add(n);
        }
        AggregateExpr me = changed ? copyWithDifferentChildren(l) : this;
        return me.bindSingle(ctxt);
    }

    /** Binds this node alone; its children are bound already. */
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        return this;
    }
}
