/*
 * Builds an Apache Commons CLI Options set from the given options and parses request arguments
 * against it; the static helpers make options whose short name is the one-letter id.
 */
package com.melnodor.sb.sbd.net.handlers;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parses the option strings that come with a server request. Each option has a one-letter
 * name (its {@link Option#getId() id}) and a long name; each occurrence of an option is its own
 * entry of {@link CommandLine#getOptions()}, and the arguments that are no option are the
 * command line's {@link CommandLine#getArgs() args}.
 */
public class OptionParser {
    private final Options options = new Options();

    public OptionParser(Option[] allOptions) {
        for (Option o : allOptions) {
            options.addOption(o);
        }
    }

    /** An option without a value, such as --verbose or -v. */
    public static Option flagOption(String longName, char id) {
        // Without hasArg the option takes no value; with it, as in argOption, the following
        // argument becomes its value.
        return Option.builder(String.valueOf(id)).longOpt(longName).build();
    }

    /** An option with one value, such as --datadir dir. */
    public static Option argOption(String longName, char id) {
        return Option.builder(String.valueOf(id)).longOpt(longName).hasArg().build();
    }

    /** An option with one value that may be given any number of times. */
    public static Option multiArgOption(String longName, char id) {
        return Option.builder(String.valueOf(id)).longOpt(longName).hasArg().build();
    }

    public CommandLine parse(String[] args) throws ParseException {
        // A new DefaultParser for each call keeps no state between parses; an unknown option or a
        // missing value raises ParseException.
        return new DefaultParser().parse(options, args);
    }
}
