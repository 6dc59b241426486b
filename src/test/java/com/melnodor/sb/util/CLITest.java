package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.junit.Test;

/** The sbargen command line, as SBARGenerator.mainImpl declares it. */
public class CLITest {

    private static class Exit extends RuntimeException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    private static CLI sbargen() {
        Option typecheck = new Option("t", "typecheck", true, null);
        typecheck.setOptionalArg(true);
        CLI cli = new CLI("sbargen", new Object[] {
                new Option("d", "debug", false, null),
                CLI.newArgOption("m", "moduleSearch", "adds a directory").argName("directory"),
                CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option"),
                typecheck,
                CLI.newArgOption("P", "parameter", "defines a module-scope parameter value"),
                new Option("q", "quiet", false, "don't emit compiler warnings") }) {
            @Override
            protected void exit(int status) {
                throw new Exit(status);
            }
        };
        cli.newHelpOptions().commandLineSyntax("[OPTIONS] [app file] <output.sbar>").header("Compiles an application.");
        return cli;
    }

    @Test
    public void optionsAndArguments() {
        CommandLine cline = sbargen().parseOptions(new String[] {
            "-P", "a=1", "--parameter", "b=x y", "-m", "dir1", "-J-Xmx1g", "-t", "-q", "app.sbapp", "out.sbar" });
        List<String> params = new ArrayList<String>();
        List<String> dirs = new ArrayList<String>();
        String jvm = null, typecheck = "unset";
        for (Option o : cline.getOptions()) {
            switch (o.getId()) {
            case 'P': CLI.addOptionValues(params, o); break;
            case 'm': CLI.addOptionValues(dirs, o); break;
            case 'J': jvm = o.getValue(); break;
            case 't': typecheck = o.getValue(); break;
            }
        }
        assertEquals(List.of("a=1", "b=x y"), params);
        assertEquals(List.of("dir1"), dirs);
        assertEquals("-Xmx1g", jvm);
        assertEquals(null, typecheck);
        assertArrayEquals(new String[] { "app.sbapp", "out.sbar" }, cline.getArgs());
    }

    @Test
    public void unknownOptionAndHelpExit() {
        assertEquals(1, run(true, "-Z", "out.sbar").status);
        assertTrue(lastOutput, lastOutput.contains("Unrecognized option: -Z"));
        assertTrue(lastOutput, lastOutput.contains("usage: sbargen [OPTIONS] [app file] <output.sbar>"));

        assertEquals(0, run(false, "--help").status);
        assertTrue(lastOutput, lastOutput.contains("Compiles an application."));
        assertTrue(lastOutput, lastOutput.contains("--parameter"));
    }

    private String lastOutput;

    private Exit run(boolean stderr, String... args) {
        PrintStream old = stderr ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        if (stderr)
            System.setErr(capture);
        else
            System.setOut(capture);
        try {
            sbargen().parseOptions(args);
            throw new AssertionError("no exit");
        } catch (Exit e) {
            return e;
        } finally {
            if (stderr)
                System.setErr(old);
            else
                System.setOut(old);
            lastOutput = buf.toString();
        }
    }
}
