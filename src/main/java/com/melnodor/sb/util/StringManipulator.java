package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Converts strings to and from the bytes of tuples (UTF-8) and compiles
 * regular expressions.
 */
public final class StringManipulator {

    private static final StringManipulator INSTANCE = new StringManipulator();

    private StringManipulator() {
    }

    public static StringManipulator getManipulator() {
        return INSTANCE;
    }

    /** The number of bytes that s takes. */
    public int byteLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80)
                n++;
            else if (c < 0x800)
                n += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                n += 4;
                i++;
            } else
                n += 3;
        }
        return n;
    }

    /**
     * Writes the bytes of s into bytes from off, which must have room for
     * {@link #byteLength} of them.
     *
     * @return the number of bytes written
     */
    public int copyStringIntoBytes(String s, byte[] bytes, int off) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, bytes, off, b.length);
        return b.length;
    }

    /** The string of len bytes of b from off. */
    public String bytesToString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /** The string of len bytes of b from off, cut after maxChars characters (negative: no limit). */
    public String bytesToString(byte[] b, int off, int len, int maxChars) {
        if (maxChars < 0 || len <= maxChars)
            return cut(bytesToString(b, off, len), maxChars);
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer out = CharBuffer.allocate(maxChars);
        d.decode(ByteBuffer.wrap(b, off, len), out, true);
        out.flip();
        return out.toString();
    }

    private static String cut(String s, int maxChars) {
        return maxChars >= 0 && s.length() > maxChars ? s.substring(0, maxChars) : s;
    }

    /** Compiles the regular expression with the {@link Pattern} flags. */
    public Pattern compilePattern(String regex, int flags) {
        return Pattern.compile(regex, flags);
    }
}
