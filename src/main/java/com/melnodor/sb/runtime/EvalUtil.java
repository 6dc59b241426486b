/*
 * Holds the static helpers that expression code calls at run time: zero guards for division and
 * modulo, math and random functions, string casts that turn parse failures into EvalException,
 * UTF-8 blob conversion, boxing, environment and property reads, typed configuration lookups, and
 * the injection of a tuple's fields as context variables. Every typed configuration getter turns
 * its default into a string, passes it through get_conf_param, and parses the result with the
 * matching cast, so a malformed configured value fails the same way a malformed literal does.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The Java side of builtin functions: generated code and method-call operators call these
 * static methods. A null argument never reaches them (the callers return null instead).
 */
public final class EvalUtil {

    public static final String DIVIDE_BY_ZERO = "Division by zero";
    public static final String MODULO_BY_ZERO = "Modulo by zero";

    /**
     * One instance is shared by all threads; the other random functions use ThreadLocalRandom, so
     * threads do not compete for one generator.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private EvalUtil() {
    }

    /**
     * Thrown with the given message, such as DIVIDE_BY_ZERO, before an integer division or modulo,
     * which would otherwise throw ArithmeticException.
     */
    public static void checkZero(String message, int n) throws EvalException {
        if (n == 0) {
            throw new EvalException(message);
        }
    }

    public static void checkZero(String message, long n) throws EvalException {
        if (n == 0) {
            throw new EvalException(message);
        }
    }

    public static void checkZero(String message, double n) throws EvalException {
        // Both 0.0 and -0.0 compare equal to 0.0, so either one is rejected; NaN is not.
        if (n == 0.0) {
            throw new EvalException(message);
        }
    }

    public static boolean isNotNaN(double d) {
        return !Double.isNaN(d);
    }

    public static double log10(double d) {
        return Math.log10(d);
    }

    /** -1, 0 or 1 (0 for NaN). */
    public static int sign(double d) {
        // NaN fails both comparisons and gives 0; -0.0 also gives 0.
        return d > 0 ? 1 : (d < 0 ? -1 : 0);
    }

    public static double sqr(double d) {
        return d * d;
    }

    public static double cbrt(double d) {
        return Math.cbrt(d);
    }

    /** A random int in [0, n). */
    public static int randomInt(int n) throws EvalException {
        // nextInt throws IllegalArgumentException when n is 0 or less; checking first turns that
        // into an evaluation error that names the bound.
        if (n <= 0) {
            throw new EvalException(Msg.format("random({0}): the bound must be positive", n));
        }
        return ThreadLocalRandom.current().nextInt(n);
    }

    /** A cryptographically strong random double in [0, 1). */
    public static double secureRandom() {
        return SECURE_RANDOM.nextDouble();
    }

    public static double gaussianRandom(double mean, double deviation) {
        // Scales a standard normal sample: with mean 10, deviation 2 and a sample of 1.5 the
        // result is 13.
        return mean + deviation * ThreadLocalRandom.current().nextGaussian();
    }

    /** "true" or "false" in any case, around blanks. */
    public static boolean castToBool(String s) throws EvalException {
        // Trimming makes " TRUE " true; anything else, including the empty string, fails, and the
        // message shows the untrimmed text.
        String t = s.trim();
        if (t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("false")) {
            return false;
        }
        throw new EvalException(Msg.format("Cannot convert \"{0}\" to bool", s));
    }

    public static int castToInt(String s) throws EvalException {
        try {
            // Integer.parseInt takes a leading sign but no decimal point or exponent, so "3.0"
            // fails, and so does an out-of-range value such as "2147483648".
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to int", s), e);
        }
    }

