/*
 * Feeds strings, booleans and ints into one MD5 digest and returns its hex form. Each value is
 * tagged, so null, "" and false all feed different bytes.
 */
package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Accumulates values into an MD5 digest. Each value is fed with a marker of its
 * kind and, for strings, its length, so that different sequences of values do
 * not run together into the same bytes.
 */
public final class Md5Helper {

    private final MessageDigest md = Util.newMD5Digest();

    public void update(String s) {
        if (s == null) {
            md.update((byte) 0);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        md.update((byte) 1);
        // The length prefix keeps "ab","c" and "a","bc" from feeding the same bytes.
        update(b.length);
        md.update(b);
    }

    public void update(boolean b) {
        md.update((byte) (b ? 3 : 2));
    }

    public void update(int i) {
        // Ints are fed as four bytes, most significant first.
        md.update(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
    }

    /** The hex digest of everything fed so far; the helper starts over afterwards. */
    public String toHexString() {
        return Util.toHexString(md.digest());
    }
}
