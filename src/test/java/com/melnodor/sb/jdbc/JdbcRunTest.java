/*
 * Runs JDBC operators against a PostgreSQL database and checks the results both in the output
 * stream and in the table itself. Before each test, createTable rebuilds a three-row table. load
 * wraps the data source pg in a server configuration, builds a runtime environment from it and
 * starts the given main module through AppRunner. jdbcApp and jdbcSbapp produce that module as
 * EventFlow XML around one SQL statement, whose {k} and {v} refer to input fields. names reads the
 * table back over a separate connection, so the effects of updates can be seen from outside the
 * application.
 */
package com.melnodor.sb.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs JDBC operators against a PostgreSQL database named in the server configuration's
 * data-sources section. Connection settings: system properties or environment variables
 * SB_TEST_PG_URL, SB_TEST_PG_USER, SB_TEST_PG_PASSWORD (defaults: the local test database).
 */
public class JdbcRunTest extends AppRunner.Using {

    /**
     * Each setting is read once, when the class loads.
     */
    private static final String URL = setting("SB_TEST_PG_URL", "jdbc:postgresql://127.0.0.1:5432/sbtest");
    private static final String USER = setting("SB_TEST_PG_USER", "sbtest");
    private static final String PASSWORD = setting("SB_TEST_PG_PASSWORD", "sbtest");

    /** Attributes of the data source "pg", e.g. type="vertica". */
    private String dataSourceAttributes = "";
    /**
     * Set by load from the runner, for tests that query the module's metadata.
     */
    private ContainerManager cm;
    private Container container;

    private static String setting(String name, String dflt) {
        // A system property wins over the environment variable of the same name; the variable
        // serves only as the property's default.
        String v = System.getProperty(name, System.getenv(name));
        // An empty value counts as unset, so a variable that is exported but empty still gives the
        // default.
        return v == null || v.isEmpty() ? dflt : v;
    }

    private static Connection connect() throws Exception {
        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName("org.postgresql.Driver");
        Properties p = new Properties();
        p.setProperty("user", USER);
        p.setProperty("password", PASSWORD);
        return DriverManager.getConnection(URL, p);
    }

    private static String xmlAttr(String s) {
        // Escapes the characters that would end or break a double-quoted XML attribute. & is
        // replaced first, so the entities added after it are not escaped a second time. '>' and
        // the single quote are left as they are, which is allowed inside double quotes.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    @Before
    public void createTable() throws Exception {
        // Each test starts from the same rows: ids 1 to 3, where the third has a null score that
        // the query test checks.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Dropping first keeps a table left over from an earlier run from blocking the CREATE.
            s.execute("DROP TABLE IF EXISTS jdbc_run_people");
            s.execute("CREATE TABLE jdbc_run_people (id INTEGER PRIMARY KEY, name VARCHAR(40), score DOUBLE PRECISION)");
            s.execute("INSERT INTO jdbc_run_people VALUES (1, 'ann', 1.5), (2, 'bob', 2.5), (3, 'cy', NULL)");
        }
    }

    private void load(String dataSourceTags, ModuleResolver resolver, String main) throws StreamBaseException {
        // dataSourceTags lets a test add elements, such as batch settings, inside the data source.
        // The user and password go to the driver as params, escaped like the URL.
        String conf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<streambase-configuration>\n"
                + "  <data-sources>\n    <data-source name=\"pg\"" + dataSourceAttributes + ">\n"
                + "      <uri value=\"" + xmlAttr(URL) + "\"/>\n"
                + "      <driver value=\"org.postgresql.Driver\"/>\n"
                + "      <param name=\"user\" value=\"" + xmlAttr(USER) + "\"/>\n"
                + "      <param name=\"password\" value=\"" + xmlAttr(PASSWORD) + "\"/>\n" + dataSourceTags
                + "    </data-source>\n  </data-sources>\n</streambase-configuration>\n";
        SBDConf sbdConf = new SBDConf(conf);
        RuntimeEnv env = new RuntimeEnv(sbdConf, new TypecheckEnv(sbdConf));
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        // The runner goes into the inherited field, and its container manager and container are
        // copied out for later checks.
        runner = new AppRunner(env, resolver, main);
        cm = runner.cm;
        container = runner.container;
    }



    private void jdbcApp(String sql, boolean resultFields) throws StreamBaseException {
        // The common case: no extra data-source tags and no query timeout.
        jdbcApp("", null, sql, resultFields);
    }

