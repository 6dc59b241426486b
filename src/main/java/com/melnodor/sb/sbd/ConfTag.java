/*
 * Wraps one DOM element of a configuration file and reads from it what configuration code needs:
 * attributes, named <param> children and nested child elements found by tag path. Every lookup
 * takes flags. Xml.NOT_REQUIRED turns a missing item into null or an empty list, and any other
 * value turns it into a StreamBaseException located at the element searched. Element results come
 * back as new ConfTag wrappers over the same nodes, so changes made through getElement show in the
 * document, while getClonedElement gives a detached copy.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One element (a "module tag" such as &lt;server&gt; or &lt;java-vm&gt;) of a configuration
 * file. Its parameters are the &lt;param name="..." value="..."/&gt; children.
 */
public class ConfTag {
    /** The child element holding one parameter. */
    public static final String PARAM = "param";

    /**
     * The element is shared with its document, not copied, and getElement hands it out to the
     * whole package.
     */
    private final Element element;

    public ConfTag(Element element) {
        this.element = element;
    }

    /**
     * @return the tag name of the element
     */
    public String getName() {
        return element.getTagName();
    }

    /**
     * @return a deep copy of the element, free to be changed by the caller
     */
    public Element getClonedElement() {
        return (Element) element.cloneNode(true);
    }

    /**
     * @param flags {@link Xml#NOT_REQUIRED}, {@link Xml#REQUIRED} or {@link Xml#NON_EMPTY}
     * @return the attribute's value, null when absent and not required
     */
    public String attribute(String name, int flags) throws StreamBaseException {
        return Xml.attribute(element, name, flags);
    }

    /**
     * The value of the last &lt;param&gt; child whose name is the given one.
     *
     * @param flags {@link Xml#NOT_REQUIRED} to get null for a missing parameter;
     *        {@link Xml#REQUIRED} or {@link Xml#NON_EMPTY} to get an exception instead
     */
    public String getParameter(int flags, String name) throws StreamBaseException {
        Element found = null;
        // Every match is scanned and a later one overwrites an earlier one, so two params named
        // "x" holding "1" then "2" give "2".
        for (Element p : Xml.elementsIter(element, PARAM)) {
            if (name.equals(p.getAttribute("name"))) {
                found = p;
            }
        }
        if (found == null) {
            if (flags != Xml.NOT_REQUIRED) {
                throw new StreamBaseException(XmlLocation.forNode(element),
                    Msg.format("<{0}> lacks the required parameter \"{1}\"", element.getTagName(), name));
            }
            return null;
        }
        // Once the param exists, its value attribute is always demanded. NOT_REQUIRED is raised to
        // REQUIRED, so a param that is present but has no value fails. NON_EMPTY passes through
        // unchanged and also rejects an empty value.
        return Xml.attribute(found, "value", flags == Xml.NOT_REQUIRED ? Xml.REQUIRED : flags);
    }

    /**
     * The first descendant reached by following the tag names one level each.
     *
     * @return null when it is missing and flags is {@link Xml#NOT_REQUIRED}
     */
    public ConfTag getModuleTag(int flags, String... path) throws StreamBaseException {
        Element cur = element;
        // An empty path leaves cur at this element, so the result wraps this same element.
        for (String tag : path) {
            Element next = null;
            // Only the first child with the tag is taken at each level, and later siblings with
            // the same name are never searched, even if the rest of the path would only match
            // through them.
            for (Element e : Xml.elementsIter(cur, tag)) {
                next = e;
                break;
            }
            if (next == null) {
                if (flags != Xml.NOT_REQUIRED) {
                    // The error is located at the deepest element reached and names the step that
                    // was missing.
                    throw new StreamBaseException(XmlLocation.forNode(cur),
                        Msg.format("<{0}> lacks the required element <{1}>", cur.getTagName(), tag));
                }
                return null;
            }
            cur = next;
        }
        return new ConfTag(cur);
    }

    /**
     * @return every child with the tag, in document order; empty if there is none and flags is
     *         {@link Xml#NOT_REQUIRED}
     */
    public List<ConfTag> getAllModuleTags(String tag, int flags) throws StreamBaseException {
        List<ConfTag> ret = new ArrayList<ConfTag>();
        for (Element e : Xml.elementsIter(element, tag)) {
            ret.add(new ConfTag(e));
        }
        // The requirement is that at least one child matches; with NOT_REQUIRED an empty list
        // comes back, never null.
        if (ret.isEmpty() && flags != Xml.NOT_REQUIRED) {
            throw new StreamBaseException(XmlLocation.forNode(element),
                Msg.format("<{0}> lacks the required element <{1}>", element.getTagName(), tag));
        }
        return ret;
    }

    /**
     * @return the wrapped element itself
     */
    Element getElement() {
        return element;
    }

    @Override
    public String toString() {
        return Xml.serialize(element);
    }
}
