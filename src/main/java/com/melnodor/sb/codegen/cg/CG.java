/*
 * Static factory for the expression and statement nodes of the code generator, which are later
 * turned into Janino rvalues. The literal factories reuse shared constant instances for common
 * values: booleans, a few small ints, -1, zero, an empty schema. String literals are first checked
 * against the predefined set in CGStrings, and each hit or miss is counted in CGStats. Strings
 * that are not predefined are escaped by processString, which quote also uses. Other helpers build
 * method calls, println and Msg logging statements, and try/catch wrappers; all state is static
 * constants plus a counter used for unique names.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Literal;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.optimization.CGStats;
import com.melnodor.sb.codegen.optimization.CGStrings;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Helper factory class with static methods to help generate Java code.
 */
public final class CG {

	public static final String GEN_PACKAGE_NAME = "sb";

	public static final String XML_TESTS_PACKAGE_NAME = "test";

	public static final String OPERATOR_NAME_SPACE = "operator";

	public static final String STREAM_NAME_SPACE = "stream";

	public static final String SCHEMA_NAME_SPACE = "schema";

	public static final String QUERY_TABLE_NAME_SPACE = "table";

	public static final String DATA_CLASS_NAME_SPACE = "data";

	public static final String FUNCTION_NAME_SPACE = "function";

	public static final String DYNVAR_NAME_SPACE = "dynvar";

	public static final String DEBUG_NAME_SPACE = "debug";

	public static final Stmt EMPTY_STATEMENT = Comment.EMPTY_COMMENT;

	/**
	 * Shared null expression, returned for null strings and paths and as the default value of
	 * non-primitive types.
	 */
	public static final Expr Null = new Null();

	public static final Expr BOOL_TRUE = new Literal(Type.BOOLEAN, true);

	public static final Expr BOOL_FALSE = new Literal(Type.BOOLEAN, false);

	public static final Expr INT_0 = new Literal(Type.INT, 0);

	/**
	 * Default value per primitive Type, filled by the static block below. FLOAT gets the double
	 * literal 0.0, SHORT gets the int literal 0, and BYTEARRAY gets Null.
	 */
	private static final Map<Type, Expr> _PRIMITIVE_TYPES = new HashMap<>();

	/**
	 * Together with uniqueTypeCounter, makes names from unique() differ between class loads as
	 * well as within one run.
	 */
	private static final long loadTime = System.currentTimeMillis();

	private static final AtomicLong uniqueTypeCounter = new AtomicLong(0);

	/**
	 * Cached literal instances, returned by the literal overloads so that repeated common values
	 * share one node.
	 */
	private static final Expr INT_M1 = new Literal(Type.INT, -1);

	private static final Expr INT_1 = new Literal(Type.INT, 1);

	private static final Expr INT_2 = new Literal(Type.INT, 2);

	private static final Expr INT_3 = new Literal(Type.INT, 3);

	private static final Expr INT_4 = new Literal(Type.INT, 4);

	private static final Expr INT_32 = new Literal(Type.INT, 32);

	private static final Expr LONG_M1 = new Literal(Type.LONG, -1L);

	private static final Expr LONG_0 = new Literal(Type.LONG, 0L);

	private static final Expr LONG_FFFFFFFF = new Literal(Type.LONG, 4294967295L);

	private static final Expr DOUBLE_0_0 = new Literal(Type.DOUBLE, 0.0);

	private static final Expr EMPTY_SCHEMA = new StaticVarRef(Schema.class, "EMPTY_SCHEMA");

	static {
		// This block must stay below the cached literal fields, because literal(false) and
		// literal(0) return those fields and would return null if they were not yet initialized.
		_PRIMITIVE_TYPES.put(Type.BOOLEAN, literal(false));
		_PRIMITIVE_TYPES.put(Type.BYTE, literal((byte) 0));
		_PRIMITIVE_TYPES.put(Type.BYTEARRAY, Null);
		_PRIMITIVE_TYPES.put(Type.CHAR, literal((char) 0));
		_PRIMITIVE_TYPES.put(Type.DOUBLE, literal(0.0));
		_PRIMITIVE_TYPES.put(Type.FLOAT, literal(0.0));
		_PRIMITIVE_TYPES.put(Type.INT, literal(0));
		_PRIMITIVE_TYPES.put(Type.LONG, literal(0L));
		_PRIMITIVE_TYPES.put(Type.SHORT, literal(0));
	}

	private CG() {
		// nop
	}

