/*
 * Parses a function declaration element from a plugin descriptor into a name, argument types and
 * an optional return type. A missing name, a missing required return type, or a type that is not
 * simple raises StreamBaseException. The fields never change after construction, and instances
 * compare by name and argument types only, so they can serve as keys in sets and maps of declared
 * overloads.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The signature of a function declared in a plugin descriptor: an element with the attributes
 * name and return-type and one child element arg per argument, each with the attribute type, a
 * simple type name such as int or string. Two signatures are equal when their names and argument
 * types are.
 */
public class PluginSignature {

    private final String name;
    private final CompleteDataType[] argList;
    private final CompleteDataType retType;

    /**
     * @param requireReturnType whether a missing return-type is an error; otherwise the
     *            signature has no return type
     */
    public PluginSignature(Element element, boolean requireReturnType) throws StreamBaseException {
        // DOM getAttribute returns "" for an absent attribute, which is why the test is for
        // emptiness.
        name = element.getAttribute("name");
        if (name.isEmpty()) {
            throw new StreamBaseException(Msg.format("The declaration <{0}> has no name", element.getTagName()));
        }
        String ret = element.getAttribute("return-type");
        if (ret.isEmpty() && requireReturnType) {
            throw new StreamBaseException(Msg.format("The declaration of \"{0}\" has no return-type", name));
        }
        // retType is null only when return-type is absent and was not required.
        retType = ret.isEmpty() ? null : toType(ret);
        List<CompleteDataType> args = new ArrayList<CompleteDataType>();
        NodeList children = element.getChildNodes();
        // Only direct child elements named arg count, in document order; text, comments and other
        // elements are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && "arg".equals(((Element) child).getTagName())) {
                args.add(toType(((Element) child).getAttribute("type")));
            }
        }
        argList = args.toArray(new CompleteDataType[args.size()]);
    }

    private CompleteDataType toType(String typeName) throws StreamBaseException {
        // The name is trimmed and lower-cased, so " Int " is read as int.
        DataType dt = DataType.forName(typeName.trim().toLowerCase());
        // Only simple types are accepted; any other data type is rejected with the declaration's
        // name in the message.
        if (dt == null || !CompleteDataType.isSimpleType(dt)) {
            throw new StreamBaseException(Msg.format("The declaration of \"{0}\" has the unknown type \"{1}\"",
                    name, typeName));
        }
        return CompleteDataType.forSimpleType(dt);
    }

    public String getName() {
        return name;
    }

    public CompleteDataType[] getArgList() {
        // Returns the internal array itself, so callers must not modify it.
        return argList;
    }

    public CompleteDataType getRetType() {
        return retType;
    }

    @Override
    public boolean equals(Object o) {
        // The return type is left out, so two declarations that differ only in return type are
        // equal.
        return o instanceof PluginSignature && name.equals(((PluginSignature) o).name)
                && Arrays.equals(argList, ((PluginSignature) o).argList);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: built from the name and the argument types only.
        return name.hashCode() * 31 + Arrays.hashCode(argList);
    }

    @Override
    public String toString() {
        return name + Arrays.asList(argList);
    }
}
