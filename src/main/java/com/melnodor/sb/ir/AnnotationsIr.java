/*
 * Intermediate-representation node that holds three named lists: annotations, suppressed warning
 * kinds and suppressed error kinds. Annotations are keyed by the lowercased name of an
 * App.AppAnnotation. Suppressions are exposed as EnumSets, which the getters build from list
 * entries and the setters rebuild the lists from. All three lists are reported as children and can
 * be copied from another instance.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Warning;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Intermediate representation of Annotations and suppressions
 */
@ElementDescriptor(name = "annotations")
public class AnnotationsIr extends BaseIr {

    /**
     * Static descriptors shared by every instance; each one drives the NamedListIr built in the
     * constructor.
     */
    private static final ListDesc<AnnotationIr> ANNOTATIONS =
            ListDesc.create(AnnotationIr.class);
    private static final ListDesc<SuppressWarningIr> SUPPRESS_WARNINGS =
            ListDesc.create(SuppressWarningIr.class);
    private static final ListDesc<SuppressErrorIr> SUPPRESS_ERRORS =
            ListDesc.create(SuppressErrorIr.class);

    private final NamedListIr<AnnotationIr> annotations;
    private final NamedListIr<SuppressWarningIr> suppressWarnings;
    private final NamedListIr<SuppressErrorIr> suppressErrors;

    public AnnotationsIr(LocatedItem location) {
        super(location);
        annotations = new NamedListIr<AnnotationIr>(ANNOTATIONS, location);
        suppressWarnings =
                new NamedListIr<SuppressWarningIr>(SUPPRESS_WARNINGS, location);
        suppressErrors = new NamedListIr<SuppressErrorIr>(SUPPRESS_ERRORS, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Children are returned in this fixed order: annotations, then warnings, then errors.
        return children(annotations, suppressWarnings, suppressErrors);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptAnnotations(this);
    }

    /**
     * Delegates list by list to NamedListIr.set with the matching list of the other instance.
     */
    public void set(AnnotationsIr annotationsIr) {
        annotations().set(annotationsIr.annotations());
        suppressWarnings().set(annotationsIr.suppressWarnings());
        suppressErrors().set(annotationsIr.suppressErrors());
    }

    public void add(App.AppAnnotation annotation) {
        // add, remove and contains all use the same lowercased name, so an annotation whose
        // toString is "FOO" is stored and looked up as "foo".
        annotations().add(new AnnotationIr(annotationName(annotation)));
    }

    public void remove(App.AppAnnotation annotation) {
        annotations().remove(annotationName(annotation));
    }

    public boolean contains(App.AppAnnotation annotation) {
        return annotations().contains(annotationName(annotation));
    }

    public EnumSet<Warning.WarningKind> getSuppressedWarnings() {
        // Being an EnumSet, the result holds each kind once even if the list repeats it.
        EnumSet<Warning.WarningKind> result = EnumSet.noneOf(Warning.WarningKind.class);
        for (SuppressWarningIr item : suppressWarnings()) {
            result.add(item.getWarningKind());
        }
        return result;
    }

    public void setSuppressedWarnings(EnumSet<Warning.WarningKind> warnings) {
        // Clearing first means the list ends up holding exactly the given kinds, in enum
        // declaration order.
        suppressWarnings.clear();
        for (Warning.WarningKind warning : warnings) {
            suppressWarnings.add(new SuppressWarningIr(warning));
        }
    }

    public NamedListIr<SuppressWarningIr> suppressWarnings() {
        return suppressWarnings;
    }

    public EnumSet<ErrorKind> getSuppressedErrors() {
        EnumSet<ErrorKind> result = EnumSet.noneOf(ErrorKind.class);
        for (SuppressErrorIr item : suppressErrors()) {
            result.add(item.getErrorKind());
        }
        return result;
    }

    public void setSuppressedErrors(EnumSet<ErrorKind> errors) {
        suppressErrors.clear();
        for (ErrorKind error : errors) {
            suppressErrors.add(new SuppressErrorIr(error));
        }
    }

    public NamedListIr<SuppressErrorIr> suppressErrors() {
        return suppressErrors;
    }

    public NamedListIr<AnnotationIr> annotations() {
        return annotations;
    }

    private String annotationName(App.AppAnnotation annotation) {
        // Locale.US keeps the lowercasing independent of the platform's default locale.
        return annotation.toString().toLowerCase(Locale.US);
    }

    /**
     * True only when all three lists are empty.
     */
    public boolean isEmpty() {
        return annotations().isEmpty() && suppressWarnings().isEmpty()
                && suppressErrors().isEmpty();
    }

    /**
     * Only annotations and suppressed warnings are sorted; suppressed errors keep their existing
     * order.
     */
    public void sort() {
        annotations().sort();
        suppressWarnings.sort();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The string shows annotations and suppressed warnings only.
        toStringAppend(sb, "", annotations());
        toStringAppend(sb, "Suppressed warnings:", suppressWarnings());
        return sb.toString();
    }
}
