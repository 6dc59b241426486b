/*
 * Names the AND combination for Binary's toString, which prints it between its two operands.
 */
package com.melnodor.sb.pattern;

/**
 * The pattern "left AND right".
 */
public class AndTemplate extends Template.Binary {

    public AndTemplate(Template left, Template right) {
        super(left, right);
    }

    @Override
    String operator() {
        return "AND";
    }
}
