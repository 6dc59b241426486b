/*
 * Exercises the archive generator the way a user does, mostly in this JVM through mainImpl with
 * the standard streams captured, and sometimes as a separate process or through the launcher
 * script. Small inputs are written into a per-test temporary folder, and others come from
 * classpath resources. The tests check exit codes and messages for bad options and inputs, that
 * files are recognised by their text whatever their suffix, and that parameters, module search
 * paths, the debug flag and deployment settings survive into the archive. runArchive and
 * ContainerManager load the archives as a server would and run tuples through them.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbargen as a user runs it: the exit paths of its command line, inputs it refuses or reads by
 * their text, and the archives it writes run as the server loads them.
 */
public class SBARGeneratorOptionsTest {
    /**
     * The input stream has a (int) and b (string), and Out gets c = a * 2 together with b for
     * tuples where a > 10, so its schema has two fields.
     */
    private static final String SSQL = "CREATE INPUT STREAM In (a int, b string);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a * 2 AS c, b FROM In WHERE a > 10 INTO Out;\n";
    /**
     * Comparing with null in the WHERE clause draws a warning rather than an error, which the
     * warning and launcher tests depend on.
     */
    private static final String WARN_SSQL = "CREATE INPUT STREAM In (a int);\n"
        + "CREATE OUTPUT STREAM Out AS SELECT a FROM In WHERE a > null;\n";

    /**
     * JUnit makes a fresh folder for every test and deletes it afterwards, so the archive names
     * below never collide across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent directories are created first, so names with a directory part such as
     * "search/#x.ssql#" work.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Only builds the path and creates nothing, so a missing directory in the name stays missing.
     */
    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String resource(String name) throws Exception {
        // new File(URI) accepts only file URIs, so the resources must sit on disk rather than
        // inside a jar, and a missing resource fails here at once.
        return new File(SBARGeneratorOptionsTest.class.getResource("/sbargen/" + name).toURI()).getPath();
    }

