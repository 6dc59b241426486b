/*
 * Connects the code generated for an eval() call site with evaluators that are compiled from text
 * at run time. At generation, the constructor declares a nested abstract evaluator class with
 * eval, map and getInputDCB methods, plus code that builds a Factory. The Factory gets the
 * evaluator class, the argument schema and the optional output schema. At run time,
 * Factory.createEvaluator typechecks the text against the argument schema, compiles a subclass of
 * that class and returns an instance holding the schema and environment. RuntimeExprBase keeps
 * variants per argument schema, and Cache keeps evaluators by text in least-recently-used order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.DataClassMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.ParenthesisedExpr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.DelegateClassLoader;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expressions compiled at run time (by eval() and filtered subscriptions): the evaluators
 * compiled from expression text, the factories that compile them, and the caches that keep
 * them by text.
 * <p>
 * At code generation, an instance declares for one eval() call site the class of its evaluators
 * (an abstract nested class of the generated class that extends the evaluator base class of the
 * result type), the method that evaluates (it takes the arguments as one data class instance), the
 * method that maps arguments of another schema onto an evaluator's, and the factory that makes
 * evaluators of the class from expression text at run time (each a compiled subclass whose eval
 * method is the code generated for the text).
 */
public class RuntimeExpr {

    /**
     * Named with CG.unique, so several eval() sites in one generated class get distinct nested
     * classes.
     */
    private final InnerClassDecl classDecl;
    private final CMethodDecl evalMethod;
    private final CMethodDecl mapMethod;
    /**
     * This is code, not a value: a New expression that builds the Factory when the generated class
     * runs.
     */
    private final Expr factory;

    /**
     * @param topClassDecl the generated class the evaluator class is nested in
     * @param evalBaseClass the evaluator base class of the result type ({@link EvalInterfaces})
     * @param externalClass the class of the result outside generated code
     * @param outSchema the schema of a tuple result, else null
     * @param arguments the schema of the arguments passed to the expression
     */
    public RuntimeExpr(TopClassDecl topClassDecl, Class<?> evalBaseClass, Class<?> externalClass, Schema outSchema,
            Schema arguments) {
        // Static, so compiled subclasses can extend it without an enclosing instance; abstract, so
        // instances come only from those subclasses.
        classDecl = new InnerClassDecl(topClassDecl, CG.unique("EvalExpr"),
                Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT, evalBaseClass);
        evalMethod = MethodFactory.newDecl(externalClass, "eval", Modifier.PUBLIC, arguments, classDecl);
        mapMethod = MethodFactory.newDecl(DataClassBase.class, "map", Modifier.PUBLIC,
                new Type[] { Type.forClass(DataClassBase.class), Type.forClass(Schema.class), Type.forClass(Module.class) },
                CUtil.toCTypes(arguments), classDecl, false);
        // getInputDCB returns a new instance of the eval method's argument data class; the cast
        // requires MethodFactory.newDecl to have returned a DataClassMethodDecl.
        MethodDecl inputDCB = new MethodDecl("getInputDCB", Modifier.PUBLIC, DataClassBase.class);
        inputDCB.add(new Return(new New(((DataClassMethodDecl) evalMethod).getType())));
        classDecl.add(inputDCB);
        // The output schema is embedded as a literal only for a tuple result; otherwise the
        // factory gets null and createEvaluator skips the field comparison.
        factory = new New(Factory.class, classDecl.getType().toClassExpr(), CG.literal(arguments),
                outSchema == null ? CG.Null : CG.literal(outSchema));
    }

    /** The evaluator class: to be added to the generated class. */
    public InnerClassDecl getClassDecl() {
        return classDecl;
    }

    /** Code that makes the factory of evaluators of the class. */
    public Expr getFactory() {
        return factory;
    }

    /** eval(arguments): the value of the expression. */
    public CMethodDecl getEvalMethod() {
        return evalMethod;
    }

    /**
     * map(arguments, out, argumentSchema, module): the arguments mapped onto the evaluator's
     * argument schema, in out.
     */
    public CMethodDecl getMapMethod() {
        return mapMethod;
    }