	/**
	 * getMethods lists public methods, inherited ones included. A match needs only the name and
	 * the parameter count, not the parameter types or static-ness. For example,
	 * staticCall(Math.class, "max", a, b) passes because Math has a two-argument max; with no
	 * match a RuntimeException names the class, the method and the arity.
	 */
	public static StaticMethodCall staticCall(Class<?> calleeClass, String method, Expr... exprs) {
		for (final Method m : calleeClass.getMethods()) {
			if (m.getName().equals(method)) {
				if (m.getParameterTypes().length == exprs.length) {
					return new StaticMethodCall(Type.forClass(calleeClass), method, exprs);
				}
			}
		}
		throw new RuntimeException(
				MessageFormat.format("Could not find method {0}.{1} with arity {2} to call", calleeClass.getCanonicalName(), method, exprs.length));
	}

	public static EnumRef enumRef(Enum<?> e) {
		return new EnumRef(e);
	}

	public static Stmt println(Expr value) {
		// Generates System.out.println(value) as a call on the static field reference System.out.
		return new MethodCall(new FieldRef(Type.forClass(System.class), "out"), "println", value);
	}

	public static Stmt msgWarn(Expr value) {
		return new StaticMethodCall(Msg.class, "warn", value);
	}

	public static Stmt msgDebug(String label, Expr value) {
		// The label is joined to the value with Op.ADD, so the generated code evaluates "label" +
		// value at run time.
		return msgDebug(Op.ADD(literal(label), value));
	}

	public static Stmt msgDebug(Expr value) {
		return new StaticMethodCall(Msg.class, "debug", value);
	}

	public static Stmt msgWarn(String label) {
		return msgWarn(literal(label));
	}

	public static Stmt println(String label, Expr value) {
		return println(Op.ADD(literal(label), value));
	}

	public static Stmt println(String text) {
		return println(literal(text));
	}

	public static Stmt println() {
		return println(literal(""));
	}

