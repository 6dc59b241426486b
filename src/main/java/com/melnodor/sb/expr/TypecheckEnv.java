/*
 * Holds the outside facts that typechecking consults, centred on a class loader that grows.
 * setSBDConf installs a configuration once and feeds its jars, class folders and resource
 * directories to addFilesToClassPath. That method lazily builds a JarClassLoader over the base
 * loader, and loadClass and the data sources go through it afterwards. getClassLoader returns the
 * base loader until the first addition, so a loader fetched earlier does not see files added
 * later. Data sources are parsed from the configuration on first request and cached per name.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBBundle;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What typechecking may know of the world outside the application: the class loader Java
 * classes named in expressions and operators are loaded with, the server configuration, named
 * schemas, data sources and container parameters, and how now() is computed.
 * <p>
 * An environment made with the plain constructor knows no named schemas, data sources or
 * container parameters, and loads classes with the loader of this class.
 */
public class TypecheckEnv {

    /**
     * Both shared instances come from the plain constructor, so each takes the context class
     * loader of the thread that initializes this class.
     */
    private static final TypecheckEnv BUILTIN = new TypecheckEnv();
    private static final TypecheckEnv STATIC_BUILTIN = new TypecheckEnv();

    /**
     * Fixed at construction; a jar loader, once created, has baseLoader() of it as its parent.
     */
    private final ClassLoader classLoader;
    /**
     * EMPTY_CONF marks that no configuration has been taken yet; setSBDConf compares against it by
     * identity.
     */
    private SBDConf conf = SBDConf.EMPTY_CONF;
    /**
     * Null until setSBDConf builds it from the configuration.
     */
    private OperatorResourceResolver opResolver;
    /**
     * Created by the first addFilesToClassPath call and only extended after that; while it is
     * null, getClassLoader falls back to the base loader.
     */
    private JarClassLoader jarLoader;
    private NowImplementation nowImpl = Now.IMPL_DEFAULT;
    /**
     * Cache of data sources per name, guarded by its own monitor rather than the one used by the
     * synchronized methods.
     */
    private final Map<String, DataSourceInfo> dataSources = new HashMap<String, DataSourceInfo>();

    public TypecheckEnv() {
        // Prefers the context loader of the calling thread; a thread without one falls back to the
        // loader of this class.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        this.classLoader = cl != null ? cl : TypecheckEnv.class.getClassLoader();
    }

    /**
     * An environment that knows the server configuration (see {@link #setSBDConf}).
     * @throws StreamBaseException if a jar the configuration names cannot be opened
     */
    public TypecheckEnv(SBDConf conf) throws StreamBaseException {
        this();
        setSBDConf(conf);
    }

    /**
     * Takes the server configuration, unless this environment has one already: its data sources;
     * its operator-resource-search directories, where operator resources are found; and those
     * directories, with the jars and class folders of its &lt;java-vm&gt; section, on the class
     * path of the classes that the application names (Java operators, functions, JDBC drivers).
     * @throws StreamBaseException if a jar the configuration names cannot be opened
     */
    public synchronized void setSBDConf(SBDConf conf) throws StreamBaseException {
        // A null argument is ignored, and once a configuration is installed, calling again with
        // another one has no effect.
        if (conf == null || this.conf != SBDConf.EMPTY_CONF) {
            return;
        }
        // Set before the class path work below, so if that work fails this configuration stays
        // installed and later calls return early.
        this.conf = conf;
        opResolver = new ConfFileResolver(conf);
        List<File> files = new ArrayList<File>();
        try {
            // the jars and class folders of <java-vm>, as an archive's bundle lists them
            for (String entry : SBBundle.writeTranslatedConf(conf, OutputStream.nullOutputStream())) {
                // Each entry has the configuration's environment variable substitutions expanded
                // before it becomes a File; the translated text itself goes to a discarding
                // stream, and only the returned entries are used.
                files.add(new File(ConfFile.expandEnvironmentVariables(entry, conf.getEnvironmentVariableSubstitutions())));
            }
            // The operator resource search directories go on the class path too, so classes kept
            // there can be loaded.
            files.addAll(opResolver.getOperatorResourceSearchPath());
            addFilesToClassPath(files, JarClassLoader.IsTemp.NOT_TEMPORARY);
        } catch (IOException | UncheckedIOException e) {
            // UncheckedIOException comes from addFilesToClassPath; both kinds are rethrown as
            // StreamBaseException with the message and cause kept.
            throw new StreamBaseException(e.getMessage(), e);
        }
    }

