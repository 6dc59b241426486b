/*
 * Stores the suppressed error kind as the annotation name and parses it back into an ErrorKind
 * constant.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.Locale;

/**
 * An annotation that suppresses one kind of error; its name is the kind.
 */
@ElementDescriptor(name = "suppress-error")
public class SuppressErrorIr extends AnnotationIr {

    public SuppressErrorIr(LocatedItem location) {
        super(location);
    }

    public SuppressErrorIr(ErrorKind kind) {
        this(Location.NOWHERE);
        setErrorKind(kind);
    }

    /**
     * @return the kind named, or null if the name is no kind
     */
    public ErrorKind getErrorKind() {
        String n = getName();
        if (n == null) {
            return null;
        }
        try {
            // Parsing trims and upper-cases the name with Locale.US, so " foo " matches a constant
            // FOO under any default locale. An unknown name gives null, not an exception.
            return ErrorKind.valueOf(n.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setErrorKind(ErrorKind kind) {
        // Writes the constant's name, which getErrorKind reads back unchanged. A null kind throws
        // NullPointerException.
        name().set(kind.name());
    }
}
