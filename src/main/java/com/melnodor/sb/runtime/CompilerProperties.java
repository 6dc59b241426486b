/*
 * Reads every compiler and runtime tuning property once, grouping them into per-section nested
 * objects. Each object's final fields are filled by field initialisers that call the typed readers
 * on the enclosing instance. Every reader goes through read, which records each non-null value in
 * the snapshot map, so snapShotProperty later reports what the build saw. getInstance creates the
 * single instance lazily and never rebuilds it. Later property changes therefore reach only
 * getPropertyValue, snapShotProperty for keys not yet recorded, and System's queue settings, which
 * read configuration and properties on every call.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.SBDConf.ParallelRegionQueues.Param.Name;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tuning properties of the compiler and runtime, read once from the system properties (and the
 * artificial environment of {@link Util#setProperty}) named <code>streambase.&lt;section&gt;.&lt;name&gt;</code>.
 * The instance is a snapshot: every property value it read is remembered, and
 * {@link #snapShotProperty(String)} answers from that record.
 */
public class CompilerProperties {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to threads that skip the lock.
     */
    private static volatile CompilerProperties instance;

    /** Every property read while building the snapshot, with the value it had (null if unset). */
    private final Map<String, String> snapshot = new ConcurrentHashMap<String, String>();

    public final Appgen APPGEN;
    public final Benchmark BENCHMARK;
    public final Cache CACHE;
    public final Codegen CODEGEN;
    public final DecisionTable DECISION_TABLE;
    public final HttpServer HTTP_SERVER;
    public final Misc MISC;
    public final OperatorProps OPERATOR;
    public final Sbd SBD;
    /**
     * Within this class the simple name System means the nested class declared below, so
     * java.lang.System has to be written out in full.
     */
    public final System SYSTEM;
    public final TableReplication TABLEREPLICATION;
    public final TibcoAMS TIBCO_AMS;

    /**
     * Field initialisers run before this body, so the snapshot map already exists when the nested
     * objects record into it; each section reads its properties the moment it is constructed.
     */
    private CompilerProperties() {
        APPGEN = new Appgen();
        BENCHMARK = new Benchmark();
        CACHE = new Cache();
        CODEGEN = new Codegen();
        DECISION_TABLE = new DecisionTable();
        HTTP_SERVER = new HttpServer();
        MISC = new Misc();
        OPERATOR = new OperatorProps();
        SBD = new Sbd();
        SYSTEM = new System();
        TABLEREPLICATION = new TableReplication();
        TIBCO_AMS = new TibcoAMS();
    }

    /**
     * @return the process-wide snapshot, built on first use
     */
    public static CompilerProperties getInstance() {
        // Double-checked locking: the volatile read avoids synchronising once the instance exists,
        // and the second check inside the lock stops two racing first callers from each building
        // one.
        CompilerProperties p = instance;
        if (p == null) {
            synchronized (CompilerProperties.class) {
                if (instance == null) {
                    instance = new CompilerProperties();
                }
                p = instance;
            }
        }
        return p;
    }

    /**
     * @return the value the named property had when the snapshot read it; a property the snapshot
     *     never read is read now and remembered. Null if unset.
     */
    public static String snapShotProperty(String name) {
        CompilerProperties p = getInstance();
        // Only non-null values are recorded, since ConcurrentHashMap rejects null. A property that
        // stays unset is therefore looked up again on every call and is remembered only once it
        // has a value.
        if (!p.snapshot.containsKey(name)) {
            String v = Util.getSystemProperty(name);
            if (v != null) {
                p.snapshot.put(name, v);
            }
            return v;
        }
        // A recorded value wins even if the property has changed since; keys are stored as given,
        // so the full dotted name is expected.
        return p.snapshot.get(name);
    }

    /**
     * @return the current value of the named property, null if unset
     */
    public static String getPropertyValue(String name) {
        // Bypasses the snapshot entirely and records nothing.
        return Util.getSystemProperty(name);
    }

    private String read(String key) {
        String v = Util.getSystemProperty(key);
        // Recording happens here for every typed reader, so any value used by a section field can
        // be reported by snapShotProperty.
        if (v != null) {
            snapshot.put(key, v);
        }
        return v;
    }

    String str(String key, String dflt) {
        String v = read(key);
        // A value Util.isEmpty treats as empty yields the default as given, while any other value
        // is trimmed; a null default therefore leaves the field null when unset.
        return Util.isEmpty(v) ? dflt : v.trim();
    }

