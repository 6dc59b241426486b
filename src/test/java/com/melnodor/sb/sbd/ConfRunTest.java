/*
 * Most tests here write a configuration and an application into a temporary directory and start
 * the server main as a separate JVM with -f naming that configuration. They then poll the server's
 * XML-RPC interface or its log until the expected effect shows or a deadline passes, and always
 * destroy the process in finally. The in-process tests instead build an AppRunner from the same
 * kind of configuration, enqueue one tuple and read the collected output. The helpers share no
 * state beyond the files they write. stillRunning is the one place a polling loop gives up,
 * failing with the whole server log.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.operator.SimplePassthroughOperator;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/**
 * What a server configuration names reaches the running server: the jars and class folders of
 * &lt;java-vm&gt; (a JDBC driver, a Java operator) on the class loader of the application, in the
 * server and in sbargen; its system properties (the data distribution policies of a partitioned
 * table, the compiler properties); and the partitions that a cluster-aware Java operator names.
 */
public class ConfRunTest {
    /**
     * Connection settings for the PostgreSQL data source of the JDBC test; each run can override
     * them through a system property or environment variable of the same name.
     */
    private static final String PG_URL = setting("SB_TEST_PG_URL", "jdbc:postgresql://127.0.0.1:5432/sbtest");
    private static final String PG_USER = setting("SB_TEST_PG_USER", "sbtest");
    private static final String PG_PASSWORD = setting("SB_TEST_PG_PASSWORD", "sbtest");

