/*
 * Runs one StreamSQL application under a given runtime environment. Its output multiplies input a
 * by the constant N and formats a fixed timestamp with a pattern built from the constant P. run
 * enqueues 3 and returns the values of the single output tuple, so the tests differ only in the
 * environment they pass.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.SBDConf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Constants of a running StreamSQL application: their values in expressions, in arguments that are
 * evaluated at compile time, and as the configuration overwrites them.
 */
public class ConstantsRunTest extends AppRunner.Using {

    /**
     * N is 1 + 1, so an = 3 * 2 = 6; lower(P) lower-cases the pattern before format_time uses it,
     * and the expected output is the year.
     */
    private static final String APP = "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
            + "CREATE CONSTANT N = 1 + 1;\nCREATE CONSTANT P = 'YYYY';\n"
            + "SELECT a * N AS an, format_time(timestamp('2020-01-02 03:04:05'), lower(P)) AS f FROM In INTO Out;\n";

    private List<Object> run(RuntimeEnv env) throws StreamBaseException {
        // Assigns the inherited runner field, replacing any earlier one.
        runner = AppRunner.ssql(env, APP);
        List<Tuple> out = runner.collect("Out");
        runner.enqueue("In", 3);
        assertEquals(1, out.size());
        return AppRunner.values(out.get(0));
    }

    @Test
    public void constantsInExpressions() throws Exception {
        assertEquals(Arrays.<Object>asList(6, "2020"), run(AppRunner.testEnv()));
    }

    @Test
    public void theConfigurationOverwritesAConstant() throws Exception {
        RuntimeEnv test = AppRunner.testEnv();
        SBDConf conf = new SBDConf("<streambase-configuration><constants-overwrite>"
                + "<constants-overwrite name='N' value='10'/></constants-overwrite></streambase-configuration>");
        // The configuration sets N to 10, so an becomes 3 * 10 = 30 while f is unchanged; the new
        // environment reuses the test environment's typecheck environment.
        assertEquals(Arrays.<Object>asList(30, "2020"), run(new RuntimeEnv(conf, test.getTypecheckEnv())));
    }
}
