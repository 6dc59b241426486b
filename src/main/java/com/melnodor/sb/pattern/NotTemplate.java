/*
 * Wraps the pattern whose absence is required; it has no streams of its own beyond those of the
 * wrapped pattern.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.ExprContext;

/**
 * The pattern "NOT t": the absence of a match of t.
 */
public class NotTemplate extends Template {

    private final Template template;

    public NotTemplate(Template template) {
        this.template = template;
    }

    public Template getTemplate() {
        return template;
    }

    @Override
    public void setupExprContext(ExprContext ctxt) {
        // The negated pattern's streams are still registered, so their aliases resolve in
        // expressions.
        template.setupExprContext(ctxt);
    }

    @Override
    public String toString() {
        return "NOT " + template;
    }
}
