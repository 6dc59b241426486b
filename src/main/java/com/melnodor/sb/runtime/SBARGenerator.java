/*
 * Builds an SBAR archive from a StreamBase application or deploy file, and also runs as the
 * sbargen command line tool. Application text is parsed into an App, while deploy text becomes
 * container descriptors that are generated one by one. The AppGenResults then gather manifest
 * entries, hashes of the environment variables, module sources, operator resources, required
 * resources and the translated configuration. They are then compiled and returned as an SBAR built
 * by createSBAR or written to a jar file. The bundleOptions bitmask set at construction decides
 * which extras are added and whether classes are compiled. Ignores and required resources must be
 * added before create, which reads them and then clears the shared parse context.
 */
package com.melnodor.sb.runtime;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.SBBundle;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Warning;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public interface for SBAR creation, also usable as the sbargen command line tool.
 *
 */


public class SBARGenerator {

    /**
     * Internal name of the translated deploy file stored in the SBAR.
     */
    private final static String SBAR_DEPLOY_LOCATION = "deploy.sbdeploy";

    /**
     * Files excluded by default when checking whether an SBAR needs to be rebuilt. Replaced by the patterns
     * passed on the command line, if any.
     */
    private final static Pattern[] DEFAULT_EXCLUDE_PATTERNS = {
        Pattern.compile(".*[.]log$"),
        Pattern.compile(".*[.]bak$"),
        Pattern.compile(".*~$"),
        Pattern.compile("^#.*#$")};


    /** The name of the translated configuration file in the bundle */
    public static final String BUNDLE_SBCONF_NAME = "bundle.sbconf";

    
    /** The section for resolved operator resources.
    See also {@link BUNDLE_RESOURCE_SECTION}
     */
    public static final String BUNDLE_OPERATOR_RESOURCE_SECTION = "resources";

    /**
     * The section for java resources: the jars and class folder contents named in the configuration.
     * See also {@link BUNDLE_OPERATOR_RESOURCE_SECTION}.
     */
    public static final String BUNDLE_RESOURCE_SECTION = "java-resources";

    /** The configuration file section for resolved modules */
    public static final String BUNDLE_MODULE_SECTION = "modules";

    /** The configuration file section for resolved compiled containers */
    public static final String BUNDLE_COMPILED_CONTAINER_SECTION = "container-jars";

    /** The file extension indicating an SBAR */
    public static final String SBAR_EXTENSION = ".sbar";

    /**
     * Indicates that the SBAR compilation should include the compiled java sources and not just the
     * StreamBase applications.
     */
    public static final int INCLUDE_COMPILED_CLASSES = 1;

    /**
     * Indicates that the SBAR compilation should include the StreamBase application module source code (as
     * well as any other module included during expansion).
     */
    public static final int INCLUDE_STREAMBASE_SOURCE = 2;

    /**
     * Indicates that the SBAR compilation should include the operator resources.
     */
    public static final int INCLUDE_RESOURCES = 4;

    /**
     * Indicates that the SBAR compilation should include the jars and class folders named in the
     * configuration.
     */
    public static final int INCLUDE_CONF = 8;

    /**
     * Indicates that the SBAR compilation should bundled. That is, it should contain all input artifacts,
     * resources and environment information.
     */
    public static final int BUNDLE = INCLUDE_STREAMBASE_SOURCE | INCLUDE_RESOURCES | INCLUDE_CONF;

    /**
     * Only addToCache logs through this: a cache write that fails is reported here and otherwise
     * ignored.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(SBARGenerator.class);

    /**
     * Supplies the typecheck environment, its class loader and operator resources, the
     * configuration file and the archive cache settings used during generation and compilation.
     */
    private final RuntimeEnv env;
    /**
     * Holds the module resolver and the configuration used while parsing. The full create sets it
     * to null after generation, so an instance serves a single create, and typecheck must run
     * before that call.
     */
    private AppParseContext appParseContext;
    /**
     * When true, parse, generate, compile and jar timings are printed as notices; nothing else
     * changes.
     */
    private boolean profile = false;
    /**
     * Parameter sets given to each ModuleParseContext that create and typecheck build, one scoped
     * to the container and one to the module.
     */
    private final Params containerScopeParams, moduleScopeParams;
    /**
     * Bitmask of the INCLUDE_ constants. INCLUDE_COMPILED_CLASSES picks the compile mode and the
     * per-container jars; the other bits decide which sources, resources and configuration jars
     * enter the archive.
     */
    private final int bundleOptions;
    /**
     * Entries are compared by exact equality with file and directory names, not paths. A matching
     * directory in a class folder is skipped together with everything below it.
     */
    private final List<String> ignoreList = new ArrayList<String>();
    
    /**
     * Required operator resources resolved while creating the app parse context should be added in this list and become part of the bundle.
     */
    Collection<Pair<File, IPath>> requiredResourcesList = new ArrayList<Pair<File, IPath>>();

    /**
     * Builds a new parse context from the resolver and the environment, then delegates to the
     * other constructor.
     */
    public SBARGenerator(RuntimeEnv env, ModuleResolver resolver, Params containerScopeParams,
            Params moduleScopeParams, int bundleOptions) throws StreamBaseException {
        this(env, newAppParseContext(env, resolver), containerScopeParams, moduleScopeParams, bundleOptions);
        Msg.debug2("Made a SBARGenerator with {0}", resolver);
    }

    /**
     * Uses the given parse context as it is. Its resolver is the one later asked for found
     * modules, and its configuration is the one written into the bundle.
     */
    public SBARGenerator(RuntimeEnv env, AppParseContext appParseContext, Params containerScopeParams,
            Params moduleScopeParams, int bundleOptions) {
        this.env = env;
        this.appParseContext = appParseContext;
        this.bundleOptions = bundleOptions;
        this.containerScopeParams = containerScopeParams;
        this.moduleScopeParams = moduleScopeParams;
        Msg.debug2("Made a SBARGenerator with {0}, APC", appParseContext.getModuleResolver());
    }

    /**
     * Copies the environment's intermediate stream dequeue setting into the new context at
     * construction time, so the environment must be configured before this runs.
     */
    private static AppParseContext newAppParseContext(RuntimeEnv env, ModuleResolver resolver) {
        //we set a reasonable default for intermediateStreamDequeueEnabled
        AppParseContext ctxt = new AppParseContext(resolver, env.getTypecheckEnv(), env.getConfFile());
        ctxt.setIntermediateStreamDequeueEnabled(env.intermediateStreamDequeueEnabled());
        return ctxt;
    }

    /**
     * Appends to the ignore list and never replaces it; duplicates do no harm because matching is
     * by equality.
     */
    public void addIgnore(Collection<String> ig) {
        ignoreList.addAll(ig);
    }

