/*
 * Reads and writes an operator's parameters by reflecting through the read and write methods of
 * the descriptors its bean info supplies. The constructor finds the bean info by class-name lookup
 * and keeps only SBPropertyDescriptor entries, in a fixed array. Every later lookup scans that
 * array by name or display name. Writes pass the text through convert, which makes a value of the
 * property's Java type, and then invoke the setter. Conversion or setter failures become
 * PropertyAssignmentException, and unknown names become TypecheckException. The capture-strategy
 * name is handled before any descriptor lookup unless a descriptor claims it. parseParameters
 * builds the ordered name-to-text map that setParameters applies entry by entry.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and sets the parameters of an operator instance: the {@link SBPropertyDescriptor}s of its
 * bean info. Values are given as text and converted to the property type: text, numbers,
 * booleans, characters, enum constant names, comma-separated lists for string arrays, names of
 * schemas (resolved by the schema provider) for schemas. Every
 * operator also has the parameter {@value #CAPTURE_STRATEGY} (a {@link CaptureTransformStrategy}
 * name), unless its bean info defines a parameter of that name.
 */
public class SBIntrospector {
    /** Name of the parameter setting the capture strategy of any operator. */
    private static final String CAPTURE_STRATEGY = "CaptureStrategy";

    /**
     * The instance that every read and write reflects on; its class name also appears in the error
     * messages.
     */
    private final Operator operator;
    /**
     * Fixed at construction, in bean-info order. Lookups scan it linearly, so when two descriptors
     * share a name the first one wins.
     */
    private final SBPropertyDescriptor[] descriptors;

    /**
     * @throws TypecheckException if the bean info of the operator's class cannot be read
     */
    public SBIntrospector(Operator operator) throws TypecheckException {
        this.operator = operator;
        List<SBPropertyDescriptor> ret = new ArrayList<>();
        try {
            // An IntrospectionException, such as one caused by a missing accessor, is turned into
            // a TypecheckException below, with the original kept as the cause.
            PropertyDescriptor[] props = getBeanInfo(operator.getClass()).getPropertyDescriptorsChecked();
            if (props != null) {
                for (PropertyDescriptor p : props) {
                    // Plain PropertyDescriptors are skipped, so only parameters that carry the
                    // extra metadata can be read or set.
                    if (p instanceof SBPropertyDescriptor) {
                        ret.add((SBPropertyDescriptor) p);
                    }
                }
            }
        } catch (IntrospectionException e) {
            throw new TypecheckException(operator, Msg.format("Cannot read the parameters of {0}: {1}",
                    operator.getClass().getName(), e.getMessage()), e);
        }
        descriptors = ret.toArray(new SBPropertyDescriptor[0]);
    }

