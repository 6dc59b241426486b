/*
 * Stores the suppressed warning kind as the annotation name and parses it back into a
 * Warning.WarningKind constant.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Warning;

import java.util.Locale;

/**
 * An annotation that suppresses one kind of warning; its name is the kind.
 */
@ElementDescriptor(name = "suppress-warning")
public class SuppressWarningIr extends AnnotationIr {

    public SuppressWarningIr(LocatedItem location) {
        super(location);
    }

    public SuppressWarningIr(Warning.WarningKind kind) {
        this(Location.NOWHERE);
        setWarningKind(kind);
    }

    /**
     * @return the kind named, or null if the name is no kind
     */
    public Warning.WarningKind getWarningKind() {
        String n = getName();
        if (n == null) {
            return null;
        }
        try {
            // Parsing trims and upper-cases the name with Locale.US, so " foo " matches a constant
            // FOO whatever the default locale is. A name that is no constant gives null instead of
            // an exception.
            return Warning.WarningKind.valueOf(n.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setWarningKind(Warning.WarningKind kind) {
        // Writes the constant's name, which getWarningKind reads back unchanged. A null kind
        // throws NullPointerException.
        name().set(kind.name());
    }
}
