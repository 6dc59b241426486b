/*
 * Gives strings a source location while they still behave as text: the class implements
 * CharSequence and Comparable over its characters and ignores the location in equality, hashing
 * and ordering. The wrap factories return null for null input so that optional names pass through
 * unchanged, and the methods that derive new text carry the original location along.
 */
package com.melnodor.sb.util;

/**
 * A string together with the source location it came from. Equality, hashing
 * and ordering look at the text alone, so a LocatedString can be used as a key
 * whatever location it carries.
 */
public final class LocatedString extends Loc<String> implements CharSequence, Comparable<LocatedString> {

    private static final long serialVersionUID = 1L;

    private final String string;

    private LocatedString(String string, Location location) {
        super(string, location);
        // The text is also kept as a String field so the text methods can use it without a cast
        // from the inherited value.
        this.string = string;
    }

    /** Wraps a string with no location; null for null. */
    public static LocatedString wrap(String str) {
        return wrap(str, Location.NOWHERE);
    }

    /** Wraps a string with the given location; null for null. */
    public static LocatedString wrap(String str, Location loc) {
        return str == null ? null : new LocatedString(str, loc);
    }

    /** Wraps a string with the location of the given item; null for null. */
    public static LocatedString wrap(String str, LocatedItem item) {
        // A null item gives a null location, which the Loc constructor turns into NOWHERE.
        return wrap(str, item == null ? null : item.getLocation());
    }

    /** Wraps the string form of a path, with no location; null for null. */
    public static LocatedString wrap(Path path) {
        return path == null ? null : wrap(path.toString());
    }

    /** Returns the text of s, or null for null. */
    public static String unwrap(LocatedString s) {
        return s == null ? null : s.string;
    }

    /**
     * Joins the given pieces into one string located where the first located
     * piece (one that is a {@link LocatedItem}) is. Null pieces are skipped.
     */
    public static LocatedString concat(CharSequence... pieces) {
        StringBuilder sb = new StringBuilder();
        Location loc = Location.NOWHERE;
        for (CharSequence p : pieces) {
            if (p == null)
                continue;
            // Only the first piece with a known location sets the result's location; later located
            // pieces add only their text, and pieces at NOWHERE leave loc unchanged.
            if (loc == Location.NOWHERE && p instanceof LocatedItem && ((LocatedItem) p).getLocation() != null)
                loc = ((LocatedItem) p).getLocation();
            sb.append(p);
        }
        // Unlike the wrap factories, this never returns null; with no pieces, or only null ones,
        // the result is an empty string at NOWHERE.
        return new LocatedString(sb.toString(), loc);
    }

    /** Returns the text. */
    public String getString() {
        return string;
    }


    /** The text without leading and trailing blanks, at the same location. */
    public LocatedString trim() {
        return wrap(string.trim(), getLocation());
    }

    /** The text in upper case, at the same location. */
    public LocatedString toUpperCase() {
        return wrap(string.toUpperCase(), getLocation());
    }

    public boolean equalsIgnoreCase(String s) {
        return string.equalsIgnoreCase(s);
    }

    @Override
    public int length() {
        return string.length();
    }

    @Override
    public char charAt(int index) {
        return string.charAt(index);
    }

    /** The part of the text, at the same location. */
    @Override
    public LocatedString subSequence(int start, int end) {
        return wrap(string.substring(start, end), getLocation());
    }

    @Override
    public int compareTo(LocatedString o) {
        // Ordering is by text alone, in step with equals; a null argument fails on o.string.
        return string.compareTo(o.string);
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof instead of Loc's class check; since the class is final, both tests
        // accept the same objects.
        return o instanceof LocatedString && string.equals(((LocatedString) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