    /**
     * First, the sbapp must be parsed into a deploy conf or an app, depending on the type of the input.  Second,
     * the resulting deploy conf or app is resolved to a list of container descriptors for the runtime.  All
     * resources must be resolved at this stage, and resolution errors and warnings will be reported to the
     * compiler monitor.  Finally, for each container descriptor an AppGenResults is generated and
     * compiled. The completed classes for all containers are then zipped into the SBAR.
     *
     * @param name
     *            the same name that gets assigned as the classname of any generated StreamBase modules contained
     *            in the apps (usually what's specified as the "-n" option to {@code sbargen}
     * @param sbapp
     *            contents of the sb/ssql file or a sb/ssqldeploy file
     * @param compilerMonitor
     *            used for reporting errors and warnings to the progress monitor
     * @return an SBAR with all the generated StreamBase classes in it
     * @throws AppGenerationException
     * @throws CompilationException
     * @throws StreamBaseException
     * @throws TypecheckException
     */
    public SBAR create(String name, RunnableText sbapp, ProgressMonitorWithWarnings compilerMonitor)
            throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {

        // Deploy text becomes a DeployConf and sbapp is set to null, so the worker takes the
        // runtime-conf branch. Otherwise runtimeConf stays null and the app branch parses sbapp.
        RuntimeConf runtimeConf = null;
        if (sbapp.isDeploy()) {
            runtimeConf = new DeployConf(sbapp.getText().toString(), env.getConfFile());
            sbapp = null;
        }

        // Calls the full create with the fixed app flag value 6 and no output file, so the SBAR
        // comes from compResults.createSBAR instead of a file on disk.
        return create(name, sbapp, runtimeConf, 6,
                null, compilerMonitor);
    }

    /**
     * See {@link create(String, RunnableText, ProgressMonitorWithWarnings)}.
     * @param name
     * @param sbapp
     * @param runtimeConf
     * @param appFlags
     * @param outputSBar specifies the output location to use.  May be null.
     * @return an SBAR with all the generated StreamBase classes in it
     * @throws AppGenerationException
     * @throws CompilationException
     * @throws StreamBaseException
     * @throws TypecheckException
     * @See SBARGenerator#create(String, RunnableText, ProgressMonitorWithWarnings)
     */
    public SBAR create(String name, final RunnableText sbapp, final RuntimeConf runtimeConf,
            final int appFlags, File outputSBar, final ProgressMonitorWithWarnings compilerMonitor)
            throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // The whole pipeline is a Callable handed to ThreadUtil.blockingRunInThread, and the SBAR
        // it produces is returned from here.
        return ThreadUtil.blockingRunInThread(new Callable<SBAR>() {
            @Override
            public SBAR call() throws Exception {
                long beginCreate = System.currentTimeMillis();
                // The flags are checked before any work: if they don't make a main module, create
                // fails and the message shows the flags as text.
                ModuleParseContext mpc = new ModuleParseContext(containerScopeParams, moduleScopeParams, appFlags);

                // PARSE
                if (!mpc.isMainModule()) {
                    throw new StreamBaseException(Msg.format(
                                                             "Appflags must be at least a App.MAIN_MODULE, found: {0}",
                                                             new Object[] {Flags.toString(appFlags)}));
                }
                AppGenResults results;
                long endCreate;

                // Gathers the app files behind the file containers of a deploy, so
                // addFoundModulesAndResources can bundle their sources under the modules section.
                List<File> additionalApps = new ArrayList<File>();
                SubMonitor progress = SubMonitor.convert(compilerMonitor);
                // Deploy path: each container is generated on its own and its artifacts are merged
                // into one fresh AppGenResults.
                if (runtimeConf != null) {
                    results = new AppGenResults();

                    // Generate jars for each app in the runtime conf
                    List<ContainerDescriptor> containers = runtimeConf
                            .getRuntimeContainers(false, appParseContext.getModuleResolver());

                    // 2 units of work for each container
                    progress.setWorkRemaining(containers.size() * 2);

                    // For a deploy with three containers, the monitor expects six units. Each
                    // container uses one child, and setWorkRemaining(1) before the final compile
                    // rescales whatever is left.
                    for (ContainerDescriptor con : containers) {
                        if (con instanceof FileContainerDescriptor) {
                            FileContainerDescriptor fcd = (FileContainerDescriptor) con;
                            additionalApps.add(fcd.getAppPath());
                        }

                        // With INCLUDE_COMPILED_CLASSES, each container that isn't SBAR-backed is
                        // compiled at once into its own jar named container-jars/<name>.jar, and
                        // its main class is recorded under StreamBase-ContainerMain-<name>. For
                        // example, container alpha gives container-jars/alpha.jar.
                        if (BitOps.isSet(bundleOptions, SBARGenerator.INCLUDE_COMPILED_CLASSES)) {
                            if (!(con instanceof SBARContainerDescriptor)) {
                                AppGenResults subGenResults = con.generate(appParseContext, appFlags,
                                                                           compilerMonitor.wrap(progress.newChild(1)));
                                // read before compile, which releases the main class
                                String mainClassName = subGenResults.getMainClass().getType().getName();

                                CGCompilationResults compile = subGenResults.compile(env.getTypecheckEnv()
                                                                                              .getClassLoader(),
                                                                                     CompilationUnit.WhatToCompile.EVERYTHING);

                                // The jar made here is added as a file artifact, not copied into
                                // memory, so the file must still exist when the final archive is
                                // assembled.
                                File jarFile = compile.createJar(null);
                                results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_COMPILED_CONTAINER_SECTION,
                                                                                                con.getContainerName() + ".jar"),
                                                                                  jarFile));
                                results.addManifestEntry("StreamBase-MainClass", "StreamBase-ContainerMain-" + con.getContainerName(),
                                                         mainClassName);
                            }
                            else { // already compiled SBAR containers are added without compiling
                                // Containers backed by an existing SBAR are generated but not
                                // compiled again, and their results are merged as they are.
                                AppGenResults subGenResults = con.generate(appParseContext, appFlags,
                                                                           compilerMonitor.wrap(progress.newChild(1)));
                                results.addCompilableArtifact(subGenResults);
                            }
                        }
                        else {
                            // Without INCLUDE_COMPILED_CLASSES, every container is merged as
                            // generated code and left to the single compile step in the final
                            // create.
                            AppGenResults subGenResults = con.generate(appParseContext, appFlags,
                                                                       compilerMonitor.wrap(progress.newChild(1)));
                            results.addCompilableArtifact(subGenResults);
                        }
                    }
                    // The translated deploy text is stored as deploy.sbdeploy, and that name is
                    // entered as StreamBase-Deploy in the StreamBase-MainClass group of the
                    // manifest.
                    results.addCompilableArtifact(new AuxData.StringAux(SBAR_DEPLOY_LOCATION,
                                                                        runtimeConf.getTranslatedDeployText()));
                    results.addManifestEntry("StreamBase-MainClass",
                                             "StreamBase-Deploy", SBAR_DEPLOY_LOCATION);
                    // endCreate is taken only after the loop, so for a deploy the profiled parse
                    // time also covers generating every container.
                    endCreate = System.currentTimeMillis();
                }
                else {
                    // App path: one unit goes to parsing, and one is left for the final compile.
                    progress.setWorkRemaining(2);
                    // Create app from sbapp
                    App app = App.create(sbapp, appParseContext, mpc, compilerMonitor.wrap(progress.newChild(1)));
                    // Apply suppressions specified in the app
                    EnumSet<Warning.WarningKind> suppressedWarnings = Warning.suppressedAuditsFromAppText(Warning.WarningKind.class,
                                                                                                  sbapp.getText());
                    // Warnings are collected right after parsing, without the audit kinds that the
                    // app text itself marks as suppressed.
                    compilerMonitor.collectWarnings(app, suppressedWarnings);

                    endCreate = System.currentTimeMillis();
                    // GENERATE
                    try {
                        // Throttling of asynchronous compilation submissions is on only during
                        // this generate call. The finally block turns it off again even when
                        // generation throws.
                        BinDirManager.setThrottleAsyncCompilationSubmissions(true);
                        // The generated main class name is built from the archive name and the
                        // module's qualified type name, as createClassName describes.
                        results = AppGenerator.generate(app,
                                                        createClassName(name, app),
                                                        env.getTypecheckEnv(), 0);
                    }
                    finally {
                        BinDirManager.setThrottleAsyncCompilationSubmissions(false);
                    }

                    results.addCompilableArtifact(new AuxData.StringAux(
                                                                    Util.pathJoin(BUNDLE_MODULE_SECTION,
                                                                            new File(sbapp.getFilename())
                                                                                    .getName()),
                                                                    sbapp.getText().toString()));

                }
                