    /** A fresh environment for tests and tools without a server. */
    public static TypecheckEnv createTestTypecheckEnv() {
        return new TypecheckEnv();
    }

    /** The shared environment the builtin functions are typechecked in. */
    public static TypecheckEnv getBuiltinTypecheckEnv() {
        return BUILTIN;
    }

    /** The shared environment for expressions evaluated outside any application. */
    public static TypecheckEnv getStaticBuiltinTypecheckEnv() {
        return STATIC_BUILTIN;
    }

    /** The loader of classes named in the application: that of this environment and the files added. */
    public synchronized ClassLoader getClassLoader() {
        return jarLoader != null ? jarLoader : baseLoader();
    }

    /**
     * Generated code refers to the shared data classes, which live in the bin dir manager's loader
     * (a child of the loader of this class): that loader stands in for the loader of this class.
     */
    private ClassLoader baseLoader() {
        // Compares by identity: only an environment whose loader is exactly this class's loader is
        // redirected to the bin dir manager's loader; a distinct context loader is used as it is.
        return classLoader == TypecheckEnv.class.getClassLoader()
                ? BinDirManager.getManager().getClassLoader() : classLoader;
    }

    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // The second argument true initializes the class, so its static initializers run during
        // this call.
        return Class.forName(className, true, getClassLoader());
    }

    /** Adds the jars and directories to the class path classes are loaded from. */
    public synchronized void addFilesToClassPath(List<File> files, JarClassLoader.IsTemp isTemp) {
        // Built lazily over the base loader on the first addition; later calls extend the same
        // loader.
        if (jarLoader == null) {
            jarLoader = new JarClassLoader(baseLoader(), "typecheck class path");
        }
        try {
            jarLoader.addToClassPath(files, isTemp);
        } catch (IOException e) {
            // Wraps the checked IOException so this method declares no checked exception;
            // setSBDConf turns it back into a StreamBaseException.
            throw new UncheckedIOException(Msg.format("Cannot add {0} to the class path", files), e);
        }
    }

    /** The class of a Java operator. */
    public Class<? extends Operator> loadJavaOperatorClass(String className) throws ClassNotFoundException {
        Class<?> c = loadClass(className);
        // A class that loads but is not an Operator subtype is reported as ClassNotFoundException,
        // so callers handle one exception type.
        if (!Operator.class.isAssignableFrom(c)) {
            throw new ClassNotFoundException(Msg.format("{0} is not an operator class", className));
        }
        return c.asSubclass(Operator.class);
    }

    public SBDConf getSBDConf() {
        return conf;
    }

    /** The named schema of that name: none is known to this environment. */
    public Schema getNamedSchema(String name) {
        // Always null here, so every schema name is unknown to this environment.
        return null;
    }

    /**
     * The data source of that name, from the configuration's global/data-sources section:
     * &lt;data-source name="..."&gt;&lt;uri value="jdbc:..."/&gt;&lt;driver value="..."/&gt;
     * &lt;param name="user" value="..."/&gt;...&lt;/data-source&gt; (the params are the
     * connection properties; optional &lt;batch-size value="n"/&gt; and
     * &lt;batch-timeout-ms value="ms"/&gt; make updates run in batches; type="vertica" on the
     * data-source runs its statements as for Vertica). One instance per name, so
     * its connection pool is shared.
     */
    public DataSourceInfo getDataSource(String name) throws TypecheckException {
        // The whole lookup holds the cache lock, so two threads asking for the same name get one
        // shared instance.
        synchronized (dataSources) {
            DataSourceInfo ds = dataSources.get(name);
            if (ds != null) {
                return ds;
            }
            try {
                // the section belongs under <global>; a top-level one is read as well
                List<ConfTag> sections = new ArrayList<ConfTag>(conf.getAllModuleTags(SBDConf.Global.DATA_SOURCES));
                for (ConfTag global : conf.getAllModuleTags(SBDConf.Global.TAG)) {
                    sections.addAll(global.getAllModuleTags(SBDConf.Global.DATA_SOURCES, Xml.NOT_REQUIRED));
                }
                for (ConfTag sources : sections) {
                    for (ConfTag tag : sources.getAllModuleTags("data-source", Xml.NOT_REQUIRED)) {
                        // A null name matches no entry, so it falls through to the unknown data
                        // source error.
                        if (name == null || !name.equals(tag.attribute(SBDConf.Global.DataSources.DataSource.NAME, Xml.NOT_REQUIRED))) {
                            continue;
                        }
                        Properties props = new Properties();
                        for (ConfTag p : tag.getAllModuleTags(ConfTag.PARAM, Xml.NOT_REQUIRED)) {
                            // Each param becomes a connection property; its name must be non-empty
                            // and its value present, and a repeated name keeps its last value.
                            props.setProperty(p.attribute("name", Xml.NON_EMPTY), p.attribute("value", Xml.REQUIRED));
                        }
                        ConfTag uri = tag.getModuleTag(Xml.NOT_REQUIRED, SBDConf.Global.DataSources.URI);
                        ConfTag driver = tag.getModuleTag(Xml.NOT_REQUIRED, SBDConf.Global.DataSources.DRIVER);
                        // A missing uri element is an error, while a missing driver element passes
                        // a null driver.
                        if (uri == null) {
                            throw new TypecheckException(Msg.format("Data source \"{0}\" has no uri", name));
                        }
                        // The data source receives the class loader current at this moment, so
                        // files added to the class path later are not seen by it.
                        DataSourceInfoImpl dsi = new DataSourceInfoImpl(name, uri.attribute("value", Xml.REQUIRED),
                                driver == null ? null : driver.attribute("value", Xml.NOT_REQUIRED), props, getClassLoader());
                        // Both values default to 0 when the element is absent or blank; the batch
                        // size is cast to int.
                        dsi.setBatch((int) longValue(tag, name, "batch-size"), longValue(tag, name, "batch-timeout-ms"));
                        // The comparison ignores case; any other or missing type leaves Vertica
                        // handling off.
                        dsi.setVertica("vertica".equalsIgnoreCase(
                                tag.attribute(SBDConf.Global.DataSources.DataSource.TYPE, Xml.NOT_REQUIRED)));
                        ds = dsi;
                        // Cached only after the whole entry has parsed, so a failed parse is tried
                        // again on the next request.
                        dataSources.put(name, ds);
                        return ds;
                    }
                }
            } catch (TypecheckException e) {
                // Rethrown unchanged, so errors raised in this block keep their own message
                // instead of being wrapped by the clause below.
                throw e;
            } catch (StreamBaseException e) {
                throw new TypecheckException(e.getMessage(), e);
            }
        }
        // Reached when no section defines the name, which includes a null name.
        throw new TypecheckException(Msg.format("Unknown data source \"{0}\"", name));
    }

    /** The value of the data source's &lt;tag value="n"/&gt; element, 0 when absent. */
    private static long longValue(ConfTag source, String name, String tag) throws StreamBaseException {
        ConfTag t = source.getModuleTag(Xml.NOT_REQUIRED, tag);
        String v = t == null ? null : t.attribute("value", Xml.NOT_REQUIRED);
        try {
            // Surrounding whitespace is trimmed; an absent element or attribute, or a blank value,
            // gives 0. For example, <batch-size value=" 50 "/> gives 50.
            return v == null || v.trim().isEmpty() ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            // For example, batch-size "ten" fails here, naming the data source, the element and
            // the bad value.
            throw new TypecheckException(Msg.format("Data source \"{0}\": {1} \"{2}\" is not a number", name, tag, v));
        }
    }

    /** The parameters of the enclosing container: none. */
    public Map<LocatedString, LocatedString> getContainerParameters() {
        return Collections.emptyMap();
    }

    /** The configuration Java operators read; none without a server. */
    public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
        return null;
    }

    /** Where operator resources are found: the configuration's search directories; none without one. */
    public OperatorResourceResolver getOperatorResourceResolver() {
        return opResolver;
    }

    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    public void setNowImpl(NowImplementation nowImpl) {
        // Replaces Now.IMPL_DEFAULT for every later getNowImpl call on this environment.
        this.nowImpl = nowImpl;
    }

    /** The aggregate functions. */
    public COpTable<String> getStandardAggregates() {
        // Returns the table from CStandardAggregates on every call, whatever the configuration of
        // this environment.
        return CStandardAggregates.get();
    }
}
