/*
 * Expands a configuration tree in place in two passes, first includes and then environment
 * variable references. includes walks every element's children and hands each include tag to read,
 * which loads the file, records its name, pushes its URI on the including stack and expands that
 * file's own includes relative to its folder before the caller splices the result in. The stack
 * holds only the chain of files being read, so a file met again on its own chain is refused, while
 * the same file may be included from two separate branches. substitute then rewrites attribute and
 * text values, including those brought in by includes.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Preprocessing of a server configuration, before it is checked against its schema:
 * <ul>
 * <li>&lt;sb-include file="other.sbconf"/&gt; is replaced by the children of the top-level
 * element of that file, and &lt;xi:include href="fragment.xml"/&gt; by the top-level element of
 * that file (both relative to the including file, nested includes allowed, cycles refused);</li>
 * <li>environment variable references (<code>${NAME}</code>, <code>${NAME:=default}</code>) in
 * attribute values and text are replaced, each replacement recorded in the substitution map.</li>
 * </ul>
 */
public class SBConfPreprocess {
    private static final String XINCLUDE = "xi:include";

    private final Map<String, String> substitutions;
    private final List<String> includeFileNames = new ArrayList<String>();
    /**
     * URIs of the files on the current include chain, innermost on top; the top-level file is on
     * it only when its systemId is known.
     */
    private final Deque<String> including = new ArrayDeque<String>();

    /**
     * @param substitutions values given for references (keyed as {@link ConfFile#getEnvironmentVariableSubstitutions()}); every
     *        replacement made is added to it
     */
    public SBConfPreprocess(Map<String, String> substitutions) {
        this.substitutions = substitutions;
    }

    /**
     * @param topLevel the top-level element, changed in place
     * @param systemId the location of the file (a URL), null if unknown: relative includes are
     *        then taken relative to the working directory
     * @return the top-level element
     */
    public Element preprocessSbConf(Element topLevel, String systemId) throws StreamBaseException {
        File base = baseDir(systemId);
        if (systemId != null) {
            // read builds its keys with File.toURI(), so the top-level file matches a later
            // include of itself only when systemId has that same string form.
            including.push(systemId);
        }
        // Includes come before substitution so that references in included text are replaced too;
        // the file names of includes are expanded separately, in read.
        includes(topLevel, base);
        substitute(topLevel);
        return topLevel;
    }

    /**
     * @return the absolute paths of the files included, in the order they were read
     */
    public List<String> getIncludeFileNames() {
        return includeFileNames;
    }

    /**
     * Only a file: URI gives a folder: for "file:/opt/sb/conf/sbd.sbconf" the base is
     * /opt/sb/conf. Any other scheme, an unparseable string, or a file URI that File rejects with
     * IllegalArgumentException falls back to the working directory.
     */
    private static File baseDir(String systemId) {
        if (systemId == null) {
            return new File(".");
        }
        try {
            URI uri = new URI(systemId);
            if ("file".equals(uri.getScheme())) {
                File parent = new File(uri).getParentFile();
                // A file at the root of the file system has no parent.
                return parent != null ? parent : new File(".");
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // not a file location
        }
        return new File(".");
    }

    /**
     * Replaces include elements among the children of el, at any depth; the included content has
     * already had its own includes done by read, so it is not walked again.
     */
    private void includes(Element el, File base) throws StreamBaseException {
        Node n = el.getFirstChild();
        while (n != null) {
            // The next sibling is taken first, because removing or replacing n clears its sibling
            // links and the walk would stop there.
            Node next = n.getNextSibling();
            if (n instanceof Element) {
                Element child = (Element) n;
                String tag = child.getTagName();
                if (tag.equals(SBDConf.SbInclude.TAG)) {
                    // Included nodes belong to another Document and must be imported; each is
                    // inserted before the include element, so the included children keep their
                    // order, and the include element is removed only afterwards.
                    Element inc = read(child, Xml.attribute(child, SBDConf.Attr.FILE, Xml.NON_EMPTY), base);
                    for (Node c = inc.getFirstChild(); c != null; c = c.getNextSibling()) {
                        el.insertBefore(el.getOwnerDocument().importNode(c, true), child);
                    }
                    el.removeChild(child);
                } else if (tag.equals(XINCLUDE)) {
                    Element inc = read(child, Xml.attribute(child, "href", Xml.NON_EMPTY), base);
                    // Unlike sb-include, xi:include keeps the included file's top-level element
                    // itself in place of the include.
                    el.replaceChild(el.getOwnerDocument().importNode(inc, true), child);
                } else {
                    // Any other element is searched, so includes may be nested inside sections.
                    includes(child, base);
                }
            }
            n = next;
        }
    }

    /** Reads an included file, with its own includes already done. */
    private Element read(Element where, String name, File base) throws StreamBaseException {
        // The file name may itself hold ${NAME} references, replaced with the same substitution
        // map as the values.
        name = ConfFile.expand(name, substitutions, true);
        File f = new File(name);
        if (!f.isAbsolute()) {
            // A relative name is taken against the folder of the including file, not the working
            // directory.
            f = new File(base, name);
        }
        // The absolute file's URI is the key for the cycle check, so two spellings of the same
        // path compare equal after making them absolute.
        String id = f.getAbsoluteFile().toURI().toString();
        if (including.contains(id)) {
            throw new StreamBaseException(XmlLocation.forNode(where),
                Msg.format("Configuration file {0} includes itself", f));
        }
        String text;
        try {
            text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(XmlLocation.forNode(where),
                Msg.format("Unable to read included configuration file {0}", f), e);
        }
        // Recorded before parsing and before nested includes, so names come in the order files are
        // read; a file included from two places is listed twice.
        includeFileNames.add(f.getAbsolutePath());
        Document doc = Xml.parseString(text);
        including.push(id);
        try {
            includes(doc.getDocumentElement(), f.getAbsoluteFile().getParentFile());
        } finally {
            // Popped in finally so that the chain stays right when a nested include throws.
            including.pop();
        }
        return doc.getDocumentElement();
    }

    /**
     * Walks the tree recursively; only attribute values, text and CDATA are rewritten, comments
     * and processing instructions are left alone. Values without "${" are skipped, so expand runs
     * only where a reference may be.
     */
    private void substitute(Node n) throws StreamBaseException {
        if (n instanceof Element) {
            NamedNodeMap attrs = ((Element) n).getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                String v = a.getValue();
                if (v.indexOf("${") >= 0) {
                    a.setValue(ConfFile.expand(v, substitutions, true));
                }
            }
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                substitute(c);
            }
        } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            String v = n.getNodeValue();
            if (v != null && v.indexOf("${") >= 0) {
                n.setNodeValue(ConfFile.expand(v, substitutions, true));
            }
        }
    }
}
