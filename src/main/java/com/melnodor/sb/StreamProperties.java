/*
 * Immutable description of a stream as a client sees it: its path, schema, whether it is an input
 * and whether it is an output, and its capture strategy. getHash folds all of these into a cached
 * MD5 digest, which also appears as a hex attribute in the XML form built by as_xml.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What a client knows of a stream: its path, schema, direction and the capture strategy under
 * which its tuples are shown. Identified by a hash of all of these.
 */
public class StreamProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Path path;
    private final Schema schema;
    private final boolean inputStream;
    private final boolean outputStream;
    private final CaptureTransformStrategy strategy;
    /**
     * Cached digest, filled on first use. Being transient, it is not serialized and is recomputed
     * after deserialization.
     */
    private transient byte[] hash;

    public StreamProperties(Path path, Schema schema, boolean inputStream, boolean outputStream, CaptureTransformStrategy strategy) {
        this.path = path;
        this.schema = schema;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.strategy = strategy;
    }

    public Path getPath() {
        return path;
    }

    /**
     * @return the stream's own name, the last component of its path
     */
    public String getName() {
        // Delegates to Path, so a one-component path returns its whole text.
        return path.getLastComponent();
    }

    /**
     * @return the full dotted name of the stream (its path)
     */
    public String getQualifiedName() {
        return path.toString();
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean isInputStream() {
        return inputStream;
    }

    public boolean isOutputStream() {
        return outputStream;
    }

    public CaptureTransformStrategy getCaptureTransformStrategy() {
        return strategy;
    }

    /**
     * @return the MD5 digest of the path, schema hash, direction and strategy
     */
    public byte[] getHash() {
        // The digest is computed once; all the fields it covers are final, so the cached value
        // stays right.
        if (hash == null) {
            MessageDigest md = Util.newMD5Digest();
            md.update(path.toString().getBytes(StandardCharsets.UTF_8));
            // A zero byte separates the path text from the schema hash, so the end of the path
            // cannot be mistaken for the start of the hash bytes.
            md.update((byte) 0);
            md.update(schema.getHash());
            // Both direction flags go into one byte: 1 for input, 2 for output, 3 for both, 0 for
            // neither.
            md.update((byte) ((inputStream ? 1 : 0) | (outputStream ? 2 : 0)));
            // String.valueOf lets a null strategy hash as the text null.
            md.update(String.valueOf(strategy).getBytes(StandardCharsets.UTF_8));
            hash = md.digest();
        }
        // A copy is returned so callers cannot change the cached digest.
        return hash.clone();
    }

    public String getHashString() {
        return Util.toHexString(getHash());
    }

    /**
     * @return {@code <stream name=".." input=".." output=".." capture-strategy="..">} holding the schema's XML
     */
    public Element as_xml() {
        Document doc = Xml.newDocument();
        Element e = doc.createElement("stream");
        doc.appendChild(e);
        e.setAttribute("name", path.toString());
        e.setAttribute("input", String.valueOf(inputStream));
        e.setAttribute("output", String.valueOf(outputStream));
        e.setAttribute("capture-strategy", String.valueOf(strategy));
        // The hash attribute is written as well, though the comment above leaves it out.
        e.setAttribute("hash", getHashString());
        // The schema's element is deep-copied into this document with importNode, since DOM does
        // not allow appending a node owned by another document.
        e.appendChild(doc.importNode(schema.as_xml(), true));
        return e;
    }

    @Override
    public String toString() {
        return path + " " + schema.toHumanString();
    }
}