                // The bundle version tag is added only when BitOps.isSet accepts the BUNDLE mask,
                // which is INCLUDE_STREAMBASE_SOURCE | INCLUDE_RESOURCES | INCLUDE_CONF = 2 | 4 |
                // 8 = 14.
                if (BitOps.isSet(bundleOptions, SBARGenerator.BUNDLE)) { // add a tag so we know this is a properly-bundled SBAR
                    results.addManifestEntry("", "StreamBase-Bundle-Version", "2.1");
                }
                // Records in the manifest, as the string true or false, whether compiled classes
                // were included.
                results.addManifestEntry("", "Streambase-Include-Compile",
                                         Boolean.toString(BitOps.isSet(bundleOptions, INCLUDE_COMPILED_CLASSES)));

                // Record a hash of each environment variable substitution used during compilation
                for (Map.Entry<String, String> envVar : appParseContext.getConfFile()
                        .getEnvironmentVariableSubstitutions().entrySet()) {
                    // For each substituted variable only a hex hash of its value is stored, in the
                    // StreamBase-Compilation-Environment group, and never the value itself.
                    String value = envVar.getValue();
                    String hash = Util.hashToHex(value);
                    String keyForManifest = envVar.getKey().replace("\\$\\{", "")
                            .replaceAll("(:=.*)?\\\\}", "");
                    // The manifest key must not contain a colon. The assert checks this only when
                    // assertions are enabled, and it shows both the cleaned key and the raw key.
                    assert !keyForManifest.contains(":") : Msg.format("manifest key invalid: {0} from {1}",
                                                                      keyForManifest, envVar.getKey());
                    results.addManifestEntry("StreamBase-Compilation-Environment", keyForManifest,
                                             hash);
                }
                // These three steps read appParseContext, so they must run before it is cleared
                // below. addSBDConf always adds the translated configuration; the other two add
                // files only for the bundle bits they test.
                addFoundModulesAndResources(results, additionalApps);
                addRequiredResourcesCompilableArtifacts(results);
                addSBDConf(results);

                long endGenerate = System.currentTimeMillis();
                if (profile) {
                    Msg.notice("parse: {0} generate: {1}", endCreate - beginCreate, endGenerate - endCreate);
                }