    private void jdbcApp(String dataSourceTags, String queryTimeoutMs, String sql, boolean resultFields)
            throws StreamBaseException {
        // A null timeout adds no parameter to the box at all.
        load(dataSourceTags, new MemoryModuleResolver("jdbc.sbapp", jdbcSbapp(sql,
                queryTimeoutMs == null ? "" : "<param name=\"query-timeout-ms\" value=\"" + queryTimeoutMs + "\"/>",
                resultFields)), "jdbc.sbapp");
    }

    /**
     * @return an EventFlow application: In (k int, v string) to the JDBC operator Q on the JDBC
     *         table PgTable of data source pg, to Out; with resultFields, Q's output has the
     *         columns of the result after the input fields
     */
    private static String jdbcSbapp(String sql, String params, boolean resultFields) {
        // sql is escaped into an attribute, but params is inserted as raw XML, so callers pass
        // whole elements or an empty string.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify><add>\n"
                + "<data name=\"PgTable\" type=\"jdbctable\"><param name=\"data-source\" value=\"pg\"/></data>\n"
                + "<stream name=\"In\"><schema><field name=\"k\" type=\"int\"/><field name=\"v\" type=\"string\"/>"
                + "</schema></stream>\n<box name=\"Q\" type=\"jdbc\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/><dataref id=\"jdbctable\" name=\"PgTable\"/>"
                + "<param name=\"sql\" value=\"" + xmlAttr(sql) + "\"/>" + params
                + "<target-list><item name=\"input\" selection=\"all\"/>"
                + (resultFields ? "<item name=\"table\" selection=\"all\"/>" : "") + "</target-list></box>\n"
                + "<output-stream name=\"Out\"/>\n</add></modify>\n";
    }

    /**
     * Names in id order, read over a new connection each time, so the result shows only what
     * another session can see.
     */
    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT name FROM jdbc_run_people ORDER BY id")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    @Test
    public void aQuerySelectsTheRowsOfTheInputValueWithTheSchemaOfTheQuery() throws Exception {
        // {k} takes the input's k, so k = 2 selects ids 2 and 3.
        jdbcApp("SELECT id, name, score FROM jdbc_run_people WHERE id >= {k} ORDER BY id", true);
        List<Tuple> out = collect("Out");
        enqueue("In", 2, "x");
        // Both outputs are already collected when enqueue returns, so no wait is needed.
        assertEquals(2, out.size());
        // the output schema: the input fields, then the columns of the query as the database describes them
        Schema schema = container.getModule().getMetaData().getStream(new Path("Out"), CaptureTransformStrategy.FLATTEN)
                .getProps().getSchema();
        // Two input fields, k and v, followed by the three query columns id, name and score.
        assertEquals(5, schema.getFieldCount());
        assertEquals("k", schema.getField(0).getName());
        assertEquals("id", schema.getField(2).getName());
        assertEquals("name", schema.getField(3).getName());
        assertEquals(DataType.INT, schema.getField(2).getDataType());
        assertEquals(DataType.STRING, schema.getField(3).getDataType());
        assertEquals(DataType.DOUBLE, schema.getField(4).getDataType());
        Tuple t = out.get(0);
        assertEquals(2, t.getField(2));
        assertEquals("bob", t.getField(3));
        assertEquals(2.5, t.getField(4));
        assertEquals(3, out.get(1).getField(2));
        // cy's NULL score arrives as a null field.
        assertTrue(out.get(1).isNull(4));
        out.clear();
        enqueue("In", 9, "none");
        // A query that matches no row gives no output tuple at all, not one with null columns.
        assertEquals(0, out.size());
    }

    @Test
    public void aStreamSqlApplyJdbcSelectsTheRowsOfTheInputValue() throws Exception {
        // The same query in StreamSQL: APPLY JDBC names the data source, and the SELECT takes v
        // from the input and name from the result.
        load("", new MemoryModuleResolver("jdbc.ssql", "CREATE INPUT STREAM In (k int, v string);\n"
                + "CREATE OUTPUT STREAM Out;\nAPPLY JDBC pg \"SELECT id, name FROM jdbc_run_people WHERE id >= {k}"
                + " ORDER BY id\" SELECT v, name FROM In INTO Out;\n"), "jdbc.ssql");
        List<Tuple> out = collect("Out");
        enqueue("In", 2, "x");
        assertEquals(2, out.size());
        assertEquals("x", out.get(0).getField(0));
        assertEquals("bob", out.get(0).getField(1));
        assertEquals("cy", out.get(1).getField(1));
    }

