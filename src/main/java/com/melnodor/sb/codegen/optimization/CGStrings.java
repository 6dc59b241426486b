package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Placeholder  class, that will hold strings used frequently in code.
 * Using this class for these strings (and making these strings only constants) will
 * reduce the code size and the type and constant counts on the constant pool of the class that uses them.</p>
 *
 * <p>The downside (reflection, code smell etc) are intentional: the goal is to extract common use-strings from the
 * code source.</p>
 *
 * <p>Note: !!!! only strings in this class and NOTHING MORE  should be defined here to ensure simplicity (and ensure the meeting of the goals).</p>
 *
 * <p>Usage in codegen class:</p>
 * <p> <code>
 * getMethodCallExpr(..., CGStrings.toExpression(CGStrings.X), ...);
 * </code></p>
 */
@SuppressWarnings("WeakerAccess")
public class CGStrings {

    // String, final static, used frequently in code
    public final static String EMPTY_STRING = "";
    /**
     * Every String constant here is collected by reflection and keyed by its value. Two constants
     * with equal values make Collectors.toMap throw IllegalStateException during class
     * initialization.
     */
    public final static String NULL_AS_STRING = "null";
    public final static String PAREN_OPEN = "(";
    public final static String PAREN_CLOSE = ")";
    public final static String COMMA = ",";

    public final static String CAPTURE_SCHEMA_TYPE_MISMATCH = "Expected tuple for capture type {0} to have the schema {1} " +
            " but found {2}.";

    public final static String TYPE_OF_OBJECT_MISMATCH = "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''";

    public final static String IS_NULL_INVALID_FIELD = "isNull: invalid field: {0}";

    // Reflectively scan fields of the type String and static and store them  in a map (field value -> field name) for later use.
    private final static Map<String, String> CG_STRINGS = getCGStrings();


    // not instantiable, all access is static
    private CGStrings() {

    }

    /**
     * Get the static strings defined on this class to be used in codegen.
     *
     * @return the static strings
     */
    private static Map<String, String> getCGStrings() {
        // The String type filter excludes CG_STRINGS itself, which is a Map. Any static String
        // field added here, private or not, becomes a predefined string.
        return Stream.of(CGStrings.class.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers()))   // only static fields
                .filter(field -> field.getType().equals(String.class))      // only String fields
                .collect(Collectors.toMap((Field field) -> {
                            try {
                                // A null receiver is used because only static fields reach this
                                // point.
                                return (String) field.get(null);
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException("Cannot get value of static field.", e);
                            }
                        }, Field::getName)
                );
    }


    /**
     * Returns true if the parameter {@code string} is one of the strings defined by the class, false otherwise
     *
     * @param string the expected string
     * @return true if {@code string} is among the predefined constants, false otherwise
     */
    public static boolean isPredefined(String string) {
        // Matching is by string equality, so any equal string counts, not just the constant
        // reference.
        return CG_STRINGS.containsKey(string);
    }

    /**
     * Transforms a string defined on the class to an expression with type Type.ClassType(String.class).
     * <p>e.g. usage </P>
     * <code>
     * getMethodCallExpr(..., strings.toExpression(CGStrings.X), ...);
     * </code>
     *
     * @param string the intended string.
     * @return the expression holding a string.
     */
    public static Expr toExpression(String string) {
        // Only values of constants on this class are accepted; the check runs only with assertions
        // enabled.
        assert CG_STRINGS.containsKey(string) : "Missing CGString: <" + string + ">";

        // The expression names the field instead of holding the literal, e.g. "," becomes
        // CGStrings.COMMA.
        return new Expr(Type.STRING) {
            // There are no subexpressions to rewrite, so refactoring leaves this expression
            // unchanged.
            @Override
            public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
                // Do nothing
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                // Create the access expression: CGStrings.X
                return new Java.AmbiguousName(getLocation(), new String[]{
                        CGStrings.class.getCanonicalName(), CG_STRINGS.get(string)
                });
            }
        };
    }
}
