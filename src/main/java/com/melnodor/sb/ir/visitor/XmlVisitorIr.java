/*
 * Maps IR trees to and from EventFlow XML, driven by descriptors rather than by code for each
 * class. Reading creates an In for each element; the In walks an object's children in order and
 * claims child elements and param entries as it uses them. Writing creates an Out for each element
 * and appends attributes, params and child elements as each child is visited. Objects without an
 * element of their own are read from and written to their owner's element, so both sides must
 * visit children in the same order for a round trip to keep its shape.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads IR from the XML of EventFlow applications ({@link In}) and writes it back ({@link Out}).
 * <p>
 * The mapping follows the IR: an object whose class has an {@link ElementDescriptor} is an
 * element of that name; any other object is written into the element of its owner. An attribute
 * is, as its {@link Desc} says, an XML attribute, the element's text, or a
 * {@code <param name="..." value="..."/>} child. A list is a sequence of member elements, inside a
 * wrapper element when its descriptor or class names one. Lists of plain values and name/value
 * maps are indexed parameters ({@code name.1}, {@code name.2}, ...). An application document is a
 * root element (such as "modify") holding the application's "add" element.
 */
public final class XmlVisitorIr {
    /** The element of a parameter and its attributes. */
    static final String PARAM = "param";
    static final String PARAM_NAME = "name";
    static final String PARAM_VALUE = "value";

    private XmlVisitorIr() {
    }

    /**
     * @return the XML text of obj
     */
    public static String toXml(IrObj obj) {
        // The object is first written under a throwaway "ir" element, so that an object without an
        // element of its own has somewhere to put its attributes and params.
        Document doc = Xml.newDocument();
        Element holder = Xml.addElement(doc, "ir");
        Out.appendTo(holder, obj);
        Node only = holder.getFirstChild();
        // When obj produced exactly one element of its own, that element alone is returned.
        // Otherwise the holder is returned, for example for an object written as bare params or
        // one whose empty element was dropped.
        if (elementName(obj) != null && only instanceof Element && only.getNextSibling() == null) {
            return Xml.serialize(only);
        }
        return Xml.serialize(holder);
    }

    /**
     * @return the element name of obj's class, or null if it has no element of its own
     */
    static String elementName(IrObj obj) {
        ElementDescriptor ed = obj.getClass().getAnnotation(ElementDescriptor.class);
        return ed == null ? null : ed.name();
    }

    /**
     * Used where only a class is known, such as the target type of a pointer before any object
     * exists.
     */
    static String elementName(Class<?> cls) {
        ElementDescriptor ed = cls.getAnnotation(ElementDescriptor.class);
        return ed == null ? null : ed.name();
    }

    /**
     * Reads the children of IR objects from an element, or attribute values from a map of
     * parameters. Parameters are removed from the map as they are read; those left after the
     * parameters of an operator are read become its legacy parameters (or, for a Java operator,
     * its property values).
     */
    public static class In extends IrVisitor<StreamBaseException> implements LocatedItem {
        private final Element element;
        private final Map<String, LocatedString> params;
        /**
         * Child elements already claimed, so two children with the same tag are handed out one at
         * a time and none is read twice.
         */
        private final Set<Element> used = new HashSet<Element>();
        private final Location location;

        /**
         * Reads attribute values from the given parameters.
         *
         * @param params values by parameter name; read values are removed
         * @param location where the parameters are
         */
        public In(Map<String, LocatedString> params, LocatedItem location) {
            this.element = null;
            this.params = params;
            Location loc = location == null ? null : location.getLocation();
            // A missing location falls back to Location.NOWHERE, so errors raised while reading
            // still carry a location.
            this.location = loc == null ? Location.NOWHERE : loc;
        }

        private In(Element element) {
            this.element = element;
            this.params = new LinkedHashMap<String, LocatedString>();
            this.location = XmlLocation.forNode(element);
            // Param children are marked used at once, so they are never taken as list members or
            // child objects. A repeated parameter name keeps the last value, and the LinkedHashMap
            // keeps leftover parameters in document order.
            for (Element p : Xml.elementsIter(element, PARAM)) {
                used.add(p);
                params.put(p.getAttribute(PARAM_NAME), Xml.attributeLoc(p, PARAM_VALUE));
            }
        }

        @Override
        public Location getLocation() {
            return location;
        }

        /**
         * Creates an object of the class (which needs a constructor taking a location) and reads
         * it from the element.
         *
         * @throws StreamBaseException if the element holds an invalid value
         */
        public static <T extends IrObj> T readFromElement(Element elt, Class<T> cls) throws StreamBaseException {
            T obj = create(cls, XmlLocation.forNode(elt));
            read(obj, elt);
            return obj;
        }

