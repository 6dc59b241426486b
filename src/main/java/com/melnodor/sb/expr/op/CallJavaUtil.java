/*
 * Decides which Java method a call from an expression reaches, and maps Java classes to expression
 * types. getMatchingMethods scores every public method of the right name with cost, which sums fit
 * over the arguments, and keeps the cheapest. resolveMethod and the aggregate lookup then require
 * a single survivor and ask returnType for its expression type. That type comes from a
 * CustomFunctionResolver if one is present, or else from the Java return type through typeOf and
 * getUnwrapper. makeArgUnwrapper turns a returned Java value into the external form of that type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matching of expression arguments to the methods of Java classes called from expressions
 * (calljava and the functions bound to Java methods), and the conversion of what they return.
 * <p>
 * An argument fits a parameter of its own Java class or a superclass of it at no cost; an int
 * fits a long or double parameter, a long a double, at a cost of 1 each; a null fits any
 * reference. A list fits a java.util.List (or an array of its element class), a string a
 * CharSequence or byte[]. Of the methods that fit, those of least cost are chosen.
 */
public final class CallJavaUtil {

    /** The product's own classes, which calljava must not reach. */
    private static final String PRODUCT_PACKAGE = "com.melnodor.sb.";

    /**
     * This cost means the argument cannot be passed; real totals stay far below it because each
     * argument costs at most 3.
     */
    private static final int NO_FIT = Integer.MAX_VALUE;

    private CallJavaUtil() {
    }

    /**
     * A Java method resolved for a call, with the type of its result.
     */
    public static class JavaMethodDescriptor {
        private final Method method;
        private final CType returnCType;

        JavaMethodDescriptor(Method method, CType returnCType) {
            this.method = method;
            this.returnCType = returnCType;
        }

        public Method getMethod() {
            return method;
        }

        public CType getReturnCType() {
            return returnCType;
        }
    }

    /**
     * How a Java class that has no type of its own (a byte, a float, a char) reaches the type it
     * stands for.
     */
    public static class UnwrapperInfo {
        private final CType unwrappedType;
        private final String unwrapMethod;

        UnwrapperInfo(CType unwrappedType, String unwrapMethod) {
            this.unwrappedType = unwrappedType;
            this.unwrapMethod = unwrapMethod;
        }

        public CType getUnwrappedType() {
            return unwrappedType;
        }

        /** value converted to the external form of the unwrapped type. */
        Expr unwrap(Expr value) {
            // A null method means the value is already in external form and is used as it is.
            return unwrapMethod == null ? value : value.call(unwrapMethod);
        }
    }

    /**
     * The unwrapper of a Java class, or null if values of it are not expression values.
     */
    public static UnwrapperInfo getUnwrapper(Class<?> clazz) {
        // Narrow and boxed classes collapse to the nearest expression type: Byte and Short to int,
        // Float to double, and Character and CharSequence to string through toString.
        if (clazz == Byte.class || clazz == Short.class || clazz == Integer.class) {
            return new UnwrapperInfo(CType.INT, "intValue");
        } else if (clazz == Long.class) {
            return new UnwrapperInfo(CType.LONG, "longValue");
        } else if (clazz == Float.class || clazz == Double.class) {
            return new UnwrapperInfo(CType.DOUBLE, "doubleValue");
        } else if (clazz == Boolean.class) {
            return new UnwrapperInfo(CType.BOOL, "booleanValue");
        } else if (clazz == Character.class || clazz == CharSequence.class) {
            return new UnwrapperInfo(CType.STRING, "toString");
        } else if (clazz == byte.class || clazz == short.class || clazz == int.class) {
            // Primitive values are already in external form, so no method is called; a char still
            // needs String.valueOf, which makeArgUnwrapper adds.
            return new UnwrapperInfo(CType.INT, null);
        } else if (clazz == float.class || clazz == double.class) {
            return new UnwrapperInfo(CType.DOUBLE, null);
        } else if (clazz == char.class) {
            return new UnwrapperInfo(CType.STRING, null);
        }
        // Every other class maps to whatever type CType.forClass knows for it, and to null
        // otherwise.
        CType type = CType.forClass(clazz);
        return type == null ? null : new UnwrapperInfo(type, null);
    }

    /**
     * The value of methodValue, of the Java class retType, in the external form of its type.
     */
    public static Expr makeArgUnwrapper(VarDecl methodValue, Class<?> retType) {
        if (retType == char.class) {
            return new StaticMethodCall(String.class, "valueOf", methodValue.ref());
        }
        UnwrapperInfo info = getUnwrapper(retType);
        if (info == null) {
            throw new IllegalArgumentException("Values of the Java class " + retType.getName() + " cannot be returned");
        }
        return info.unwrap(methodValue.ref());
    }

