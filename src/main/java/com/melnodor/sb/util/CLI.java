/*
 * Builds a commons-cli option set from mixed Option and Option.Builder values, parses arguments
 * against it and prints usage text. The usage line and header come from the HelpOptions object
 * that newHelpOptions creates; until that is called, showUsage falls back to "[OPTIONS]" and no
 * header. The parsing and usage paths end the process through exit, which a subclass can override
 * so that the code after those calls keeps running.
 */
package com.melnodor.sb.util;

import java.io.PrintWriter;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command line of a tool: its options (commons-cli), parsing, and usage
 * messages. {@link #newHelpOptions()} adds -h/--help, which prints the usage
 * and exits, and -v/--version, which the tool handles. A bad command line
 * prints a diagnostic and the usage and exits with status 1.
 */
public class CLI {

    private final String programName;
    private final Options options = new Options();
    /**
     * Null until newHelpOptions runs; parseOptions and showUsage both test it before reading the
     * syntax and header.
     */
    private HelpOptions help;

    /**
     * @param programName the tool's name, for messages
     * @param opts {@link Option}s and {@link Option.Builder}s
     */
    public CLI(String programName, Object[] opts) {
        this.programName = programName;
        // Each element must be an Option or an Option.Builder; builders are built here, and
        // anything else fails the cast to Option.
        for (Object o : opts) {
            if (o instanceof Option.Builder)
                options.addOption(((Option.Builder) o).build());
            else
                options.addOption((Option) o);
        }
    }

    /** An option taking one value (given again for more values), e.g. -P name=value. */
    public static Option.Builder newArgOption(String shortName, String longName, String description) {
        return Option.builder(shortName).longOpt(longName).hasArg().argName("value").desc(description);
    }

    /** The -J&lt;jvm-option&gt; option, which the launcher hands to the JVM. */
    public static Option newJVMJOption(String description, String argName) {
        return Option.builder("J").hasArg().argName(argName).desc(description).build();
    }

    /** Adds all values of the option to the list. */
    public static void addOptionValues(Collection<String> values, Option o) {
        // getValues gives null when the option carried no value, so in that case the collection is
        // left unchanged.
        String[] v = o.getValues();
        if (v != null)
            for (String s : v)
                values.add(s);
    }

    /** The usage texts and the -h/--help and -v/--version options. */
    public static class HelpOptions {
        private String syntax = "[OPTIONS]";
        private String header;

        /** The synopsis after the program name, e.g. "[OPTIONS] file". */
        public HelpOptions commandLineSyntax(String syntax) {
            this.syntax = syntax;
            return this;
        }

        /** Text printed between the synopsis and the options. */
        public HelpOptions header(String header) {
            this.header = header;
            return this;
        }
    }

    /** Adds -h/--help and -v/--version and returns the usage texts to fill in. */
    public HelpOptions newHelpOptions() {
        help = new HelpOptions();
        options.addOption(new Option("h", "help", false, "print this message and exit"));
        options.addOption(new Option("v", "version", false, "print the version and exit"));
        return help;
    }

    /**
     * Parses the command line. With -h/--help, prints the usage and exits with 0;
     * on a bad command line, prints a diagnostic and the usage and exits with 1.
     */
    public CommandLine parseOptions(String[] args) {
        CommandLine cline;
        try {
            cline = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(programName + ": " + e.getMessage());
            showUsage(new PrintWriter(System.err, true));
            exit(1);
            // Reached only when exit returns, as an overriding subclass's may; the caller then
            // gets null instead of a parsed command line.
            return null;
        }
        // The help test runs only after newHelpOptions has registered -h; -v is left in the result
        // for the tool to act on.
        if (help != null && cline.hasOption("h")) {
            showUsage(new PrintWriter(System.out, true));
            exit(0);
        }
        return cline;
    }

    /** Prints the usage to standard error and exits with 1. */
    public void showUsageDiagnostic() {
        showUsage(new PrintWriter(System.err, true));
        exit(1);
    }

    private void showUsage(PrintWriter w) {
        HelpFormatter f = new HelpFormatter();
        // For a program named "tool" with syntax "[OPTIONS] file", the usage line reads "tool
        // [OPTIONS] file".
        String syntax = programName + " " + (help == null ? "[OPTIONS]" : help.syntax);
        // Uses the formatter's own width and paddings and passes no footer.
        f.printHelp(w, f.getWidth(), syntax, help == null ? null : help.header, options,
                    f.getLeftPadding(), f.getDescPadding(), null);
        // Flushing makes the text appear before exit stops the process.
        w.flush();
    }

    /** Ends the program with the status. */
    protected void exit(int status) {
        System.exit(status);
    }
}
