/*
 * Rebuilds a string piece by piece: text between matches is copied unchanged, and each match is
 * replaced by the text the callback returns.
 */
package com.melnodor.sb.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the matches of a pattern in a string by what a {@link Substitution} makes of each.
 */
public final class Subst {

    /**
     * Makes the replacement of one match.
     */
    public interface Substitution {
        /**
         * @return the text replacing the current match of the matcher
         */
        String substitute(Matcher matcher);
    }

    private Subst() {
    }

    /**
     * @return the input with every match of the pattern replaced by the substitution's text for it
     */
    public static String subst(String input, Pattern pattern, Substitution substitution) {
        Matcher m = pattern.matcher(input);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            sb.append(input, last, m.start());
            // Unlike Matcher.appendReplacement, this appends the returned text literally, so
            // dollar signs and backslashes need no escaping. For example, pattern \d with a
            // callback returning [group] turns a1b2 into a[1]b[2].
            sb.append(substitution.substitute(m));
            last = m.end();
        }
        sb.append(input, last, input.length());
        return sb.toString();
    }
}