        /**
         * Reads the application of a document written by
         * {@link Out#createApplicationDoc(AppIr, String)}.
         */
        public static AppIr readApplicationDoc(Document doc) throws StreamBaseException {
            // The application is read from the element under the document's root, where
            // createApplicationDoc places it.
            return readFromElement(Xml.onlyTag(doc.getDocumentElement()), AppIr.class);
        }

        /**
         * IrObj.newInstance signals failure with CloneNotSupportedException, which is turned into
         * a StreamBaseException at the location being read.
         */
        private static <T> T create(Class<T> cls, Location loc) throws StreamBaseException {
            try {
                return IrObj.newInstance(cls, loc);
            } catch (CloneNotSupportedException e) {
                throw new StreamBaseException(loc, Msg.format("cannot create {0}", cls.getName()), e);
            }
        }

        private static void read(IrObj obj, Element elt) throws StreamBaseException {
            // The object's location is reset to its element before reading, and a fresh In gives
            // that element its own params and used set.
            obj.setLocation(XmlLocation.forNode(elt));
            new In(elt).readChildren(obj);
        }

        /** Reads the children of obj; each is asked for after the previous one was read. */
        private void readChildren(IrObj obj) throws StreamBaseException {
            for (int i = 0; i < obj.getChildren().size(); i++) {
                obj.getChildren().get(i).visit(this);
            }
        }

        /**
         * @return the first child element with the tag not read yet, or null
         */
        private Element nextChild(String tag, String nameAttr) {
            if (element == null) {
                return null;
            }
            for (Element e : Xml.elementsIter(element, tag)) {
                if (used.contains(e)) {
                    continue;
                }
                // With no name wanted, only elements without a name attribute match; with a name,
                // only elements whose name attribute equals it. For example, target lists named
                // "a" and "b" each take the element that carries their own name, whatever order
                // the elements are in.
                if (nameAttr == null ? e.hasAttribute(PARAM_NAME) : !nameAttr.equals(e.getAttribute(PARAM_NAME))) {
                    continue;
                }
                // An element is claimed only after both checks pass, so a skipped element stays
                // available to a later caller.
                used.add(e);
                return e;
            }
            return null;
        }

