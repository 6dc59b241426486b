/*
 * Drives the sbargen command line in-process through SBARGenerator.mainImpl and checks its exit
 * codes, its standard-error text and the archives it writes. Inputs are written into a per-test
 * temporary folder, and fixtures are resolved from the /sbargen/ directory on the class path. run
 * swaps System.err for an in-memory buffer around each call, so messages can be asserted alongside
 * the exit code. The tests cover EventFlow and StreamSQL input (from a file or standard input),
 * deploy files, type-check-only modes, parameters and module search, if-modified rebuilds and bad
 * arguments. run and the standard-input test replace process-wide streams and always restore them
 * in finally blocks.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sbargen command line ({@link SBARGenerator#mainImpl}) on small applications.
 */
public class SBARGeneratorTest {

    private static final String SSQL = "CREATE INPUT STREAM In (a int, b string);\n"
            + "CREATE OUTPUT STREAM Out;\n"
            + "SELECT a * 2 AS c, b FROM In WHERE a > 10 INTO Out;\n";

    /**
     * JUnit creates a fresh directory for each test method and deletes it afterwards, so inputs
     * and archives from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getResource returns null for a missing name, so a missing fixture fails here with a
     * NullPointerException rather than later inside sbargen.
     */
    private static String resource(String name) throws Exception {
        return new File(SBARGeneratorTest.class.getResource("/sbargen/" + name).toURI()).getPath();
    }

