package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * Code generation with strings: translating between CVs and DSL.
 */
public class StrGen {
    
    /**
     * A string CValue has exactly one component, the string expression itself, at STRING_INDEX.
     */
    private static class StringCValue extends CValue {
        private final Expr strExpr;

        public StringCValue(LocatedItem locatedItem, Expr strVal) {
            super(locatedItem.getLocation(), CType.STRING);
            strExpr = strVal;
        }

        @Override
        public Expr componentRef(int ordinal) {
            if (ordinal == STRING_INDEX)
                return strExpr;
            // A string has no other components, so any other ordinal is rejected.
            throw new IllegalArgumentException();
        }

        @Override
        public String getStringRepImpl() {
        	return "string()";
        }
    };
    
    // CVs must have a null as well as a non-null form.  With String, its
    // null-form is a null String, but with Tuple, its null-form
    // would be a NullTuple with nulls in each index's slot.
    private static final int STRING_INDEX = 0;

    public static CValue toCV(Expr strVal) {
        return new StringCValue(Location.NOWHERE, strVal);
    }

    public static CValue toCV(Location location, Expr strVal) {
        return new StringCValue(location, strVal);
    }

    public static Expr toCG(CValue value) {
        assert value.getType() == CType.STRING;
        // This is an identity test against the CG.Null constant. The cast gives the generated null
        // the static type String.
        if (value.componentRef(STRING_INDEX) == CG.Null) {
            return new Cast(String.class, CG.Null);
        } else {
            return value.componentRef(STRING_INDEX);
        }
    }

    /**
     * Generate code for str.length() == 0
     * @param value      string to test
     * @return expression that evaluates to a boolean
     */
    public static Expr isEmpty(CValue value) {
        Expr strCG = toCG(value);
        // The generated code calls isEmpty() directly, so a null string makes it throw
        // NullPointerException at run time.
        return strCG.call("isEmpty");
    }

    /**
     * Generate code for str.substring(offset, length)
     * @param value      string to select portion of
     * @param offsetCG   offset of substring 
     * @param lengthCG   length of substring
     * @return An expression that evaluates to a string
     */
    public static CValue substring(CValue value, Expr offsetCG, Expr lengthCG) {
        Expr strCG = toCG(value);
        return toCV(strCG.call("substring", offsetCG, lengthCG));
    }

    /**
     * Generate code for str.length()
     * @param value      string value
     * @return expression that evaluates to string length (# of characters)
     */
    public static Expr length(CValue value) {
        Expr strCG = toCG(value);
        return strCG.call("length");
    }

    /**
     * Generate code for the number of bytes of str when encoded as bytes.
     * @param value The string to compute the length of.
     * @return Expression giving length.
     */
    public static Expr lengthInBytes(CValue value) {
        return lengthInBytes(toCG(value));
    }

    /**
     * Generate code for the number of bytes of str when encoded as bytes.
     * @param str The string to compute the size of.
     * @return Expression giving length.
     */
    public static Expr lengthInBytes(Expr str) {
        // The generated code gives 0 for a null string, as StrUtil.lengthInBytes does.
        return CG.staticCall(StrUtil.class, "lengthInBytes", str);
    }

    /**
     * Generate code for getting a String from byte[].
     */
    public static Expr fromBytes(Expr bytes) {
        return CG.staticCall(StrUtil.class, "fromBytes", bytes);
    }

    /**
     * Generate code for getting a String from byte[] in a certain window.
     */
    public static Expr fromBytes(Expr bytes, Expr offset, Expr length) {
        return CG.staticCall(StrUtil.class, "fromBytes", bytes, offset, length);
    }

    /**
     * Generate code for putting a string into a byte[] receiver.
     */
    public static Expr intoBytes(Expr string, Expr bytes, Expr offset) {
        return CG.staticCall(StrUtil.class, "intoBytes", string, bytes, offset);
    }

    /**
     * Generate code for writing a string value to a output stream.
     */
    public static Expr writeToNetwork(Expr dataOutput, CValue value) {
        return CG.staticCall(StrUtil.class, "writeToNetwork", dataOutput, toCG(value));
    }

    /**
     * Only static helpers are provided, so the class is not instantiated.
     */
    private StrGen() { }
}