        private Element nextChild(String tag) {
            if (element == null) {
                return null;
            }
            for (Element e : Xml.elementsIter(element, tag)) {
                // used.add is true only for an element not yet claimed, so this one call both
                // finds and claims it.
                if (used.add(e)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * @return the text for the descriptor, or null if there is none
         */
        private LocatedString value(Desc<?> desc) {
            List<String> names = new ArrayList<String>();
            names.add(desc.getName());
            // The primary name is tried first, then each alternative name in its listed order.
            for (String alt : desc.getAltNames()) {
                names.add(alt);
            }
            for (String name : names) {
                if (desc.isXmlAttr()) {
                    if (element != null && element.hasAttribute(name)) {
                        return Xml.attributeLoc(element, name);
                    }
                } else if (desc.isXmlCData()) {
                    if (element != null) {
                        String text = text(element);
                        return text.isEmpty() ? null : LocatedString.wrap(text, location);
                    }
                } else {
                    // Removing the parameter marks it as read, so it is not left over as a legacy
                    // parameter.
                    LocatedString v = params.remove(name);
                    if (v != null) {
                        return v;
                    }
                }
            }
            return null;
        }

        private static String text(Element e) {
            StringBuilder sb = new StringBuilder();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Only direct text and CDATA children count; text inside child elements is not
                // part of the value.
                if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                    sb.append(n.getNodeValue());
                }
            }
            return sb.toString().trim();
        }

        @Override
        public void acceptAttr(Attr<?> attr) throws StreamBaseException {
            LocatedString text = value(attr.getDesc());
            // With no value, the attribute stays at whatever it held before.
            if (text == null) {
                return;
            }
            try {
                attr.setFromString(text);
            } catch (RuntimeException e) {
                // Any parse failure is reported at the text's location and names the value and the
                // attribute.
                throw new StreamBaseException(text, Msg.format("Bad value \"{0}\" for {1}", text, attr.getName()), e);
            }
        }

        @Override
        public void acceptAttrEnum(AttrEnum<?> attr) throws StreamBaseException {
            LocatedString text = value(attr.getDesc());
            if (text == null) {
                return;
            }
            attr.setFromString(text);
            // An attribute still empty after non-empty text is taken as text that named no
            // constant. Empty text is accepted as no value. Unlike acceptAttr, runtime exceptions
            // from setFromString are not wrapped here.
            if (attr.isEmpty() && text.length() > 0) {
                throw new StreamBaseException(text, Msg.format("Unknown value \"{0}\" for {1}", text, attr.getName()));
            }
        }

        /** Indexed values name.0 or name.1 onward, else a single value under the name. */
        @Override
        public void acceptListStringParam(ListStringParamIr list) {
            String name = list.getDesc().getName();
            List<LocatedString> values = new ArrayList<LocatedString>();
            for (int i = 0; ; i++) {
                LocatedString v = params.remove(name + "." + i);
                if (v == null) {
                    // A missing name.0 is allowed so that numbering may start at 1; after that,
                    // the first gap ends the list. For example, name.1, name.2 and name.4 give two
                    // values and leave name.4 in params.
                    if (i == 0) {
                        continue;
                    }
                    break;
                }
                values.add(v);
            }
            // The plain name is removed even when indexed values were found, so it never lingers
            // as a leftover; it is used only when no indexed value exists.
            LocatedString single = params.remove(name);
            if (values.isEmpty() && single != null) {
                values.add(single);
            }
            // When nothing is found, the list keeps its earlier contents.
            if (!values.isEmpty()) {
                list.set(values);
            }
        }

        @Override
        public void acceptNamedValueMap(NamedValueMapIr map) throws StreamBaseException {
            for (int i = 0; ; i++) {
                LocatedString value = params.remove(map.getValueName() + "." + i);
                if (value == null) {
                    if (i == 0) {
                        continue;
                    }
                    break;
                }
                // Keys pair with values by index. A missing key may be supplied by the map's
                // defaultKey, and the entry is rejected only when that also gives null.
                LocatedString key = params.remove(map.getKeyName() + "." + i);
                if (key == null) {
                    key = map.defaultKey(value);
                    if (key == null) {
                        throw new StreamBaseException(value, Msg.format("Parameter {0}.{1} of {3} lacks corresponding {2}.{1}",
                                                                        map.getValueName(), i, map.getKeyName(),
                                                                        map.getMapName()));
                    }
                }
                map.put(key, value);
            }
        }

        @Override
        public void acceptList(ListIrObjs<?> list) throws StreamBaseException {
            Element container = element;
            // The wrapper is the list class's element name, or else the descriptor's name; with
            // neither, members are direct children of the current element.
            String wrapper = elementName(list);
            if (wrapper == null) {
                wrapper = list.getDesc().getName();
            }
            if (wrapper != null) {
                // Takes the next unread wrapper, so two lists that share a wrapper tag read
                // consecutive wrapper elements.
                container = nextChild(wrapper);
            }
            String tag = list.getDesc().getMemberElementName();
            // A missing wrapper element, or a list with no member tag, leaves the list unchanged.
            if (container == null || tag == null) {
                return;
            }
            // Members inside a wrapper are claimed in a new In for that wrapper. Members directly
            // in this element are claimed in this In's used set, so later lookups here skip them.
            In in = container == element ? this : new In(container);
            for (Element e : Xml.elementsIter(container, tag)) {
                if (in.used.add(e)) {
                    addMember(list, e);
                }
            }
        }

        private static <T extends IrObj> void addMember(ListIrObjs<T> list, Element e) throws StreamBaseException {
            T member;
            try {
                // Each member is created by the list at its element's location, then read and
                // appended, so list order follows document order.
                member = list.createMember(XmlLocation.forNode(e));
            } catch (CloneNotSupportedException ex) {
                throw new StreamBaseException(XmlLocation.forNode(e), Msg.format("cannot create {0}", e.getTagName()), ex);
            }
            read(member, e);
            list.add(member);
        }

        @Override
        public void acceptObjPtr(ObjPtrIr<?> ptr) throws StreamBaseException {
            readPtr(ptr);
        }

        private <T extends IrObj> void readPtr(ObjPtrIr<T> ptr) throws StreamBaseException {
            String tag = elementName(ptr.getPtrClass());
            // When the pointee class has no element of its own, the pointee is read from this same
            // element, and only if a pointee already exists; none is created.
            if (tag == null) {
                if (ptr.get() != null) {
                    ptr.get().visit(this);
                }
                return;
            }
            Element e = nextChild(tag);
            if (e == null) {
                return;
            }
            // An existing pointee is refilled in place; otherwise one is created from the
            // pointer's class. With no matching element, the pointer is left as it was.
            T target = ptr.get() != null ? ptr.get() : create(ptr.getPtrClass(), XmlLocation.forNode(e));
            read(target, e);
            ptr.set(target);
        }

        @Override
        public void acceptReference(ReferenceIr<?, ?> ref) throws StreamBaseException {
            // A reference has no element of its own, so its children are read from the current
            // element and its params.
            readChildren(ref);
        }

        @Override
        public void acceptTargetList(TargetListIr targetList) throws StreamBaseException {
            // Target lists are matched by their name attribute rather than by position.
            Element e = nextChild(elementName(targetList), targetList.getName());
            if (e != null) {
                read(targetList, e);
                // The target list is marked visited only when its element was found, so one
                // missing from the XML keeps its earlier state.
                targetList.setVisited(true);
            }
        }

        @Override
        public void acceptTargetListSections(TargetListIr.TargetListSections sections) throws StreamBaseException {
            if (element == null) {
                return;
            }
            String tag = elementName(TargetListSectionIr.class);
            for (Element e : Xml.elementsIter(element, tag)) {
                // Every unclaimed item element directly in this element becomes a section, keyed
                // by the name just read from it.
                if (used.add(e)) {
                    TargetListSectionIr section = new TargetListSectionIr(XmlLocation.forNode(e));
                    read(section, e);
                    sections.put(section.getName(), section);
                }
            }
        }

        /** Parameters no descriptor read become the legacy parameters. */
        @Override
        public void acceptOpParams(BaseOpParamsIr opParams) throws StreamBaseException {
            // Children are read first, so descriptors claim their parameters before the rest is
            // swept into the legacy map.
            readChildren(opParams);
            opParams.getLegacyParams().putAll(params);
            // Clearing keeps any later sibling from seeing the same leftovers.
            params.clear();
        }

        /** Parameters no descriptor read are the values of the operator's properties. */
        @Override
        public void acceptJavaParams(JavaParamsIr javaParams) throws StreamBaseException {
            readChildren(javaParams);
            for (Map.Entry<String, LocatedString> p : params.entrySet()) {
                // Property values keep only the string; their locations are dropped.
                javaParams.remainder().put(p.getKey(), p.getValue().getString());
            }
            params.clear();
        }

        /** An object with an element of its own is read from the next such child; others here. */
        @Override
        public void acceptDefault(IrObj obj) throws StreamBaseException {
            String tag = elementName(obj);
            if (tag == null) {
                readChildren(obj);
                return;
            }
            // With no matching element, the object keeps its current values.
            Element e = nextChild(tag);
            if (e != null) {
                read(obj, e);
            }
        }
    }