    /** Compiles expression text into an evaluator. */
    public interface EvaluatorFactory {
        /**
         * @param description what the expression is, for messages
         * @param extra what the particular factory needs besides
         */
        Object createEvaluator(RuntimeEnv env, String expression, String description, ClassLoader loader,
                Object... extra) throws ExprException;
    }

    /**
     * Makes evaluators of one evaluator class: the expression text is parsed and bound with the
     * fields of the argument schema as variables (unqualified or qualified by "input"), must give
     * a value of the class's result type, and is generated into the eval method of a subclass of
     * the evaluator class, which is compiled and loaded beside the given class loader.
     */
    public static class Factory implements EvaluatorFactory {
        private final Class<? extends RuntimeExprBase> evaluatorClass;
        private final Schema arguments;
        /**
         * Null unless the result is a tuple; when set, the parsed expression's tuple fields must
         * match it.
         */
        private final Schema outSchema;

        public Factory(Class<? extends RuntimeExprBase> evaluatorClass, Schema arguments, Schema outSchema) {
            this.evaluatorClass = evaluatorClass;
            this.arguments = arguments;
            this.outSchema = outSchema;
        }

        @Override
        public Object createEvaluator(RuntimeEnv env, String expression, String description, ClassLoader loader,
                Object... extra) throws ExprException {
            // A null env is allowed. Typechecking then runs without an environment, and the
            // evaluator's env stays null, so now() falls back to the wall clock.
            ExprContext ctxt = new ExprContext(env == null ? null : env.getTypecheckEnv());
            TupleHandle handle = new TupleHandle("evaluatorArguments");
            // Each argument field is visible both unqualified and as input.name, and both resolve
            // to the handle that the generated code binds below.
            ctxt.addFieldReferences(handle, arguments, "input");
            CExpr e = ctxt.parse(expression, description);
            Class<?> base = evaluatorClass;
            // Walks up to the class directly below RuntimeExprBase, which is the evaluator base
            // class of the result type; evaluatorClass itself may sit one or more levels below it.
            while (base.getSuperclass() != RuntimeExprBase.class) {
                base = base.getSuperclass();
            }
            boolean ok;
            try {
                // The expression type's evaluator base class must be exactly that class; a
                // RuntimeException from getEvalBaseClass also counts as a mismatch.
                ok = e.getType().getEvalBaseClass() == base;
            } catch (RuntimeException ex) {
                ok = false;
            }
            if (ok && outSchema != null) {
                // For a tuple result the field lists must also agree, so a tuple with a different
                // schema is rejected even though its base class matches.
                ok = ((CTupleType) e.getType()).getSchema().sameFieldsAs(outSchema);
            }
            if (!ok) {
                throw new ExprException(e, Msg.format("{0} has type {1}, which does not match the type {2} expects",
                        expression, e.getType(), description));
            }

            // The generated class gets a unique name in the evaluator class's package and extends
            // that class, so its eval overrides the one declared on base.
            TopClassDecl decl = new MainClassDecl(Type.unique(RuntimeUtil.getPackageName(evaluatorClass), "Evaluator"),
                    Modifier.PUBLIC, evaluatorClass);
            MethodDecl eval = MethodDecl.override(base, "eval");
            decl.add(eval);
            GenerationContext genCtxt = new GenerationContext(eval, decl);
            // With no argument fields there is nothing to unpack, so eval's argument is never
            // read.
            if (arguments.getFieldCount() > 0) {
                // eval's first argument is cast once to the shared data class of the arguments,
                // and each field of the handle is bound to a read of that field by its index.
                DataClassGen dcg = DataClassCache.createSharedDataClass(arguments);
                VarDecl dc = dcg.cast(genCtxt, "dcCast", eval.getArg(0));
                for (Schema.Field f : arguments.getFields()) {
                    genCtxt.defineField(handle, f.getName(), dcg.getValue(dc, f.getIndex()));
                }
            }
            CType type = e.getType();
            // The result is computed once into a local, so the null check and the conversion both
            // use the same value.
            CVarDecl value = new CVarDecl(type, CG.unique("value"), genCtxt, e.calculate(genCtxt));
            // A primitive external type cannot carry null. For an int result, a null value returns
            // nullResult(expression), cast to the boxed class and unboxed with "int" + "Value",
            // which is intValue(); by default nullResult throws instead.
            if (type.getExternalExpressionType().isPrimitive()) {
                // no primitive value stands for null: the evaluator says what the result is then
                Expr nullResult = new ParenthesisedExpr(new This().call("nullResult", CG.literal(expression))
                        .cast(type.getJavaObjectClass()));
                GenerationContext isNull = genCtxt.startIf(value.nullExpr());
                isNull.add(new Return(nullResult.call(type.getExternalExpressionType().getName() + "Value")));
                genCtxt = isNull.endIf();
                genCtxt.add(new Return(type.toExternalExpression(value, genCtxt, EvalException.class)));
            } else {
                // Non-primitive results are converted with toJavaObject and returned directly.
                genCtxt.add(new Return(type.toJavaObject(value, genCtxt, EvalException.class)));
            }

            // the shared data classes of the arguments are in the BinDirManager's loader
            DelegateClassLoader parent = new DelegateClassLoader(loader != null ? loader : evaluatorClass.getClassLoader());
            parent.addLoader(BinDirManager.getManager().getClassLoader());
            RuntimeExprBase ret;
            try {
                CGCompilationResults results = new CompilationUnit(decl).compile(parent);
                // The class is loaded by name from the compilation's loader and created through
                // its no-argument constructor; compile errors and reflection errors both become an
                // ExprException that keeps the cause.
                ret = (RuntimeExprBase) results.getClassLoader(parent).loadClass(decl.getName())
                        .getDeclaredConstructor().newInstance();
            } catch (CompilationException | ReflectiveOperationException ex) {
                throw new ExprException(e, Msg.format("Cannot compile the evaluator of {0} ({1}): {2}", expression,
                        description, ex.getMessage()), ex);
            }
            // These private fields are assigned after construction, so a freshly built instance
            // has no input schema until this point.
            ret.inputSchema = arguments;
            ret.env = env;
            return ret;
        }
    }

