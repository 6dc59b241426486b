/*
 * Walks a whole IR tree and reports to TypecheckErrors each required attribute that is empty and
 * has no usable default. Objects that are not attributes fall to acceptDefault, which descends
 * into their children. Every attribute kind reaches acceptAttr through the base class's fallbacks.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.util.Msg;

/**
 * Reports each required attribute of an IR tree that has no value; an empty default counts as
 * none.
 */
public class ValidateRequiredVisitorIr extends IrVisitor<RuntimeException> {
    private final TypecheckErrors errors;

    private ValidateRequiredVisitorIr(TypecheckErrors errors) {
        this.errors = errors;
    }

    /** Adds an error to errors for each required attribute in root that has no value. */
    public static void validate(TypecheckErrors errors, IrObj root) {
        root.visit(new ValidateRequiredVisitorIr(errors));
    }

    @Override
    public void acceptAttr(Attr<?> attr) {
        Object def = attr.getDefaultValue();
        // A non-empty default counts as a value. For example, an empty attribute that defaults to
        // "10" is not reported, but one that defaults to "" or null is.
        if (attr.getDesc().isRequired() && attr.isEmpty() && (def == null || "".equals(def))) {
            String key = attr.getDesc().getRequiredErrorKey();
            errors.error(attr, key == null
                ? Msg.format("Required parameter \"{0}\" has no value", attr.getName())
                : Msg.format("Required parameter \"{0}\" has no value ({1})", attr.getName(), key));
        }
    }

    @Override
    public void acceptDefault(IrObj obj) {
        visitChildren(obj);
    }
}