    /**
     * Parent directories are created first, so names such as mods/Inner.ssql or search/x.log work
     * directly under the temporary root.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Only builds the path inside the temporary folder; the file is created by sbargen, if at all.
     */
    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Runs sbargen, returns its exit code and what it wrote to standard error. */
    private static Object[] run(String... args) {
        // System.err is shared by the whole process, so the previous stream is saved here and put
        // back in finally, even when mainImpl throws. Element 0 of the result is the boxed exit
        // code and element 1 is the captured text.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            // Array initializers are evaluated left to right, so mainImpl finishes before
            // bytes.toString() is read and the text holds everything written during the call.
            return new Object[] { SBARGenerator.mainImpl(args), bytes.toString() };
        } finally {
            System.setErr(err);
        }
    }

    /**
     * For callers that only need the exit code; the cast unboxes element 0 of run's result.
     */
    private static int code(String... args) {
        return (Integer) run(args)[0];
    }

    @Test
    public void eventFlowAppCompilesToAnArchive() throws Exception {
        // -n names the application. The generated main class is expected under the sb. package and
        // to contain that name; the archive must then hold its class file, the source under
        // modules/ and a bundled configuration.
        String sbar = out("out.sbar");
        assertEquals(0, code("-n", "Demo", resource("example.sbapp"), sbar));
        try (JarFile jar = new JarFile(sbar)) {
            String main = jar.getManifest().getAttributes("StreamBase-MainClass").getValue("StreamBase-MainClass");
            assertTrue(main, main.startsWith("sb.") && main.contains("Demo"));
            assertNotNull(jar.getEntry(main.replace('.', '/') + ".class"));
            assertNotNull(jar.getEntry("modules/example.sbapp"));
            String conf = new String(jar.getInputStream(jar.getEntry(SBARGenerator.BUNDLE_SBCONF_NAME)).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(conf, conf.contains("streambase-configuration"));
        }
    }

    @Test
    public void streamSqlFromAFileAndFromStandardInput() throws Exception {
        // Compiles the same application from a file and, when the output path is the only
        // argument, from standard input.
        File app = write("app.ssql", SSQL);
        assertEquals(0, code(app.getPath(), out("file.sbar")));

        InputStream in = System.in;
        // System.in is replaced for one call and restored in finally. An application read this way
        // is stored in the archive as modules/stdin, as checked below.
        System.setIn(new ByteArrayInputStream(SSQL.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(0, code(out("stdin.sbar")));
        } finally {
            System.setIn(in);
        }
        try (JarFile jar = new JarFile(out("stdin.sbar"))) {
            assertNotNull(jar.getEntry("modules/stdin"));
            String main = jar.getManifest().getAttributes("StreamBase-MainClass").getValue("StreamBase-MainClass");
            assertNotNull(jar.getEntry(main.replace('.', '/') + ".class"));
        }
    }

    @Test
    public void deployFileCompilesEachContainerToItsJar() throws Exception {
        // Two containers in one deploy file, one EventFlow and one StreamSQL, each compiled to its
        // own jar under container-jars/.
        File ssql = write("b.ssql", SSQL);
        File deploy = write("two.sbdeploy", "<deploy><runtime>\n"
                + "<application container=\"c1\" file=\"" + resource("example.sbapp") + "\"/>\n"
                + "<application container=\"c2\" file=\"" + ssql.getPath() + "\"/>\n"
                + "</runtime></deploy>\n");
        assertEquals(0, code(deploy.getPath(), out("two.sbar")));
        try (JarFile jar = new JarFile(out("two.sbar"))) {
            assertNotNull(jar.getEntry("container-jars/c1.jar"));
            assertNotNull(jar.getEntry("container-jars/c2.jar"));
            // The manifest points at the bundled deploy file. In that copy, the StreamSQL
            // application's absolute file path is replaced by a module attribute naming b.ssql.
            assertEquals("deploy.sbdeploy", jar.getManifest().getAttributes("StreamBase-MainClass")
                .getValue("StreamBase-Deploy"));
            String deployed = new String(jar.getInputStream(jar.getEntry("deploy.sbdeploy")).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(deployed, deployed.contains("module=\"b.ssql\""));
        }
    }

    @Test
    public void typecheckOnlyReportsFileLineAndMessage() throws Exception {
        File good = write("good.ssql", SSQL);
        File bad = write("bad.ssql", SSQL.replace("a * 2", "a * b"));
        for (String option : new String[] { "-t", "-tparse", "-tgenerate", "-tcompile" }) {
            assertEquals(option, 0, code(good.getPath(), option));
            Object[] r = run(bad.getPath(), option);
            assertEquals(option, 1, r[0]);
            assertTrue((String) r[1], ((String) r[1]).contains("bad.ssql line 3:"));
            assertTrue((String) r[1], ((String) r[1]).contains("cannot take operands"));
        }
        // The stage may also be a separate argument after -t, placed before the file.
        assertEquals(0, code("-t", "compile", good.getPath()));
        // An EventFlow copy of the fixture with the same faulty expression must also report its
        // file name and a line; the line number is not fixed by this check.
        Object[] r = run(write("bad.sbapp", new String(Files.readAllBytes(new File(resource("example.sbapp")).toPath()),
            StandardCharsets.UTF_8).replace("a * 2", "a * b")).getPath(), "-t");
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("bad.sbapp line "));
    }

    @Test
    public void parametersModulesAndConfiguration() throws Exception {
        String params = resource("params.ssql");
        // The run succeeds with both -P k=3 and -C lim=5. Without the -C value it exits 1 and
        // names lim in its message.
        assertEquals(0, code("-P", "k=3", "-C", "lim=5", params, out("p.sbar")));
        Object[] r = run("-P", "k=3", params, out("p.sbar"));
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("lim"));

        // a module applied from another directory: found through -m or the conf's module-search
        write("mods/Inner.ssql", "CREATE INPUT STREAM MIn (x int);\nCREATE OUTPUT STREAM MOut;\n"
                + "SELECT x + 1 AS y FROM MIn INTO MOut;\n");
        File outer = write("outer.ssql", "CREATE INPUT STREAM In (x int);\nCREATE OUTPUT STREAM Out;\n"
                + "APPLY MODULE \"Inner.ssql\" FROM MIn = In INTO MOut = Out;\n");
        // With no search path the APPLY MODULE target cannot be resolved, so even parse-only
        // checking fails. Either -m or a configuration's module-search directory makes it
        // resolvable.
        assertEquals(1, code("-t", "parse", outer.getPath()));
        assertEquals(0, code("-m", new File(tmp.getRoot(), "mods").getPath(), outer.getPath(), "-t"));
        File conf = write("c.sbconf", "<streambase-configuration><global><module-search directory=\""
                + new File(tmp.getRoot(), "mods").getPath() + "\"/></global></streambase-configuration>");
        assertEquals(0, code("-f", conf.getPath(), outer.getPath(), "-t"));
        // Each of these options is accepted with an EventFlow input; only the exit code is
        // checked.
        for (String option : new String[] { "-s", "-p", "-q", "-d" }) {
            assertEquals(option, 0, code(option, resource("example.sbapp"), out("o.sbar")));
        }
    }

    @Test
    public void appliedModuleFoundThroughModuleSearchIsCompiledIn() throws Exception {
        // The directory holding the Inner fixture, given to -m as the search path.
        String mods = new File(resource("mods/Inner.ssql")).getParent();
        // StreamSQL applying an EventFlow module, EventFlow referring to a StreamSQL module
        for (String app : new String[] { "apply.ssql", "apply.sbapp" }) {
            String sbar = out(app + ".sbar");
            // Without -m the applied module is not found, sbargen exits 1 and its message contains
            // "not found".
            Object[] r = run(resource(app), sbar);
            assertEquals(1, r[0]);
            assertTrue((String) r[1], ((String) r[1]).contains("not found"));

            r = run("-m", mods, resource(app), sbar);
            assertEquals((String) r[1], 0, r[0]);
            try (JarFile jar = new JarFile(sbar)) {
                String main = jar.getManifest().getAttributes("StreamBase-MainClass").getValue("StreamBase-MainClass");
                // Classes of applied modules are expected under a directory named after the main
                // class with a _pkg/ suffix. The check looks there for the handler class generated
                // for the module's input stream MIn.
                String pkg = main.replace('.', '/') + "_pkg/";
                assertNotNull(jar.getEntry(main.replace('.', '/') + ".class"));
                // the applied module's class, with the handler of its input stream MIn
                assertTrue(app, jar.stream().anyMatch(
                    e -> e.getName().startsWith(pkg) && e.getName().endsWith("$Handler___M_In_Handler_.class")));
            }
        }
    }

    @Test
    public void ifModifiedRebuildsOnlyWhatChanged() throws Exception {
        // -y compares modification times. The archive is rebuilt only when the application, the
        // configuration or a non-excluded file under the module-search directory is newer than it.
        // Every file is first dated 100 s in the past, so later setLastModified calls order them
        // explicitly.
        File search = new File(tmp.getRoot(), "search");
        File log = write("search/x.log", "");
        File txt = write("search/x.txt", "");
        File conf = write("y.sbconf", "<streambase-configuration><global><module-search directory=\""
                + search.getPath() + "\"/></global></streambase-configuration>");
        File app = write("app.ssql", SSQL);
        File sbar = new File(out("y.sbar"));
        long t = System.currentTimeMillis() - 100_000;
        for (File f : new File[] { search, log, txt, conf, app }) {
            f.setLastModified(t);
        }
        String[] y = { "-y", "-f", conf.getPath(), app.getPath(), sbar.getPath() };
        String[] yx = { "-y", "-X", ".*[.]txt$", "-f", conf.getPath(), app.getPath(), sbar.getPath() };
        // The first run has no archive, so it builds. Dating the archive 10 s after the inputs
        // makes the next run skip.
        assertFalse(skipped(y));
        sbar.setLastModified(t + 10_000);
        assertTrue(skipped(y));

        log.setLastModified(t + 20_000); // excluded by default
        assertTrue(skipped(y));
        assertFalse(skipped(yx)); // -X replaces the default excludes
        // With the archive now newer than x.log, touching x.txt is ignored under -X .txt but seen
        // with the default excludes, which do not cover .txt files.
        sbar.setLastModified(t + 30_000);
        txt.setLastModified(t + 40_000);
        assertTrue(skipped(yx));
        assertFalse(skipped(y));

        sbar.setLastModified(t + 50_000);
        // A source newer than the archive forces a rebuild whatever the excludes.
        app.setLastModified(t + 60_000);
        assertFalse(skipped(y));
    }

    /**
     * Requires exit code 0 and detects a skip by the message sbargen prints on standard error.
     */
    private static boolean skipped(String... args) {
        Object[] r = run(args);
        assertEquals(r[1].toString(), 0, r[0]);
        return r[1].toString().contains("does not need to be rebuilt");
    }

    @Test
    public void badInputsGiveTheirMessage() throws Exception {
        String app = resource("example.sbapp");
        // Each bad input exits 1 with its own message.
        Object[] r = run(out("missing.sbapp"), out("x.sbar"));
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Unable to read SB application file"));

        r = run("-f", out("missing.sbconf"), app, out("x.sbar"));
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Unable to read configuration file"));

        // An output name ending in an application suffix such as .ssql is refused, and no file is
        // created at that path.
        r = run(app, out("x.ssql"));
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("ends with standard application suffix"));
        assertFalse(new File(out("x.ssql")).exists());
    }
}