    /**
     * The bean info of the class: an instance of the {@link SBBeanInfo} class named after the
     * class, or after its nearest superclass that has one, with "BeanInfo" appended; with none, a
     * bean info of no properties.
     * @throws IntrospectionException if that bean info class cannot be made
     */
    public static SBBeanInfo getBeanInfo(Class<?> clazz) throws IntrospectionException {
        // Walks up from the class itself and stops before Operator and Object, so neither of those
        // can supply a bean info. Example: for FooOp extends BarOp where only BarOpBeanInfo
        // exists, the first pass misses and the second returns a BarOpBeanInfo.
        for (Class<?> c = clazz; c != null && c != Operator.class && c != Object.class; c = c.getSuperclass()) {
            Class<?> infoClass;
            try {
                // Looks the class up in the operator class's own loader, with initialization, so
                // the bean info's static initializers run here.
                infoClass = Class.forName(c.getName() + "BeanInfo", true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            // A same-named class that is not an SBBeanInfo is passed over, and the search goes on
            // to the superclass instead of failing.
            if (!SBBeanInfo.class.isAssignableFrom(infoClass)) {
                continue;
            }
            try {
                // Needs a public no-argument constructor. Any reflective failure ends the search
                // with an IntrospectionException; superclasses are not tried after that.
                return (SBBeanInfo) infoClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IntrospectionException("Cannot create " + infoClass.getName() + ": " + e);
            }
        }
        // The fallback reports null descriptors, which the constructor treats as no parameters.
        return new SBSimpleBeanInfo();
    }

    /**
     * Parameters from XML text holding param elements with name and value attributes, at any
     * depth, in document order.
     */
    public static Map<String, String> parseParameters(String xml) throws TypecheckException {
        Map<String, String> ret = new LinkedHashMap<>();
        try {
            // getElementsByTagName searches every descendant of the root, so nesting depth does
            // not matter. The LinkedHashMap keeps document order.
            NodeList params = Xml.parseString(xml).getDocumentElement().getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element e = (Element) params.item(i);
                // A repeated name overwrites the earlier value but keeps the first occurrence's
                // place in the order.
                ret.put(e.getAttribute("name"), e.getAttribute("value"));
            }
        } catch (StreamBaseException e) {
            throw new TypecheckException("Cannot parse parameters: " + e.getMessage(), e);
        }
        return ret;
    }

    public SBPropertyDescriptor[] getPropertyDescriptors() {
        // Returns a copy of the array, so callers cannot replace its entries; the descriptor
        // objects themselves are shared.
        return descriptors.clone();
    }

    /**
     * @return the current values of the parameters by display name, in descriptor order
     */
    public Map<String, Object> getParameters() throws TypecheckException {
        // Keys are display names, not names, so a later descriptor with the same display name
        // replaces the earlier value. The built-in capture strategy is left out. A single
        // descriptor without a getter makes the whole call fail.
        Map<String, Object> ret = new LinkedHashMap<>();
        for (SBPropertyDescriptor d : descriptors) {
            ret.put(d.getDisplayName(), read(d));
        }
        return ret;
    }

    /**
     * @return the current value of the parameter of that name
     */
    public Object getParameter(String name) throws TypecheckException {
        // The built-in capture strategy is answered by the operator directly. A descriptor that is
        // itself named CaptureStrategy takes precedence over this.
        if (CAPTURE_STRATEGY.equals(name) && !defines(name)) {
            return operator.getCaptureStrategy();
        }
        return read(find(name));
    }

    private boolean defines(String name) {
        for (SBPropertyDescriptor d : descriptors) {
            if (d.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name of the parameter of that display name
     */
    public String getParameterName(String displayName) throws TypecheckException {
        // This is the reverse of the mapping behind getParameters' keys; the first descriptor with
        // that display name wins.
        for (SBPropertyDescriptor d : descriptors) {
            if (d.getDisplayName().equals(displayName)) {
                return d.getName();
            }
        }
        throw new TypecheckException(operator, Msg.format("Operator {0} has no parameter named {1}",
                operator.getClass().getName(), displayName));
    }

    public void setParameter(String name, String value) throws TypecheckException {
        // Without a provider, any schema-typed parameter fails in convert with "no schema named".
        setParameter(name, value, null);
    }

    /**
     * Sets each parameter; the provider resolves schema names for schema parameters.
     */
    public void setParameters(Map<String, String> parameters, SchemaUtil.SchemaProvider provider) throws TypecheckException {
        // Stops at the first entry that fails. Entries applied before it stay set, because nothing
        // is undone.
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            setParameter(e.getKey(), e.getValue(), provider);
        }
    }

    private void setParameter(String name, String value, SchemaUtil.SchemaProvider provider) throws TypecheckException {
        if (CAPTURE_STRATEGY.equals(name) && !defines(name)) {
            try {
                // The text is trimmed and must match a constant name exactly, including case. Null
                // text raises a NullPointerException, which is caught together with unknown names.
                operator.setCaptureStrategy(CaptureTransformStrategy.valueOf(value.trim()));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new PropertyAssignmentException(Msg.format("Invalid value \"{0}\" for parameter {1}",
                        value, name), e, name);
            }
            return;
        }
        // An unknown name fails here with a TypecheckException, before any conversion is tried.
        SBPropertyDescriptor d = find(name);
        Method write = d.getWriteMethod();
        // A descriptor without a setter is reported as an assignment error rather than as a
        // missing parameter.
        if (write == null) {
            throw new PropertyAssignmentException(Msg.format("Parameter {0} of {1} cannot be set",
                    name, operator.getClass().getName()), null, name);
        }
        Object converted;
        try {
            // A NumberFormatException from numeric parsing is an IllegalArgumentException, so
            // malformed numbers are caught here too.
            converted = convert(value, d.getPropertyType(), provider);
        } catch (IllegalArgumentException | StreamBaseException e) {
            throw new PropertyAssignmentException(Msg.format("Invalid value \"{0}\" for parameter {1}: {2}",
                    value, name, e.getMessage()), e, name);
        }
        try {
            // For a primitive setter, reflection unboxes the converted value. convert never
            // returns null for a primitive type, so the unboxing has a value to work on.
            write.invoke(operator, converted);
        } catch (InvocationTargetException e) {
            // The setter's own exception is unwrapped, so the message and the cause show it rather
            // than the reflection wrapper.
            throw new PropertyAssignmentException(Msg.format("Setting parameter {0} failed: {1}",
                    name, String.valueOf(e.getCause())), e.getCause(), name);
        } catch (IllegalAccessException e) {
            throw new PropertyAssignmentException(Msg.format("Parameter {0} cannot be set: {1}", name, e), e, name);
        }
    }

    private SBPropertyDescriptor find(String name) throws TypecheckException {
        for (SBPropertyDescriptor d : descriptors) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        throw new TypecheckException(operator, Msg.format("Operator {0} has no parameter {1}",
                operator.getClass().getName(), name));
    }

    private Object read(SBPropertyDescriptor d) throws TypecheckException {
        Method read = d.getReadMethod();
        if (read == null) {
            throw new TypecheckException(operator, Msg.format("Parameter {0} of {1} cannot be read",
                    d.getName(), operator.getClass().getName()));
        }
        try {
            // Values from primitive getters come back boxed.
            return read.invoke(operator);
        } catch (InvocationTargetException e) {
            throw new TypecheckException(operator, Msg.format("Reading parameter {0} failed: {1}",
                    d.getName(), String.valueOf(e.getCause())), e.getCause());
        } catch (IllegalAccessException e) {
            throw new TypecheckException(operator, Msg.format("Parameter {0} cannot be read: {1}", d.getName(), e), e);
        }
    }

    /**
     * Converts the text to the type; empty text is null for a non-primitive type other than
     * String.
     * @throws IllegalArgumentException for text that does not fit the type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object convert(String value, Class<?> type, SchemaUtil.SchemaProvider provider) throws StreamBaseException {
        // String parameters take the text exactly as given: it is not trimmed, and empty or null
        // text stays as it is.
        if (type == String.class) {
            return value;
        }
        // Example: for Integer, "" gives null. For int, "" passes this test, falls through, and
        // Integer.valueOf("") throws NumberFormatException. Null text always fails for a
        // primitive.
        if (value == null || (value.isEmpty() && !type.isPrimitive())) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("a value is required");
            }
            return null;
        }
        // Numbers, booleans and enum names are trimmed, so " 42 " converts to 42.
        String v = value.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(v);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(v);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(v);
        }
        if (type == boolean.class || type == Boolean.class) {
            // The check ignores case, so "TRUE" and "False" are accepted; "1" or "yes" are
            // rejected.
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
                return Boolean.valueOf(v);
            }
            throw new IllegalArgumentException("expected true or false");
        }
        if (type == char.class || type == Character.class) {
            // Uses the untrimmed text, so exactly one character is required, and a single space is
            // a valid value.
            if (value.length() != 1) {
                throw new IllegalArgumentException("expected one character");
            }
            return Character.valueOf(value.charAt(0));
        }
        if (type.isEnum()) {
            // The constant name must match exactly, including case; otherwise Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<? extends Enum>) type, v);
        }
        if (type == String[].class) {
            // The untrimmed text goes to the CSV reader as one line, which it splits into the
            // array's elements.
            return CSV.readCSVLine(value, CSV.DEFAULT_FORMAT);
        }
        if (type == Schema.class) {
            // Text that starts with '<' after trimming is rejected outright and is never looked up
            // as a name.
            if (v.startsWith("<")) {
                throw new IllegalArgumentException("a schema is given by name here, not as XML");
            }
            // Without a provider, every schema name is reported as unknown.
            Schema s = provider == null ? null : provider.getNamedSchema(v);
            if (s == null) {
                throw new IllegalArgumentException("no schema named " + v);
            }
            return s;
        }
        // Any other type is rejected, including array types other than String[].
        throw new IllegalArgumentException("parameters of type " + type.getName() + " are not supported");
    }
}
