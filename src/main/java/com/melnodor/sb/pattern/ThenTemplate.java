/*
 * Names the THEN combination for Binary's toString, which prints it between its two operands.
 */
package com.melnodor.sb.pattern;

/**
 * The pattern "left THEN right".
 */
public class ThenTemplate extends Template.Binary {

    public ThenTemplate(Template left, Template right) {
        super(left, right);
    }

    @Override
    String operator() {
        return "THEN";
    }
}
