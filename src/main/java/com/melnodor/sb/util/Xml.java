/*
 * Wraps the JAXP DOM, SAX and transformer APIs. parseString builds a DOM by hand from SAX events,
 * keeping a stack of open nodes and storing each element's line and column as user data. The
 * attribute and child-element readers use that data, through XmlLocation, to place their
 * StreamBaseException errors. serialize and xmlEscape produce text, and commentedOutbyStudio
 * combines serialize with comment-safe rewriting to replace an element in place.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * DOM helpers: parsing (recording each element's line for {@link XmlLocation}),
 * serializing, escaping and reading attributes and child elements.
 */
public final class Xml {

    /** Attribute flag: the attribute may be absent. */
    public static final int NOT_REQUIRED = 0;
    /** Attribute flag: the attribute must be present (it may be empty). */
    public static final int REQUIRED = 1;
    /** Attribute flag: the attribute must be present and not empty. */
    public static final int NON_EMPTY = 2;

    /** User-data key of the line where an element starts (an Integer). */
    public static final String LINE_NUMBER_KEY = "com.melnodor.sb.util.Xml.line";
    /** User-data key of the column where an element's start tag ends (an Integer). */
    public static final String COLUMN_NUMBER_KEY = "com.melnodor.sb.util.Xml.column";

    private Xml() {
    }

