/*
 * Records the operator the user wrote and its unbound operands before a rewrite. Error messages
 * can then refer to the written form, and bind resolves those operands lazily so their types are
 * known.
 */
package com.melnodor.sb.expr;

/**
 * What the user wrote when an expression was rewritten into other operators (e BETWEEN a AND b
 * becomes two comparisons): errors name this operator and these operands instead of the rewrite.
 */
public class Sugar {

    private final String originalOpName;
    private final SBExpr[] args;
    private AggregateExpr[] boundArgs;

    public Sugar(String originalOpName, SBExpr... args) {
        this.originalOpName = originalOpName;
        this.args = args;
    }

    public String getOriginalOpName() {
        return originalOpName;
    }

    /** Binds the original operands (once) so that errors can name their types. */
    void bind(ExprContext ctxt) throws ExprException {
        // Only the first call binds, and later calls are no-ops even with another context. If any
        // operand fails to bind, boundArgs stays null, because it is assigned only after the loop,
        // so a later call retries.
        if (boundArgs == null) {
            AggregateExpr[] bound = new AggregateExpr[args.length];
            for (int i = 0; i < args.length; i++) {
                bound[i] = args[i].bindSingle(ctxt);
            }
            boundArgs = bound;
        }
    }

    /** The bound operands as written, or none before binding. */
    public AggregateExpr[] getBoundArgs() {
        // Returns a fresh empty array rather than null, so callers can iterate without checking.
        return boundArgs == null ? new AggregateExpr[0] : boundArgs;
    }
}