    /**
     * Writes IR objects into an element.
     */
    public static class Out extends IrVisitor<RuntimeException> {
        /**
         * The element this writer fills; attributes, params and children without an element of
         * their own all land here.
         */
        private final Element element;

        private Out(Element element) {
            this.element = element;
        }

        /**
         * @return a document whose root element, of the given name, holds the application's
         *         element
         */
        public static Document createApplicationDoc(AppIr app, String rootTag) {
            Document doc = Xml.newDocument();
            // The root's name is the caller's choice; readApplicationDoc does not check it.
            Element root = Xml.addElement(doc, rootTag);
            appendTo(root, app);
            return doc;
        }

        /** Writes obj into parent: as a child element if it has one, else into parent itself. */
        public static void appendTo(Element parent, IrObj obj) {
            obj.visit(new Out(parent));
        }

        /**
         * A fresh Out on e writes obj's children into it in getChildren order, which is the order
         * the reader uses them in.
         */
        private static void write(IrObj obj, Element e) {
            Out out = new Out(e);
            for (IrObj child : obj.getChildren()) {
                child.visit(out);
            }
        }

        private void addParam(String name, String value) {
            Element p = Xml.addElement(element, PARAM);
            p.setAttribute(PARAM_NAME, name);
            p.setAttribute(PARAM_VALUE, value);
        }

        /**
         * An element counts as empty only with no attributes and no child nodes at all; callers
         * drop such elements.
         */
        private static boolean isEmpty(Element e) {
            return !e.hasAttributes() && !e.hasChildNodes();
        }

        @Override
        public void acceptAttr(Attr<?> attr) {
            Desc<?> desc = attr.getDesc();
            String text;
            // A module parameter is written in place of the value, even when the attribute itself
            // is empty or at its default.
            if (attr.isModuleParam()) {
                text = attr.getModuleParam().getString();
            } else {
                // Empty attributes are never written. A default value is skipped only when the
                // descriptor asks for it, and the reader then leaves the attribute at that
                // default.
                if (attr.isEmpty() || (desc.isNoSerializeDefault() && attr.isDefault())) {
                    return;
                }
                text = attr.getValueAsSerializedString();
            }
            // A null serialized form writes nothing.
            if (text == null) {
                return;
            }
            if (desc.isXmlAttr()) {
                element.setAttribute(desc.getName(), text);
            } else if (desc.isXmlCData()) {
                element.appendChild(element.getOwnerDocument().createCDATASection(text));
            } else {
                addParam(desc.getName(), text);
            }
        }

