/*
 * Copies a server configuration into a new DOM document, collects the jar files and class folders
 * named under its java-vm elements, then comments out what does not belong in an archive and
 * writes the result as UTF-8. The list is gathered before stripFragment runs, so entries that
 * stripping comments out are still returned to the caller.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server configuration as it is stored in an application archive (bundle.sbconf): a copy
 * with the options that do not apply inside an archive commented out (see
 * {@link SBDConf#stripFragment}), the jars and class folders of &lt;java-vm&gt; among them.
 */
public class SBBundle {
    private SBBundle() {
    }

    /**
     * Writes the translated configuration.
     *
     * @return the jar files and class folders named under &lt;java-vm&gt; (their file or path
     *         attributes, in document order), which the archive carries instead
     */
    public static List<String> writeTranslatedConf(SBDConf conf, OutputStream out)
        throws IOException, StreamBaseException {
        List<String> jarsAndClassFolders = new ArrayList<String>();
        Document doc = Xml.newDocument();
        // A deep copy is imported, so the stripping below changes only this new document and never
        // the configuration's own tag.
        Node root = doc.importNode(conf.getTag(), true);
        doc.appendChild(root);
        for (Element vm : Xml.elementsIter(doc.getDocumentElement(), SBDConf.TAG_JAVA_VM)) {
            for (Element jar : Xml.elementsIter(vm, SBDConf.JavaVm.JAR)) {
                // A jar or folder element whose attribute is absent or empty makes Xml.attribute
                // fail with NON_EMPTY, and the whole write fails before anything is written.
                jarsAndClassFolders.add(Xml.attribute(jar, SBDConf.JavaVm.JarAttribute.FILE, Xml.NON_EMPTY));
            }
            for (Element dir : Xml.elementsIter(vm, SBDConf.JavaVm.DIR)) {
                jarsAndClassFolders.add(Xml.attribute(dir, SBDConf.JavaVm.PATH, Xml.NON_EMPTY));
            }
        }
        SBDConf.stripFragment(doc);
        // The stream is flushed but not closed; the caller keeps ownership of it.
        out.write(Xml.serialize(doc, true).getBytes(StandardCharsets.UTF_8));
        out.flush();
        return jarsAndClassFolders;
    }
}
