/*
 * Reads typed values out of Typesafe Config objects and turns custom-function configuration into a
 * DOM element. Every getter that takes a configuration class first checks the key against that
 * class's declared fields by reflection, through hasPath and validatePath. It then returns null
 * when the key is absent and wraps any ConfigException in a StreamBaseException.
 * makeXMLJavaFunctionDeclarationFromHOCON uses these getters to read a function's settings. It
 * hands argument and return types to createArg, which hands tuple schemas to createSchema, which
 * calls itself for nested tuple fields. All of these build elements in one fresh Document.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.sbengine.ArgumentType;
import com.tibco.ep.streambase.configuration.sbengine.CustomFunction;
import com.tibco.ep.streambase.configuration.sbengine.TupleSchema;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** HOCON internal helpers. */
class HOCONHelpers {

    /** Get string with HOCON elements. */
    static String getString(Config c, Class<?> configClass, String key) throws StreamBaseException {
        // The key is checked against configClass's fields before presence is tested, so a
        // misspelled key throws rather than quietly yielding null. An absent key, or one set to an
        // explicit null (Typesafe hasPath is false for null values), returns null.
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // A ConfigException here, such as a value of the wrong type, is rewrapped with the key
            // named in the message.
            return c.getString(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get string without HOCON elements. */
    static String getString(Config c, String key) throws StreamBaseException {
        // Unlike the overload above, there is no reflective validation, so any key is accepted and
        // only presence is tested.
        if (!c.hasPath(key)) {
            return null;
        }
        try {
            return c.getString(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get int with HOCON elements. */
    static Integer getInt(Config c, Class<?> configClass, String key) throws StreamBaseException {
        // The result is a boxed Integer so that absence (null) stays distinct from 0.
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // Typesafe throws ConfigException for a value that is not a number or does not fit an
            // int, and that exception is wrapped below.
            return c.getInt(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get TransactionBoundary Enum with HOCON elements. */
    static JDBCDataSource.TransactionBoundary getTransactionBoundaryEnum(Config c, Class<?> configClass, String key)
            throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // getEnum matches the configured string against the TransactionBoundary constant
            // names.
            return c.getEnum(JDBCDataSource.TransactionBoundary.class, key);
        } catch (ConfigException.BadValue e) { // error decoding
            throw new StreamBaseException(e.getMessage(), e);
        } catch (ConfigException t) {
            throw new StreamBaseException(
                    MessageFormat.format("internal error retrieving configuration path {0}: {1}", key, t.getMessage()), t);
        }
    }

    /** Get Long with HOCON elements. */
    static Long getLong(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // A ConfigException for a value that is not a number or is out of long range is
            // wrapped below.
            return c.getLong(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get Boolean with HOCON elements. */
    static Boolean getBoolean(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // A value that Typesafe cannot read as a boolean raises ConfigException, which is
            // wrapped below.
            return c.getBoolean(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get Config with HOCON elements. */
    static Config getConfig(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // The returned Config is rooted at key, so later lookups on it use relative paths, as
            // createArg and createSchema do with type and schema.
            return c.getConfig(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get Map of ConfigValues with HOCON elements. */
    static Map<String, ConfigValue> getMap(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // ConfigObject implements Map<String, ConfigValue>, so the object is returned as is.
            // Its values may be of any type, which createSchema checks through asConfig.
            return c.getObject(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get List of Strings with HOCON elements. */
    static List<String> getStringList(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            return c.getStringList(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Get List of Configs with HOCON elements. */
    static List<? extends Config> getConfigList(Config c, Class<?> configClass, String key) throws StreamBaseException {
        if (!HOCONHelpers.hasPath(c, configClass, key)) {
            return null;
        }
        try {
            // Each list element must be an object, otherwise Typesafe throws ConfigException,
            // which is wrapped here.
            return c.getConfigList(key);
        } catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", key), t);
        }
    }

    /** Return ConfigValue as a Config. */
    static Config asConfig(ConfigValue cv, String key) throws StreamBaseException {
        // A non-object value is rejected with StreamBaseException, rather than with a
        // ClassCastException from the cast below.
        if (cv.valueType() != ConfigValueType.OBJECT) {
            throw new StreamBaseException(
                    MessageFormat.format("internal error retrieving configuration path, value not object", key));
        }
        return ((ConfigObject) cv).toConfig();
    }

    /** Return ConfigValue as a String. */
    static String asString(ConfigValue cv, String key) throws StreamBaseException {
        if (cv.valueType() != ConfigValueType.STRING) {
            throw new StreamBaseException(
                    MessageFormat.format("internal error retrieving configuration path, value not string", key));
        }
        // unwrapped() of a STRING value is a Java String, so this cast cannot fail after the check
        // above.
        return (String) cv.unwrapped();
    }

    /**
     * Builds a custom-function element with name, type, language, class and alias attributes, plus
     * argument and return details. For example, {className = "a.B", autoArguments = true} yields
     * <custom-function name=module type="simple" language="java" class="a.B" alias=alias
     * args="auto"/>.
     */
    static Element makeXMLJavaFunctionDeclarationFromHOCON(String moduleName, String javaFunctionAliasName, Config conf)
            throws StreamBaseException {
        // The fresh Document owns the returned element, but the element is never appended to it.
        // Under DOM rules, a different document must import or adopt the element before inserting
        // it.
        Document d = newDocument();

        Element customFunctionElement = d.createElement("custom-function");

        /* name */
        customFunctionElement.setAttribute(NAME_KEY, moduleName);

        /* type */
        String typeAttr = getString(conf, CustomFunction.class, TYPE_KEY);
        // A missing type defaults to "simple".
        if (typeAttr == null) {
            typeAttr = "simple";
        }
        customFunctionElement.setAttribute(TYPE_KEY, typeAttr);

        /* language */
        customFunctionElement.setAttribute("language", "java");

        /* class */
        String className = getString(conf, CustomFunction.class, CLASS_KEY);
        // className is read with no default.
        customFunctionElement.setAttribute("class", className);

        /* alias */
        String alias = javaFunctionAliasName;
        customFunctionElement.setAttribute("alias", alias);
        
        
        /* argTypes and isVarargs */
        List<? extends Config> argTypes = getConfigList(conf, CustomFunction.class, ARG_TYPES_KEY);
        // An argumentTypes list takes precedence: autoArguments is read only when argumentTypes is
        // absent, and a missing autoArguments counts as false.
        boolean autoArgs;
        if (argTypes != null) {
            autoArgs = false;
        }
        else {
            Boolean b = getBoolean(conf, CustomFunction.class, AUTO_ARGS_KEY);
            autoArgs = (b != null) && b.booleanValue();
        }
        
        // In auto mode, isVarargs, argumentTypes and returnType are never read, so the element
        // gets args="auto" and no children.
        if (autoArgs) {
            /* args */
            customFunctionElement.setAttribute("args", "auto");
        }
        else {
            /* isVarargs */
            Boolean isVarargs = getBoolean(conf, CustomFunction.class, VARARGS_KEY);
            // isVarargs is written only when configured, and the HOCON key doubles as the XML
            // attribute name.
            if (isVarargs != null) {
                customFunctionElement.setAttribute(VARARGS_KEY, Boolean.toString(isVarargs));
            }

            /* argTypes */
            if (argTypes != null) {
                Element argsElement = d.createElement("args");            
                // Each argumentTypes entry becomes an <arg> child, in list order, under a single
                // <args> element.
                for (Config conf2 : argTypes) {
                    Element argElement = createArg(d, "arg", conf2);
                    argsElement.appendChild(argElement);
                }
                customFunctionElement.appendChild(argsElement);
            }

            /* returnType */
            Config returnType = getConfig(conf, CustomFunction.class, RETURN_TYPE_KEY);
            // returnType becomes a <return> child with the same shape as an <arg>.
            if (returnType != null) {
                Element returnElement = createArg(d, "return", returnType);
                customFunctionElement.appendChild(returnElement);
            }
        }

        return customFunctionElement;
    }


    /**
     * Creates an element with the given tag, "arg" or "return", that carries the configured type.
     * If no type is configured, the bare element is returned with no attribute or child.
     */
    private static Element createArg(Document d, String name, Config argumentType)
            throws StreamBaseException {
        Element argElement = d.createElement(name);

        String argType = getString(argumentType, ArgumentType.class, TYPE_KEY);
        if (argType != null) {
            argElement.setAttribute(TYPE_KEY, argType);
            // Only a tuple type looks for a schema. A tuple with no schema keeps just its type
            // attribute.
            if (argType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                Config schema = getConfig(argumentType, ArgumentType.class, SCHEMA_KEY);
                if (schema != null) {
                    Element schemaElement = createSchema(d, schema);
                    argElement.appendChild(schemaElement);
                }
            }
            else if (argType.equals(ArgumentType.StreamBaseType.LIST.getValue())) {
                // A list whose elementType is present always gets an <element-type> child, even if
                // that child has no type. Only a tuple element type receives a nested schema, so
                // in a list of lists the inner element-type carries its type attribute and nothing
                // below it.
                Config elementType = getConfig(argumentType, ArgumentType.class, ELEMENT_TYPE_KEY);
                if (elementType != null) {
                    Element elementTypeElement = d.createElement("element-type");
                    argElement.appendChild(elementTypeElement);
                    String elementTypeType = getString(elementType, ArgumentType.class, TYPE_KEY);
                    if (elementTypeType != null) {
                        elementTypeElement.setAttribute(TYPE_KEY, elementTypeType);
                        if (elementTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                            Config schema = getConfig(elementType, ArgumentType.class, SCHEMA_KEY);
                            if (schema != null) {
                                Element schemaElement = createSchema(d, schema);
                                elementTypeElement.appendChild(schemaElement);
                            }
                        }
                    }
                }
            }
        }

        return argElement;
    }

    /**
     * Builds a <schema> element with an optional name attribute and one <field> child per
     * configured field. For example, fields {a {type = int}, b {type = tuple, schema {...}}} gives
     * a field a with type="int" and a field b holding a nested <schema>.
     */
    private static Element createSchema(Document d, Config tupleSchema) throws StreamBaseException {
        Element schemaElement = d.createElement("schema");
        
        String schemaName = getString(tupleSchema, TupleSchema.class, NAME_KEY);
        if (schemaName != null) {
            schemaElement.setAttribute(NAME_KEY, schemaName);
        }

        // Fields are emitted in the iteration order of the returned map.
        Map<String, ConfigValue> fields = getMap(tupleSchema, TupleSchema.class, FIELDS_KEY);
        if (fields != null) {
            for (Map.Entry<String, ConfigValue> entry : fields.entrySet()) {
                String fieldName = entry.getKey();
                // Each field value must be an object such as {type = int}, so a bare a = int fails
                // inside asConfig.
                Config fieldType = asConfig(entry.getValue(), FIELDS_KEY + "." + fieldName);
                Element fieldElement = d.createElement("field");
                fieldElement.setAttribute(NAME_KEY, fieldName);
                String fieldTypeType = getString(fieldType, ArgumentType.class, TYPE_KEY);
                // A field's type is mandatory here, whereas createArg tolerates a missing type.
                if (fieldTypeType == null) {
                    throw new StreamBaseException(MessageFormat.format("configuration error: no type for field {0}", fieldName));
                }
                fieldElement.setAttribute(TYPE_KEY, fieldTypeType);
                // A tuple field recurses into createSchema. A field of list type gets no
                // element-type child here.
                if (fieldTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                    Config schema = getConfig(fieldType, ArgumentType.class, SCHEMA_KEY);
                    if (schema != null) {
                        Element schemaElement2 = createSchema(d, schema);
                        fieldElement.appendChild(schemaElement2);
                    }
                }       
                schemaElement.appendChild(fieldElement);
            }
        }

        return schemaElement;
    }
    
    
    /********************************************
     * Private Methods
     ********************************************/
    /** Check if key is in Config, including HOCON sub-elements. */
    private static boolean hasPath(Config c, Class<?> configClass, String key) throws StreamBaseException {
        try {
            // Any failure during validation is wrapped again, including validatePath's own
            // StreamBaseException, so the detailed message sits in the cause.
            validatePath(configClass, key);
        } catch (Exception t) {
            throw new StreamBaseException(MessageFormat.format("internal error validating configuration path {0}", key), t);
        }
        // Presence is tested only after validation succeeds, so an invalid key throws even if the
        // key is absent.
        return c.hasPath(key);
    }

    /** Test if HOCON Path is invalid for this class. */
    private static void validatePath(Class<?> configClass, String path) throws StreamBaseException {
        List<String> pathElements;
        try {
            // splitPath honours HOCON quoting, so a."b.c" splits into the two elements a and b.c.
            pathElements = ConfigUtil.splitPath(path);
        }
        catch (ConfigException t) {
            throw new StreamBaseException(MessageFormat.format("internal error: invalid path \"{0}\"", path), t);
        }
        // A leading "configuration" element causes both it and the element after it to be skipped
        // unchecked. For example, configuration.X.name is checked as just name, while
        // configuration.X becomes empty and fails below.
        if (pathElements.size() >= 2 && pathElements.get(0).equals("configuration")) {
            pathElements = pathElements.subList(2, pathElements.size());
        }
        if (pathElements.size() == 0) {
            throw new StreamBaseException("internal error: invalid empty path");
        }
        String first = pathElements.get(0);
        // Each element must name a declared field of the current class or one of its superclasses.
        // For example, schema.name against ArgumentType finds the schema field, then checks name
        // against that field's declared type.
        Field firstField = getField(configClass, first);
        if (firstField == null) {
            throw new StreamBaseException(MessageFormat.format("internal error: invalid path \"{0}\" for class \"{1}\"",
                    path, configClass.getSimpleName()));
        }
        if (pathElements.size() > 1) {
            // joinPath re-quotes the remaining elements as needed, so the recursive call splits
            // them back into the same list.
            validatePath(firstField.getType(), ConfigUtil.joinPath(pathElements.subList(1, pathElements.size())));
        }
    }

    private static Field getField(Class<?> clazz, String fieldName) {
        Class<?> tmpClass = clazz;
        do {
            // Fields of any visibility are searched, from the given class up through its
            // superclasses, and the first match wins. Interfaces are never searched, and when
            // nothing matches the result is null.
            for (Field field : tmpClass.getDeclaredFields()) {
                String candidateName = field.getName();
                if (candidateName.equals(fieldName)) {
                    return field;
                }
            }
            tmpClass = tmpClass.getSuperclass();
        } while (tmpClass != null);
        return null;
    }

    private static Document newDocument() throws StreamBaseException {
        // A new factory and builder are created on every call, so nothing is shared between calls.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new StreamBaseException("cannot create DOM document builder", e);
        }
        return documentBuilder.newDocument();
    }
    
    /**
     * These strings are HOCON keys and must match field names on the configuration classes, or
     * validatePath throws. TYPE_KEY, NAME_KEY and VARARGS_KEY also serve as XML attribute names.
     */
    private static final String ARG_TYPES_KEY = "argumentTypes";
    private static final String AUTO_ARGS_KEY = "autoArguments";
    private static final String CLASS_KEY = "className";
    private static final String ELEMENT_TYPE_KEY = "elementType";
    private static final String FIELDS_KEY = "fields";
    private static final String NAME_KEY = "name";
    private static final String RETURN_TYPE_KEY = "returnType";
    private static final String SCHEMA_KEY = "schema";
    private static final String TYPE_KEY = "type";
    private static final String VARARGS_KEY = "isVarargs";
    
}
