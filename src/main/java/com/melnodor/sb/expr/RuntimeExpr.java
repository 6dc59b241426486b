package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expressions compiled at run time (by eval() and filtered subscriptions): the evaluators
 * compiled from expression text, the factories that compile them, and the caches that keep
 * them by text.
 */
public class RuntimeExpr {

    private RuntimeExpr() {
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
     * The base of compiled evaluators: the schema of the arguments they were compiled for, and
     * the evaluators compiled for other argument schemas (variants).
     */
    public abstract static class RuntimeExprBase implements EvalInterfaces.Eval {

        /** Marks argument schemas equal to an evaluator's own. */
        public static final RuntimeExprBase EXACT_MATCH = new Marker(Schema.EMPTY_SCHEMA);
        /** Marks argument schemas that map onto an evaluator's own. */
        public static final RuntimeExprBase REUSE_ABLE = new Marker(Schema.EMPTY_SCHEMA);

        private final Schema inputSchema;
        private final Map<String, RuntimeExprBase> variants = new ConcurrentHashMap<String, RuntimeExprBase>();
        private RuntimeEnv env;

        protected RuntimeExprBase(Schema inputSchema) {
            this.inputSchema = inputSchema;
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

        /** A new instance of the data class of the arguments. */
        public abstract DataClassBase getInputDCB();
    }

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
            entries.put(text, evaluator);
        }

        /** Sets the capacity (at least 1), dropping the least recently used beyond it. */
        public synchronized void setCapacity(int capacity) {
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