	/**
	 * Passing null as the exception class makes the private overload rethrow as EvalException.
	 */
	public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, boolean withWarning) {
		return wrapInTryCatch(doSomething, handleExc, null, withWarning);
	}

	/**
	 * The catch clause catches Exception as "exc". Without a handler, it throws rethrownExc
	 * (EvalException if that is null) with the caught exception, and withWarning is ignored. With
	 * a handler, the exception message can first be logged via Msg.warn.
	 */
	private static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, Class<?> rethrownExc, boolean withWarning) {
		final Try tryBlock = new Try();
		tryBlock.getBlock().add(doSomething);
		final Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
		if (handleExc == null) {
			catchBlock.add(new Throw(rethrownExc == null ? EvalException.class : rethrownExc, catchBlock.getException()));
		} else {
			if (withWarning) {
				catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock.getException(), "getMessage")));
			}
			catchBlock.add(handleExc);
		}
		return tryBlock;
	}

	/**
	 * Each name becomes a no-argument call on the previous result. For example, (obj, "a", "b")
	 * gives obj.a().b(), and no names gives obj itself.
	 */
	public static Expr chainMethodCalls(Expr obj, String... methods) {
		Expr cur = obj;
		for (final String method : methods) {
			cur = new MethodCall(cur, method);
		}
		return cur;
	}

	public static Expr literal(boolean value) {
		return value ? BOOL_TRUE : BOOL_FALSE;
	}

	public static Expr literal(Enum<?> value) {
		return new EnumRef(value);
	}

	/**
	 * Double.compare is used so that -0.0 and NaN are not folded into the cached 0.0.
	 * compare(-0.0, 0.0) is negative, so -0.0 gets its own Literal.
	 */
	public static Expr literal(double value) {
		if (Double.compare(value, 0.0) == 0) {
			return DOUBLE_0_0;
		}
		return new Literal(Type.DOUBLE, value);
	}

	public static Expr literal(long value) {
		if (value == -1) {
			return LONG_M1;
		}
		if (value == 0L) {
			return LONG_0;
		}
		if (value == 4294967295L) {
			return LONG_FFFFFFFF;
		}
		return new Literal(Type.LONG, value);
	}

	public static Expr literal(int value) {
		switch (value) {
		case -1:
			return INT_M1;
		case 0:
			return INT_0;
		case 1:
			return INT_1;
		case 2:
			return INT_2;
		case 3:
			return INT_3;
		case 4:
			return INT_4;
		case 32:
			return INT_32;
		default:
			return new Literal(Type.INT, value);
		}
	}

	/**
	 * Byte and char values are never cached; each call creates a new Literal.
	 */
	public static Expr literal(byte value) {
		return new Literal(Type.BYTE, value);
	}

	public static Expr literal(char value) {
		return new Literal(Type.CHAR, value);
	}

	public static Expr literal(final Class<?> value) {
		return Type.forClass(value).toClassExpr();
	}

	/**
	 * The text is put between quotes without escaping and without going through the
	 * OptimizationContext, so it must already be valid Java string-literal content. Null yields
	 * the Null expression.
	 */
	public static Expr inlinedLiteral(final CharSequence string) {
		if (string == null) {
			return Null;
		}
		return new Expr(Type.STRING) {
			@Override
			public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return new Java.StringLiteral(getLocation(), "\"" + string.toString() + "\"");
			}
		};
	}

	/**
	 * A predefined string returns the CGStrings expression and counts a hit. Any other string
	 * counts a miss, and it is only escaped and handed to OptimizationContext.getStringLiteral
	 * when the rvalue is created.
	 */
	public static Expr literal(final CharSequence string) {
		if (string == null) {
			return Null;
		}
		final CGStats.CacheStatData stats = CGStats.get(CGStrings.class.getSimpleName());
		if (CGStrings.isPredefined(string.toString())) {
			stats.hit();
			return CGStrings.toExpression(string.toString());
		}
		stats.miss();
		return new Expr(Type.STRING) {
			@Override
			public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getStringLiteral(getLocation(), CG.processString("\"", string));
			}
		};
	}

	/**
	 * For example, the input a"b gives the text "a\"b", with the surrounding quotes included.
	 */
	public static String quote(CharSequence str) {
		return processString("\"", str);
	}

	/**
	 * Each backspace, tab, newline, form feed, carriage return, double quote, single quote or
	 * backslash becomes its two-character escape. Every other char, including other control chars,
	 * is copied unchanged, and del is added at both ends. For example, a tab in the input becomes
	 * \t in the output.
	 */
	static String processString(final String del, final CharSequence str) {
		if (str == null) {
			throw new NullPointerException("string to be quoted must not be null");
		}
		final StringBuilder bd = new StringBuilder(del);
		final int max = str.length();
		for (int n = 0; n < max; n += 1) {
			final char ch = str.charAt(n);
			switch (ch) {
			case '\b': {
				bd.append("\\b");
				break;
			}
			case '\t': {
				bd.append("\\t");
				break;
			}
			case '\n': {
				bd.append("\\n");
				break;
			}
			case '\f': {
				bd.append("\\f");
				break;
			}
			case '\r': {
				bd.append("\\r");
				break;
			}
			case '"': {
				bd.append("\\\"");
				break;
			}
			case '\'': {
				bd.append("\\'");
				break;
			}
			case '\\': {
				bd.append("\\\\");
				break;
			}
			default: {
				// no escaping needed
				bd.append(ch);
			}
			}
		}
		return bd.append(del).toString();
	}

	/**
	 * The path is rebuilt in the generated code as new Path(string), using the path's toString
	 * form.
	 */
	public static Expr literalPath(Path path) {
		if (path == null) {
			return Null;
		}
		return new New(Path.class, new Expr[] { literal(path.toString()) });
	}

	public static Expr literal(final Schema schema) {
		// schema must not be null, since getFieldCount is called on it. A schema with no fields
		// maps to the static Schema.EMPTY_SCHEMA reference; any other schema is handed to
		// OptimizationContext.getSchemaLiteral when the rvalue is created.
		if (schema.getFieldCount() == 0) {
			return EMPTY_SCHEMA;
		}
		return new Expr() {
			@Override
			public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getSchemaLiteral(getLocation(), schema);
			}
		};
	}

	public static Expr literal(CompleteDataType cdt) {
		// Wraps cdt in a one-field schema with placeholder names, so that the schema literal path
		// can be reused. The generated code then reads the type back with
		// getField(0).getCompleteDataType().
		return literal(new Schema("dummy", new Schema.Field[] { new Schema.Field("dummy", cdt) })).call("getField", CG.literal(0)).call("getCompleteDataType");
	}

	@Deprecated
	public static String unique(final CharSequence base) {
		// Returns base_loadTime_counter. For example, "Foo" gives Foo_<millis>_0 and then
		// Foo_<millis>_1, and the counter never resets.
		return base.toString() + "_" + loadTime + "_" + uniqueTypeCounter.getAndIncrement();
	}

	public static Expr getDefaultValue(Type t) {
		// A non-primitive type yields Null. A primitive type that is missing from the table yields
		// Java null, not the Null expression.
		if (t.isPrimitive()){
			return _PRIMITIVE_TYPES.get(t);
		}
		return Null;
	}

}
