/*
 * Wraps an AggregateExpr so that hashing, equality and printing go through its exprHashCode,
 * exprEquals and getStringRep, letting hashed collections match equal expressions.
 */
package com.melnodor.sb.expr;

class HashHolder {

    private final AggregateExpr m_expression;

    HashHolder(AggregateExpr expression) {
        m_expression = expression;
    }

    public int hashCode() {
        return m_expression.exprHashCode();
    }

    public boolean equals(Object obj) {
        AggregateExpr o = ((HashHolder) obj).m_expression;
        return m_expression.exprEquals(o);

    }

    public String toString() {
        return m_expression.getStringRep();
    }
}
