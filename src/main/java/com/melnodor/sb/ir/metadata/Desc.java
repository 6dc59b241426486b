/*
 * Holds the fixed metadata of one attribute: a name, a default, storage flags and alternate names.
 * Instances are made once as static constants by chaining the flag setters, as in new
 * Desc<String>("name").identifier().xmlAttr(). They are then handed to per-object holders such as
 * AttrString, which keep the actual value, so a descriptor itself holds no value. The setters only
 * ever turn a flag on, so a shared constant's flags can only grow and should be fully set before
 * it is used.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Describes one attribute of an IR object: its name, its default value and how it is stored in
 * the application XML. By default the value is a {@code <param name="..." value="..."/>} child
 * of the owning element; {@link #xmlAttr()} makes it an XML attribute of that element and
 * {@link #xmlCData()} its text content. The flag setters return this descriptor, so they chain.
 *
 * @param <T> the type of the value
 */
public class Desc<T> {
    private final String name;
    private final T defaultValue;
    private boolean xmlAttr;
    private boolean xmlCData;
    private boolean expr;
    private boolean identifier;
    private boolean required;
    private boolean noSerializeDefault;
    /**
     * Stays null unless required(String) is called; required() alone leaves it null, which selects
     * the generic message.
     */
    private String requiredErrorKey;
    /**
     * Starts as an empty array, so getAltNames never returns null.
     */
    private String[] altNames = new String[0];

    /** A descriptor with no default value. */
    public Desc(String name) {
        this(name, null);
    }

    public Desc(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** Stores the value as an XML attribute of the owning element. */
    public Desc<T> xmlAttr() {
        xmlAttr = true;
        return this;
    }

    /** Stores the value as the text (CDATA) of the owning element. */
    public Desc<T> xmlCData() {
        xmlCData = true;
        return this;
    }

    /** Marks the value as an expression. */
    public Desc<T> expr() {
        expr = true;
        return this;
    }

    /** Marks the value as an identifier. */
    public Desc<T> identifier() {
        identifier = true;
        return this;
    }

    /** Marks the value as required. */
    public Desc<T> required() {
        required = true;
        return this;
    }

    /** Marks the value as required, reporting a missing value under the given message key. */
    public Desc<T> required(String errorKey) {
        required = true;
        requiredErrorKey = errorKey;
        return this;
    }

    /** A value equal to the default is not written out. */
    public Desc<T> noSerializeDefault() {
        noSerializeDefault = true;
        return this;
    }

    /** Other names under which the value is also read. */
    public Desc<T> altNames(String... names) {
        // Clones the varargs array so a caller's later writes to it don't change the descriptor;
        // called with no arguments it stores an empty array, replacing any earlier names.
        altNames = names.clone();
        return this;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public boolean isXmlAttr() {
        return xmlAttr;
    }

    public boolean isXmlCData() {
        return xmlCData;
    }

    public boolean isExpr() {
        return expr;
    }

    public boolean isIdentifier() {
        return identifier;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isNoSerializeDefault() {
        return noSerializeDefault;
    }

    /**
     * @return the message key for a missing value, or null for the generic message
     */
    public String getRequiredErrorKey() {
        return requiredErrorKey;
    }

    public String[] getAltNames() {
        // Returns a copy for the same reason, so callers cannot edit the stored names.
        return altNames.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