        @Override
        public void acceptListStringParam(ListStringParamIr list) {
            // Numbering starts at 1, which the reader accepts as well as 0. For example, the
            // values a and b become name.1=a and name.2=b.
            int i = 1;
            for (LocatedString v : list) {
                addParam(list.getDesc().getName() + "." + i++, LocatedString.unwrap(v));
            }
        }

        @Override
        public void acceptNamedValueMap(NamedValueMapIr map) {
            for (int i = 0; i < map.size(); i++) {
                // Each pair goes out as key then value under the same index, starting at 1, so two
                // pairs give key.1, value.1, key.2, value.2.
                addParam(map.getKeyName() + "." + (i + 1), LocatedString.unwrap(map.getKeys().get(i)));
                addParam(map.getValueName() + "." + (i + 1), LocatedString.unwrap(map.getValues().get(i)));
            }
        }

        @Override
        public void acceptList(ListIrObjs<?> list) {
            // An empty list writes not even its wrapper; the reader then finds no wrapper and
            // leaves the list untouched.
            if (list.isEmpty()) {
                return;
            }
            Element container = element;
            String wrapper = elementName(list);
            if (wrapper == null) {
                wrapper = list.getDesc().getName();
            }
            if (wrapper != null) {
                // Each list gets a new wrapper, appended in visiting order, so the reader's
                // nextChild claims the wrappers in the same order.
                container = Xml.addElement(element, wrapper);
            }
            for (IrObj member : list) {
                writeMember(container, member);
            }
        }

        private static void writeMember(Element container, IrObj member) {
            String tag = elementName(member);
            if (tag == null) {
                // A member without an element of its own writes its children straight into the
                // container.
                write(member, container);
            } else {
                // Unlike acceptDefault, a member element is kept even when empty, so every member
                // survives a round trip as its own element.
                write(member, Xml.addElement(container, tag));
            }
        }

        @Override
        public void acceptObjPtr(ObjPtrIr<?> ptr) {
            if (ptr.get() != null) {
                // The pointee is visited with this writer, so it is placed by its own element
                // rule; a null pointer writes nothing.
                ptr.get().visit(this);
            }
        }

        @Override
        public void acceptReference(ReferenceIr<?, ?> ref) {
            // A reference writes its children into the current element, as the reader expects.
            write(ref, element);
        }

        /** A target list is written even when empty once it is current, so it is not upgraded. */
        @Override
        public void acceptTargetList(TargetListIr targetList) {
            Element e = Xml.addElement(element, elementName(targetList));
            write(targetList, e);
            if (isEmpty(e) && targetList.needsUpgrade()) {
                element.removeChild(e);
            }
        }

        @Override
        public void acceptTargetListSections(TargetListIr.TargetListSections sections) {
            // Sections go directly into the current element, with no wrapper, which is where the
            // reader looks for item elements.
            for (TargetListSectionIr section : sections.values()) {
                writeMember(element, section);
            }
        }

        @Override
        public void acceptOpParams(BaseOpParamsIr opParams) {
            write(opParams, element);
            // Legacy parameters follow the described ones. On reading, no descriptor claims them,
            // so they land in the legacy map again.
            for (Map.Entry<String, LocatedString> p : opParams.getLegacyParams().entrySet()) {
                addParam(p.getKey(), LocatedString.unwrap(p.getValue()));
            }
        }

        @Override
        public void acceptJavaParams(JavaParamsIr javaParams) {
            write(javaParams, element);
            // Property values are written as plain params after the described ones and come back
            // through the reader's remainder.
            for (Map.Entry<String, String> p : javaParams.remainder().entrySet()) {
                addParam(p.getKey(), p.getValue());
            }
        }

        /**
         * An object with an element of its own becomes a child element, left out when it would be
         * empty; others are written here.
         */
        @Override
        public void acceptDefault(IrObj obj) {
            String tag = elementName(obj);
            if (tag == null) {
                write(obj, element);
                return;
            }
            Element e = Xml.addElement(element, tag);
            write(obj, e);
            // With the empty element dropped, the reader finds none and leaves the object's values
            // as they are.
            if (isEmpty(e)) {
                element.removeChild(e);
            }
        }
    }
}
