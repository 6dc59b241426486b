/*
 * Reads a configuration document from a file, from text or from an InputSource into a DOM element,
 * then answers tag and parameter lookups on it. Every constructor except the empty one ends in
 * load. Load parses the text, lets a subclass rewrite the tree through preprocess, refuses
 * enciphered values when deciphering was asked, and validates against the subclass's schema,
 * warning or throwing as the mode says. The static expand method replaces ${NAME} references,
 * reading and recording values in a caller-supplied map.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A configuration file: an XML document whose top-level children are "module tags"
 * (&lt;server&gt;, &lt;global&gt;, &lt;java-vm&gt; ...) holding &lt;param name value&gt; entries.
 * Loading parses the text, runs {@link #preprocess} over the top-level element and checks the
 * result against the schema of {@link #getConfFileXSD()}, if any, as the validation mode asks.
 * <p>
 * Environment variable references are written <code>${NAME}</code> or
 * <code>${NAME:=default}</code>; the substitutions made are kept in
 * {@link #getEnvironmentVariableSubstitutions()}, keyed by the reference in its regex-quoted form
 * <code>\$\{NAME\}</code> or <code>\$\{NAME:=default\}</code> (the SBAR manifest strips
 * the quoting to name the variable).
 */
public abstract class ConfFile {
    /** The validation applied when the constructor is given none. */
    public static final CompilerProperties.Sbd.ConfFileValidation DEFAULT_VALIDATION =
        CompilerProperties.Sbd.ConfFileValidation.WARN;

