/*
 * A key for operator-table lookups made of a parser token type plus, for general infix operators
 * only, the operator text in lower case. equals and hashCode compare both parts, and toString
 * renders the operator for messages.
 */
package com.melnodor.sb.expr;

/**
 * The key of an operator in the operator table: the parser's token type of the operator, plus its
 * text for a general infix operator (an identifier such as "in" used between two operands).
 */
public class ExprToken {

    /** Token type of an identifier used as an infix operator; only these keys carry their text. */
    private static final int GENERAL_INFIX = 14;

    private final int type;
    private final String text;

    public ExprToken(int type) {
        this(type, null);
    }

    public ExprToken(int type, String text) {
        this.type = type;
        // Text is kept only for general infix keys, and lower-cased, so ExprToken(14, "IN") equals
        // ExprToken(14, "in"). Every other type drops its text, so ExprToken(38, "+") equals
        // ExprToken(38).
        this.text = type == GENERAL_INFIX && text != null ? text.toLowerCase() : null;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExprToken)) {
            return false;
        }
        ExprToken t = (ExprToken) o;
        return type == t.type && (text == null ? t.text == null : text.equals(t.text));
    }

    @Override
    public int hashCode() {
        return type * 31 + (text == null ? 0 : text.hashCode());
    }

    /** The operator as it is written. */
    @Override
    public String toString() {
        if (text != null) {
            return text;
        }
        // Only keys without text reach the switch; a type it does not list prints as its number in
        // angle brackets, e.g. <99>.
        switch (type) {
        case 17: return "*";
        case 27: return "or";
        case 28: return "and";
        case 29: return "!=";
        case 30: return "==";
        case 32: return "===";
        case 33: return "<";
        case 34: return "<=";
        case 35: return ">";
        case 36: return ">=";
        case 38: return "+";
        case 39: return "-";
        case 40: return "/";
        case 41: return "%";
        case 44: return "not";
        case 51: return "if";
        default: return "<" + type + ">";
        }
    }
}