    /** A new empty document. */
    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A builder configuration failure is rethrown unchecked, so callers need not handle
            // it.
            throw new IllegalStateException(e);
        }
    }

    /** Appends a new element with the tag to the parent (a document or an element). */
    public static Element addElement(Node parent, String tag) {
        // getOwnerDocument returns null for a Document, so a Document parent is used directly as
        // the factory.
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement(tag);
        parent.appendChild(e);
        return e;
    }

    /**
     * Parses XML text into a document whose elements carry their line numbers
     * (see {@link XmlLocation#forNode}).
     */
    public static Document parseString(CharSequence text) throws StreamBaseException {
        final Document doc = newDocument();
        // The stack holds the nodes still open. The document sits at the bottom, so the root
        // element and any comments or processing instructions outside it attach to the document.
        final Deque<Node> open = new ArrayDeque<Node>();
        open.push(doc);
        DefaultHandler2 handler = new DefaultHandler2() {
            // The parser supplies this before the first event; if it never does, elements simply
            // get no position data.
            private Locator locator;
            private final StringBuilder text = new StringBuilder();
            private boolean cdata;

            @Override
            public void setDocumentLocator(Locator l) {
                locator = l;
            }

            private void flush() {
                // Buffered character data becomes one node before any structural event. Text
                // directly under the document, such as whitespace around the root, is dropped,
                // because a Document cannot hold text nodes. The buffer is cleared either way.
                if (text.length() > 0 && open.peek() != doc) {
                    open.peek().appendChild(cdata ? doc.createCDATASection(text.toString()) : doc.createTextNode(text.toString()));
                }
                text.setLength(0);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                flush();
                Element e = doc.createElement(qName);
                for (int i = 0; i < atts.getLength(); i++)
                    e.setAttribute(atts.getQName(i), atts.getValue(i));
                if (locator != null) {
                    // Positions are stored as boxed ints. With a null handler, nothing is notified
                    // when the element is cloned, imported or renamed.
                    e.setUserData(LINE_NUMBER_KEY, locator.getLineNumber(), null);
                    e.setUserData(COLUMN_NUMBER_KEY, locator.getColumnNumber(), null);
                }
                // The element is attached to its parent before being pushed, so it becomes the
                // parent of everything that follows until endElement pops it.
                open.peek().appendChild(e);
                open.push(e);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                flush();
                open.pop();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may split one run of text over several calls; appending here and flushing
                // later joins the pieces into a single node.
                text.append(ch, start, length);
            }

            @Override
            public void startCDATA() {
                // Flushing at both CDATA boundaries keeps the text before, inside and after a
                // section apart, so each piece becomes a node of the right type.
                flush();
                cdata = true;
            }

            @Override
            public void endCDATA() {
                flush();
                cdata = false;
            }

            @Override
            public void comment(char[] ch, int start, int length) {
                flush();
                open.peek().appendChild(doc.createComment(new String(ch, start, length)));
            }

            @Override
            public void processingInstruction(String target, String data) {
                flush();
                open.peek().appendChild(doc.createProcessingInstruction(target, data));
            }
        };
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            javax.xml.parsers.SAXParser parser = f.newSAXParser();
            // Registering the lexical handler routes comments and CDATA boundaries to the handler.
            // Without it, comments would be lost and CDATA content would arrive as plain text.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            parser.parse(new InputSource(new StringReader(text.toString())), handler);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Every parse failure, including malformed input, becomes a StreamBaseException that
            // carries the parser's message.
            throw new StreamBaseException(Msg.format("Unable to parse XML: {0}", e.getMessage()), e);
        }
        return doc;
    }

    /** The node as XML text, without indenting. */
    public static String serialize(Node node) {
        return serialize(node, false);
    }

    /** The node as XML text; a document gets an XML declaration. */
    public static String serialize(Node node, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Only a whole document gets an XML declaration; a single element is written without
            // one, so its text can be embedded elsewhere.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            if (indent)
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Escapes the XML special characters &lt; &gt; &amp; &quot; and &apos;. */
    public static String xmlEscape(String s) {
        // Null passes through as null. Otherwise each special character expands in place; for
        // example a<b becomes a&lt;b.
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the element by a comment holding its XML text, the way an editor
     * comments an element out. ("--" may not appear in a comment and becomes "- -".)
     */
    public static Comment commentedOutbyStudio(Element e) {
        // The lookahead adds a space after every hyphen that is followed by another, so "--"
        // becomes "- -" and "---" becomes "- - -". A trailing hyphen also gets a space, because a
        // comment's text may not end with "-" just before its closing "-->".
        String text = serialize(e).replaceAll("-(?=-)", "- ");
        if (text.endsWith("-"))
            text = text + " ";
        Comment c = e.getOwnerDocument().createComment(text);
        // A detached element is left alone, but the comment is still created and returned to the
        // caller.
        if (e.getParentNode() != null)
            e.getParentNode().replaceChild(c, e);
        return c;
    }

    /**
     * The attribute's value; null when absent and not required.
     *
     * @param flags {@link #NOT_REQUIRED}, {@link #REQUIRED} or {@link #NON_EMPTY}
     * @throws StreamBaseException if the flags are not met
     */
    public static String attribute(Element el, String name, int flags) throws StreamBaseException {
        if (!el.hasAttribute(name)) {
            // The flags are tested bitwise, so either REQUIRED or NON_EMPTY makes an absent
            // attribute an error located at the element. NOT_REQUIRED (0) returns null instead.
            if ((flags & (REQUIRED | NON_EMPTY)) != 0)
                throw new StreamBaseException(XmlLocation.forNode(el),
                    Msg.format("Element <{0}> lacks required attribute \"{1}\"", el.getTagName(), name));
            return null;
        }
        String v = el.getAttribute(name);
        // A present but empty value fails only under NON_EMPTY; REQUIRED alone accepts "".
        if ((flags & NON_EMPTY) != 0 && v.isEmpty())
            throw new StreamBaseException(XmlLocation.forNode(el),
                Msg.format("Attribute \"{1}\" of element <{0}> must not be empty", el.getTagName(), name));
        return v;
    }

    /** The attribute's value ("" when absent), located at its element. */
    public static LocatedString attributeLoc(Element el, String name) {
        // DOM getAttribute returns "" for an absent attribute, so this form never reports a
        // missing attribute, unlike the three-argument form.
        return LocatedString.wrap(el.getAttribute(name), XmlLocation.forNode(el));
    }

    /** {@link #attribute(Element, String, int)}, located at the element. */
    public static LocatedString attributeLoc(Element el, String name, int flags) throws StreamBaseException {
        return LocatedString.wrap(attribute(el, name, flags), XmlLocation.forNode(el));
    }

    /** The child elements of el, in document order. */
    public static Iterable<Element> elementsIter(Element el) {
        return elementsIter(el, null);
    }

    /** The child elements of el with the tag (all of them for null), in document order. */
    public static Iterable<Element> elementsIter(Element el, String tag) {
        // Matches are copied into a list, so the result is a snapshot: adding or removing children
        // while iterating does not affect it.
        List<Element> ret = new ArrayList<Element>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName())))
                ret.add((Element) n);
        return ret;
    }

    /** An iterator over the child elements of el with the tag. */
    public static Iterator<Element> elements(Element el, String tag) {
        return elementsIter(el, tag).iterator();
    }

    /**
     * The single child element of el.
     *
     * @throws StreamBaseException if el has no child element or more than one
     */
    public static Element onlyTag(Element el) throws StreamBaseException {
        Iterator<Element> it = elementsIter(el).iterator();
        Element ret = it.hasNext() ? it.next() : null;
        // Text, comments and other non-element children are ignored. The call throws when there is
        // no element child or when a second one exists.
        if (ret == null || it.hasNext())
            throw new StreamBaseException(XmlLocation.forNode(el),
                Msg.format("Element <{0}> must contain exactly one element", el.getTagName()));
        return ret;
    }
}
