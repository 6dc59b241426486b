/*
 * Holds a module's text together with the name of the file it came from. The text is never null,
 * and it is converted to and from bytes in the application character set. isDeploy tells a
 * deployment file from an application, first by the file's suffix and otherwise by the name of the
 * XML root element.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.I18nProperties;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The text of a module (an application, or a deployment file) with the name of the file it came
 * from.
 */
public class RunnableText {
    private static final String DEPLOY_SUFFIX = ".sbdeploy";

    private final String text;
    private final String filename;

    /**
     * @param text the module's text
     * @param filename the file it came from, may be null
     */
    public RunnableText(CharSequence text, String filename) {
        // A null text becomes empty, so getText and getBytes never see null.
        this.text = text == null ? "" : text.toString();
        this.filename = filename;
    }

    /**
     * @param bytes the module's text, in the application character set
     * @param filename the file it came from, may be null
     */
    public RunnableText(byte[] bytes, String filename) {
        this(new String(bytes, I18nProperties.CHARSET), filename);
    }

    /**
     * Reads a module file.
     * @throws StreamBaseException if the file cannot be read
     */
    public RunnableText(File file) throws StreamBaseException {
        // The file's path string becomes the filename, so isDeploy can check its suffix.
        this(read(file), file.getPath());
    }

    private static String read(File file) throws StreamBaseException {
        try {
            return new String(Files.readAllBytes(file.toPath()), I18nProperties.CHARSET);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read {0}: {1}", file, e), e);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * @return the file the text came from, null if unknown
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @return the text in the application character set
     */
    public byte[] getBytes() {
        return text.getBytes(I18nProperties.CHARSET);
    }

    /**
     * @return true for a deployment file: named *.sbdeploy, or an XML document whose root element
     *     is deploy
     */
    public boolean isDeploy() {
        // The suffix check ignores case, so "A.SBDEPLOY" counts as a deployment file.
        if (filename != null && filename.toLowerCase().endsWith(DEPLOY_SUFFIX)) {
            return true;
        }
        String t = text.trim();
        // Text that does not start with '<' after trimming cannot be XML.
        if (!t.startsWith("<")) {
            return false;
        }
        int i = 0;
        // skip the XML declaration, comments and processing instructions before the root
        while (i < t.length()) {
            int lt = t.indexOf('<', i);
            if (lt < 0 || lt + 1 >= t.length()) {
                return false;
            }
            char c = t.charAt(lt + 1);
            if (c == '?' || c == '!') {
                // Comments end at "-->" rather than at the first '>', because a comment may itself
                // contain '>'; other "<?" and "<!" constructs end at their first '>'.
                int end = t.startsWith("<!--", lt) ? t.indexOf("-->", lt) : t.indexOf('>', lt);
                // An unclosed declaration or comment means the root is never reached.
                if (end < 0) {
                    return false;
                }
                i = end + 1;
                continue;
            }
            String rest = t.substring(lt + 1);
            // The root's name must be exactly "deploy", followed by whitespace, '>' or '/'. So
            // "<deploy>" and "<deploy/>" match, "<deployment>" fails because its seventh character
            // is 'm', and a bare "<deploy" at the very end fails the length test.
            return rest.startsWith("deploy") && rest.length() > 6
                && (Character.isWhitespace(rest.charAt(6)) || rest.charAt(6) == '>' || rest.charAt(6) == '/');
        }
        return false;
    }

    @Override
    public String toString() {
        return "RunnableText[" + filename + "]";
    }
}
