/*
 * Names the OR combination for Binary's toString, which prints it between its two operands.
 */
package com.melnodor.sb.pattern;

/**
 * The pattern "left OR right".
 */
public class OrTemplate extends Template.Binary {

    public OrTemplate(Template left, Template right) {
        super(left, right);
    }

    @Override
    String operator() {
        return "OR";
    }
}
