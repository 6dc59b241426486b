package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs of sbargen from its start: JVM options through the launcher, the up-to-date check and the
 * warnings of expressions.
 */
public class SBARGenRunTest {
    private static final String SSQL = "CREATE INPUT STREAM In (a int);\n"
        + "CREATE OUTPUT STREAM Out AS SELECT a FROM In WHERE a > null;\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs sbargen's main in this JVM: its exit code, then what it wrote on standard error. */
    private static Object[] run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e, true));
        try {
            return new Object[] { SBARGenerator.mainImpl(args), e.toString() };
        } finally {
            System.setErr(err);
        }
    }

    @Test(timeout = 300000)
    public void theLauncherGivesJvmOptionsToTheJvm() throws Exception {
        File app = write("app.ssql", SSQL);
        File sbar = new File(tmp.getRoot(), "out.sbar");
        ProcessBuilder pb = new ProcessBuilder("bin/sbargen", "-J-XX:+PrintCommandLineFlags", "-J", "-Xmx200m", "-q",
            app.getPath(), sbar.getPath()).directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true);
        pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(text, 0, p.exitValue());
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
        long t = System.currentTimeMillis() - 100_000;
        for (File f : new File[] { search, conf, app }) {
            f.setLastModified(t);
        }
        assertTrue(sbar.createNewFile());
        sbar.setLastModified(t + 10_000);
        editors.setLastModified(t + 20_000);
        Object[] r = run("-y", "-f", conf.getPath(), app.getPath(), sbar.getPath());
        assertEquals(r[1].toString(), 0, r[0]);
        assertTrue(r[1].toString(), r[1].toString().contains("sbar does not need to be rebuilt"));
        assertEquals(0, sbar.length());
    }

    @Test(timeout = 300000)
    public void expressionWarningsArePrintedWithTheirPlaceUnlessQuiet() throws Exception {
        String app = write("warn.ssql", SSQL).getPath();
        String sbar = new File(tmp.getRoot(), "w.sbar").getPath();
        String warning = "warn.ssql line 2:52: Comparison to null will always return null. Consider isnull().";
        for (String[] args : new String[][] { { app, sbar }, { "-tfalse", app } }) {
            Object[] r = run(args);
            assertEquals(r[1].toString(), 0, r[0]);
            assertTrue(r[1].toString(), r[1].toString().contains(warning));
            assertEquals(r[1].toString(), r[1].toString().indexOf(warning), r[1].toString().lastIndexOf(warning));
        }
        Object[] r = run("-q", app, sbar);
        assertEquals(r[1].toString(), 0, r[0]);
        assertFalse(r[1].toString(), r[1].toString().contains("Comparison to null"));
    }
}
