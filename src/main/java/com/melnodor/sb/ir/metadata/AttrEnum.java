package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Locale;

/**
 * Metadata attribute whose values come from an {@link Enum}.
 * 
 */
public class AttrEnum<T extends Enum> extends Attr<T> {
    /**
     * Raw text last passed to setFromString. It stays null until then, and the other setters do
     * not update it.
     */
    private LocatedString strValue;
    
    /**
     * Create a new AttrEnum, set to the default value if the descriptor is required.
     * @param desc the {@link EnumDesc} describing this attribute
     * @param location where this object is located in the file
     */
    public AttrEnum(EnumDesc<T> desc, LocatedItem location) {
        // Only required descriptors start at their default; otherwise the attribute starts unset.
        this(desc, desc.isRequired() ? Loc.wrap(desc.getDefaultValue(), location) : null, location);
    }
    
    /**
     * Create a new AttrEnum with an initial value.
     * @param desc the {@link EnumDesc} describing this attribute
     * @param initialValue the initial value of this attribute
     * @param location where this object is located in the file
     */
    public AttrEnum(EnumDesc<T> desc, Loc<T> initialValue, LocatedItem location) {
        super(desc, initialValue, location);
    }
    
    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> v) throws Ex {
         v.acceptAttrEnum(this);
     }

    /**
     * Sets the underlying Enum value based upon the passed
     * LocatedString.
     * @param strValue the LocatedString to base the value upon
     */
    @Override
    public void setFromString(LocatedString strValue) {
        this.strValue = strValue;
        // Empty input falls back to the descriptor default, located at this attribute.
        if(Util.isEmpty(strValue)) {
            set(Loc.wrap(getDefaultValue(), this));
        } else if(Util.isModuleParameter(strValue.toString())) {
            // A module parameter reference is handed to setModuleParam instead of being matched
            // against the enum constants.
            setModuleParam(strValue.toString());
        } else {
            set(Util.extractEnumLoc(getEnumClass(), strValue.toUpperCase(), null));
        }
    }

    @Override
    public String getValueAsSerializedString() {
        T enumval = get();
        if(enumval != null) {
            // An AltNamedEnum that has alternate names serializes as the first of them. One with
            // an empty list falls through to the plain name.
            if(enumval instanceof AltNamedEnum) {
                AltNamedEnum altnamed = (AltNamedEnum)enumval;
                if(altnamed.altNames().size() > 0) {
                    return altnamed.altNames().get(0);
                }
            }
            // Locale.US keeps the lowercased name independent of the default locale.
            return enumval.toString().toLowerCase(Locale.US);
        }
        // An unset value serializes as null.
        return null;
    }
    
    @Override
    public EnumDesc<T> getDesc() {
        return (EnumDesc<T>)super.getDesc();
    }

    @Override
    public int compareTo(com.melnodor.sb.ir.IrObj rhs) {
        
        return compareTo((AttrEnum<T>)rhs);
    }
    
    /**
     * Comparator based upon the ordinal of the compare value.
     * @param rhs the Attr to be compared
     * @return 0 if equal, a negative value if this value is null or orders first, a positive value otherwise
     */
    public int compareTo(AttrEnum<T> rhs) {
        if(get() == rhs.get()) {
            return 0;
        }
        // The check above already returned 0 for the same constant and for both null, so here a
        // null left value sorts first.
        if(get() == null) {
            return -1;
        }
        if(rhs.get() == null) {
            return 1;
        }
        // Orders by enum declaration order. The right value must be non-null here.
        return get().compareTo(rhs.get());
    }
    
    /**
     * Returns the string this value was last set from.
     * @return the LocatedString value of the object
     */
    public LocatedString getStrValue() {
        return this.strValue;
    }
    
    /**
     * Returns the class of the Enum being used.
     * @return the Enum's class
     */
    public Class<T> getEnumClass() {
        return getDesc().getEnumClass();
    }
}