    /**
     * A system property wins over the environment variable, because the environment value is only
     * the property's fallback. Null or an empty string from both falls back to dflt, so
     * SB_TEST_PG_USER set to an empty value still yields sbtest.
     */
    private static String setting(String name, String dflt) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isEmpty() ? dflt : v;
    }

    /**
     * Creates any missing parent folders first, so a name such as src/ext/Doubler.java can be
     * written into a fresh directory. The text is stored as UTF-8, matching the encoding the XML
     * headers declare.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The first argument goes inside java-vm and the second after it as further top-level
     * sections. Both are inserted verbatim, so callers escape any XML themselves.
     */
    private static String conf(String javaVm, String rest) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<streambase-configuration>\n<java-vm>" + javaVm
            + "</java-vm>\n" + rest + "</streambase-configuration>\n";
    }

    /**
     * Starts the server's main, as bin/sbd does, in a JVM of its own whose class path holds no JDBC
     * driver (as bin/sbd's does not); what it prints goes to the log.
     */
    private static Process sbd(File log, String... args) throws Exception {
        // Runs the java executable of the current JVM with the current class path, minus every
        // entry whose path contains postgresql. The JDBC test can therefore only succeed if the
        // server loads the driver from the jar the configuration names.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !e.contains("postgresql")).collect(Collectors.joining(File.pathSeparator)),
            StreamBaseServer.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and both go to the log file. That file is
        // what stillRunning prints on failure and what the partitioning test scans.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** An XML-RPC client of the server on the port. */
    private static XmlRpcClient client(int port) throws Exception {
        XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
        // Loopback address at the root path of the given port; callers build the client before the
        // server listens and simply retry execute until it answers.
        cfg.setServerURL(new URL("http://127.0.0.1:" + port + "/"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(cfg);
        return client;
    }

    /** Stops the server process. */
    private static void stop(Process p) throws Exception {
        // Waiting after destroy makes sure the process has ended before stop returns, so no server
        // is left writing the log or holding its port when the test moves on.
        p.destroy();
        p.waitFor();
    }

    /** Fails with the log when the server process ended or the time is up. */
    private static void stillRunning(Process p, File log, long end) throws Exception {
        // Both a dead process and an expired deadline end the caller's loop, with the log as the
        // failure message, so the reason the server stopped or stalled shows in the test report.
        if (!p.isAlive() || System.currentTimeMillis() > end) {
            fail(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        // Otherwise pauses 200 ms, which sets the polling pace of every caller's loop.
        Thread.sleep(200);
    }

    /**
     * A heartbeat drives a JDBC query on the data source whose driver is the PostgreSQL jar of the
     * configuration; the dynamic variable "got" takes the column the rows bring back.
     */
    @Test(timeout = 240000)
    public void aDriverJarOfTheConfigurationConnectsTheServerToItsDataSource() throws Exception {
        File dir = Files.createTempDirectory("confjdbc").toFile();
        // The driver jar is located from the code source of the driver class on this test's own
        // class path. It is the same entry that sbd filters out of the child's class path.
        File jar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Ampersands in the URL are escaped because it is placed inside an XML attribute; a query
        // string such as ?a=1&b=2 would otherwise make the configuration unparsable.
        File conf = write(dir, "sbd.sbconf", conf("<jar file=\"" + jar + "\"/>", "<data-sources><data-source name=\"pg\">"
            + "<uri value=\"" + PG_URL.replace("&", "&amp;") + "\"/><driver value=\"org.postgresql.Driver\"/>"
            + "<param name=\"user\" value=\"" + PG_USER + "\"/><param name=\"password\" value=\"" + PG_PASSWORD + "\"/>"
            + "</data-source></data-sources>\n"));
        // Every 0.2 s the heartbeat emits a tuple that makes the jdbc box run a query
        // concatenating 'row' and 7. The database returns one column, name, holding row7, and each
        // result on Out sets the dynamic variable got to that name.
        File app = write(dir, "jdbc.sbapp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
            + "<data name=\"DB\" type=\"jdbctable\"><param name=\"data-source\" value=\"pg\"/></data>"
            + "<box name=\"M\" type=\"heartbeat\"><input port=\"1\"/><output port=\"1\" stream=\"Tick\"/>"
            + "<param name=\"interval\" value=\"0.2\"/><param name=\"timestamp-field\" value=\"t\"/></box>"
            + "<box name=\"Q\" type=\"jdbc\"><input port=\"1\" stream=\"Tick\"/><output port=\"1\" stream=\"Out\"/>"
            + "<dataref id=\"jdbctable\" name=\"DB\"/><param name=\"sql\" value=\"SELECT 'row' || 7 AS name\"/>"
            + "<target-list><item name=\"table\" selection=\"all\"/></target-list></box><output-stream name=\"Out\"/>"
            + "<dynamic-variables><dynamic-variable name=\"got\" initial-expression=\"''\" setter-stream=\"Out\""
            + " setter-expression=\"name\"/></dynamic-variables></add></modify>");
        File log = new File(dir, "sbd.log");
        int port = Util.freePort();
        Process p = sbd(log, "-p", Integer.toString(port), "-f", conf.getPath(), app.getPath());
        try {
            XmlRpcClient client = client(port);
            // A schema of one string field named got, used only to read the serialized value the
            // server returns for the dynamic variable.
            Schema got = new Schema(null, new Schema.Field("got", CompleteDataType.forString()));
            long end = System.currentTimeMillis() + 120000;
            while (true) {
                try {
                    // The call names container default, and the first element of the result is
                    // taken as the Base64 text of the variable's tuple. The MIME decoder is used
                    // because it tolerates line breaks in that text.
                    Object[] dynvars = (Object[]) client.execute("getDynamicVariables", new Object[] { "default" });
                    byte[] value = Base64.getMimeDecoder().decode((String) dynvars[0]);
                    // The bytes are read as a tuple in the platform's native byte order. Until the
                    // first query result arrives the value is still the empty initial expression,
                    // so the loop keeps polling.
                    if ("row7".equals(new ReadOnlyTupleRep(got, value, 0, ByteOrder.nativeOrder()).getString(0))) {
                        break;
                    }
                } catch (org.apache.xmlrpc.XmlRpcException notYet) {
                    // not listening yet, or the application is not loaded yet
                }
                // Reached after every attempt that did not match. The 120 s deadline stays well
                // inside the test's 240 s timeout, so a stuck server fails with its log rather
                // than by timeout.
                stillRunning(p, log, end);
            }
        } finally {
            stop(p);
        }
    }

    /**
     * A Java operator compiled into a class folder that the configuration names runs from its
     * .sbapp, and from the .sbar that sbargen -f makes of it; without the configuration sbargen does
     * not find it.
     */
    @Test(timeout = 240000)
    public void anOperatorInAClassFolderOfTheConfigurationRunsFromItsApplicationAndItsArchive() throws Exception {
        File dir = Files.createTempDirectory("confop").toFile();
        File classes = new File(dir, "classes");
        classes.mkdirs();
        // Source of a minimal operator with one input and one output port. Its output schema
        // equals its input schema, and processTuple sends field 0 doubled.
        File src = write(dir, "src/ext/Doubler.java", "package ext;\n"
            + "public class Doubler extends com.melnodor.sb.operator.Operator {\n"
            + "  public Doubler() { setPortHints(1, 1); }\n"
            + "  @Override public void typecheck() throws com.melnodor.sb.operator.TypecheckException {\n"
            + "    requireInputPortCount(1);\n    setOutputSchema(0, getInputSchema(0));\n  }\n"
            + "  @Override public void processTuple(int port, com.melnodor.sb.Tuple t) throws com.melnodor.sb.StreamBaseException {\n"
            + "    com.melnodor.sb.Tuple out = t.getSchema().createTuple();\n    out.setInt(0, 2 * t.getInt(0));\n"
            + "    sendOutput(0, out);\n  }\n}\n");
        // Compiles against the test's own class path so the operator base classes resolve. The
        // compiler returns 0 on success, and the classes land only in the folder the configuration
        // will name.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "-cp", System.getProperty("java.class.path"), src.getPath()));
        File conf = write(dir, "sbd.sbconf", conf("<dir path=\"" + classes + "\"/>", ""));
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
            + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/></schema></stream>"
            + "<box name=\"J\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<param name=\"java-class\" value=\"ext.Doubler\"/></box><output-stream name=\"Out\"/></add></modify>";
        File app = write(dir, "op.sbapp", text);

        // In process, the configuration file is the only route by which the runtime learns of the
        // class folder, since the application text comes from an in-memory resolver.
        AppRunner runner = new AppRunner(new RuntimeEnv(new SBDConf(conf), new TypecheckEnv()),
            new MemoryModuleResolver("op.sbapp", text), "op.sbapp");
        try {
            List<Tuple> out = runner.collect("Out");
            runner.enqueue("In", 21);
            // 21 doubled gives 42.
            assertEquals(Arrays.<Object>asList(42), AppRunner.values(out.get(0)));
        } finally {
            runner.stop();
        }

        File sbar = new File(dir, "op.sbar");
        // sbargen returns 1 when run without -f, and 0 when the same arguments follow -f and the
        // configuration; only the second run leaves a usable archive.
        assertEquals(1, SBARGenerator.mainImpl(new String[] { app.getPath(), sbar.getPath() }));
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-f", conf.getPath(), app.getPath(), sbar.getPath() }));
        // The archive is then run with the same configuration; 5 doubled gives 10.
        runner = new AppRunner(new RuntimeEnv(new SBDConf(conf), new TypecheckEnv()),
            new FileSBAR(sbar, JarClassLoader.IsTemp.NOT_TEMPORARY));
        try {
            List<Tuple> out = runner.collect("Out");
            runner.enqueue("In", 5);
            assertEquals(Arrays.<Object>asList(10), AppRunner.values(out.get(0)));
        } finally {
            runner.stop();
        }
    }

    /**
     * The data distribution policy and the engine data area given as &lt;sysproperty&gt; entries (and
     * the log level as a -D of jvm-args) partition a table by its hash field when the server loads
     * the .sbar that sbargen made: the log names the hash mapper, and the JVM option of jvm-args that
     * the running JVM cannot take is named.
     */
    @Test(timeout = 240000)
    public void aHashPartitionedTableOfAnArchiveIsPartitionedByTheConfiguredPolicy() throws Exception {
        File dir = Files.createTempDirectory("confpart").toFile();
        // jvm-args holds -Xss2m, which a running JVM cannot take, and a -D that turns on debug
        // logging for the partitioning class. The two sysproperty entries give the policy name
        // rows and put the engine data area inside the temporary directory.
        File conf = write(dir, "sbd.sbconf", conf("<param name=\"jvm-args\" value=\"-Xss2m "
            + "-Dorg.slf4j.simpleLogger.log.com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning=debug\"/>"
            + "<sysproperty name=\"com.tibco.ep.dtm.ha.policies\" value=\"rows\"/>"
            + "<sysproperty name=\"com.tibco.ep.dtm.engine.data.area\" value=\"" + dir + "\"/>", ""));
        // Row has an int key k and a string g marked as the partitioning field. The querytable
        // lives in transactional memory and is partitioned with distributed_hash under the policy
        // rows, and a query box reads it by primary index.
        File app = write(dir, "part.sbapp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add><named-schemas>"
            + "<schema name=\"Row\"><field name=\"k\" type=\"int\"/><field name=\"g\" partitioning-field=\"true\" type=\"string\"/>"
            + "</schema></named-schemas><table-schema name=\"TS\" schema=\"Row\"><primary-index type=\"btree\"><field name=\"k\"/>"
            + "</primary-index></table-schema><data name=\"PartitionedByG\" type=\"querytable\">"
            + "<param name=\"storage-method\" value=\"transactional_memory\"/><param name=\"table-schema\" value=\"TS\"/>"
            + "<table-partitioning data-distribution-policy-name=\"rows\" data-mapper-type=\"distributed_hash\"/></data>"
            + "<stream name=\"Read\"><schema><field name=\"a\" type=\"int\"/></schema></stream>"
            + "<box name=\"R\" type=\"query\"><input port=\"1\" stream=\"Read\"/><output port=\"1\" stream=\"Found\"/>"
            + "<dataref id=\"querytable\" name=\"PartitionedByG\"/><param name=\"operation\" value=\"read\"/>"
            + "<param name=\"where\" value=\"primary_index\"/><field-spec field=\"k\" value=\"a\"/>"
            + "<target-list><item name=\"current\" selection=\"all\"/></target-list></box>"
            + "<output-stream name=\"Found\"/></add></modify>");
        File sbar = new File(dir, "part.sbar");
        // This archive is built without -f, and sbargen returns 0 because nothing in the
        // application needs a class from the configuration.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { app.getPath(), sbar.getPath() }));
        File log = new File(dir, "sbd.log");
        Process p = sbd(log, "-p", Integer.toString(Util.freePort()), "-f", conf.getPath(), sbar.getPath());
        try {
            long end = System.currentTimeMillis() + 120000;
            String text;
            // the partitioning's log lines all name the data distribution policy
            while (!(text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8))
                    .contains("data distribution policy")) {
                stillRunning(p, log, end);
            }
            // DISTRIBUTED_HASH in the log shows the table took the mapper of its
            // table-partitioning element under the configured policy.
            assertTrue(text, text.contains("generating querytable DISTRIBUTED_HASH data distribution policy"));
            // The server still starts, reporting -Xss2m back as an option of the configuration it
            // does not apply.
            assertTrue(text, text.contains("The JVM options [-Xss2m] of the configuration are not applied"));
        } finally {
            stop(p);
        }
    }

    /**
     * A compiler property given as a &lt;sysproperty&gt; of the configuration takes effect in the
     * server: the generated sources of the application appear in the directory that
     * streambase.codegen.srcdir names, and the application runs.
     */
    @Test(timeout = 240000)
    public void aCompilerPropertyOfTheConfigurationTakesEffect() throws Exception {
        File dir = Files.createTempDirectory("confprops").toFile();
        File gen = new File(dir, "gen");
        // The codegen source folder is set to gen, a folder that does not exist beforehand.
        File conf = write(dir, "sbd.sbconf", conf("<sysproperty name=\"streambase.codegen.srcdir\" value=\"" + gen + "\"/>", ""));
        File app = write(dir, "viaconf.sbapp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify><add>"
            + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/></schema></stream>"
            + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<target-list><item name=\"input\" selection=\"all\"/></target-list></box><output-stream name=\"Out\"/>"
            + "</add></modify>");
        File log = new File(dir, "sbd.log");
        int port = Util.freePort();
        Process p = sbd(log, "-p", Integer.toString(port), "-f", conf.getPath(), app.getPath());
        try {
            XmlRpcClient client = client(port);
            long end = System.currentTimeMillis() + 120000;
            while (true) {
                try {
                    // status returns an array of strings, and the loop ends once one of them
                    // reports container default as RUNNING.
                    if (Arrays.asList((Object[]) client.execute("status", new Object[0])).contains("container default: RUNNING")) {
                        break;
                    }
                } catch (org.apache.xmlrpc.XmlRpcException notYet) {
                    // not listening yet
                }
                stillRunning(p, log, end);
            }
            // The stream from Files.walk holds open directory handles, hence try-with-resources.
            // Path.endsWith compares whole name elements, so only a file named exactly
            // viaconf.java under gen matches.
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
                assertTrue("no generated source of the application in " + gen,
                    files.anyMatch(f -> f.startsWith(gen.toPath()) && f.endsWith("viaconf.java")));
            }
        } finally {
            stop(p);
        }
    }

    /**
     * A Java operator that is cluster-aware with policy active_partitions starts when the partition
     * it names is active on this node (the lone local node, which has a name though the JVM was
     * given none) and passes its tuples on.
     */
    @Test(timeout = 240000)
    public void aClusterAwareOperatorStartsOnItsActivePartition() throws Exception {
        // Runs in process on the test environment. The operator's params are cast to JavaParamsIr
        // to set cluster awareness to active_partitions and the partition to rows.partition.
        AppRunner runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule(b -> {
            OperatorIr j = b.addJavaOperator("J", SimplePassthroughOperator.make());
            JavaParamsIr params = (JavaParamsIr) j.getOpParams();
            params.clusterAware().set(ClusterAwareIr.ClusterAwareType.ACTIVE_PARTITIONS);
            params.activePartitions().set("rows.partition");
            b.chain(b.addInputStream("In", f -> f.addField("a", DataType.INT)), j, b.addOutputStream("Out"));
        }));
        try {
            List<Tuple> out = runner.collect("Out");
            runner.enqueue("In", 3);
            // The value 3 arriving unchanged on Out shows the operator was started and passed the
            // tuple through.
            assertEquals(Arrays.<Object>asList(3), AppRunner.values(out.get(0)));
        } finally {
            runner.stop();
        }
    }
}
