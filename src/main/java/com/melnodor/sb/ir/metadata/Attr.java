/*
 * Stores one located value of an IR object together with its descriptor. While unset it falls back
 * to the descriptor's default, and it may hold a module parameter reference in place of a value.
 * Every change goes through set or setModuleParam, which fire the pre-set, post-set and changed
 * events in that order. Subclasses hook in through three methods: normalize shapes the stored
 * value, moduleParamValue chooses what a module parameter reads as, and setFromString parses XML
 * text, usually through the protected parsing helper.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Objects;
import java.util.function.Function;

/**
 * A single value of an IR object, described by a {@link Desc}. The value is located. An attribute
 * that was never set is empty and reads as the descriptor's default. Instead of a value it may
 * hold a module parameter reference such as <code>${name}</code>, kept as written.
 * <p>
 * Two attributes are equal when they have the same descriptor name and the same value; the hash
 * code stays the object's own, so attributes can key identity-style maps while their values
 * change.
 *
 * @param <T> the type of the value
 */
public abstract class Attr<T> extends IrObj {
    private final Desc<T> desc;
    /**
     * Null while unset. When moduleParam is set, this holds whatever moduleParamValue returned,
     * which is null in this base class.
     */
    private Loc<T> value;
    private LocatedString moduleParam;

