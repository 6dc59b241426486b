/*
 * Builds a source position for a DOM node from the line and column numbers stored as user data
 * under Xml.LINE_NUMBER_KEY and Xml.COLUMN_NUMBER_KEY, with the owning document's URI as the file
 * name. forNode reads those values and calls pathOf, which walks up the tree to build a
 * slash-separated path of node names. toHumanReadableString falls back on that path only when no
 * line was recorded.
 */
package com.melnodor.sb.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The location of a node of an XML document: the document's file and the line
 * where the node starts, as recorded by {@link Xml} when it parsed the
 * document. The XPath-like path of the node is kept for messages.
 */
public class XmlLocation extends Location {

    private static final long serialVersionUID = 1L;

    private final int line;
    private final int column;
    private final String nodePath;

    public XmlLocation(String fileName, int line, int column, String nodePath) {
        super(fileName);
        this.line = line;
        this.column = column;
        this.nodePath = nodePath;
    }

    /**
     * Returns the location of the given node; an empty location (no file, no
     * line) for null.
     */
    public static XmlLocation forNode(Node node) {
        if (node == null)
            return new XmlLocation(null, 0, 0, "");
        // An attribute is located by its owner element. A detached attribute gives null here,
        // which leaves line and column at 0.
        Node located = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
        int line = 0, column = 0;
        // A value that is absent or not an Integer leaves the position at 0, which
        // toHumanReadableString treats as unknown.
        Object l = located == null ? null : located.getUserData(Xml.LINE_NUMBER_KEY);
        if (l instanceof Integer)
            line = (Integer) l;
        Object c = located == null ? null : located.getUserData(Xml.COLUMN_NUMBER_KEY);
        if (c instanceof Integer)
            column = (Integer) c;
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        String file = doc == null ? null : doc.getDocumentURI();
        return new XmlLocation(file, line, column, pathOf(node));
    }

    private static String pathOf(Node node) {
        StringBuilder sb = new StringBuilder();
        // The loop climbs to the document node and takes the owner element for attributes, because
        // a DOM Attr has no parent node. For example, attribute id on element b under root a gives
        // /a/b/@id.
        for (Node n = node; n != null && n.getNodeType() != Node.DOCUMENT_NODE;
             n = n instanceof Attr ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
            // Each name is prepended, so the path comes out root-first even though the loop walks
            // upward.
            sb.insert(0, (n instanceof Attr ? "/@" : "/") + n.getNodeName());
        }
        return sb.toString();
    }

    @Override
    public int getLineNumber() {
        return line;
    }

    @Override
    public int getColumnNumber() {
        return column;
    }

    /** The path of element names from the document root down to the node. */
    public String getNodePath() {
        return nodePath;
    }

    @Override
    public String toHumanReadableString() {
        String s = super.toHumanReadableString();
        // The path is appended only when there is no line (0 or less) and the path is non-empty,
        // so a parsed location shows just the superclass string.
        return line > 0 || nodePath == null || nodePath.isEmpty() ? s : s + " " + nodePath;
    }
}