    /**
     * The base of compiled evaluators: the schema of the arguments they were compiled for, and
     * the evaluators compiled for other argument schemas (variants).
     */
    public abstract static class RuntimeExprBase implements EvalInterfaces.Eval {

        /** Marks argument schemas equal to an evaluator's own. */
        public static final RuntimeExprBase EXACT_MATCH = new Marker(Schema.EMPTY_SCHEMA);
        /** Marks argument schemas that map onto an evaluator's own. */
        public static final RuntimeExprBase REUSE_ABLE = new Marker(Schema.EMPTY_SCHEMA);

        /**
         * Set either by Factory after compiling or by the protected constructor; map,
         * transformable and getInputSchemaHashString all read it.
         */
        private Schema inputSchema;
        /**
         * A concurrent map, so several threads can look up and add variants without locking; the
         * keys are schema hash strings.
         */
        private final Map<String, RuntimeExprBase> variants = new ConcurrentHashMap<String, RuntimeExprBase>();
        private RuntimeEnv env;

        protected RuntimeExprBase() {
        }

        protected RuntimeExprBase(Schema inputSchema) {
            this.inputSchema = inputSchema;
        }

        /**
         * The result (boxed) of an evaluation that gives null where the result type has no null
         * (int, long, double, bool): by default an error.
         */
        protected Object nullResult(String expression) throws EvalException {
            // A subclass may override this to return a boxed default; the generated eval unboxes
            // whatever is returned.
            throw new EvalException(Msg.format("{0} evaluated to null", expression));
        }

        /**
         * The arguments (of the schema argumentSchema) mapped onto this evaluator's argument
         * schema, in out.
         */
        public DataClassBase map(DataClassBase args, DataClassBase out, Schema argumentSchema, Module module) {
            // Looks up a cached transformer from argumentSchema to this evaluator's schema through
            // the main module's container; when there is none, args comes back unchanged and out
            // is not touched.
            FieldTransformer t = module.getMainModule().getContainer().getCachedFieldTransformer(null, argumentSchema,
                    inputSchema);
            return t == null ? args : t.transform(args, out);
        }

        /** The schema of the arguments this evaluator was compiled for. */
        public Schema getInputSchema() {
            return inputSchema;
        }