    /** A variable reference: group 1 the name, group 3 the default (null without one). */
    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.\\-]*)(:=([^}]*))?\\}");

    /** The compiled schemas, by their text. */
    private static final Map<String, Schema> SCHEMAS = new java.util.concurrent.ConcurrentHashMap<String, Schema>();

    /** Files pulled in while preprocessing (e.g. by sb-include), in inclusion order. */
    protected final Set<String> includedFileNames = new LinkedHashSet<String>();

    /** Reference text ("${HOME}") to the value it was replaced by. */
    private final Map<String, String> environmentVariableSubstitutions = new LinkedHashMap<String, String>();

    /**
     * Replaced by load; every lookup and serialize starts from it.
     */
    private Element topLevel;
    /**
     * Must be set before load runs, because preprocess and validation messages read it.
     */
    private URL sourceSystemId;
    /**
     * Only the text-and-decipher constructor sets it, and it does so before load, which reads it.
     */
    private boolean decipher = false;

    /** An empty configuration: a document with an empty top-level element. */
    protected ConfFile() {
        // The empty configuration has no source, no substitutions and no validation.
        topLevel = Xml.addElement(Xml.newDocument(), SBDConf.TAG_START);
    }

    protected ConfFile(File confFilePath) throws StreamBaseException {
        this(confFilePath, DEFAULT_VALIDATION);
    }

    protected ConfFile(File confFilePath, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException {
        // Rejects directories as well as missing paths before any read.
        if (!confFilePath.isFile()) {
            throw new StreamBaseException(Msg.format("Configuration file {0} does not exist", confFilePath));
        }
        String text;
        try {
            // The file is always decoded as UTF-8; any encoding declared in the XML is not
            // consulted for this step.
            text = new String(Files.readAllBytes(confFilePath.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read configuration file {0}", confFilePath), e);
        }
        try {
            // An absolute file URL, so preprocess can resolve relative includes and messages can
            // name the file.
            sourceSystemId = confFilePath.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new StreamBaseException(e);
        }
        load(text, validation);
    }

    protected ConfFile(String text, URL sourceSystemId) throws StreamBaseException {
        this(text, DEFAULT_VALIDATION, sourceSystemId);
    }

    /**
     * @param decipher decipher the values marked enciphered="true"
     */
    protected ConfFile(String text, URL sourceSystemId, boolean decipher) throws StreamBaseException {
        this.sourceSystemId = sourceSystemId;
        this.decipher = decipher;
        load(text, DEFAULT_VALIDATION);
    }

    protected ConfFile(String text, CompilerProperties.Sbd.ConfFileValidation validation, URL sourceSystemId)
        throws StreamBaseException {
        this.sourceSystemId = sourceSystemId;
        load(text, validation);
    }

    protected ConfFile(InputSource source) throws StreamBaseException {
        this(source, DEFAULT_VALIDATION);
    }

    protected ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException {
        this(source, validation, null);
    }

    /**
     * @param envVars the values of environment variables to use instead of the process
     *        environment, by name; null for none
     */
    protected ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation,
            Map<String, String> envVars) throws StreamBaseException {
        // These values are stored under keys with no default. Expand looks them up before the
        // process environment, so they override it, even for references that carry a default.
        if (envVars != null) {
            for (Map.Entry<String, String> e : envVars.entrySet()) {
                environmentVariableSubstitutions.put(substitutionKey(e.getKey(), null), e.getValue());
            }
        }
        if (source.getSystemId() != null) {
            try {
                // A system ID that is not a URL leaves the location null, but readAll may still
                // try it as a URL and fail there.
                sourceSystemId = new URL(source.getSystemId());
            } catch (MalformedURLException e) {
                sourceSystemId = null;
            }
        }
        // The whole input is read into a string, so validation can later work on text.
        load(readAll(source), validation);
    }

    private static String readAll(InputSource source) throws StreamBaseException {
        try {
            // Input is tried as a character stream, then a byte stream, then by opening the system
            // ID as a URL.
            Reader r = source.getCharacterStream();
            if (r == null) {
                InputStream in = source.getByteStream();
                if (in == null && source.getSystemId() != null) {
                    in = new URL(source.getSystemId()).openStream();
                }
                if (in == null) {
                    throw new StreamBaseException("Configuration input has no content");
                }
                // With no declared encoding, bytes are decoded as UTF-8.
                r = new InputStreamReader(in, source.getEncoding() != null ? source.getEncoding() : "UTF-8");
            }
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = r.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new StreamBaseException("Unable to read configuration", e);
        }
    }

    private void load(String text, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException {
        Document doc = Xml.parseString(text);
        Element root = doc.getDocumentElement();
        if (root == null) {
            throw new StreamBaseException("Configuration has no top-level element");
        }
        String systemId = sourceSystemId == null ? null : sourceSystemId.toString();
        // Passes the location as text, or null when it is unknown.
        Element processed = preprocess(root, systemId);
        // A subclass returning null keeps the parsed root.
        topLevel = processed != null ? processed : root;
        // Runs after preprocessing, so included content is checked too.
        if (decipher) {
            checkEnciphered(topLevel);
        }
        // Validation sees the preprocessed tree, not the original text.
        validate(validation);
    }

    /**
     * Values stored enciphered cannot be read back without the cipher of the installation that
     * wrote them, which this runtime lacks.
     */
    private static void checkEnciphered(Element el) throws StreamBaseException {
        // Any element marked enciphered="true", anywhere in the tree, fails the load with its tag
        // and name attribute in the message.
        if ("true".equalsIgnoreCase(el.getAttribute("enciphered"))) {
            throw new StreamBaseException(Msg.format("Unable to decipher the value of <{0} name=\"{1}\">",
                el.getTagName(), el.getAttribute("name")));
        }
        for (Element child : Xml.elementsIter(el)) {
            checkEnciphered(child);
        }
    }

    private void validate(CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException {
        // A null mode or NONE skips both schema loading and checking.
        if (validation == null || validation == CompilerProperties.Sbd.ConfFileValidation.NONE) {
            return;
        }
        String xsd = getConfFileXSD();
        // The base class has no schema, so subclasses that do not override getConfFileXSD are
        // never validated.
        if (xsd == null) {
            return;
        }
        final List<String> problems = new ArrayList<String>();
        try {
            // Compiled schemas are cached by their full text, so each distinct schema is compiled
            // once per process, not once per load.
            Schema schema = SCHEMAS.get(xsd);
            if (schema == null) {
                SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                LSResourceResolver resolver = getResourceResolver();
                if (resolver != null) {
                    sf.setResourceResolver(resolver);
                }
                // The resolver is installed before compiling, because imported schema documents
                // are fetched during compilation.
                schema = sf.newSchema(new StreamSource(new StringReader(xsd)));
                SCHEMAS.put(xsd, schema);
            }
            Validator v = schema.newValidator();
            v.setErrorHandler(new ErrorHandler() {
                // Warnings are dropped; only errors and fatal errors count as problems.
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) {
                    problems.add(e.getMessage());
                }

                @Override
                public void fatalError(SAXParseException e) {
                    problems.add(e.getMessage());
                }
            });
            // The element is serialized and then validated as text, so the checked document is the
            // rewritten one.
            v.validate(new StreamSource(new StringReader(Xml.serialize(topLevel))));
        } catch (SAXException | IOException e) {
            // A schema that fails to compile, or a read failure, is reported like any other
            // conformance problem.
            problems.add(e.getMessage());
        }
        if (problems.isEmpty()) {
            return;
        }
        // The message names the source URL when known, otherwise just "configuration".
        String where = sourceSystemId == null ? "configuration" : sourceSystemId.toString();
        String msg = Msg.format("{0} does not conform to its schema: {1}", where, Util.join("; ", problems));
        // Only ERROR throws; every other non-NONE mode, WARN included, logs the problems and keeps
        // the configuration.
        if (validation == CompilerProperties.Sbd.ConfFileValidation.ERROR) {
            throw new StreamBaseException(msg);
        }
        Msg.warn(msg);
    }

    /**
     * @return the text of the XML schema the configuration is checked against, null for none
     */
    protected String getConfFileXSD() throws StreamBaseException {
        // Returning null turns validation off whatever the mode.
        return null;
    }

    /**
     * @return the resolver of the documents the schema refers to, null for the default
     */
    protected LSResourceResolver getResourceResolver() throws StreamBaseException {
        // Null leaves the SchemaFactory's default resolution in place.
        return null;
    }

    /**
     * Rewrites the top-level element after parsing, before validation.
     *
     * @param systemId the location of the file, null if unknown
     * @return the element to use
     */
    protected Element preprocess(Element topLevel, String systemId) throws StreamBaseException {
        // The default returns the tree unchanged.
        return topLevel;
    }

    /**
     * @param context an object whose class loader holds the resource
     * @param jarPath the resource path, such as "com/melnodor/sb/sbd/sbd.sbconf.xsd"
     * @return the text of the resource
     */
    protected static String loadXSDFromJarPath(Object context, String jarPath) throws StreamBaseException {
        // Looks in the context object's class loader, so a resource bundled with a subclass's
        // classes is found.
        InputStream in = loaderOf(context).getResourceAsStream(jarPath);
        if (in == null) {
            throw new StreamBaseException(Msg.format("Unable to find configuration schema {0}", jarPath));
        }
        try {
            // The schema resource is read as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read configuration schema {0}", jarPath), e);
        } finally {
            // The stream is closed whether reading succeeded or not.
            Util.close(in);
        }
    }

    /**
     * @return a resolver that finds schema documents by their file name under the resource root
     */
    protected static LSResourceResolver createJarPathResourceResolver(Object context, final String jarRoot) {
        // The loader is fixed once, when the resolver is created.
        final ClassLoader loader = loaderOf(context);
        return new LSResourceResolver() {
            @Override
            public LSInput resolveResource(String type, String namespaceURI, final String publicId,
                    final String systemId, final String baseURI) {
                if (systemId == null) {
                    return null;
                }
                String name = systemId.substring(systemId.lastIndexOf('/') + 1);
                final InputStream in = loader.getResourceAsStream(jarRoot + name);
                if (in == null) {
                    // Null lets the factory fall back to its own resolution.
                    return null;
                }
                return new JarInput(in, publicId, systemId, baseURI);
            }
        };
    }

    private static ClassLoader loaderOf(Object context) {
        // Classes loaded by the bootstrap loader report a null loader, so ConfFile's own loader
        // stands in, as it does for a null context.
        ClassLoader l = context == null ? null : context.getClass().getClassLoader();
        return l != null ? l : ConfFile.class.getClassLoader();
    }

    /** A schema document read from the class path. */
    private static final class JarInput implements LSInput {
        private InputStream in;
        private String publicId;
        private String systemId;
        private String baseURI;

        JarInput(InputStream in, String publicId, String systemId, String baseURI) {
            this.in = in;
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
        }

        /**
         * Only the byte stream carries content; the null encoding leaves charset detection to the
         * parser, and the setters of unused inputs ignore their arguments.
         */
        @Override public Reader getCharacterStream() { return null; }
        @Override public void setCharacterStream(Reader r) { }
        @Override public InputStream getByteStream() { return in; }
        @Override public void setByteStream(InputStream byteStream) { in = byteStream; }
        @Override public String getStringData() { return null; }
        @Override public void setStringData(String stringData) { }
        @Override public String getSystemId() { return systemId; }
        @Override public void setSystemId(String systemId) { this.systemId = systemId; }
        @Override public String getPublicId() { return publicId; }
        @Override public void setPublicId(String publicId) { this.publicId = publicId; }
        @Override public String getBaseURI() { return baseURI; }
        @Override public void setBaseURI(String baseURI) { this.baseURI = baseURI; }
        @Override public String getEncoding() { return null; }
        @Override public void setEncoding(String encoding) { }
        @Override public boolean getCertifiedText() { return false; }
        @Override public void setCertifiedText(boolean certifiedText) { }
    }

    /**
     * @return the top-level element ("streambase-configuration")
     */
    public Element getTag() {
        // After preprocessing this may be an element other than the parsed root.
        return topLevel;
    }

    /**
     * @return the location the configuration was read from, null if unknown
     */
    public URL getSourceSystemId() {
        return sourceSystemId;
    }

    /**
     * @return the environment variable references replaced so far: reference text to value. The
     *         map is live; the preprocessor adds to it.
     */
    public Map<String, String> getEnvironmentVariableSubstitutions() {
        return environmentVariableSubstitutions;
    }

    /**
     * The element reached from the top level by following the tag names.
     *
     * @param flags {@link Xml#NOT_REQUIRED} to get null when it is missing
     */
    public ConfTag getModuleTag(int flags, String... path) throws StreamBaseException {
        // Each lookup wraps the current top level in a new ConfTag.
        return new ConfTag(topLevel).getModuleTag(flags, path);
    }

    /**
     * @return every top-level element with the tag, in document order
     */
    public List<ConfTag> getAllModuleTags(String tag) throws StreamBaseException {
        // A missing tag yields no entries instead of an error.
        return new ConfTag(topLevel).getAllModuleTags(tag, Xml.NOT_REQUIRED);
    }

    /**
     * @param path the module tags, then the name of the parameter: ("server", "tcp-port") reads
     *        &lt;server&gt;&lt;param name="tcp-port" value="..."/&gt;
     * @return the value, or defaultValue when the tag or the parameter is missing
     */
    public String getParameter(String defaultValue, String... path) throws StreamBaseException {
        // An empty path has no parameter name to look up.
        if (path.length == 0) {
            throw new IllegalArgumentException("empty parameter path");
        }
        // Every element except the last names a tag; the last names the parameter.
        String[] tags = new String[path.length - 1];
        System.arraycopy(path, 0, tags, 0, tags.length);
        ConfTag tag = getModuleTag(Xml.NOT_REQUIRED, tags);
        // A missing tag and a missing parameter both lead to the default.
        String value = tag == null ? null : tag.getParameter(Xml.NOT_REQUIRED, path[path.length - 1]);
        return value == null ? defaultValue : value;
    }

    /**
     * Every parameter of the tag at the path, in document order.
     *
     * @param flags {@link Xml#NOT_REQUIRED} to get none when the tag is missing
     * @return name and value of each &lt;param&gt;
     */
    public List<Pair<String, String>> getAllParameters(int flags, String... path) throws StreamBaseException {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
        ConfTag tag = getModuleTag(flags, path);
        if (tag != null) {
            for (ConfTag p : tag.getAllModuleTags(ConfTag.PARAM, Xml.NOT_REQUIRED)) {
                // Each param is read with NON_EMPTY on name and REQUIRED on value.
                ret.add(Pair.create(p.attribute("name", Xml.NON_EMPTY), p.attribute("value", Xml.REQUIRED)));
            }
        }
        return ret;
    }

    /** {@link #getParameter(String, String...)} as an int. */
    public int getIntParameter(int defaultValue, String... path) throws StreamBaseException {
        String v = getParameter(null, path);
        if (v == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed: " 42 " gives 42. "4.2" fails, and the message names
            // the path joined with "/", for example "server/tcp-port".
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new StreamBaseException(Msg.format("Parameter {0} must be an integer, found \"{1}\"",
                String.join("/", path), v));
        }
    }

    /** {@link #getParameter(String, String...)} as a boolean ("true" or "false"). */
    public boolean getBooleanParameter(boolean defaultValue, String... path) throws StreamBaseException {
        String v = getParameter(null, path);
        if (v == null) {
            return defaultValue;
        }
        v = v.trim();
        // Matching ignores case after trimming, so "TRUE" is accepted while "yes" or "1" fails.
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new StreamBaseException(Msg.format("Parameter {0} must be true or false, found \"{1}\"",
            String.join("/", path), v));
    }

    /**
     * @return the configuration as XML text
     */
    public String serialize() {
        // When the top level is the document element the whole document is written; when
        // preprocess returned some other element, only that element is written.
        return Xml.serialize(topLevel.getOwnerDocument().getDocumentElement() == topLevel
            ? topLevel.getOwnerDocument() : topLevel, true);
    }

    @Override
    public String toString() {
        return serialize();
    }

    /**
     * Replaces the environment variable references in text. A reference takes its value from the
     * substitutions (by its key, then by the key without default), else the process environment, else
     * the system property of the name, else its default; one with none of these is left as it is.
     */
    public static String expandEnvironmentVariables(String text, Map<String, String> substitutions) {
        try {
            // Expand throws only in strict mode, so with strict false this wrap is not reached.
            return expand(text, substitutions, false);
        } catch (StreamBaseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the key of a substitution: the reference, regex-quoted ("\\$\\{NAME:=default\\}")
     */
    static String substitutionKey(String name, String dflt) {
        // Example: "HOME" with no default gives \$\{HOME\}; "PORT" with "9000" gives
        // \$\{PORT:=9000\}.
        return "\\$\\{" + name + (dflt == null ? "" : ":=" + dflt) + "\\}";
    }

    /**
     * {@link #expandEnvironmentVariables}, recording each replacement in substitutions.
     *
     * @param strict fail on a reference that has no value
     */
    static String expand(String text, Map<String, String> substitutions, boolean strict) throws StreamBaseException {
        // Null text, and text with no "${", come back unchanged.
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        Matcher m = ENV_VAR.matcher(text);
        // StringBuffer because Matcher's appendReplacement and appendTail accept it.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group();
            String name = m.group(1);
            String key = substitutionKey(name, m.group(3));
            String value = substitutions == null ? null : substitutions.get(key);
            if (value == null && substitutions != null) {
                // The default-free key lets a value given for NAME also serve ${NAME:=x}.
                value = substitutions.get(substitutionKey(name, null));
            }
            if (value == null) {
                // The process environment comes before system properties, which come before the
                // written default.
                value = System.getenv(name);
            }
            if (value == null) {
                value = System.getProperty(name);
            }
            if (value == null) {
                // Example: "${PORT:=9000}" with no map entry, no environment variable and no
                // property becomes "9000". A default ends at the first "}", so it cannot contain
                // one.
                value = m.group(3);
            }
            if (value == null) {
                if (strict) {
                    throw new StreamBaseException(Msg.format("Environment variable {0} is not set", name));
                }
                // In lenient mode an unresolved reference is copied through literally.
                value = ref;
            } else if (substitutions != null && strict) {
                // Only strict mode records values: lenient calls, including
                // expandEnvironmentVariables, leave the map untouched.
                substitutions.put(key, value);
            }
            // Quoting keeps "$" and "\" in a value literal. The result is not rescanned, so a
            // value containing "${X}" is not expanded again.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last reference.
        m.appendTail(sb);
        return sb.toString();
    }
}