    protected Attr(Desc<T> desc, Loc<T> initialValue, LocatedItem location) {
        super(location);
        this.desc = desc;
        // normalize runs during the superclass constructor, so an override must not rely on fields
        // of its own subclass.
        this.value = normalize(initialValue);
    }

    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptAttr(this);
    }

    public Desc<T> getDesc() {
        return desc;
    }

    /**
     * @return the descriptor's name, which is the XML name of this attribute
     */
    public String getName() {
        return desc.getName();
    }

    public T getDefaultValue() {
        return desc.getDefaultValue();
    }

    /**
     * @return the value; the default when nothing was set; null for a module parameter
     */
    public T get() {
        if (value != null) {
            return value.getValue();
        }
        // A module parameter with no stored value reads as null, not as the default.
        return moduleParam == null ? desc.getDefaultValue() : null;
    }

    /**
     * @return the located value; the default located here when nothing was set; else null
     */
    public Loc<T> getLocated() {
        // With a value or a parameter, returns the stored value, which is null for a parameter in
        // this base class. Otherwise it wraps the default anew on each call, located at this
        // attribute and normalized, so an AttrString still gets a LocatedString.
        if (value != null || moduleParam != null) {
            return value;
        }
        T def = desc.getDefaultValue();
        return def == null ? null : normalize(Loc.wrap(def, this));
    }

    public void set(T newValue) {
        set(newValue == null ? null : Loc.wrap(newValue, this));
    }

    public void set(Loc<T> newValue) {
        // The old value is captured before anything changes so the changed event can report it.
        // firePreSet sees the raw argument, while fireChanged gets the normalized stored value.
        Loc<T> old = value;
        firePreSet(newValue);
        value = normalize(newValue);
        // Clearing the parameter is needed; otherwise isModuleParam and the serialized form would
        // still report it after a plain value was set.
        moduleParam = null;
        firePostSet(newValue);
        fireChanged(value, old);
    }

    /**
     * Takes the value of another attribute, or the name of a named object.
     */
    public void set(IrObj other) {
        setShallow(other);
    }

    /**
     * Converts a located value to the form this attribute stores; subclasses refine it.
     */
    protected Loc<T> normalize(Loc<T> v) {
        return v;
    }

    /** Sets the value from its text form as found in the XML. */
    public abstract void setFromString(LocatedString strValue);

    /**
     * @return the text form written to the XML, or null when there is no value
     */
    public String getValueAsSerializedString() {
        // A module parameter is written back exactly as held, so text such as ${p} survives a read
        // and write cycle.
        if (moduleParam != null) {
            return moduleParam.getString();
        }
        T v = get();
        // Otherwise the value or default is written with toString. An unset attribute with no
        // default gives null.
        return v == null ? null : v.toString();
    }

    /** Holds a module parameter reference instead of a value. */
    public void setModuleParam(String param) {
        Loc<T> old = value;
        firePreSet(null);
        moduleParam = LocatedString.wrap(param, this);
        // The stored value becomes whatever the subclass maps the parameter to. The changed event
        // reports the parameter itself as the new value.
        value = moduleParamValue(moduleParam);
        firePostSet(null);
        fireChanged(moduleParam, old);
    }

    /**
     * @return the value held while this attribute holds the given module parameter; none here
     */
    protected Loc<T> moduleParamValue(LocatedString param) {
        return null;
    }

    public boolean isModuleParam() {
        return moduleParam != null;
    }

    /**
     * @return the module parameter reference, or null
     */
    public LocatedString getModuleParam() {
        return moduleParam;
    }

    /**
     * @return true if neither a (non-empty) value nor a module parameter was set
     */
    public boolean isEmpty() {
        if (moduleParam != null) {
            return false;
        }
        // An empty string also counts as empty, so an AttrString set to "" is empty even though a
        // value was set.
        return value == null || value.getValue() == null || "".equals(value.getValue());
    }

    /**
     * @return true if the value, or the default when unset, is the descriptor's default
     */
    public boolean isDefault() {
        // A module parameter is never the default. An unset attribute is the default, because get
        // falls back to the default.
        return moduleParam == null && Objects.equals(get(), desc.getDefaultValue());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        if (other instanceof Attr) {
            Attr<T> o = (Attr<T>) other;
            // Copies the raw stored state rather than get(). An unset source therefore stays unset
            // instead of fixing the default into this attribute, and a module parameter is copied
            // as a parameter.
            if (o.moduleParam != null) {
                setModuleParam(o.moduleParam.getString());
            } else {
                set(o.value);
            }
        } else if (other instanceof NamedIrObj) {
            set((Loc<T>) (Loc<?>) ((NamedIrObj) other).name().getLocated());
        } else if (other == null) {
            set((Loc<T>) null);
        } else {
            // Any other kind of object is rejected. Null was handled just above and clears the
            // value.
            throw new IllegalArgumentException("cannot set " + getName() + " from " + other.getClass().getName());
        }
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        return newInstance(desc, location);
    }

    @Override
    public int compareTo(IrObj rhs) {
        String l = getValueAsSerializedString();
        String r = rhs instanceof Attr ? ((Attr<?>) rhs).getValueAsSerializedString() : null;
        // A missing serialized form sorts first: an unset attribute with no default compared with
        // "a" gives -1. A right side that is not an attribute counts as missing.
        if (l == null || r == null) {
            return l == r ? 0 : (l == null ? -1 : 1);
        }
        return l.compareTo(r);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires exactly the same class, so an AttrString and an AttrInt never match even when
        // their text is equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Attr<?> a = (Attr<?>) o;
        // Compares serialized text, so a module parameter equals another attribute of the same
        // class and name that holds the same parameter text.
        return Objects.equals(getName(), a.getName())
            && Objects.equals(getValueAsSerializedString(), a.getValueAsSerializedString());
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return String.valueOf(getValueAsSerializedString());
    }

    /** True if the text is a module parameter reference. */
    protected static boolean isModuleParamText(LocatedString s) {
        // Null text is never a module parameter. The test itself is Util.isModuleParameter on the
        // full text.
        return s != null && Util.isModuleParameter(s.toString());
    }

    /** Sets the default for empty text, a module parameter reference as such, else the parsed trimmed text. */
    protected void setFromString(LocatedString strValue, Function<String, T> parse) {
        // Empty text resets the attribute to the descriptor default. Other text is trimmed before
        // parsing, and the parsed value keeps the text's location; for example, " 42 " parses as
        // 42 located at that text.
        if (Util.isEmpty(strValue)) {
            set(Loc.wrap(getDefaultValue(), this));
        } else if (isModuleParamText(strValue)) {
            setModuleParam(strValue.toString());
        } else {
            set(Loc.wrap(parse.apply(strValue.toString().trim()), strValue));
        }
    }
}