    /**
     * Refuses a class of the product itself, which expressions may not call.
     */
    public static void checkForPackage(Location loc, Class<?> callee) throws ExprException {
        // This is a prefix test on the class name, so every class in the package or its
        // subpackages is refused.
        if (callee.getName().startsWith(PRODUCT_PACKAGE)) {
            throw new ExprException(loc, Msg.format("Java class {0} is internal and cannot be called", callee.getName()));
        }
    }

    /**
     * The public static method name of callee that fits the arguments best, with the type of its
     * result.
     */
    public static JavaMethodDescriptor resolveMethod(Location loc, Class<?> callee, String name, AggregateExpr[] args)
            throws ExprException {
        CompleteDataType[] types = new CompleteDataType[args.length];
        for (int i = 0; i < args.length; i++) {
            // The null literal is passed as a null type, which fit treats as fitting any reference
            // parameter.
            types[i] = CType.NULL.equals(args[i].getType()) ? null : args[i].getType().createCompleteDataType();
        }
        List<Method> methods = getMatchingMethods(loc, callee, name, types);
        if (methods.isEmpty()) {
            throw new ExprException(loc, Msg.format("Java class {0} has no public method {1} taking {2}",
                    callee.getName(), name, Arrays.asList(types)));
        }
        // Several methods can tie at the least cost; for an int argument, f(Long) and f(Double) do
        // not tie (costs 1 and 2), but f(Object) and f(Number) tie at 3 and are reported instead
        // of picked.
        if (methods.size() > 1) {
            throw new ExprException(loc, Msg.format("The call of the Java method {0}.{1} with {2} is ambiguous: {3}",
                    callee.getName(), name, Arrays.asList(types), methods));
        }
        Method m = methods.get(0);
        return new JavaMethodDescriptor(m, returnType(loc, m, types));
    }

    /**
     * The type of what m returns for arguments of the types types: the one its
     * {@link CustomFunctionResolver} computes, else that of its Java return type.
     */
    static CType returnType(Location loc, Method m, CompleteDataType[] types) throws ExprException {
        // The resolver is looked up on m's declaring class by the annotation's name, with one
        // CompleteDataType parameter per argument, and invoked with no receiver; null entries for
        // null literals are passed unchanged.
        CustomFunctionResolver resolver = m.getAnnotation(CustomFunctionResolver.class);
        if (resolver != null) {
            try {
                Class<?>[] params = new Class<?>[types.length];
                Arrays.fill(params, CompleteDataType.class);
                Method r = m.getDeclaringClass().getMethod(resolver.value(), params);
                return CUtil.toCType((CompleteDataType) r.invoke(null, (Object[]) types));
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new ExprException(loc, Msg.format("The type resolver {0} of {1} cannot be called", resolver.value(),
                        m.getName()), e);
            } catch (InvocationTargetException e) {
                // An exception thrown by the resolver itself is reported at loc with its cause, so
                // a resolver can refuse argument types by throwing.
                throw new ExprException(loc, e.getCause());
            }
        }
        // The generic return type is used so that a List<Integer> result is seen as a list of int.
        CType type = typeOf(m.getGenericReturnType());
        if (type == null) {
            throw new ExprException(loc, Msg.format("The Java method {0} returns {1}, which is no expression type",
                    m.getName(), m.getGenericReturnType()));
        }
        return type;
    }