                // Cleared before compiling. Nothing after this point uses the context, but a later
                // typecheck or create on this instance would read it.
                appParseContext = null;
                // CREATE
                progress.setWorkRemaining(1);
                // Compiles everything gathered above and builds the SBAR; it is written to
                // outputSBar when that is not null.
                return SBARGenerator.this.create(name, results, outputSBar,
                                                 compilerMonitor.wrap(progress.newChild(1)));
            }
        });
    }

    /**
     * Writes the translated configuration as bundle.sbconf in every archive. With INCLUDE_CONF it
     * also copies the jars and class folders that the translation lists.
     */
    private void addSBDConf(AppGenResults results) throws StreamBaseException {
        SBDConf conf = appParseContext.getConfFile();

        ByteArrayOutputStream confOut = new ByteArrayOutputStream();
        List<String> jarsAndClassFolders = null;
        try {
            // writeTranslatedConf writes the configuration into confOut and returns the jar and
            // class folder entries it names. An IOException is rethrown as StreamBaseException.
            jarsAndClassFolders = SBBundle.writeTranslatedConf(conf, confOut);
        }
        catch (IOException e) {
            throw new StreamBaseException(e);
        }
        results.addCompilableArtifact(new AuxData.StringAux(BUNDLE_SBCONF_NAME, confOut.toString()));

        List<File> jars = new ArrayList<File>();
        List<File> classFolders = new ArrayList<File>();
        for (String entry : jarsAndClassFolders) {
            // Entries may hold environment variable references. These are expanded with the same
            // substitutions used during compilation before the file system is checked.
            String fName = ConfFile.expandEnvironmentVariables(entry, conf.getEnvironmentVariableSubstitutions());
            File f = new File(fName);
            // Only an existing directory counts as a class folder; any other entry, including a
            // path that doesn't exist, is treated as a jar.
            if (f.isDirectory()) {
                classFolders.add(f);
            }
            else {
                jars.add(f);
            }
        }

        if ((bundleOptions & INCLUDE_CONF) != 0) {
            for (File jarFile : jars) {
                // Jars are stored under java-resources by file name alone. For example,
                // /opt/x/util.jar becomes java-resources/util.jar.
                results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_RESOURCE_SECTION,
                                                                                jarFile.getName()), jarFile));
            }
            for (File folder : classFolders) {
                // Each folder is passed as its own root, so its files keep their paths relative to
                // that folder.
                putRecursivelyInAux(results, folder, folder, ignoreList);
            }
        }
    }

    /**
     * @param results
     * @param rootPath
     * @param dirEntry
     * @param ignoreList
     * @throws StreamBaseException
     */
    private void putRecursivelyInAux(AppGenResults results, File rootPath, File dirEntry, List<String> ignoreList)
            throws StreamBaseException {
        // Returns without adding anything when the entry's name equals an ignore entry. For a
        // directory, this prunes the whole subtree.
        if (ignoreList != null) {
            for (String ignore : ignoreList) {
                if (ignore.equals(dirEntry.getName())) { return; }
            }
        }
        if (dirEntry.isFile()) {
            try {
                // The relative part is what is left after the root's canonical path is removed.
                // For example, root /w/classes and file /w/classes/pkg/A.class give /pkg/A.class,
                // which is joined onto java-resources.
                String differentPostfix = dirEntry.getCanonicalPath().replace(rootPath.getCanonicalPath(), "");
                // If nothing was removed, the file is not under the root, and generation stops
                // with an error that names both paths.
                if (differentPostfix.equals(dirEntry.getCanonicalPath())) {
                    throw new StreamBaseException(MessageFormat.format("File {0} does not have a root in the filesystem of {1}",
                                                                       dirEntry, rootPath));
                }
                results.addCompilableArtifact(new AuxData.FileAux(Util
                        .pathJoin(BUNDLE_RESOURCE_SECTION, differentPostfix), dirEntry));
            }
            catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }
        else if (dirEntry.isDirectory()) {
            // Recurses into each child with the same root, so the archive keeps the folder's
            // nesting.
            File[] listFiles = dirEntry.listFiles();
            for (File file : listFiles) {
                putRecursivelyInAux(results, rootPath, file, ignoreList);
            }
        }
    }

    /**
     * With INCLUDE_STREAMBASE_SOURCE, copies every module the resolver found, plus the deploy's
     * file-container apps, into modules/. With INCLUDE_RESOURCES, copies every resolved operator
     * resource into resources/.
     */
    private void addFoundModulesAndResources(AppGenResults results, List<File> additionalApps)
            throws ModuleNotFoundException, StreamBaseException {
        MultipleModuleResolver resolver = appParseContext.getModuleResolver();

        if (BitOps.isSet(bundleOptions, INCLUDE_STREAMBASE_SOURCE)) {
            for (String moduleName : resolver.modulesFound()) {
                // A module with a known location is copied from that file. One without a location
                // is fetched again through findModule and stored as bytes.
                URI location = resolver.locatePreviouslyFoundModule(moduleName);
                String internalFileName = Util.pathJoin(BUNDLE_MODULE_SECTION, moduleName);

                if (location != null) {
                    File moduleFile = new File(location);
                    results.addCompilableArtifact(new AuxData.FileAux(internalFileName, moduleFile));
                }
                else {
                    RunnableText mod = resolver.findModule(moduleName);
                    results.addCompilableArtifact(new AuxData.ByteAux(internalFileName, mod.getBytes()));
                }
            }
            // File-container apps are keyed by file name only. For example, /d/b.sbapp becomes
            // modules/b.sbapp.
            for (File file : additionalApps) {
                results.addCompilableArtifact(new AuxData.FileAux(Util
                        .pathJoin(BUNDLE_MODULE_SECTION, file.getName()), file));
            }
        }
        if (BitOps.isSet(bundleOptions, INCLUDE_RESOURCES)) {
            OperatorResourceResolver resourcesResolver = appParseContext
                    .getOperatorResourceResolver();
            // When the parse context resolved any resources, its resolver is combined with the
            // typecheck environment's resolver so both sets are bundled. Otherwise only the
            // environment's resolver is used.
            if (resourcesResolver != null && !resourcesResolver.isEmpty()) {
                // combine the resources of the app parse context with the
                // typecheckEnv's resources
                resourcesResolver = new MultiOperatorResourceResolver(resourcesResolver,
                        env.getTypecheckEnv().getOperatorResourceResolver());
            }
            else {
                resourcesResolver = env.getTypecheckEnv().getOperatorResourceResolver();
            }

            for (String resourceName : resourcesResolver.resolvedResources()) {
                File resourceFile = resourcesResolver.getResourceFile(resourceName);
                String internalFileName = Util.pathJoin(BUNDLE_OPERATOR_RESOURCE_SECTION, resourceName);
                // A resource backed by a file is added by file reference. Any other resource is
                // read fully through getResourceContents with the platform default charset and
                // stored as a string.
                if (resourceFile != null) {
                    results.addCompilableArtifact(new AuxData.FileAux(internalFileName, resourceFile));
                }
                else {
                    try {
                        String aux = Util.readStream(
                                                     new InputStreamReader(resourcesResolver.getResourceContents(resourceName))).toString();
                        results.addCompilableArtifact(new AuxData.StringAux(internalFileName, aux));
                    }
                    catch (IOException ex) {
                        throw new StreamBaseException(ex);
                    }
                }
            }
        }
    }

    /**
     * With INCLUDE_RESOURCES, copies the entries registered through addRequiredResourcesToInclude,
     * each under its IPath made relative. For example, logo.png with path /res/img is stored as
     * res/img/logo.png.
     */
    private void addRequiredResourcesCompilableArtifacts(AppGenResults results) {
        if (BitOps.isSet(bundleOptions, INCLUDE_RESOURCES)) {
            for (Pair<File, IPath> entry : requiredResourcesList) {
                if (ignoreList.contains(entry.first.getName())) continue;
                
                if (entry.first.isFile()) {
                    results.addCompilableArtifact(new AuxData.FileAux(entry.second.makeRelative().append(entry.first.getName()).toString(), entry.first));
                }
                else if (entry.first.isDirectory()) {
                    // A directory gives only its direct files: subdirectories are not entered, and
                    // each file name is checked against the ignore list.
                    File[] dirFiles = entry.first.listFiles();
                    for (File file : dirFiles) {
                        if (file.isFile() && !ignoreList.contains(file.getName())) {
                            results.addCompilableArtifact(new AuxData.FileAux(entry.second.makeRelative().append(file.getName()).toString(), file));
                        }
                    }
                }
            }
        }
            
        
    }

    /**
     * Create an SBAR by compiling the AppGenResults with the class loader of the typecheck environment.
     * @param name
     * @param results
     * @param outputSBar specifies the output location to use.  May be null.
     * @param monitor to use for reporting progress
     * @return
     * @throws StreamBaseException if errors in generated code are encountered
     * @throws CompilationException
     * @throws AppGenerationException
     * @throws TypecheckException
     */
    public SBAR create(String name, AppGenResults results, File outputSBar, ProgressMonitorWithWarnings monitor)
            throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // Compiles with the class loader of the typecheck environment.
        return create(name, results, env.getTypecheckEnv().getClassLoader(), outputSBar, monitor);
    }

    /**
     * Progress runs from 0 to 100: 80 units are credited after compiling, and monitor.done in
     * finally closes the task whether creation succeeds or fails.
     */
    public SBAR create(String name, AppGenResults results, ClassLoader loader, File outputSBar, ProgressMonitorWithWarnings monitor)
           throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        //COMPILE
        CGCompilationResults compResults = null;
        try {
            Msg.debug("creating app: {0}", name);
            monitor.beginTask("Creating SBAR", 100);
            monitor.subTask("Compiling");

            long beginCompile = System.currentTimeMillis();
            // With INCLUDE_COMPILED_CLASSES everything is compiled; otherwise only the source. The
            // generators that sbargen and sbargenTypecheck build always pass
            // INCLUDE_COMPILED_CLASSES.
            compResults = results.compile(loader, BitOps.isSet(bundleOptions, INCLUDE_COMPILED_CLASSES) ? CompilationUnit.WhatToCompile.EVERYTHING : CompilationUnit.WhatToCompile.ONLY_SOURCE);

            long endCompile = System.currentTimeMillis();

            monitor.worked(80);

            monitor.subTask("Assembling classes");

            SBAR sbar;
            // With no output file, the SBAR comes from createSBAR. When the archive cache is
            // enabled, a copy is also written to the cache directory.
            if (outputSBar == null) {
                sbar = compResults.createSBAR(name);
                if (env.isStreamBaseArchiveCacheEnabled()) {
                    addToCache(name, compResults);
                }
            } else {
                try {
                    // With an output file, the compiled jar is written first, then copied entry by
                    // entry into outputSBar.
                    File jar = compResults.createJar(null);
                    try (JarFile jf = new JarFile(jar);
                            JarOutputStream jarOut = new JarOutputStream(
                                    new BufferedOutputStream(new FileOutputStream(outputSBar)))) {
                        Enumeration<JarEntry> entries = jf.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            JarEntry outEntry = new JarEntry(e);
                            // A copied JarEntry keeps the source's compressed size. Setting it to
                            // -1 lets JarOutputStream work out the size again, because a size that
                            // doesn't match what it writes makes the write fail.
                            outEntry.setCompressedSize(-1);
                            jarOut.putNextEntry(outEntry);
                            InputStream inputStream = jf.getInputStream(e);
                            Util.drainStream(inputStream, jarOut);
                        }
                        // save the bin directory manager's contents into the jar as well
                        BinDirManager.getManager().saveIntoJar(jarOut);
                        // The returned SBAR reads from outputSBar and is marked TEMPORARY for the
                        // jar class loader.
                        sbar = new FileSBAR(outputSBar, JarClassLoader.IsTemp.TEMPORARY);
                    }
                } catch (IOException e) {
                    // Any I/O failure while writing the output is reported as a
                    // StreamBaseException that carries the cause's message.
                    throw new StreamBaseException(
                            MessageFormat.format("Unable to create sbar file: {0}", e.getMessage()), e);
                }
            }
            long endJar = System.currentTimeMillis();

            if (profile) {
                Msg.notice("CompileTime: {0} jarTime: {1}", endCompile - beginCompile, endJar - endCompile);
            }
            return sbar;
        } finally {

            // Cleanup runs on success and on failure. compResults is null only when compile itself
            // threw, and then there is nothing to clean up.
            if (compResults != null) {
                compResults.cleanup();
            }
            monitor.done();
        }
    }

    /**
     * Writes a second copy of the compiled jar to <cache dir>/<container>.sbar; for example,
     * container app gives app.sbar. The caller checks that caching is enabled, and the assert
     * restates that precondition.
     */
    private void addToCache(String containerName, CGCompilationResults compResults) {
        assert env.getStreamBaseArchiveCacheDirectory().isPresent(): MessageFormat.format("SBAR cache not enabled for container {0} for {1}", containerName, this);
        Path sbarDirectory = env.getStreamBaseArchiveCacheDirectory().get();
        File cachedSbar = new File(sbarDirectory.toFile(), containerName + SBAR_EXTENSION);
        try {
            compResults.createJar(cachedSbar);
        }
        catch (StreamBaseException e) {
            // A failed cache write is logged and swallowed, so the SBAR is still returned to the
            // caller.
            LOGGER.info("Unable to cache the StreamBase archive for container {} to the file {}: {}", containerName, cachedSbar.toString(), e.getMessage());
        }

    }


    /**
     * Shared empty array returned when the libraries can't be found.
     */
    public static final URL[] NO_URLS = new URL[0];

    /**
     * Get the required runtime libraries to compile and run an appillication. These urls are suitable to append onto
     * a client classloader so that it can compile and run the application.
     * @param sbhomeRoot
     * @return empty array if jar files could not be found in the specified location
     */
    public static URL[] getRequiredSBARGeneratorLibraries(String sbhomeRoot) {
        // Expects <root>/lib/sbclient.jar and <root>/lib/sbserver.jar. If either can't be read, a
        // warning is logged and the empty array is returned, so callers get both jars or neither.
        String libDir = sbhomeRoot + File.separator + "lib";
        File clientLib = new File(libDir, "sbclient.jar");
        File compilerLib = new File(libDir, "sbserver.jar");
        if (!clientLib.canRead() || !compilerLib.canRead()) {
            Msg.warn("cannot read sbclient/sbcompiler jar files for sbargen library getter");
            return NO_URLS;
        }

        try {
            // The client jar comes first, then the server jar.
            return new URL[] {clientLib.toURI().toURL(), compilerLib.toURI().toURL()};
        }
        catch (MalformedURLException e) {
            assert false : "unable to toURL libraries: " + e;
            return NO_URLS;
        }
    }
    
    /**
     * Joins the package from createPackageName with the module's qualified type name and passes
     * the result through makeJavaSafe. For container app and module a.M, the string before that
     * step is "sb." + mangle("app") + ".a.M".
     */
    public static Type createClassName(String containerName, App module) {
        String moduleName = module.getFullyQualifiedTypeName();
        String typeName = Util.makeJavaSafe(createPackageName(containerName) + "." + moduleName);
        return Type.forName(typeName);
    }
    /**
     * Every container's classes go under a package that starts with sb. followed by the mangled
     * container name; createClassName uses this so class and package agree.
     */
    public static String createPackageName(String containerName) {
        return "sb." + AppGenUtil.mangle(containerName);
    }
    // -------------------------------- UTILITIES ----------------------------------------

    /**
     * The same as {@link App.create} except reports warnings to the
     * specified {@link ProgressMonitorWithWarnings}. Compiler warnings and errors will contribute to {@link TypecheckException}s
     */
    public App typecheck(RunnableText app, int typecheckOptions,
                         ProgressMonitorWithWarnings compilerMonitor)
            throws StreamBaseException {
        // Delegates with the text and the file name held by the RunnableText.
        return typecheck(app.getText(), app.getFilename(), typecheckOptions, compilerMonitor);
    }

    /**
     * The same as {@link App.create} except reports warnings 
     * to the specified {@link ProgressMonitorWithWarnings}.
     * Compiler warnings and errors will contribute to {@link TypecheckException}s
     */
    public App typecheck(
            CharSequence sbapp, CharSequence filename, int typecheckOptions,
            ProgressMonitorWithWarnings compilerMonitor)
            throws StreamBaseException {

        // Parses with the fixed app flag value 6, the same value the short create passes, and with
        // the shared parse context, so it fails once create has cleared that context.
        long beginCreate = System.currentTimeMillis();
        App app = App.create(sbapp, filename, appParseContext, new ModuleParseContext(containerScopeParams,
                moduleScopeParams, 6),
                compilerMonitor);
        compilerMonitor.collectWarnings(app);
        long endCreate = System.currentTimeMillis();
        if (profile) {
            Msg.notice("parse: {0}", endCreate - beginCreate);
        }
        // The options are tested as bits. APP_GENERATE is 1 and APP_COMPILE is 3, so APP_COMPILE
        // also passes this test, while APP_PARSE (0) passes neither.
        if ((typecheckOptions & TypecheckOptions.APP_GENERATE) == TypecheckOptions.APP_GENERATE) {
            try {
                // try a unique app/class name just in case.
                String appname = Util.randomString(10);
                // A random ten-character string run through Type.unique names the class for this
                // throwaway generation.
                Type randomname = Type.unique("Typecheck.App" + AppGenUtil.mangle(appname));
                long beginGenerate = System.currentTimeMillis();
                AppGenResults results = AppGenerator.generate(app, randomname, env.getTypecheckEnv(), 0);
                long endGenerate = System.currentTimeMillis();

                // The compiled results are thrown away: only errors matter here, and they arrive
                // as CompilationException.
                if ((typecheckOptions & TypecheckOptions.APP_COMPILE) == TypecheckOptions.APP_COMPILE) {
                    results.compile(env.getTypecheckEnv().getClassLoader(), CompilationUnit.WhatToCompile.EVERYTHING);
                    long endCompile = System.currentTimeMillis();
                    if (profile) {
                        Msg.notice("generate: {0} compile: {1}", endGenerate - beginGenerate, endCompile
                                - endGenerate);
                    }
                }
                else {
                    if (profile) {
                        Msg.notice("generate: {0}", endGenerate - beginGenerate);
                    }
                }
            }
            catch (AppGenerationException e) {
                // Generation and compile failures are rewrapped as TypecheckException, so callers
                // of typecheck see one kind of failure besides StreamBaseException.
                throw new TypecheckException(e);
            }
            catch (CompilationException e) {
                throw new TypecheckException(e);
            }
            // the app was generated only for typechecking, so clear its generated state
            app.reset();
        }
        return app;
    }

    /**
     * generate java code for the app using the typecheck environment.
     * @param app to generate
     * @param className classname of the main class to be generated
     * @param addlFlags other application flags to use during generation
     * @return AppGenResults
     */
    public AppGenResults generate(App app, Type className, int addlFlags) throws StreamBaseException {
        // Generates through AppGenerator with the typecheck environment, and prints a timing
        // notice when profiling.
        long beginGenerate = System.currentTimeMillis();
        AppGenResults results = AppGenerator.generate(app, className, env.getTypecheckEnv(), addlFlags);
        long endGenerate = System.currentTimeMillis();
        if (profile) {
            Msg.notice("generate: {0}", endGenerate - beginGenerate);
        }
        return results;
    }

    /**
     * Only turns the timing notices on or off.
     */
    public void setProfile(boolean profile) {
        this.profile = profile;
    }

    // ------------------------------ COMMAND LINE UTILITIES -----------------------------

    private static void sbargen(File confFile, List<String> moduleDirectories,
            RunnableText moduleText, File sbarFile, int appFlags, String appName,
            boolean intermediateStreamDequeue, boolean profile, Params containerScopeParams,
            Params moduleScopeParams, ProgressMonitorWithWarnings monitor) throws StreamBaseException, IOException {

        // Uses the named configuration file when one was given, otherwise a default environment.
        RuntimeEnv env;
        if (confFile != null) {
            env = new RuntimeEnv(new SBDConf(confFile), new TypecheckEnv());
        }
        else {
            env = new RuntimeEnv();
        }
        
        // Set before the generator is built, because the constructor copies this setting into the
        // parse context.
        env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);

        ModuleResolver resolver = getResolver(env, moduleDirectories);

        // Only INCLUDE_COMPILED_CLASSES is set, so command line archives hold compiled classes,
        // the main module text and the translated configuration. They don't hold other found
        // modules, operator resources or configuration jars.
        SBARGenerator sbarGen = new SBARGenerator(env, resolver, containerScopeParams, moduleScopeParams, INCLUDE_COMPILED_CLASSES);
        sbarGen.setProfile(profile);
        RuntimeConf runtimeConf = null;
        // Same deploy detection as the short create, but it passes the caller's appFlags and the
        // real output file.
        if (moduleText.isDeploy()) {
            runtimeConf = new DeployConf(moduleText.getText().toString(), env.getConfFile());
            moduleText = null;
        }
        sbarGen.create(appName, moduleText, runtimeConf, appFlags, sbarFile, monitor);
    }

    private static void sbargenTypecheck(File confFile, List<String> moduleDirectories,
            RunnableText moduleText, int typecheckOptions, boolean intermediateStreamDequeue, boolean profile,
            Params containerScopeParams, Params moduleScopeParams, ProgressMonitorWithWarnings monitor)
            throws StreamBaseException, IOException {

        RuntimeEnv env;
        if (confFile != null) {
            env = new RuntimeEnv(new SBDConf(confFile), new TypecheckEnv());
        }
        else {
            env = new RuntimeEnv();
        }
        env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);

        ModuleResolver resolver = getResolver(env, moduleDirectories);

        SBARGenerator sbarGen = new SBARGenerator(env, resolver, containerScopeParams, moduleScopeParams,
                                                  INCLUDE_COMPILED_CLASSES);
        sbarGen.setProfile(profile);
        // Typechecks only: no archive is written, and warnings go to the caller's monitor.
        sbarGen.typecheck(moduleText, typecheckOptions, monitor);
    }

    /**
     * Module search combines a resolver over the configuration file and the command line
     * directories with a resource path resolver.
     */
    private static ModuleResolver getResolver(RuntimeEnv env, List<String> moduleDirectories)
            throws StreamBaseException {
        assert env != null;
        ConfFileResolver confFileResolver = new ConfFileResolver(env.getConfFile(), moduleDirectories, null);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        return new MultipleModuleResolver(confFileResolver, resourcePathResolver);
    }

    public static void main(String[] args) {
        // Exits only on failure, so mainImpl can also be called directly and returns 0 without
        // ending the JVM.
        int exitCode = mainImpl(args);
        if (exitCode != 0) System.exit(exitCode);
    }

    public static int mainImpl(String[] args) {
        // -t may be given with or without a value; the value is mapped to a typecheck depth by
        // parseTypecheckOptions.
        Option typecheckOption = new Option("t", "typecheck", true, null);
        typecheckOption.setOptionalArg(true);
        CLI cli = new CLI("sbargen", new Object[] {
                new Option("d", "debug", false, null),
                CLI
                        .newArgOption("f", "conf",
                                      "specifies a server configuration file to use during compilation"),
                CLI
                        .newArgOption("m", "moduleSearch",
                                      "adds a directory to the module search path used during compilation, may be specified more than once")
                        .argName("directory"),
                CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option"),

                CLI.newArgOption("n", "appName", null), new Option("s", "systemApp", false, null),
                typecheckOption, new Option("p", "profile", false, null),
                CLI.newArgOption("P", "parameter",
                                 "defines a module-scope parameter value, may be specified more than once"),
                CLI.newArgOption("C", "containerScopeParameter",
                                 "defines a container-scope parameter value, may be specified more than once"),
                new Option("y", "if-modified", false,
                        "only rebuild the output if it is older than its dependencies"),
                CLI.newArgOption("X", "exclude-pattern", "Exclude dependencies that match this regular expression. "
                                                 + "May be specified multiple times. If absent, the "
                                                 + "following default excludes will be used: .*\\.log, "
                                                 + ".*\\.bak, .*~, #.*#"),
                new Option("q", "quiet", false, "don't emit compiler warnings") });

        cli.newHelpOptions().commandLineSyntax("[OPTIONS] [.sbapp, .ssql or .sbdeploy file] <output.sbar>")
                .header("The module parameter, search path, and JVM options may be used to configuration "
                        + "options directly without a configuration file. An application is read from standard "
                        + "input if not specified as an argument.");

        File confFile = null;
        boolean intermediateStreamDequeue = false;
        List<String> moduleDirectories = new ArrayList<String>();
        String appName = null;
        // The default flags combine MAIN_MODULE and PARALLEL_MODULE; -s ORs a further fixed mask
        // into them.
        int appFlags = AppGenUtil.MAIN_MODULE | AppGenUtil.PARALLEL_MODULE;
        // The current directory always comes first in the module search path; -m only appends to
        // it.
        moduleDirectories.add(".");
        boolean typecheck = false;
        boolean ifModified = false;
        boolean quiet = false;
        int typecheckOptions = TypecheckOptions.APP_PARSE;
        boolean profile = false;
        Params moduleScopeParams = new Params();
        Params containerScopeParams = new Params();
        List<Pattern> rebuildExcludePatterns = new ArrayList<Pattern>();
        
        // Options are dispatched on their short letter. An unreadable configuration file or a bad
        // parameter stops the run at once with exit code 1.
        CommandLine cline = cli.parseOptions(args);
        for (Option o : cline.getOptions()) {
            switch (o.getId()) {
                case 'f':
                    confFile = new File(o.getValue());
                    if (!confFile.canRead()) {
                        Msg.error("Unable to read configuration file: {0}",
                                                                 confFile);
                        return 1;
                    }
                    break;
                case 's':
                    appFlags |= 0xe;
                    break;
                case 'm':
                    CLI.addOptionValues(moduleDirectories, o);
                    break;
                case 'P':
                    for (String moduleScopeParam : o.getValues()) {
                        try {
                            moduleScopeParams.addParam(LocatedString.wrap(moduleScopeParam));
                        }
                        catch (StreamBaseException e) {
                            Msg.error(e.getMessage());
                            return 1;
                        }
                    }
                    break;
                case 'C':
                    for (String containerScopeParam : o.getValues()) {
                        try {
                            containerScopeParams.addParam(LocatedString.wrap(containerScopeParam));
                        }
                        catch (StreamBaseException e) {
                            Msg.error(e.getMessage());
                            return 1;
                        }
                    }
                    break;
                case 'q':
                    quiet = true;
                    break;
                case 'y':
                    ifModified = true;
                    break;
                case 'X':
                    for (String excludeRegex : o.getValues()) {
                        Pattern p = Pattern.compile(excludeRegex);
                        rebuildExcludePatterns.add(p);
                    }
                    break;
                case 'n':
                    appName = o.getValue();
                    break;
                case 't':
                    // An unknown -t value makes parseTypecheckOptions throw
                    // IllegalArgumentException.
                    typecheckOptions = parseTypecheckOptions(o.getValue());
                    typecheck = true;
                    break;

                case 'p':
                    profile = true;
                    break;

                case 'v':
                    System.out.println(Version.INFO_LINE);
                    return 0;

                case 'd':
                    // -d only turns on intermediate stream dequeue for the environment built
                    // later.
                    intermediateStreamDequeue = true;
                    break;
            }
        }
        // Any -X pattern replaces all the defaults. Patterns must match the whole absolute path,
        // e.g. "/w/run.log" matches ".*[.]log$", or the file's name, as "#x#" matches "^#.*#$".
        if(rebuildExcludePatterns.isEmpty()) {
            Util.addAll(rebuildExcludePatterns, DEFAULT_EXCLUDE_PATTERNS);
        }

        args = cline.getArgs();
        int remainingArgs = args.length;

        RunnableText moduleText = null;
        File sbarFile = null;
        ProgressMonitorWithWarnings monitor = null;
        try {
            // Typecheck mode expects exactly one positional argument, the application file, and
            // writes no output.
            if (typecheck) {
                if (remainingArgs == 1) {
                    String appFileArg = args[0];
                    File appFile = getApplicationFile(appFileArg);
                    if (appFile == null) return 1;
                    moduleText = new RunnableText(appFile);
                }
                else {
                    cli.showUsageDiagnostic();
                }
            }
            else {
                // One positional argument means the app is read from standard input and the
                // argument names the output. Two mean the app file followed by the output.
                if (remainingArgs == 1) {
                    // get app text from standard input
                    moduleText = new RunnableText(Util.readStream(new InputStreamReader(System.in))
                            .toString(), "stdin");

                    // Empty standard input is rejected before any configuration is loaded.
                    if (moduleText.getText().length() == 0) {
                        Msg.error("Standard input is empty");
                        return 1;
                    }

                    sbarFile = new File(args[0]);
                    if (appName == null) {
                        // Without -n, an app read from standard input is named app.
                        appName = "app";
                    }
                }
                else if (remainingArgs == 2) {
                    String appFileArg = args[0];
                    File appFile = getApplicationFile(appFileArg);
                    if (appFile == null) {
                        return 1;
                    }
                    sbarFile = new File(args[1]);
                    // The -y check runs before the app text is read. An up-to-date sbar ends the
                    // run with exit code 0.
                    if (ifModified && !needsToBeRebuilt(sbarFile, confFile, appFile, rebuildExcludePatterns)) {
                        Msg.notice("sbar does not need to be rebuilt");
                        return 0;
                    }

                    moduleText = new RunnableText(appFile);
                    if (appName == null) {
                        // Without -n, the name defaults to the app's file name with its extension,
                        // for example a.sbapp.
                        appName = appFile.getName();
                    }
                    // Refuses to continue when the output path equals the input file, so the
                    // application is never overwritten.
                    if (appFile.equals(sbarFile)) {
                        Msg.error("Application file and output sbar file are the same file: " + appFile);
                        return 1;
                    }
                }
                else {
                    Msg.error("Incorrect number ({0}) of positional arguments.",
                                                             remainingArgs);
                    cli.showUsageDiagnostic();
                }
            }
            // The absolute output path is lowercased before the suffix test, so mixed-case names
            // are caught too.
            for (String suffix : App.STANDARD_APP_SUFFIXES) {
                if (sbarFile != null && sbarFile.getAbsolutePath().toLowerCase().endsWith(suffix)) {
                    Msg.error("Output file \"{0}\" ends with standard application suffix: "
                                    + "{1}.  This is likely a mistake.", sbarFile.getAbsolutePath(), suffix);
                    return 1;
                }
            }
            // This monitor is the one whose warnings are printed after the run unless -q is given.
            monitor = ProgressMonitorWithWarnings.nullMonitorButWantsOne();
            if (typecheck) {
                sbargenTypecheck(confFile, moduleDirectories, moduleText, typecheckOptions,
                                 intermediateStreamDequeue, profile, containerScopeParams, moduleScopeParams, monitor);
            }
            else {
                sbargen(confFile, moduleDirectories, moduleText, sbarFile, appFlags, appName,
                        intermediateStreamDequeue, profile, containerScopeParams, moduleScopeParams, monitor);
            }
            if (!quiet) {
                RuntimeUtil.printWarnings(monitor);
            }
            return 0;
        }
        catch (StreamBaseException e) {
            // Warnings gathered before the failure are printed even with -q, followed by the
            // formatted error.
            RuntimeUtil.printWarnings(monitor);
            Msg.error(ErrorFormatter.format(e));
            Msg.debug(e);
            return 1;
        }
        catch (IOException e) {
            RuntimeUtil.printWarnings(monitor);
            Msg.error(ErrorFormatter.format(e));
            Msg.debug(e);
            return 1;
        }
    }

    /**
     * Look for the StreamBase application file, first as a File with actual filename, then using the
     * ModuleResolver.
     *
     * @param filename
     * @return a File for the StreamBase application, null otherwise.
     */
    private static File getApplicationFile(String filename) {
        // A readable path is used as it is; otherwise the name is looked up through a resource
        // path resolver.
        File application = new File(filename);
        if (application.canRead()) return application;

        MultipleModuleResolver resolver = new MultipleModuleResolver(new ResourcePathResolver());
        try {
            application = resolver.findModuleFile(filename);
        }
        catch (StreamBaseException e) {
            // null tells the caller the lookup failed; the callers then return 1.
            application = null;
            Msg.error("Unable to read SB application file: {0}: {1}", filename, e);
        }
        return application;
    }

    /**
     * True when the sbar is older than the conf file, the main app, a search directory or a file in a
     * search directory, or when no conf file is given.
     */
    private static boolean needsToBeRebuilt(File sbarFile, File confFile, File appFile,
            List<Pattern> rebuildExcludePatterns) {
        // A missing sbar has lastModified 0, so any existing configuration or app file counts as
        // newer and a rebuild is reported.
        long sbarDate = sbarFile.lastModified();

        // The deeper checks run only when a configuration file is given and the sbar is at least
        // as new as it and the app. With no configuration file, the answer is always true.
        if (confFile != null && sbarDate >= confFile.lastModified() 
                && sbarDate >= appFile.lastModified()) {
            try {
                SBDConf conf = new SBDConf(confFile);
                ConfFileResolver resolver = new ConfFileResolver(conf);
                List<File> dirs = resolver.getSearchDirectories();
                // For example, with the sbar at time 100 and a search directory at 90 that holds
                // x.sbapp modified at 120, the result is true. A run.log at 120 is ignored under
                // the default patterns.
                for (File f : dirs) {
                    if (sbarDate < f.lastModified()) {
                        return true;
                    }

                    // List the search directories and check each file's date
                    File[] kids = f.listFiles();
                    // Only direct children of each search directory are compared. listFiles
                    // returns null for a path that isn't a readable directory, and such a path is
                    // skipped.
                    if (kids != null) {
                        for (File c : kids) {
                            if (considerForRebuild(c, rebuildExcludePatterns)
                                                                       && sbarDate
                                                                       < c.lastModified()) {
                                Msg.debug("sbar is out of date because {0} is more recent",
                                                                                           c.getAbsoluteFile());
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            catch (Exception e) {
                // if for any reason we can't tell if the sbar is up to date, return true to force a new one
                Msg.debug(e);
                return true;
            }
        }
        else {
            Msg.debug("sbar out of date because main app is more recent: {0}, conf is more recent {1}",
                                                                                                       sbarDate < appFile.lastModified(),
                                                                                                       confFile
                                                                                                                       == null
                                                                                                               || sbarDate
                                                                                                               < confFile.lastModified());
            return true;
        }
    }

    /**
     * Note that false is a advisory: if false, do NOT bother comparing the file top SBAR dates for recency.
     * @param f
     * @return true when the file is not excluded
     */
    private static boolean considerForRebuild(File f, List<Pattern> rebuildExcludePatterns) {
        // Child directories are never compared; only the search directories' own times are, and
        // the caller does that.
        if (f.isDirectory()) return false;

        String s = f.getAbsolutePath();
        for (Pattern p : rebuildExcludePatterns) {
            // The file is excluded when a pattern matches either its absolute path or its bare
            // name, each as a whole string.
            if (p.matcher(s).matches() || p.matcher(f.getName()).matches()) return false;
        }
        return true;
    }

    public static int parseTypecheckOptions(String typecheckOptions) {
        // No value maps to APP_PARSE. Matching is case-insensitive: true and compile give
        // APP_COMPILE, generate gives APP_GENERATE, and false and parse give APP_PARSE.
        if (Util.isEmpty(typecheckOptions)) {
            return TypecheckOptions.APP_PARSE;
        }

        if (typecheckOptions.equalsIgnoreCase("true")) return TypecheckOptions.APP_COMPILE;
        if (typecheckOptions.equalsIgnoreCase("false")) return TypecheckOptions.APP_PARSE;

        if (typecheckOptions.equalsIgnoreCase("parse")) return TypecheckOptions.APP_PARSE;
        if (typecheckOptions.equalsIgnoreCase("generate")) return TypecheckOptions.APP_GENERATE;
        if (typecheckOptions.equalsIgnoreCase("compile")) return TypecheckOptions.APP_COMPILE;

        // Any other text is rejected, and the offending value appears in the message.
        throw new IllegalArgumentException("Unknown typecheck option: " + typecheckOptions);
    }

    public void addRequiredResourcesToInclude(Collection<Pair<File, IPath>> requiredResources) {
        // create reads this list, so resources added after create has run are not bundled.
        requiredResourcesList.addAll(requiredResources);
    }

    // --------------------- Nested Class Interface -------------------------

    public static interface TypecheckOptions {

        /** Perform parsing and AST construction only */
        public static final int APP_PARSE = 0;
        /** Generate code and check for errors */
        public static final int APP_GENERATE = 1;
        /** Generate code, compile it and check for errors */
        public static final int APP_COMPILE = 3;

    }

    /**
     * 
     * The public interface to an SBAR (a collection of Java code for StreamBase applications)
     * generated by an SBARGenerator. The implementing class exposes a
     * {@link ModuleAndOperatorResourceResolver} for use by the run-time.
     */

    public static interface SBAR extends CompilationUnit.Compilable {

        Container createContainer(ContainerManager containerManager, ContainerDescriptor containerDescriptor,
                OperatorResourceResolver resolver) throws ContainerException;

        RuntimeConf getRuntimeConf(RuntimeConf runtimeConfToSet) throws StreamBaseException;

        CompilationInfo getCompilationInfo() throws StreamBaseException;

        ModuleAndOperatorResourceResolver getResolver();

        boolean inMemory();

    }

    @Override
    public String toString() {
        // Shows the bundle options, the profile flag, the parse context (null after create) and
        // both parameter sets.
        return "SBARGenerator [bundleOptions=" + bundleOptions + ", profile=" + profile + ", appParseContext="
                + appParseContext + ", containerScopeParams=" + containerScopeParams + ", moduleScopeParams="
                + moduleScopeParams + "]";
    }

}