    boolean bool(String key, boolean dflt) {
        String v = read(key);
        // Any set value is judged by Util.isTrue after trimming, so a value it does not accept
        // becomes false rather than the default.
        return Util.isEmpty(v) ? dflt : Util.isTrue(v.trim());
    }

    int integer(String key, int dflt) {
        String v = read(key);
        if (Util.isEmpty(v)) {
            return dflt;
        }
        try {
            // A malformed value such as "12k" logs a warning and falls back to the default instead
            // of failing the build of the snapshot.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            Msg.warn("Property {0} is not an integer: {1}", key, v);
            return dflt;
        }
    }

    long lng(String key, long dflt) {
        String v = read(key);
        if (Util.isEmpty(v)) {
            return dflt;
        }
        // Same rules as integer, for values beyond the int range.
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            Msg.warn("Property {0} is not an integer: {1}", key, v);
            return dflt;
        }
    }

    /**
     * Reads a map "name=int,name=int"; entries that do not parse are skipped with a warning.
     */
    Map<String, Integer> intMap(String key) {
        String v = read(key);
        if (Util.isEmpty(v)) {
            return Collections.emptyMap();
        }
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        // For "a=3, b ,,c=x" this yields {a=3, b=2}: blanks are skipped, an entry without '=' gets
        // the value 2, and c is dropped with a warning.
        for (String entry : v.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            try {
                if (eq < 0) {
                    m.put(entry, 2);
                } else {
                    // A later duplicate name overwrites the earlier value but keeps the first
                    // entry's position in the LinkedHashMap.
                    m.put(entry.substring(0, eq).trim(), Integer.parseInt(entry.substring(eq + 1).trim()));
                }
            } catch (NumberFormatException e) {
                Msg.warn("Property {0}: ignoring entry {1}", key, entry);
            }
        }
        // Both the unset result and a parsed one are unmodifiable, so callers cannot alter the
        // shared section fields.
        return Collections.unmodifiableMap(m);
    }

    /** Application generation. */
    public class Appgen {
        /**
         * Each field is read once, in declaration order, when getInstance first builds the
         * snapshot.
         */
        public final boolean ALLOW_ALL_FUNCTION_INPUT = bool("streambase.appgen.allow-all-function-input", false);
        public final boolean ALLOW_RECURSION_AS_PURE = bool("streambase.appgen.allow-recursion-as-pure", false);
        public final boolean APPDEBUG = bool("streambase.appgen.appdebug", false);
        public final boolean ASYNC_TIMEOUT = bool("streambase.appgen.async-timeout", false);
        public final boolean DATACLASS_TOSTRING = bool("streambase.appgen.dataclass-tostring", true);
        public final boolean DEBUG = bool("streambase.appgen.debug", false);
        public final int ERROR_SCHEMA_VERSION = integer("streambase.appgen.error-schema-version", 2);
        public final boolean MANGLE_LEGIBLY = bool("streambase.codegen.mangle-legibly", false);
        public final boolean NO_ROW_MODIFY_COUNT = bool("streambase.appgen.no-row-modify-count", false);
        public final boolean PRINT_METHOD_NAMES = bool("streambase.appgen.print-method-names", false);
        public final boolean SHOW_FUNCTION_REGISTRATION = bool("streambase.appgen.show-function-registration", false);
        public final boolean STATS_ENABLED = bool("streambase.appgen.stats-enabled", true);
        public final int TABLE_SMALL_ITEM_THRESHOLD = integer("streambase.appgen.table-small-item-threshold", 16);
        public final boolean TRACE_TUPLES = bool("streambase.appgen.trace-tuples", false);
        public final boolean UNION_PROTECT_ALL_LOOPS = bool("streambase.appgen.union-protect-all-loops", false);
    }

    /** Test and benchmark switches. */
    public class Benchmark {
        public final boolean ENABLE_ASSERTIONS = bool("streambase.benchmark.enable-assertions", false);
    }

    /** Object caches and pools. */
    public class Cache {
        /**
         * All three cache switches default to on, so pooling is active unless a property turns it
         * off.
         */
        public final boolean ALLOW_CONTAINER_WIDE_CACHE = bool("streambase.cache.allow-container-wide-cache", true);
        public final boolean BSORT_POOL_ROWS = bool("streambase.cache.bsort-pool-rows", true);
        public final boolean STREAM_QUEUE_POOL_TUPLES = bool("streambase.cache.stream-queue-pool-tuples", true);
    }

    /** Java code generation and compilation. */
    public class Codegen {
        public final boolean ALLOW_REFACTORING = bool("streambase.codegen.allow-refactoring", true);
        /**
         * Through str, a default of "" keeps a field like this non-null when unset, whereas null
         * defaults such as BIN_DIR and SRC_DIR leave theirs null.
         */
        public final String ARTIFACT_CACHE = str("streambase.codegen.artifact-cache", "");
        public final String BIN_DIR = str("streambase.codegen.bindir", null);
        /**
         * Both maps follow intMap's "name=int" format and are empty, not null, when unset.
         */
        public final Map<String, Integer> BROKEN_METHOD_NAMES = intMap("streambase.codegen.broken-method-names");
        public final Map<String, Integer> BROKEN_METHOD_WILDCARDS = intMap("streambase.codegen.broken-method-wildcards");
        public final boolean COMMENT_STATEMENTS = bool("streambase.codegen.comment-statements", false);
        /**
         * The depth and the ignore pattern are read whether or not COMMENT_STATEMENTS is on.
         */
        public final int COMMENT_STATEMENTS_DEPTH = integer("streambase.codegen.comment-statements-depth", 3);
        /** Source files whose statements are not commented; the default matches nothing. */
        public final String COMMENT_STATEMENTS_IGNORE_PATTERN = str("streambase.codegen.comment-statements-ignore-pattern", "(?!)");
        public final String COMPILE_DEBUG_FLAG = str("streambase.codegen.compile-debug", "");
        public final boolean DATA_CLASS_METHOD_ALLOW_PASSTHROUGH = bool("streambase.codegen.dataclass-method-allow-passthrough", true);
        public final boolean DATA_CLASS_METHOD_SHARE_ASSIGNALL = bool("streambase.codegen.dataclass-method-share-assignall", true);
        public final boolean DIGEST_TYPE_NAMES = bool("streambase.codegen.digest-type-names", true);
        public final int STATEMENTS_LIMIT = integer("streambase.codegen.statements-limit", 500);
        /**
         * Relies on declaration order: STATEMENTS_LIMIT is already set when this initialiser runs,
         * so the effective limit defaults to whatever the plain limit resolved to, which is 500
         * when both are unset.
         */
        public final int EFFECTIVE_STATEMENTS_LIMIT = integer("streambase.codegen.effective-statements-limit", STATEMENTS_LIMIT);
        /**
         * Parsed once here, so an unrecognised text becomes bytecode without any warning.
         */
        public final GenerationMethod GENERATION_METHOD = GenerationMethod.forName(str("streambase.codegen.generate-bytecodes", null));
        public final String GENNED_CODE_ON_ERROR_DIR = str("streambase.codegen.genned-code-on-error-dir", Util.TEMP_DIR);
        public final boolean GEN_NOOP_TRANSFORMER = bool("streambase.codegen.gen-noop-transformer", false);
        public final boolean IGNORE_UNBOUND_CAPTURE_IN_RUNTIME = bool("streambase.codegen.ignore-unbound-capture-in-runtime", false);
        public final int MAX_CLASS_NESTING = integer("streambase.codegen.max-class-nesting", 3);
        public final int MAX_STATE_SIZE = integer("streambase.codegen.max-state-size", 1000000);
        public final boolean SAVE_GENNED_CODE_ON_ERROR = bool("streambase.codegen.save-genned-code-on-error", false);
        public final String SRC_DIR = str("streambase.codegen.srcdir", null);
        public final boolean UNIQUE_DIR = bool("streambase.codegen.unique-dir", true);
        public final boolean USE_FIELD_ACCESSORS = bool("streambase.codegen.use-field-accessors", false);

        /** How generated Java source becomes classes. */
        public enum GenerationMethod {
            /** compiled in memory by Janino */
            bytecode,
            /** written out and compiled with javac */
            javac;

            /**
             * @return the method named (case-insensitively) by value; bytecode when unset or unknown
             */
            static GenerationMethod forName(String value) {
                // Only the names decide: "javac" in any case selects javac, and every other value,
                // whether unset, true, false or unknown, ends at bytecode.
                if (!Util.isEmpty(value)) {
                    for (GenerationMethod m : values()) {
                        if (m.name().equalsIgnoreCase(value.trim())) {
                            return m;
                        }
                    }
                    // "true"/"false" are the older spellings of the switch.
                    if (Util.isTrue(value.trim())) {
                        return bytecode;
                    }
                }
                return bytecode;
            }
        }
    }

    /** The embedded HTTP/TCP server. */
    public class HttpServer {
        /**
         * The long-valued fields go through lng, so values past the int range are kept.
         */
        public final long MAIN_SELECTOR_TIMEOUT = lng("streambase.http-server.main-selector-timeout", 1000);
        public final int SELECTOR_CACHE_SIZE = integer("streambase.http-server.selector-cache-size", 16);
        public final int SERVER_SOCKET_BACKLOG = integer("streambase.http-server.server-socket-backlog", 50);
        public final long WRITE_SELECT_TIMEOUT = lng("streambase.http-server.write-select-timeout", 1000);
    }

    /** Everything else. */
    public class Misc {
        /** "sequential", "hash" or anything else for no tuple ids on query rows. */
        public final String TUPLEID = str("streambase.misc.tupleid", "sequential");
        /** Whether tables load their initial data at startup; read by generated code. */
        public final boolean LOAD_INITIAL_DATA = bool("streambase.misc.load-initial-data", true);
    }

    /** Java operators. */
    public class OperatorProps {
        /**
         * Only USE_GENERATED_TUPLES defaults to on in this section.
         */
        public final boolean ITERATE_OP_TARGETLIST_UPGRADE_STRICT = bool("streambase.operator.iterate-op-targetlist-upgrade-strict", false);
        public final boolean NOTE_INEFFICIENT_TUPLES = bool("streambase.operator.note-inefficient-tuples", false);
        public final boolean USE_GENERATED_TUPLES = bool("streambase.operator.use-generated-tuples", true);
    }

    /** The server process. */
    public class Sbd {
        /**
         * STREAMBASE_DATADIR defaults to null, while the two switches default to on.
         */
        public final boolean DELETE_TEMP_DIR = bool("streambase.sbd.delete-temp-dir", true);
        public final String STREAMBASE_DATADIR = str("streambase.sbd.datadir", null);
        public final boolean USE_PREBUILT_SYSTEM_APP_FILE = bool("streambase.sbd.use-prebuilt-system-app-file", true);

        /** How a configuration file is checked against its XML schema. */
        public enum ConfFileValidation {
            /** not checked */
            NONE,
            /** problems are logged */
            WARN,
            /** problems are errors */
            ERROR
        }
    }

    /** Threads, locks and the queues between parallel regions. */
    public class System {
        /**
         * These fields are fixed at snapshot time, but the queue methods below read configuration
         * and properties again on every call.
         */
        public final boolean ENABLE_GC_TIME_MONITORING = bool("streambase.system.enable-gc-time-monitoring", true);
        public final boolean PARALLEL_CONTAINER_STARTUP = bool("streambase.system.parallel-container-startup", false);
        public final boolean SYNCTHREAD_DEBUG = bool("streambase.system.syncthread-debug", false);
        public final long SYNCTHREAD_JOIN_TIMEOUT = lng("streambase.system.syncthread-join-timeout", 10000);
        public final boolean SYNCTHREAD_MODULE_LOCK_PER_TASK = bool("streambase.system.syncthread-module-lock-per-task", false);
        /** Module paths (prefixes, comma separated) whose module locks are fair; "*" for all. */
        private final String FAIR_LOCKING_PATHS = str("streambase.system.fair-locking-paths", "");

        /**
         * Each queue property name is this prefix plus the setting's name, for example QUEUE +
         * "wait-strategy".
         */
        private static final String QUEUE = "streambase.system.parallel-region-queue-";

        /** The wait strategies of the ring buffers between parallel regions. */
        public enum QueueWaitStrategy {
            /**
             * Matched from text by upper-casing and turning '-' into '_', so "busy-spin" selects
             * BUSY_SPIN.
             */
            BLOCKING, BUSY_SPIN, SLEEPING, YIELDING
        }

        /**
         * @return whether the lock of the module at path is fair
         */
        public boolean useFairLockingForPath(Path path) {
            // An empty setting turns fair locking off for every module.
            if (Util.isEmpty(FAIR_LOCKING_PATHS)) {
                return false;
            }
            // A null path compares as "", which only the "*" entry matches, since empty prefix
            // entries are skipped.
            String p = path == null ? "" : path.toString();
            for (String prefix : FAIR_LOCKING_PATHS.split(",")) {
                prefix = prefix.trim();
                // A plain string prefix test: with "a.b" listed, a path whose text starts with
                // "a.bc" matches too.
                if (prefix.equals("*") || (!prefix.isEmpty() && p.startsWith(prefix))) {
                    return true;
                }
            }
            return false;
        }

        /*
         * Each queue setting is taken from the module's own (generated) value when it has one, else
         * from the parameter of the configuration's parallel-region-queues section, else from the
         * property, else the default. The configuration file argument is the runtime's configuration.
         */

        /**
         * @return the named parameter of the configuration's queue section, else the property; null if neither
         */
        private String setting(Object confFile, String confName, String property) {
            // Any confFile that is not a ConfFile, null included, is ignored and the property
            // decides.
            if (confFile instanceof ConfFile) {
                try {
                    String v = ((ConfFile) confFile).getParameter(null,
                        SBDConf.ParallelRegionQueues.TAG, confName);
                    // An empty configuration value does not count, so the property is consulted
                    // instead.
                    if (!Util.isEmpty(v)) {
                        return v.trim();
                    }
                } catch (StreamBaseException e) {
                    // A failing configuration lookup is only warned about; the property is then
                    // used as if the parameter were absent.
                    Msg.warn("Parallel region queue parameter {0}: {1}", confName, e.getMessage());
                }
            }
            // Goes through str, so the property value is trimmed and recorded in the snapshot.
            return str(property, null);
        }

        private long number(Object confFile, String confName, String property, long dflt) {
            String v = setting(confFile, confName, property);
            try {
                // Unset yields the default; a malformed value warns and also yields the default.
                return v == null ? dflt : Long.parseLong(v);
            } catch (NumberFormatException e) {
                Msg.warn("Parallel region queue parameter {0} is not an integer: {1}", confName, v);
                return dflt;
            }
        }

        public com.melnodor.sb.client.internal.StorageMethod getParallelRegionQueueStorageMethod(
                Object confFile, com.melnodor.sb.client.internal.StorageMethod declared) {
            // A module's own storage method wins unless it is null or NONE, and it is mapped
            // through getNonDeprecated first.
            if (declared != null && declared != com.melnodor.sb.client.internal.StorageMethod.NONE) {
                return declared.getNonDeprecated();
            }
            String v = setting(confFile, Name.DEFAULT_STORAGE_METHOD, QUEUE + "storage-method");
            if (v != null) {
                for (com.melnodor.sb.client.internal.StorageMethod m : com.melnodor.sb.client.internal.StorageMethod.values()) {
                    // Matched case-insensitively against the enum names; an unmatched value is
                    // warned about and, like an unset one, gives HEAP.
                    if (m.name().equalsIgnoreCase(v)) {
                        return m;
                    }
                }
                Msg.warn("Unknown parallel region queue storage method: {0}", v);
            }
            return com.melnodor.sb.client.internal.StorageMethod.HEAP;
        }

        public boolean getParallelRegionQueueDrainBeforeShutdown(Object confFile) {
            String v = setting(confFile, Name.DRAIN_BEFORE_SHUTDOWN, QUEUE + "drain-before-shutdown");
            // Drains by default: only a set value that Util.isTrue rejects turns draining off.
            return v == null || Util.isTrue(v);
        }

        public int getParallelRegionQueueExpansionDelayMilliseconds(Object confFile) {
            // Defaults are 10 for the expansion delay, 1000 for the report threshold and 50 for
            // the heap percentage; only the threshold keeps its long type, while the others are
            // narrowed to int.
            return (int) number(confFile, Name.EXPANSION_DELAY_MS, QUEUE + "expansion-delay-milliseconds", 10);
        }

        public long getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(Object confFile) {
            return number(confFile, Name.EXPANSION_DELAY_REPORT_THRESHOLD_MS, QUEUE + "expansion-delay-report-threshold-milliseconds", 1000);
        }

        public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(Object confFile) {
            return (int) number(confFile, Name.PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT, QUEUE + "per-queue-heap-memory-threshold-percent", 50);
        }

        public QueueWaitStrategy getParallelRegionQueueWaitStrategy(Object confFile, Path path, String declared) {
            // A declared strategy bypasses configuration and properties; an unset or unknown one
            // ends at BLOCKING, and an unknown one is warned about with the path.
            String v = Util.isEmpty(declared) ? setting(confFile, Name.DEFAULT_WAIT_STRATEGY, QUEUE + "wait-strategy") : declared;
            if (!Util.isEmpty(v)) {
                try {
                    return QueueWaitStrategy.valueOf(v.trim().toUpperCase().replace('-', '_'));
                } catch (IllegalArgumentException e) {
                    Msg.warn("{0}: unknown parallel region queue wait strategy: {1}", path, v);
                }
            }
            return QueueWaitStrategy.BLOCKING;
        }

        public int getParallelRegionQueueMaxProcessingBatchSize(Object confFile, Path path, int declared) {
            // A declared value of zero or less counts as not declared, so with nothing set this
            // gives 1024.
            return declared > 0 ? declared : (int) number(confFile, Name.DEFAULT_MAX_PROCESSING_BATCH_SIZE, QUEUE + "max-processing-batch-size", 1024);
        }

        public int getParallelRegionQueueMaxOutstandingTuples(Object confFile, Path path, int declared) {
            // The default is 1024 * 1024 = 1048576 tuples when neither the module, the
            // configuration nor a property sets it.
            return declared > 0 ? declared : (int) number(confFile, Name.DEFAULT_MAX_OUTSTANDING_TUPLES, QUEUE + "max-outstanding-tuples", 1024 * 1024);
        }

        public String getParallelRegionQueueDataDistributionPolicy(Object confFile, Path path, String declared) {
            // Unlike the numeric settings there is no default, so this returns null when nothing
            // sets a policy.
            return !Util.isEmpty(declared) ? declared : setting(confFile, Name.DEFAULT_DATA_DISTRIBUTION_POLICY, QUEUE + "data-distribution-policy");
        }

        public int getParallelRegionQueueMaxBufferSize(Object confFile, Path path, int declared) {
            // Defaults are 65536 (64 * 1024) for the maximum and 1024 for the initial buffer size;
            // the two are not checked against each other here.
            return declared > 0 ? declared : (int) number(confFile, Name.DEFAULT_MAX_BUFFER_SIZE, QUEUE + "max-buffer-size", 64 * 1024);
        }

        public int getParallelRegionQueueInitialBufferSize(Object confFile, Path path, int declared) {
            return declared > 0 ? declared : (int) number(confFile, Name.DEFAULT_INITIAL_BUFFER_SIZE, QUEUE + "initial-buffer-size", 1024);
        }
    }

    /** The module that replicates tables between nodes. */
    public class TableReplication {
        /**
         * These values stay text even where they look numeric, such as BATCH_SIZE and
         * CHECK_INTERVAL, so a malformed one is not reported here.
         */
        public final String APP = str("streambase.tablereplication.app", "TABLEREPLICATION.APP");
        public final String APP_DIR = str("streambase.tablereplication.app-dir", null);
        public final String APP_JAR_DIR = str("streambase.tablereplication.app-jar-dir", "");
        public final String BATCH_SIZE = str("streambase.tablereplication.batch-size", "100");
        public final String CHECK_INTERVAL = str("streambase.tablereplication.check-interval", "5");
        public final String DELTA_STREAM = str("streambase.tablereplication.delta-stream", "DeltaStream");
        public final String TABLE_INTERFACE = str("streambase.tablereplication.table-interface", "ReplicatedTableInterface");
        public final String TABLE_NAME = str("streambase.tablereplication.table-name", "ReplicatedTable");
        public final String TABLE_SCHEMA = str("streambase.tablereplication.table-schema", "ReplicatedTableSchema");
    }

    /** The design-time modules of the AMS integration. */
    public class TibcoAMS {
        /**
         * Each field is a trimmed text setting; only the file location defaults to null, while the
         * other two default to fixed text or "".
         */
        public final String TIBCO_AMS_APP = str("streambase.tibco-ams.app", "AMS.sbapp");
        public final String TIBCO_AMS_APP_FILE_LOCATION = str("streambase.tibco-ams.app-file-location", null);
        public final String TIBCO_AMS_APP_JAR_LOCATION = str("streambase.tibco-ams.app-jar-location", "");
    }

    /** The module a decision table operator expands into, found as the AMS module is. */
    public class DecisionTable {
        /**
         * Same three-part pattern as the section above, with its own property names.
         */
        public final String DECISION_TABLE_APP = str("streambase.decision-table.app", "DecisionTable.sbapp");
        public final String DECISION_TABLE_APP_FILE_LOCATION = str("streambase.decision-table.app-file-location", null);
        public final String DECISION_TABLE_APP_JAR_LOCATION = str("streambase.decision-table.app-jar-location", "");
    }
}