    /** The type of values of the Java type t, or null. */
    private static CType typeOf(Type t) {
        if (t instanceof Class) {
            UnwrapperInfo info = getUnwrapper((Class<?>) t);
            return info == null ? null : info.getUnwrappedType();
        }
        // Only a parameterized List or List subtype is a list, with its first type argument as the
        // element type, recursively: List<List<Long>> is a list of lists of long, while a wildcard
        // or type-variable argument gives null.
        if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() instanceof Class
                && List.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
            CType element = typeOf(((ParameterizedType) t).getActualTypeArguments()[0]);
            return element == null ? null : CListType.forType(element);
        }
        return null;
    }

    /**
     * The public static methods name of callee (and, when none of them fits, its public
     * instance methods, as for an aggregate's accumulate) that the arguments of the types
     * types fit at the least cost.
     */
    public static List<Method> getMatchingMethods(Location loc, Class<?> callee, String name, CompleteDataType[] types) {
        List<Method> best = new ArrayList<Method>();
        int bestCost = NO_FIT;
        boolean bestStatic = false;
        // getMethods covers public methods, inherited ones included, in no fixed order, so ties
        // are collected in a list instead of picked.
        for (Method m : callee.getMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            int cost = cost(m, types);
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            // Once a static method fits, instance methods are never considered, even cheaper ones.
            if (cost == NO_FIT || (bestStatic && !isStatic)) {
                continue;
            }
            // The first fitting static method clears any instance methods collected so far, so the
            // result is all static or all instance; among methods of one kind, only those of the
            // least cost survive.
            if (cost < bestCost || (isStatic && !bestStatic)) {
                best.clear();
                bestCost = cost;
                bestStatic = isStatic;
            }
            if (cost == bestCost) {
                best.add(m);
            }
        }
        // a static method wins over an instance one of the same cost
        if (best.size() > 1) {
            List<Method> statics = new ArrayList<Method>();
            for (Method m : best) {
                if (Modifier.isStatic(m.getModifiers())) {
                    statics.add(m);
                }
            }
            if (!statics.isEmpty()) {
                return statics;
            }
        }
        return best;
    }

    private static int cost(Method m, CompleteDataType[] types) {
        Class<?>[] params = m.getParameterTypes();
        boolean varargs = m.isVarArgs();
        if (!varargs && params.length != types.length) {
            return NO_FIT;
        }
        // A varargs method needs at least its fixed parameters; the trailing array may receive
        // zero or more arguments.
        if (varargs && types.length < params.length - 1) {
            return NO_FIT;
        }
        int total = 0;
        for (int i = 0; i < types.length; i++) {
            int c;
            if (varargs && i >= params.length - 1) {
                Class<?> last = params[params.length - 1];
                // a single argument may be the array itself
                c = types.length == params.length ? fit(types[i], last) : NO_FIT;
                // When the argument count equals the parameter count, the last argument is first
                // tried as the array itself, such as a list against String[]. Otherwise, or if
                // that fails, each trailing argument is fitted to the component class. Example:
                // g(String, int...) with (string, int, int) costs 0 + 0 + 0.
                if (c == NO_FIT) {
                    c = fit(types[i], last.getComponentType());
                }
            } else {
                c = fit(types[i], params[i]);
            }
            if (c == NO_FIT) {
                return NO_FIT;
            }
            total += c;
        }
        return total;
    }

    /** The cost of passing a value of the type t as a parameter of the class p. */
    private static int fit(CompleteDataType t, Class<?> p) {
        // A null type, or one without a data type, is the null literal, which any reference
        // parameter takes at no cost.
        DataType dt = t == null ? null : t.getDataType();
        if (dt == null) {
            // the null literal
            return p.isPrimitive() ? NO_FIT : 0;
        }
        switch (dt) {
        case INT:
            // An exact class, primitive or boxed, costs 0; widening costs by distance, int to long
            // 1 and int to double 2. Object and Number cost 3, so for each argument a typed
            // overload beats a generic one.
            return p == int.class || p == Integer.class ? 0 : p == long.class || p == Long.class ? 1
                    : p == double.class || p == Double.class ? 2 : p == Object.class || p == Number.class ? 3 : NO_FIT;
        case LONG:
            return p == long.class || p == Long.class ? 0 : p == double.class || p == Double.class ? 1
                    : p == Object.class || p == Number.class ? 3 : NO_FIT;
        case DOUBLE:
            return p == double.class || p == Double.class ? 0 : p == Object.class || p == Number.class ? 3 : NO_FIT;
        case BOOL:
            return p == boolean.class || p == Boolean.class ? 0 : p == Object.class ? 3 : NO_FIT;
        case STRING:
            return p == String.class ? 0 : p == CharSequence.class || p == byte[].class ? 1 : p == Object.class ? 3 : NO_FIT;
        case TIMESTAMP:
            return p == Timestamp.class ? 0 : p == Object.class ? 3 : NO_FIT;
        case BLOB:
            return p == ByteArrayView.class ? 0 : p == Object.class ? 3 : NO_FIT;
        case LIST:
            // List, AbstractList and ArrayList pass here, since the parameter must be a List type
            // to which an ArrayList can be assigned.
            if (List.class.isAssignableFrom(p) && p.isAssignableFrom(ArrayList.class)) {
                return 0;
            }
            if (p.isArray()) {
                CompleteDataType element = t.getElementType();
                // An array fits only if the element type fits its component class at cost 0, and
                // then costs 1: a list of int fits int[] or Integer[] but not long[].
                return element != null && fit(element, p.getComponentType()) == 0 ? 1 : NO_FIT;
            }
            return p == Object.class ? 3 : NO_FIT;
        default:
            // tuples, functions and captures go as themselves
            Class<?> valueClass = CUtil.toCType(t).getValueClass();
            // Any other data type fits a parameter to which its value class can be assigned, or
            // Object at cost 3; a type with no value class fits only Object.
            return valueClass != null && p.isAssignableFrom(valueClass) ? 0 : p == Object.class ? 3 : NO_FIT;
        }
    }
}