    public static long castToLong(String s) throws EvalException {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to long", s), e);
        }
    }

    public static double castToDouble(String s) throws EvalException {
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity".
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new EvalException(Msg.format("Cannot convert \"{0}\" to double", s), e);
        }
    }

    /** The UTF-8 bytes of the string. */
    public static byte[] stringToBytes(String s) {
        // A null string gives null bytes.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** The UTF-8 bytes of the string, as a blob. */
    public static ByteArrayView stringToByteArrayView(String s) {
        return ByteArrayView.makeView(stringToBytes(s));
    }

    /**
     * Same result as stringToByteArrayView.
     */
    public static ByteArrayView toBlob(String s) {
        return stringToByteArrayView(s);
    }

    /** error(message): fails the evaluation with the message. */
    public static boolean error(String message) throws EvalException {
        // Declared to return boolean so it can stand where an expression needs a value; it never
        // returns normally.
        throw new EvalException(message);
    }

    /** Boxes a primitive for generated code that needs an Object. */
    public static Object wrap(int v) {
        return Integer.valueOf(v);
    }

    public static Object wrap(long v) {
        return Long.valueOf(v);
    }

    public static Object wrap(double v) {
        return Double.valueOf(v);
    }

    public static Object wrap(boolean v) {
        return Boolean.valueOf(v);
    }

    public static Object wrap(Object v) {
        return v;
    }

    /** The environment variable, or null. */
    public static String systemEnv(String name) {
        return System.getenv(name);
    }

    /** The environment variable, or the default. */
    public static String systemEnv(String name, String defaultValue) {
        String v = System.getenv(name);
        // An unset variable gives the default; a variable that is set but empty is returned as it
        // is.
        return v != null ? v : defaultValue;
    }

    public static String systemProperty(String name) {
        return System.getProperty(name);
    }

    public static String systemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /** The configuration parameter at the path, or the default. */
    public static String get_conf_param(SBDConf conf, String defaultValue, String[] path) throws EvalException {
        // Without a configuration the default comes back unchanged, and the typed getters then
        // parse their own default back.
        if (conf == null) {
            return defaultValue;
        }
        try {
            return conf.getParameter(defaultValue, path);
        } catch (Exception e) {
            // Any failure in the lookup is wrapped, and the message names the path joined by '/':
            // {"a","b"} shows as a/b.
            throw new EvalException(Msg.format("Cannot read configuration parameter {0}", String.join("/", path)), e);
        }
    }

    public static int get_int_conf_param(SBDConf conf, int defaultValue, String[] path) throws EvalException {
        // The default goes through its string form: 42 becomes "42" and parses back to 42 when
        // nothing is configured.
        return castToInt(get_conf_param(conf, Integer.toString(defaultValue), path));
    }

    public static long get_long_conf_param(SBDConf conf, long defaultValue, String[] path) throws EvalException {
        return castToLong(get_conf_param(conf, Long.toString(defaultValue), path));
    }

    public static double get_double_conf_param(SBDConf conf, double defaultValue, String[] path) throws EvalException {
        return castToDouble(get_conf_param(conf, Double.toString(defaultValue), path));
    }

    public static boolean get_boolean_conf_param(SBDConf conf, boolean defaultValue, String[] path) throws EvalException {
        return castToBool(get_conf_param(conf, Boolean.toString(defaultValue), path));
    }

    /**
     * Makes the fields of the tuple variables of the context, with the tuple's values (the
     * fields of types without literals are left out), and the tuple the variable qualifier.
     */
    public static void injectVariables(ExprContext ctxt, String qualifier, Tuple t) throws EvalException {
        // A null tuple adds no variables at all.
        if (t == null) {
            return;
        }
        Schema s = t.getSchema();
        List<CValue> values = new ArrayList<CValue>();
        for (Schema.Field f : s.getFields()) {
            CType type = CUtil.toCType(f);
            // Fields whose type has no literal form are skipped, so values may be shorter than the
            // field list.
            if (!CValue.SUPPORTED_LITERALS.contains(type.getDataType())) {
                continue;
            }
            try {
                values.add(CValue.literal(Location.NOWHERE, t.getField(f.getIndex()), type));
            } catch (Exception e) {
                throw new EvalException(Msg.format("Cannot read field {0} of {1}", f.getName(), qualifier), e);
            }
        }
        // the whole tuple under the qualifier (qualifier.field), when every field has a value
        if (values.size() == s.getFieldCount()) {
            ctxt.addVariable(qualifier, new CTupleExpr(Location.NOWHERE, s, values));
        }
        // values holds only the supported fields, in schema order, so walking the fields again
        // with the same test pairs each one with its value: for fields a, b and c with b
        // unsupported, a gets values[0] and c gets values[1].
        int i = 0;
        for (Schema.Field f : s.getFields()) {
            if (CValue.SUPPORTED_LITERALS.contains(CUtil.toCType(f).getDataType())) {
                ctxt.addVariable(f.getName(), values.get(i++));
            }
        }
    }
}