        public String getInputSchemaHashString() {
            return inputSchema.getHashString();
        }

        /** The evaluator compiled for arguments of the schema with that hash, or null. */
        public RuntimeExprBase getVariant(String schemaHash) {
            return variants.get(schemaHash);
        }

        public void cacheVariant(String schemaHash, RuntimeExprBase variant) {
            variants.put(schemaHash, variant);
        }

        /** Whether arguments of the schema can be mapped onto this evaluator's arguments. */
        public boolean transformable(Schema argumentSchema) {
            try {
                // Allows both extra and missing fields; a null mapping or a TypecheckException
                // means the schema cannot be mapped.
                return FieldMapUtil.map(Location.NOWHERE, argumentSchema, "arguments", inputSchema, "evaluator arguments",
                        EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET, SchemaUtil.CoercionOptions.SUBSET), null) != null;
            } catch (TypecheckException e) {
                return false;
            }
        }

        public void setEnv(RuntimeEnv env) {
            this.env = env;
        }

        public RuntimeEnv getEnv() {
            return env;
        }

        /** now() in the expression: the server's time service, the wall clock without a server. */
        public Timestamp getTimeServiceTargetTimeAsTimestamp() {
            StreamBaseServer server = env == null ? null : env.getStreamBaseServer();
            TimeServiceInternal time = server == null ? WallClockTimeService.SERVICE : server.getTimeService();
            // The service's target time, in milliseconds, is wrapped as a TIMESTAMP value.
            return Timestamp.msecs(Timestamp.TIMESTAMP, time.getTargetTime());
        }

        /** A new instance of the data class of the arguments. */
        public abstract DataClassBase getInputDCB();
    }

    /**
     * Only a marker's identity matters: it carries the empty schema and cannot create an argument
     * instance.
     */
    private static final class Marker extends RuntimeExprBase {
        Marker(Schema s) {
            super(s);
        }

        @Override
        public DataClassBase getInputDCB() {
            throw new UnsupportedOperationException("marker");
        }
    }

    /**
     * Evaluators by expression text, the least recently used dropped beyond the capacity.
     */
    public static class Cache {
        /** The capacity of a new cache. */
        public static final int DEFAULT_CAPACITY = 100;

        private final Object owner;
        private final String name;
        private int capacity = DEFAULT_CAPACITY;
        /**
         * Access order (the true flag) makes get count as a use, so the eldest entry is always the
         * least recently used. removeEldestEntry drops it after any put that takes the size above
         * capacity; at capacity 100, a 101st text evicts the one used longest ago.
         */
        private final LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > capacity;
            }
        };

        /**
         * @param owner the object (module or generated object) the cache belongs to
         * @param name the name of the cache, for dumps
         */
        public Cache(Object owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        /** The evaluator compiled for the text, or null. */
        public synchronized Object getExpr(String text) {
            return entries.get(text);
        }

        public synchronized void cacheExpr(String text, Object evaluator) {
            // Putting a text that is already cached replaces its evaluator and marks it most
            // recently used.
            entries.put(text, evaluator);
        }

        /** Sets the capacity (at least 1), dropping the least recently used beyond it. */
        public synchronized void setCapacity(int capacity) {
            // Values below 1 become 1, so 0 or -5 both give capacity 1. The loop then removes from
            // the front of the key order, least recently used first, because removeEldestEntry
            // runs only on put.
            this.capacity = Math.max(1, capacity);
            while (entries.size() > this.capacity) {
                entries.remove(entries.keySet().iterator().next());
            }
        }

        public synchronized int getCapacity() {
            return capacity;
        }

        public synchronized int getSize() {
            return entries.size();
        }

        public synchronized void clear() {
            entries.clear();
        }

        @Override
        public synchronized String toString() {
            // Lists the name, then the owner's simple class name, then one key per indented line
            // from least to most recently used; iterating over the keys does not change their
            // order.
            StringBuilder b = new StringBuilder(name);
            if (owner != null) {
                b.append(" of ").append(owner.getClass().getSimpleName());
            }
            for (String k : entries.keySet()) {
                b.append("\n  ").append(k);
            }
            return b.toString();
        }
    }
}