    /** Runs sbargen in this JVM: its exit code, standard output and standard error. */
    private static Object[] run(String... args) {
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream e = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e, true));
        System.setOut(new PrintStream(o, true));
        try {
            return new Object[] { SBARGenerator.mainImpl(args), o.toString(), e.toString() };
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
    }

    private static void fails(String expected, String... args) {
        Object[] r = run(args);
        // Every refusal must exit with 1, and the failure message shows the arguments that were
        // run.
        assertEquals(Arrays.toString(args), 1, r[0]);
        assertTrue((String) r[2], ((String) r[2]).contains(expected));
    }

    /** Runs the command in its own JVM, as bin/sbargen does: its exit status and what it printed. */
    private static Object[] process(String... args) throws Exception {
        // The command is java -cp with this JVM's class path, the generator's class, and then the
        // arguments, which is why the array has four slots before them.
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = SBARGenerator.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Standard error is merged into standard output, so a single read collects both in the
        // order they were written.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing the child's standard input gives it end of input instead of leaving it waiting
        // for text.
        p.getOutputStream().close();
        // All output is read before waitFor, so the child cannot block on a full pipe while this
        // thread waits for it to exit.
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor with a timeout returns false if the child is still running, which fails the test
        // instead of hanging it.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new Object[] { p.exitValue(), text };
    }

    @Test(timeout = 300000)
    public void theCommandExitsWithItsStatus() throws Exception {
        File app = write("app.ssql", SSQL);
        // Three positional arguments are refused with the count and the usage text.
        Object[] r = process(app.getPath(), out("a.sbar"), out("b.sbar"));
        assertEquals(r[1].toString(), 1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Incorrect number (3) of positional arguments"));
        assertTrue((String) r[1], ((String) r[1]).contains("usage: sbargen"));
        // a typecheck takes the application alone
        r = process(app.getPath(), out("a.sbar"), "-t");
        assertEquals(r[1].toString(), 1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("usage: sbargen"));
        // -o is not an option, since the output archive is positional.
        r = process("-o", out("a.sbar"), app.getPath());
        assertEquals(r[1].toString(), 1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Unrecognized option: -o"));
        r = process("--help");
        assertEquals(r[1].toString(), 0, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("--moduleSearch <directory>"));
        // A missing application file exits with 1, not with an exception.
        r = process(out("missing.ssql"), out("a.sbar"));
        assertEquals(r[1].toString(), 1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Unable to read SB application file"));
    }

    @Test
    public void refusedOptionValuesAndInputs() throws Exception {
        File app = write("app.ssql", SSQL);
        // -P needs name=value, and -C is refused the same way when the name before = is empty.
        fails("Invalid parameter expected paramName=paramValue, got \"k\"", "-P", "k", app.getPath(), out("a.sbar"));
        fails("Invalid parameter expected paramName=paramValue, got \"=5\"", "-C", "=5", app.getPath(), out("a.sbar"));
        fails("Application file and output sbar file are the same file", app.getPath(), app.getPath());
        // out does not create nodir, so the archive cannot be opened for writing.
        fails("Unable to create sbar file", app.getPath(), out("nodir/a.sbar"));
        String c1 = "<application container=\"c1\" file=\"" + app.getPath() + "\"/>";
        fails("Container c1 is given more than once",
                write("twice.sbdeploy", "<deploy><runtime>" + c1 + c1 + "</runtime></deploy>").getPath(), out("a.sbar"));
        fails("<application> for container c2 needs either a module or a file attribute",
                write("none.sbdeploy", "<deploy><runtime>" + c1 + "<application container=\"c2\"/></runtime></deploy>")
                        .getPath(), out("a.sbar"));

        // With only the output argument given, the application is read from standard input, here
        // an empty stream, and the real stream is restored in finally.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            fails("Standard input is empty", out("a.sbar"));
        } finally {
            System.setIn(in);
        }
        // None of the refused runs above may leave an archive behind.
        assertTrue(!new File(out("a.sbar")).exists());

        // -v prints the version line to standard output and exits with 0.
        Object[] r = run("-v");
        assertEquals(0, r[0]);
        assertEquals(Version.INFO_LINE, ((String) r[1]).trim());
    }

    @Test
    public void anyOtherSuffixIsReadByItsText() throws Exception {
        // The flow text comes from the .sbapp resource but is saved as .xml, so only its content
        // can show what it is.
        String flow = new String(Files.readAllBytes(new File(resource("example.sbapp")).toPath()), StandardCharsets.UTF_8);
        File ssql = write("app.txt", SSQL);
        File xml = write("flow.xml", flow);
        File deploy = write("two.xml", "<?xml version=\"1.0\"?>\n<deploy><runtime>\n"
                + "<application container=\"c1\" file=\"" + ssql.getPath() + "\"/>\n"
                + "<application container=\"c2\" file=\"" + xml.getPath() + "\"/>\n</runtime></deploy>\n");
        for (File f : new File[] { ssql, xml }) {
            // -t only typechecks, and then the same file is built into an archive named after it,
            // such as app.txt.sbar.
            Object[] r = run(f.getPath(), "-t");
            assertEquals((String) r[2], 0, r[0]);
            String sbar = out(f.getName() + ".sbar");
            r = run(f.getPath(), sbar);
            assertEquals((String) r[2], 0, r[0]);
            try (JarFile jar = new JarFile(sbar)) {
                // The module is stored under modules/ with the name of the input file, suffix and
                // all.
                assertNotNull(jar.getEntry("modules/" + f.getName()));
            }
        }
        // A deployment named .xml is recognised by its deploy root, and the archive holds one jar
        // per container.
        Object[] d = run(deploy.getPath(), out("two.sbar"));
        assertEquals((String) d[2], 0, d[0]);
        try (JarFile jar = new JarFile(out("two.sbar"))) {
            assertNotNull(jar.getEntry("container-jars/c1.jar"));
            assertNotNull(jar.getEntry("container-jars/c2.jar"));
        }
    }

    @Test(timeout = 240000)
    public void archivesRunWithTheirParametersAndAppliedModules() throws Exception {
        // the configuration's operator parameters are the global values, which -P overrides
        File conf = write("p.sbconf", "<streambase-configuration><operator-parameters>"
                + "<operator-parameter name=\"k\" value=\"2\"/><operator-parameter name=\"lim\" value=\"5\"/>"
                + "</operator-parameters></streambase-configuration>");
        // Both forms must give k = 3 and lim = 5: the first sets them directly, and the second
        // takes lim and a global k = 2 from the configuration, then overrides k with -P.
        String[][] commands = { { "-P", "k=3", "-C", "lim=5" }, { "-f", conf.getPath(), "-P", "k=3" } };
        for (String[] options : commands) {
            String sbar = out("p.sbar");
            // A mutable copy, so the application and the archive path can be appended after the
            // options.
            List<String> args = new java.util.ArrayList<String>(Arrays.asList(options));
            args.add(resource("params.ssql"));
            args.add(sbar);
            Object[] r = run(args.toArray(new String[0]));
            assertEquals((String) r[2], 0, r[0]);
            // Of the two input tuples, only (6, x) comes out, as (18, x).
            assertEquals(Arrays.asList(Arrays.asList(18, "x")), runArchive(sbar, new Object[] { 6, "x" }, new Object[] { 4, "y" }));
        }

        String sbar = out("apply.sbar");
        // -m takes the directory that holds Inner.ssql, so apply.ssql can apply that module, and
        // input 41 comes out as (41, 42).
        assertEquals(0, run("-m", new File(resource("mods/Inner.ssql")).getParent(), resource("apply.ssql"), sbar)[0]);
        assertEquals(Arrays.asList(Arrays.asList(41, 42)), runArchive(sbar, new Object[] { 41 }));
    }

    @Test(timeout = 240000)
    public void aModuleImportedFromTheSearchPathIsCompiledIn() throws Exception {
        File lib = tmp.newFolder("lib");
        Files.write(new File(lib, "Lib.ssql").toPath(),
                "CREATE SCHEMA S (a int);\nCREATE CONSTANT K = 7;\n".getBytes(StandardCharsets.UTF_8));
        // named without its suffix
        File app = write("imp.ssql", "IMPORT * FROM Lib;\nCREATE INPUT STREAM In S;\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT a + K AS b FROM In INTO Out;\n");
        String sbar = out("imp.sbar");
        // Without a search path the import fails, and the error names the module as written in the
        // IMPORT statement.
        Object[] r = run(app.getPath(), sbar);
        assertEquals(1, r[0]);
        assertTrue((String) r[2], ((String) r[2]).contains("Error parsing imported file \"Lib\""));
        r = run("-m", lib.getPath(), app.getPath(), sbar);
        assertEquals((String) r[2], 0, r[0]);
        assertEquals(Arrays.asList(Arrays.asList(8)), runArchive(sbar, new Object[] { 1 }));
    }

    @Test(timeout = 240000)
    public void debugOptionLetsClientsDequeueIntermediateStreams() throws Exception {
        File app = write("mid.ssql", "CREATE INPUT STREAM In (a int);\nCREATE STREAM Mid;\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT a + 1 AS b FROM In INTO Mid;\nSELECT b * 2 AS c FROM Mid INTO Out;\n");
        for (boolean debug : new boolean[] { false, true }) {
            String sbar = out(debug + ".sbar");
            // Only the -d build should make the intermediate stream Mid dequeueable, while the
            // output stream Out is dequeueable in both builds.
            assertEquals(0, (debug ? run("-d", app.getPath(), sbar) : run(app.getPath(), sbar))[0]);
            AppRunner runner = new AppRunner(AppRunner.testEnv(), new FileSBAR(new File(sbar), JarClassLoader.IsTemp.NOT_TEMPORARY));
            try {
                assertEquals(debug, runner.container.getModule().getMetaData()
                        .getStream(new Path("Mid"), CaptureTransformStrategy.FLATTEN).isDequeueable());
                assertTrue(runner.container.getModule().getMetaData()
                        .getStream(new Path("Out"), CaptureTransformStrategy.FLATTEN).isDequeueable());
            } finally {
                runner.stop();
            }
        }
    }

    @Test(timeout = 240000)
    public void deployedContainersComeBackFromTheArchiveWithTheirSettings() throws Exception {
        File c2 = write("c2.ssql", SSQL);
        // c1 names its module, found on the module search path; c2 names its file
        File deploy = write("d.sbdeploy", "<deploy><runtime>\n"
                + "<application container=\"c1\" module=\"Inner.ssql\" dequeue=\"DISABLED\"/>\n"
                + "<application container=\"c2\" file=\"" + c2.getPath() + "\" enqueue=\"DROP_TUPLES\"/>\n"
                + "</runtime></deploy>\n");
        String sbar = out("d.sbar");
        // c1's module is found only through the search path, so the first run fails and names
        // Inner.ssql, and the second run with -m succeeds.
        Object[] r = run(deploy.getPath(), sbar);
        assertEquals(1, r[0]);
        assertTrue((String) r[2], ((String) r[2]).contains("Inner.ssql"));
        r = run("-m", new File(resource("mods/Inner.ssql")).getParent(), deploy.getPath(), sbar);
        assertEquals((String) r[2], 0, r[0]);

        FileSBAR archive = new FileSBAR(new File(sbar), JarClassLoader.IsTemp.NOT_TEMPORARY);
        ContainerManager cm = new ContainerManager(AppRunner.testEnv(), null);
        try {
            // The containers are rebuilt from the archive's own runtime configuration and started
            // with the archive's resolver.
            List<ContainerDescriptor> cds = archive.getRuntimeConf(null).getRuntimeContainers(false, new EmptyModuleResolver());
            assertEquals(2, cds.size());
            for (ContainerDescriptor cd : cds) {
                cm.addContainer(cd, null, archive.getResolver(), ProgressMonitorWithWarnings.nullMonitor()).start();
            }
            // The dequeue and enqueue settings in the deployment file must survive the trip
            // through the archive.
            assertEquals("DISABLED", String.valueOf(cm.getContainer("c1").getDequeueStatus()));
            assertEquals("DROP_TUPLES", String.valueOf(cm.getContainer("c2").getEnqueueStatus()));
            // each container runs its own application
            assertEquals("y", cm.getStreamInfo(new Path("c1.MOut"), CaptureTransformStrategy.RAW).getProps().getSchema()
                    .getField(0).getName());
            assertEquals("c", cm.getStreamInfo(new Path("c2.Out"), CaptureTransformStrategy.RAW).getProps().getSchema()
                    .getField(0).getName());
        } finally {
            // Containers are stopped and the manager shut down even when an assertion fails.
            cm.stopContainers();
            cm.shutdown(true);
        }
    }

    @Test(timeout = 240000)
    public void aDeploymentRunsApplicationFilesOfAnyNameAndArchives() throws Exception {
        File txt = write("app.txt", SSQL);
        String pre = out("pre.sbar");
        // Options placed after the positional arguments are accepted too.
        assertEquals(0, run(resource("params.ssql"), pre, "-P", "k=3", "-C", "lim=5")[0]);
        String deploy = "<deploy><runtime>\n<application container=\"t\" file=\"" + txt.getPath() + "\"/>\n"
                + "<application container=\"s\" file=\"" + pre + "\"/>\n</runtime></deploy>\n";
        ContainerManager cm = new ContainerManager(AppRunner.testEnv(), null);
        try {
            // The deployment is parsed from a string and runs a .txt application file and a
            // prebuilt archive side by side.
            for (ContainerDescriptor cd : new DeployConf(deploy, null).getRuntimeContainers(false, new EmptyModuleResolver())) {
                cm.addContainer(cd, new EmptyModuleResolver(), null, ProgressMonitorWithWarnings.nullMonitor()).start();
            }
            for (String c : new String[] { "t", "s" }) {
                // Both applications are expected to give Out two fields, as SSQL's c and b do.
                assertEquals(2, cm.getStreamInfo(new Path(c + ".Out"), CaptureTransformStrategy.RAW).getProps().getSchema()
                        .getFieldCount());
            }
            // the archive given to the container stays where it was
            cm.removeContainer("s", null);
            // Removing the container, and later shutting down, must leave the archive file it was
            // given in place.
            assertTrue(new File(pre).exists());
        } finally {
            cm.stopContainers();
            cm.shutdown(true);
        }
        assertTrue(new File(pre).exists());
    }

    /** Runs the archive as a server loads it: the values of what comes out of Out for the tuples enqueued on In. */
    private static List<List<Object>> runArchive(String sbar, Object[]... in) throws Exception {
        // The archive is loaded as a non-temporary file, the form a server loads.
        AppRunner runner = new AppRunner(AppRunner.testEnv(), new FileSBAR(new File(sbar), JarClassLoader.IsTemp.NOT_TEMPORARY));
        try {
            List<Tuple> got = runner.collect("Out");
            for (Object[] values : in) {
                runner.enqueue("In", values);
            }
            // Waits up to 500 × 20 ms = 10 s for the first tuple, then another 100 ms for any that
            // follow, and returns an empty list if none arrive.
            for (int i = 0; i < 500 && got.isEmpty(); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
            return AppRunner.values(got);
        } finally {
            runner.stop();
        }
    }

    @Test(timeout = 300000)
    public void theLauncherGivesJvmOptionsToTheJvm() throws Exception {
        File app = write("app.ssql", WARN_SSQL);
        File sbar = new File(tmp.getRoot(), "out.sbar");
        // The launcher script is run from basedir, or from the current directory, with both -J
        // forms: the value attached, and the value as the next argument.
        ProcessBuilder pb = new ProcessBuilder("bin/sbargen", "-J-XX:+PrintCommandLineFlags", "-J", "-Xmx200m", "-q",
            app.getPath(), sbar.getPath()).directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true);
        // This JVM's bin directory goes first on PATH, so a java taken from PATH is this one.
        pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(text, 0, p.exitValue());
        // Both options must reach the JVM: 200m is 200 × 1024 × 1024 = 209715200 bytes of maximum
        // heap.
        assertTrue(text, text.contains("-XX:+PrintCommandLineFlags") && text.contains("-XX:MaxHeapSize=209715200"));
        assertTrue(sbar.length() > 0);
    }

    @Test(timeout = 300000)
    public void ifModifiedSkipsAnEditorsFileInASearchDirectory() throws Exception {
        File search = new File(tmp.getRoot(), "search");
        File editors = write("search/#x.ssql#", "");
        File conf = write("y.sbconf", "<streambase-configuration><global><module-search directory=\""
            + search.getPath() + "\"/></global></streambase-configuration>");
        File app = write("app.ssql", "CREATE INPUT STREAM In (a int);\n");
        File sbar = new File(tmp.getRoot(), "y.sbar");
        // The search directory, configuration and application are dated 100 s ago, the archive 10
        // s later, and the editor's file 10 s after the archive, so only that file is newer than
        // the archive.
        long t = System.currentTimeMillis() - 100_000;
        for (File f : new File[] { search, conf, app }) {
            f.setLastModified(t);
        }
        // An empty archive is created, so a length still 0 at the end shows it was not rewritten.
        assertTrue(sbar.createNewFile());
        sbar.setLastModified(t + 10_000);
        editors.setLastModified(t + 20_000);
        // -y rebuilds only when an input is newer than the archive, and the editor's file in the
        // search directory must not count as one.
        Object[] r = run("-y", "-f", conf.getPath(), app.getPath(), sbar.getPath());
        assertEquals(r[2].toString(), 0, r[0]);
        assertTrue(r[2].toString(), r[2].toString().contains("sbar does not need to be rebuilt"));
        assertEquals(0, sbar.length());
    }

    @Test(timeout = 300000)
    public void expressionWarningsArePrintedWithTheirPlaceUnlessQuiet() throws Exception {
        String app = write("warn.ssql", WARN_SSQL).getPath();
        String sbar = new File(tmp.getRoot(), "w.sbar").getPath();
        String warning = "warn.ssql line 2:52: Comparison to null will always return null. Consider isnull().";
        // The warning must appear with file, line and column both when building and when only
        // typechecking.
        for (String[] args : new String[][] { { app, sbar }, { "-tfalse", app } }) {
            Object[] r = run(args);
            assertEquals(r[2].toString(), 0, r[0]);
            assertTrue(r[2].toString(), r[2].toString().contains(warning));
            // The first and the last occurrence must match, so the warning is printed exactly
            // once.
            assertEquals(r[2].toString(), r[2].toString().indexOf(warning), r[2].toString().lastIndexOf(warning));
        }
        // -q suppresses the warning, while the build still exits with 0.
        Object[] r = run("-q", app, sbar);
        assertEquals(r[2].toString(), 0, r[0]);
        assertFalse(r[2].toString(), r[2].toString().contains("Comparison to null"));
    }
}