    @Test
    public void aVerticaDataSourceGetsTheValuesWrittenIntoTheSqlText() throws Exception {
        // PostgreSQL stands in for Vertica: the quoted string value is an SQL literal, which the database
        // converts to the type of the integer column (a bound string parameter it would not compare)
        dataSourceAttributes = " type=\"vertica\"";
        // Both placeholders take the same string v. With v = '2', id >= 2 matches ids 2 and 3, and
        // no name equals '2'.
        jdbcApp("SELECT id, name FROM jdbc_run_people WHERE id >= {v} OR name = {v} ORDER BY id", true);
        List<Tuple> out = collect("Out");
        enqueue("In", 0, "2");
        assertEquals(2, out.size());
        // Field 3 is name, following k, v and id.
        assertEquals("bob", out.get(0).getField(3));
        assertEquals("cy", out.get(1).getField(3));
    }

    @Test
    public void anUpdateChangesTheRowNamedByTheTuple() throws Exception {
        jdbcApp("UPDATE jdbc_run_people SET name = {v} WHERE id = {k}", false);
        // The apostrophe would end a quoted SQL literal, so finding it intact below shows the
        // value reaches the database exactly.
        enqueue("In", 1, "it's ann");
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT id, name FROM jdbc_run_people ORDER BY id")) {
            // Only row 1 changes; bob's unchanged row shows the WHERE clause was applied.
            assertTrue(rs.next());
            assertEquals("it's ann", rs.getString(2));
            assertTrue(rs.next());
            assertEquals("bob", rs.getString(2));
        }
    }

    @Test
    public void aQueryOnAMissingTableIsReportedWithItsSqlError() throws Exception {
        try {
            // The statement is checked against the database when the module loads, so the error
            // comes from load, not from enqueue.
            jdbcApp("SELECT a FROM jdbc_run_no_such_table WHERE a = {k}", true);
            fail("no error for a missing table");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("jdbc_run_no_such_table"));
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
        // an operator that refers to no JDBC table has no data source
        try {
            // Removing the dataref leaves Q without a JDBC table, and loading fails before any
            // tuple is sent.
            load("", new MemoryModuleResolver("jdbc.sbapp", jdbcSbapp("SELECT 1", "", false)
                    .replace("<dataref id=\"jdbctable\" name=\"PgTable\"/>", "")), "jdbc.sbapp");
            fail("no error for an operator without a JDBC table");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not find either jdbc data-source"));
        }
    }

    @Test
    public void aBatchUpdateRunsWhenFullOrAfterTheBatchTimeoutOfTheDataSource() throws Exception {
        // The batch tags go inside the data source: a batch is written after two updates, or when
        // 1000 ms have passed with updates pending.
        jdbcApp("<batch-size value=\"2\"/><batch-timeout-ms value=\"1000\"/>", null,
                "UPDATE jdbc_run_people SET name = {v} WHERE id = {k}", false);
        List<Tuple> out = collect("Out");
        enqueue("In", 1, "a1");
        // The first tuple still produces an output at once, although its update is only held in
        // the batch.
        assertEquals(1, out.size());
        // ann is unchanged, because one update does not fill a batch of two.
        assertEquals("ann", names().get(0));
        enqueue("In", 2, "b2");
        // The second update fills the batch, and both rows are written by the time enqueue
        // returns.
        assertEquals(java.util.Arrays.asList("a1", "b2", "cy"), names());
        enqueue("In", 3, "c3");
        // The third update starts a new batch and waits.
        assertEquals("cy", names().get(2));
        // Polls for up to 5 s while the 1000 ms timeout flushes the third update; the loop ends as
        // soon as the new name appears.
        long end = System.currentTimeMillis() + 5000;
        while (!"c3".equals(names().get(2)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("c3", names().get(2));
    }

    @Test
    public void aStatementOverTheQueryTimeoutIsReportedWithTheDatabaseMessage() throws Exception {
        // pg_sleep(5) keeps the statement running for 5 s, well past the operator's 1000 ms
        // query-timeout-ms.
        jdbcApp("", "1000", "SELECT id FROM jdbc_run_people WHERE id = {k} AND pg_sleep(5) IS NOT NULL", true);
        long start = System.currentTimeMillis();
        try {
            enqueue("In", 1, "x");
            fail("no error for a statement over its timeout");
        } catch (StreamBaseException e) {
            // The message carries the database's own text for a cancelled statement.
            assertTrue(e.getMessage(), e.getMessage().contains("canceling statement"));
        }
        // Finishing in under 4 s shows the statement was cancelled rather than left to finish its
        // 5 s sleep.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
