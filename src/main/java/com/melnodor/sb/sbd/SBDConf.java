package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.util.Md5Helper;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

public class SBDConf extends RuntimeConf {
    public static final SBDConf EMPTY_CONF;
    public static final SBDConf EMPTY_CONF_WITH_ALL_DECLS;

    /** Any streambase configuration is wrapped in this tag.*/
    public static final String TAG_START = "streambase-configuration";
    
    private static final String TAG_START_SCHEMA_DECL =
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "    xsi:noNamespaceSchemaLocation=\"http://www.melnodor.com/schemas/sbconf/\"";
    private static final String TAG_START_XINCLUDE_DECL =
        "xmlns:xi=\"http://www.w3.org/2001/XInclude\"";

    /**
     * A streambase-configuration tag, contains the xinclude namespace, and xsi namespace indicating
     * use of the http://www.melnodor.com/schemas/sbconf/ schema.
     */
    public static final String EMPTY_CONF_WITH_ALL_DECLS_FORMATTED_STRING = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<" + TAG_START + " " + TAG_START_XINCLUDE_DECL
          + "\n    " + TAG_START_SCHEMA_DECL + ">\n\n"
          + "</" + TAG_START +">";

    /**
     * XML Text of a common configuration that includes ./sbd-studio.sbconf,
     * with a %s placeholder for a comment.
     */
     public static final String EMPTY_COMMON_CONF = 
             "<" + TAG_START + " " + TAG_START_XINCLUDE_DECL
             + "\n    " + TAG_START_SCHEMA_DECL + ">\n" 
             + "    <!-- %s -->\n"
             + "        <sb-include file=\"./sbd-studio.sbconf\"/>\n"    
             + "</" + TAG_START +">";
     
     /**
      * XML Text of an empty studio configuration.
      */
      public static final String EMPTY_STUDIO_CONF = 
              "<" + TAG_START + " " + TAG_START_XINCLUDE_DECL
              + "\n    " + TAG_START_SCHEMA_DECL + "/>\n";

    public static final String TAG_JAVA_VM = "java-vm";
    
    private static final String CONF_FILE_XSD_ROOT = "com/melnodor/sb/sbd/";
    /** The location within a jar of the file containing the .sbconf.xsd schema.
     */
    private static final String CONF_FILE_XSD_JARPATH = 
        CONF_FILE_XSD_ROOT + "sbd.sbconf.xsd";
    
    /**
     * The file (relative to a .sbd file's parent folder) that studio keeps "in sync"
     * with the dialogs in the GUI.
     */
    public static final String STUDIO_SYNCED_CONFIG_FILENAME = "sbd.sbconf";
    
    public interface Global {
        String TAG = "global";

        // Subtags/sub-elements of the global tag
        String PLUGIN = "plugin";

        String IGNORE_UNBOUND_CAPTURE = "ignore-unbound-captures";
        String MODULE_SEARCH = "module-search";
        String OPERATOR_RESOURCE_SEARCH = "operator-resource-search";
        String CUSTOM_FUNCTIONS = "custom-functions";
        String DATA_SOURCES = "data-sources";
        interface Directory {
            String DIR = "directory";
        }

        interface DataSources {
            String URI = "uri";
            String DRIVER = "driver";

            interface DataSource {
                String NAME = "name";
                String TYPE = "type";
            }
        }
        
    }

    public interface Server {
        String TAG = "server";
        
        String PARAM_AUTH_REALM_NAME = "authentication-realm-name";
        String PARAM_MAX_PERSISTENT_CONNECTIONS = 
            "max-persistent-connections";
        String PARAM_SECURE_COMMUNICATION_PROFILE_NAME = 
            "secure-communication-profile-name";

        String OLD_CONNECTION_RETENTION = "old-connection-retention";

        String IDLE_CLIENT_CHECK_INTERVAL_MS = 
                    "idle-client-check-interval-ms";
        String IDLE_DEQUEUE_CLIENT_TIMEOUT_MS = 
            "idle-dequeue-client-timeout-ms";
        String IDLE_ENQUEUE_CLIENT_TIMEOUT_MS = 
            "idle-enqueue-client-timeout-ms";
        
        /**
         * The sub-elements under &lt;server&gt; naming the server parameters
         */
        interface Params {
            String NAME = "name";
            String VALUE = "value";
            
            // we only contain one parameter now.
            // we'll have to change this to a collection
            // if we ever need more.
            interface ParamNames {
                String TCP_PORT = "tcp-port";
            }
        }
        
        /**
         * The param tag under server. Runtime params and the structural hash use the same name.
         */
        String PARAM_TAG = "param";
    }
    
    public interface PagePool {
        String TAG = "page-pool";
        int DEFAULT_MAX_POOLED_BUFFERS = 1024;
        int DEFAULT_PAGE_SIZE = 4096;
        int DEFAULT_MAX_CLIENT_PAGES = 2048;
        String SLOW_DEQUEUE_CLIENT_WAIT = "slow-dequeue-client-wait";

        /**
         * Compared against slow-dequeue-client-wait values.
         */
        long DISCONNECT_SLOW_DEQUEUE_CLIENT = 0;
        
        String PARAM = "param";
        
        String PARAM_MAX_CLIENT_PAGES = "max-client-pages";
        String PARAM_MAX_POOLED_PAGES = "max-pooled-pages";
        String PARAM_MAX_POOLED_BUFFERS = "max-pooled-buffers";
        String PARAM_PAGE_SIZE = "page-size";
        
        interface Params {
            String NAME = "name";
            String VALUE = "value";
        }
    }
    
    public interface HA {
        String TAG = "high-availability";
        
        String PARAM_LEADERSHIP_STATUS = "leadership-status";
        String PARAM_HA_CONTAINER = "ha-container";
        
        String TAG_HA_APP = "ha-application";
        String TAG_TABLE_REPLICATION = "table-replication";
        String PARAM_ENABLED = "enabled";
        
        /**
         * Allowed values of the enabled attribute for high-availability elements.
         */
        enum EnabledValues{ TRUE, FALSE, AUTO, CUSTOM, OFF };
    }

    public interface Authentication {
        String TAG = "authentication";
        String PARAM_ENABLED = "enabled";
        String PARAM_TYPE = "type";
        String PARAM_FILEPATH = "filepath";
        String PARAM_ADMINUSER = "adminuser";
        String PARAM_ADMINPASSWORD = "adminpassword";
    }
    
    public interface Security {
        String TAG = "security";
        
        String AUTH_TIMEOUT_PARAM = 
            "authentication-cache-timeout-ms";
        
        String SSL_AUTH_SECTION = "ssl-authentication";
        String SSL_ENABLED = "enabled";
        
        String KEYSTORE_FILE = "keystore";
        String KEYSTORE_PASS = "keystore-password";
        String KEY_PASS = "key-password";
        String KEYSTORE_TYPE = "keystore-type";

        String TRUSTSTORE_FILE = "truststore";
        String TRUSTSTORE_PASS = "truststore-password";
        String TRUSTSTORE_TYPE = "truststore-type";
        
        String CIPHER = "cipher-suite";
        String CLIENT_SSL = "client-ssl-connections";
        String TWO_WAY = "require-client-authentication";
        
        String ROLE = "role";
        String ACTION = "action";
        String NAME = "name";
        String DO_AUTH_PARAM = "perform-authentication"; 
        
        String SERVER = "server";
        String SERVER_ALGORITHM = "ldap-server-algorithm";
        String USER_DATA = "user-data";
        String USER = "user";
        String PRINCIPAL = "cn";
        String PASSWORD = "password";
        
        String XFORM_PRINC = "transform-principal";
        String XFORM_PRINC_SEARCH = "searchRegexp";
        String XFORM_PRINC_REPLACE = "replaceRegexp";
        
        String LDAP_CONNECTOR_FACTORY = "ldap-connector-factory";
        String LDAP_CONNECTOR_NAME = "classname";
        
        String LDAP = "ldap";
        String SERVER_ALGO_FIRST_HIT = "first-hit";
        String SERVER_ALGO_ROUND_ROBIN = "round-robin";
        String LOCALHOST_ONLY = "localhost-only";
        String TRUSTED_HOSTS = "trusted-hosts";
        String HOST = "host";
        
        String SECURE_COMM = "secure-communication";
    }
    
    public interface SecurityTagging {
        String TAG = "security-tagging";
    }
    
    public interface Ldap {

        String LDAP_SERVER = "server";

        String LDAP_HOST = "host";
        String LDAP_PORT = "port";

        String LDAP_SYSTEM_PRINCIPAL = "system-principal";
        String LDAP_SYSTEM_PASSWORD = "system-password";
        String LDAP_PRINCIPAL_PASSWORD_ATTRIBUTE = 
            "principal-password-attribute";
        String LDAP_ROLE_NAME_ATTRIBUTE = "role-name-attribute";
        String LDAP_PRINCIPAL_AUTH_ALGORITHM = 
            "principal-authentication-algorithm";
        String LDAP_PRINCIPAL_SEARCH_FILTER = 
            "principal-search-filter";
        String LDAP_ROLE_SEARCH_FILTER = "role-search-filter";
        
        String LDAP_PRINCIPAL_SEARCH_ROOTS = "principal-search-roots";
        String LDAP_PRINCIPAL_SEARCH_ROOT = "principal-search-root";
        String LDAP_ROLE_SEARCH_ROOTS = "role-search-roots";
        String LDAP_ROLE_SEARCH_ROOT = "role-search-root";
        
        String LDAP_PRINC_ROOT = "principal-root";
        String LDAP_ROOT_DN = "root-dn";
        String LDAP_PASS = "password";
        String LDAP_ROLE_ROOT = "role-root";
        
        String LDAP_ROLE_SEARCH = "role-search";
        String LDAP_ROLE_ATTRIBUTE = "role-attribute";
        
        String LDAP_PRINC_SEARCH = "principal-search";
        String LDAP_PASSWORD_ATRIBUTE = "password-attribute";
    }
    
    public interface JavaVm {
        String JAR = "jar";
        String DIR = "dir";

        String LIBRARY = "library";

        String SYSPROPERTY = "sysproperty";
        String JVM_ARGS = "jvm-args";
        String PATH = "path";
        String FILE = "file";
        
        interface SystemProperty{
            String NAME = "name";
            String VALUE = "value";
        }
        
        interface JarAttribute {
            String FILE = "file";
        }

        interface Param {
            String NAME_TAG = "name";
            String VALUE = "value";
            interface Name {
                /** Specifies the JRE to used to run the runtime 
                 * component of a compiled application. */
                String JAVA_HOME = "java-home";

                /** The command-line arguments passed to the JVM when the 
                 * streambase runtime starts up 
                 */
                String JVM_ARGS = "jvm-args";
            }
        }
    }
    
    public interface SBMonitor {
        String TAG = "sbmonitor";
    }
    
    public interface ParallelRegionQueues {
        String TAG = "parallel-region-queues";
        interface Param {
            interface Name {
                String DEFAULT_DATA_DISTRIBUTION_POLICY = "default-data-distribution-policy";
                String DEFAULT_INITIAL_BUFFER_SIZE = "default-initial-buffer-size";
                String DEFAULT_MAX_BUFFER_SIZE = "default-max-buffer-size";
                String DEFAULT_MAX_OUTSTANDING_TUPLES = "default-max-outstanding-tuples";
                String DEFAULT_MAX_PROCESSING_BATCH_SIZE = "default-max-processing-batch-size";
                String DEFAULT_STORAGE_METHOD = "default-storage-method";
                String DEFAULT_WAIT_STRATEGY = "default-wait-strategy";
                String DRAIN_BEFORE_SHUTDOWN = "drain-before-shutdown";
                String EXPANSION_DELAY_MS = "expansion-delay-ms";
                String EXPANSION_DELAY_REPORT_THRESHOLD_MS = "expansion-delay-report-threshold-ms";
                String PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT = "per-queue-heap-memory-threshold-percent";
            }
        };
    }
    
    public interface CustomFunctions {
        String CUSTOM_FUNCTION = "custom-function";
    }

    public interface OperatorParameters {
        String TAG = "operator-parameters";
        String OP_PARAM = "operator-parameter";
        
        interface OperatorParameter {
            String NAME = "name";
            String VALUE = "value";
        }
    }

    public interface AdapterConfigurations {
        String TAG = "adapter-configurations";
        String OP_PARAM = "adapter-configuration";
    }

    public interface ConstantsOverwrite {
        String TAG = "constants-overwrite";
        /**
         * Its entries hold name and value attributes like operator-parameter entries.
         */
        String OP_PARAM = "constants-overwrite";  
    }
    
    public interface Errors {
        String ERROR = "error";
    }

    public interface SbInclude {
        String TAG = "sb-include";
    }

    public interface Attr {
        String FILE = "file";
        String DIRECTORY = "directory";
    }

    /**
     * Top-level sections whose contents never affect the semantic hash. Adding a tag here means
     * changes to that section stop changing the rebuild hash.
     */
    private static final HashSet<String> SEMANTIC_HASH_ELEMENT_EXCLUSIONS = new HashSet<String>(Arrays.asList(
            Authentication.TAG,
            HA.TAG,
            Security.TAG,
            SecurityTagging.TAG,
            Server.TAG,
            SBMonitor.TAG
    ));
    /**
     * Attribute names left out of the semantic hash wherever they appear, so changing them alone
     * does not change the hash.
     */
    private static final HashSet<String> SEMANTIC_HASH_ATTRIB_EXCLUSIONS = new HashSet<String>(Arrays.asList(
            "scheduler"
            ,"application-file"
            ,"now-implementation"
            ,"jvm-args"
    ));

    /**
     * Message prefixes for logged stripped options: STRIP_OPTION for single params and elements,
     * STRIP_OPTIONS for whole sections. Set once in the static block.
     */
    private static String STRIP_OPTION;
    private static String STRIP_OPTIONS;
    
    /** @return a new "streambase-configuration" {@link Document} with 
     * a single {@link Element} 
     * named "streambase-configuration" but without any children. 
     */
    public static Document createEmptyConfigurationDocument() {
        // The root element is named TAG_START, matching the wrapper every configuration uses.
        final Document doc = Xml.newDocument();
        Xml.addElement(doc, TAG_START);
        return doc;
    }
    
    // initialize static fields - 
    // field initializers do not throw exceptions, but 
    // creating these does.
    static{
        try {
            EMPTY_CONF = new SBDConf(
           "<streambase-configuration></streambase-configuration>");
            // Carries the same namespace and schema declarations as TAG_START_XINCLUDE_DECL and
            // TAG_START_SCHEMA_DECL, written out inline. Change both places together.
            EMPTY_CONF_WITH_ALL_DECLS = new SBDConf(
           "<streambase-configuration xmlns:xi=\"http://www.w3.org/2001/XInclude\""
         + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
         + "    xsi:noNamespaceSchemaLocation="
         + "\"http://www.melnodor.com/schemas/sbconf/\"></streambase-configuration>");
        } catch (StreamBaseException sbe) {
            // A static initializer cannot throw a checked exception. Throwing here makes class
            // initialization fail, and SBDConf is unusable afterwards.
            throw new StreamBaseRuntimeException(sbe);
        }
        // Assigned after the two empty configurations are built, so message lookups happen only
        // once parsing them has succeeded.
        STRIP_OPTION = Messages.getString("SBDConf.unsupportedLaunchOption");
        STRIP_OPTIONS = Messages.getString("SBDConf.unsupportedLaunchOptions");
    }

    public SBDConf() {}

    /**
     * Create an SBDConf from an sbd.sbconf file (only) on disk. 
     * Fails if the given file does not exist.  
     *  
     * @param confFilePath the file to parse.
     * @throws StreamBaseException
     */
    public SBDConf(File confFilePath) throws StreamBaseException {
        super(confFilePath);
    }

    /**
     * Create an SBDConf from an sbd.sbconf file (only) on disk. 
     * 
     * @param confFilePath the file to parse.
     * @param confFileValidation see {@link RuntimeConf#RuntimeConf(File,
     * ConfFileValidation)}
     * @throws StreamBaseException
     */
    public SBDConf(final File confFilePath, CompilerProperties.Sbd.ConfFileValidation confFileValidation) 
        throws StreamBaseException {
        super(confFilePath, confFileValidation);
    }

    /**
     * Create an SBDConf from a String formatted just like the contents of an 
     * sbd.sbconf file on disk. 
     * @param confFileAsXMLString
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString) 
        throws StreamBaseException {
        this(confFileAsXMLString, (URL)null);
    }
    
    /** 
     * @param confFileAsXMLString 
     * @param decipher Decipher any enciphered string values in the document
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, boolean decipher) 
            throws StreamBaseException {
            super(confFileAsXMLString, (URL)null, decipher);
        }

    /**
     * @param confFileAsXMLString see 
     * {@link RuntimeConf#RuntimeConf(String, URL)}
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, 
        URL sourceSystemId) 
        throws StreamBaseException {
        super(confFileAsXMLString, sourceSystemId);
    }
    
    public SBDConf(String confFileAsXMLString, 
            CompilerProperties.Sbd.ConfFileValidation confFileValidation) 
    throws StreamBaseException {
        super(confFileAsXMLString, confFileValidation, null);
    }
    
    /**
     * @param confFileAsXMLString see {@link RuntimeConf#RuntimeConf(String, 
     * ConfFileValidation, URL)}
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, 
                   CompilerProperties.Sbd.ConfFileValidation confFileValidation,
                   URL sourceSystemId) 
        throws StreamBaseException {
        super(confFileAsXMLString, confFileValidation, sourceSystemId);
    }
    
    /**
     * @throws StreamBaseException
     */
    public SBDConf(InputSource inputSource) 
        throws StreamBaseException {
        super(inputSource);
    }
    
    /**
     * @param source see {@link RuntimeConf#RuntimeConf(InputSource, 
     * ConfFileValidation)}
     * @param validation see {@link RuntimeConf#RuntimeConf(InputSource, 
     * ConfFileValidation)}
     * @throws StreamBaseException
     */
    public SBDConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation) 
        throws StreamBaseException {
        super(source, validation);
    }
    
    /**
     * @param source see {@link RuntimeConf#RuntimeConf(InputSource, 
     * ConfFileValidation, Map)}
     * @param validation see {@link RuntimeConf#RuntimeConf(InputSource, 
     * ConfFileValidation, Map)}
     * @param envVars see {@link RuntimeConf#RuntimeConf(InputSource, 
     * ConfFileValidation, Map)}
     * @throws StreamBaseException
     */
    public SBDConf(InputSource source, 
                   CompilerProperties.Sbd.ConfFileValidation validation,
                   Map<String, String> envVars) 
        throws StreamBaseException {
        super(source, validation, envVars);
    }
    
    @Override
    protected String getConfFileXSD()
    throws StreamBaseException {
        // The schema is read from the classpath, not from the schema location named in the file.
        return loadXSDFromJarPath(this, CONF_FILE_XSD_JARPATH);
    }

    @Override
    protected LSResourceResolver getResourceResolver() 
        throws StreamBaseException {
        // Uses the same jar root as the schema, so any schema it references resolves beside it.
        return createJarPathResourceResolver(this, CONF_FILE_XSD_ROOT);
    }

    /**
     * Run the streambase-configuration file through the SBConfPreprocess
     * @throws StreamBaseException 
     */
    @Override
    protected Element preprocess(Element topLevel, String systemId) 
        throws StreamBaseException {
        // A fresh preprocessor per call, using this configuration's environment-variable
        // substitutions.
        SBConfPreprocess pp = new SBConfPreprocess(
            getEnvironmentVariableSubstitutions());
        Element retElement = null;
        try { 
            retElement = pp.preprocessSbConf(topLevel, systemId);
        } finally {
            // record the included file names in the includedFileNames member,
            // even if preprocessing failed.
            includedFileNames.addAll(pp.getIncludeFileNames());
        }
        // On a preprocessing failure the exception propagates after the finally block, and nothing
        // is returned.
        return retElement;    
    }
    
    

    public Document getOwnerDocument() {
        return getTag().getOwnerDocument();
    }


    /**
     * Compute the semantic hash code for the given SBDConf. The semantic hash code identifies when the
     * semantic meaning of the SBDConf changes, allowing us to detect if any recompile is necessary.
     * 
     * @throws StreamBaseException
     */
    static public String getSemanticHashForRebuild(InputSource source) throws StreamBaseException {
        // Parses with the InputSource constructor's default handling, then hashes the result.
        // Parsing errors surface as StreamBaseException.
        return new SBDConf(source).getSemanticHashForRebuild();
    }

    /**
     * Top-level sections listed in SEMANTIC_HASH_ELEMENT_EXCLUSIONS add nothing to the digest, so
     * editing them never changes the hash. operator-parameters is hashed by parameter name, and
     * every other section is hashed structurally. Only direct children of the root are checked
     * against the exclusion list.
     */
    public String getSemanticHashForRebuild() {
        Md5Helper md5 = new Md5Helper();
        for (Element topLevelElement: Xml.elementsIter(getTag())) {
            String tagName = topLevelElement.getTagName();
            if (tagName.equals(OperatorParameters.TAG)) {
                calculateParamsHash(md5, topLevelElement, OperatorParameters.OP_PARAM);
            } else if (!SEMANTIC_HASH_ELEMENT_EXCLUSIONS.contains(tagName)) {
                calculateHashCode(md5, topLevelElement);
            } else if (tagName.equals(ConstantsOverwrite.TAG)) {
                // ConstantsOverwrite and OperatorParameters share the structure of param lists.
                calculateParamsHash(md5, topLevelElement, ConstantsOverwrite.OP_PARAM);
            }
        }
        // Returns the hex form of a digest over every section that was not excluded, in document
        // order of top-level elements.
        return md5.toHexString();
    }
    
    /** @return  jvm-args for any java vm in the sbd.conf, 
     * concatenated with any -D properties found under it.
     * <br/><br/>
     * Eg.: <br/><br/>
     * <pre>jvm-args="-Xms128m -Xmx512m"</pre> <br/><br/>
     * plus <br/><br/>
     * <pre>sysproperty name="MapOutputExtension" value="gpb" (note potential for collision)</pre><br/><br/>
     * will produce:<br/><br/>
     * <pre>-Xms128m -Xmx512m -DMapOutputExtension="gpb"</pre><br/><br/>
     * as its output.<br /><br/>
     * Does not do any variable interpolation.
     * @throws StreamBaseException
     */
    public String getJvmArgs () throws StreamBaseException {
        // Returns an empty string when there is no java-vm element. Otherwise every piece ends
        // with a space, so the result has a trailing space.
        StringBuilder result = new StringBuilder();
        // get the jvm args parameter, if it exists.
        
        ConfTag javavmElement = 
            getModuleTag(Xml.NOT_REQUIRED, new String[]{TAG_JAVA_VM});
        
        if (javavmElement != null) {
            String confJVMArgs = javavmElement.getParameter(
                Xml.NOT_REQUIRED, JavaVm.JVM_ARGS); 
            if (confJVMArgs != null) {
                result.append(confJVMArgs + " ");
            }
    
            // get all sysproperty elements 
            
            List<ConfTag> extraSysProperties = 
                javavmElement.getAllModuleTags(JavaVm.SYSPROPERTY, 
                    Xml.NOT_REQUIRED);
    
            for (ConfTag sysPropertyElement : extraSysProperties) {
                // The property name must be non-empty, while the value only has to be present and
                // may be empty.
                String propName = 
                    sysPropertyElement.attribute(JavaVm.SystemProperty.NAME, 
                        Xml.NON_EMPTY);
                String propValue = 
                    sysPropertyElement.attribute(JavaVm.SystemProperty.VALUE, 
                        Xml.REQUIRED);
                
                // The value is wrapped in double quotes without escaping, so a value containing a
                // quote ends the quoted text early. With name=MapOutputExtension and value=gpb,
                // this yields -DMapOutputExtension="gpb" followed by a space.
                String format = Msg.format("-D{0}=\"{1}\" ", 
                    propName, propValue);
                result.append(format);
            }
        } 
        return result.toString();
    }
    
    /**
     * @param doc
     * @return This method removes options from the sbd.sbconf by adding them
     * in a <!-- --> tag. The idea is to remove unapplicable options.
     * options global/module-search
     * global/operator-resource-search
     * java-vm/jar
     * java-vm/dir
     * server/param name = tcp-port
     * runtime/param name = scheduler or application-file
     * runtime/application
     * and authentication, high-availability, security and security-tagging if there
     */
    public static Document stripFragment(Document doc) {
        // comment out global/module-search and global/operator-resource-search options
        NodeList nl = doc.getDocumentElement().getElementsByTagName(Global.TAG);
        // The outer global elements themselves are not commented out, so a forward walk over them
        // is stable.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                NodeList moduleDirs = el.getElementsByTagName(Global.MODULE_SEARCH);
                // getElementsByTagName returns a live list. Walking it from the end keeps the
                // unvisited indices valid even if commenting out takes the element out of the
                // tree.
                for (int j = moduleDirs.getLength() - 1; j >= 0; j--) {
                    Node n = moduleDirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
                
                NodeList opDirs = el.getElementsByTagName(Global.OPERATOR_RESOURCE_SEARCH);
                for (int j = opDirs.getLength() - 1; j >= 0; j--) {
                    Node n = opDirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
            }
        }

        // comment out java-vm jar and dir options, only where they have been set
        nl = doc.getDocumentElement().getElementsByTagName(TAG_JAVA_VM);
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;

                NodeList plugins = el.getElementsByTagName(JavaVm.JAR);
                for (int j = plugins.getLength() - 1; j >= 0; j--) {
                    Node n = plugins.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }

                NodeList dirs = el.getElementsByTagName(JavaVm.DIR);
                for (int j = dirs.getLength() - 1; j >= 0; j--) {
                    Node n = dirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
            }
        }

        // Always runs the shared option stripping too, with no logger, so nothing is logged from
        // this path.
        return stripFragmentOptions(doc, null);
    }

    /**
     * remove tcp port and/or runtime application override, scheduler options
     * @param doc to edit
     * @param logger if supplied receives any lines being edited
     * @return edited document
     */
    public static Document stripFragmentOptions(Document doc, Logger logger) {
        // comment out the server tcp port option, only where it is the single server param
        NodeList nl = doc.getDocumentElement().getElementsByTagName(Server.TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                NodeList params = el.getElementsByTagName(Server.PARAM_TAG);
                // tcp-port is commented out only when it is the one param under server, and this
                // count includes nested param descendants. A server with any other param keeps its
                // tcp-port.
                if (params.getLength() == 1) {
                    for (int j = params.getLength() - 1; j >= 0; j--) {
                        if (params.item(j) instanceof Element) {
                            Element e = (Element) params.item(j);
                            if (e.hasAttribute(Server.Params.NAME) &&
                                    Server.Params.ParamNames.TCP_PORT.equals(e.getAttribute(Server.Params.NAME))) {
                                Xml.commentedOutbyStudio(e);
                                if (logger != null) {
                                    logger.info(STRIP_OPTION + '<' + Server.Params.ParamNames.TCP_PORT + '>');
                                }
                            }
                        }
                    }
                }
            }
        }

        // comment out the runtime scheduler and application-file params
        // and the runtime application elements
        nl = doc.getDocumentElement().getElementsByTagName("runtime");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                // application-file option is a param of the runtime element ...
                NodeList params = el.getElementsByTagName(Server.PARAM_TAG);
                for (int j = params.getLength() - 1; j >= 0; j--) {
                    if (params.item(j) instanceof Element) {
                        Element e = (Element) params.item(j);

                        if (e.hasAttribute(Server.Params.NAME) &&
                                ("scheduler".equals(e.getAttribute(Server.Params.NAME)) ||
                                "application-file".equals(e.getAttribute(Server.Params.NAME)))) {
                            // Both scheduler and application-file are logged under the
                            // application-file name.
                            Xml.commentedOutbyStudio(e);
                            if (logger != null) {
                                logger.info(STRIP_OPTION + '<'
                                        + "application-file" + '>');
                            }
                        }
                    }
                }
                // application is a nested element under the runtime element
                NodeList appElements = el.getElementsByTagName("application");
                for (int j = appElements.getLength() - 1; j >= 0; j--) {
                    if (appElements.item(j) instanceof Element) {
                        Element e = (Element) appElements.item(j);
                        Xml.commentedOutbyStudio(e);
                        if (logger != null) {
                            logger.info(STRIP_OPTION + '<'
                                    + "application" + '>');
                        }
                    }
                }
            }
        }
        // comment out authentication, high-availability, security and security-tagging options
        String[] sectionsToStrip = {
                Authentication.TAG, HA.TAG, Security.TAG, SecurityTagging.TAG
        };

        for (int i = 0; i < sectionsToStrip.length; i++) {
            String secName = sectionsToStrip[i];
            nl = doc.getDocumentElement().getElementsByTagName(secName);
            // Whole sections are commented out, children included, and each removal is logged once
            // per element.
            for (int j = nl.getLength() - 1; j >= 0; j--) {
                Node node = nl.item(j);
                if (node instanceof Element) {
                    Element el = (Element) node;
                    Xml.commentedOutbyStudio(el);
                    if (logger != null) {
                        logger.info(STRIP_OPTIONS + "<" + secName + ">");
                    }
                }
            }
        }

        return doc;
    }

    /**
     * Hashes the paramTag children of parentElt in name order, so reordering them in the file
     * leaves the hash unchanged. For example, b=2 followed by a=1 feeds
     * "a","1",false,"b","2",false. Any paramTag is keyed by its "name" and "value" attributes.
     */
    private void calculateParamsHash(Md5Helper md5, Element parentElt, String paramTag) {
        SortedMap<String, Element> params = new TreeMap<>();
        for (Element opParamElt: Xml.elementsIter(parentElt, paramTag)) {
            String name = opParamElt.getAttribute(OperatorParameters.OperatorParameter.NAME);
            if (name != null) {
                // With duplicate names, the later element replaces the earlier one, so only the
                // last value for a name is hashed.
                params.put(name, opParamElt);
            }
        }
        
        // Deterministic order-as defined by SortedMap
        
        for (Map.Entry<String, Element> entry: params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue().getAttribute(OperatorParameters.OperatorParameter.VALUE); 
            if (value != null) {
                md5.update(name);
                md5.update(value);
                // The enciphered flag is part of the digest, so the same value stored plain and
                // stored enciphered hash differently.
                md5.update("true".equalsIgnoreCase(entry.getValue().getAttribute("enciphered")));
            }
        }
    }

    /**
     * Calculate the hash code for a Element and its children, for a semantic comparison of the structure.
     */
    private void calculateHashCode(Md5Helper md5, Element elt) {
        String tagName = elt.getTagName();
        md5.update(tagName);
        SortedMap<String, String> attributes = new TreeMap<>();
        calculateParamsHash(md5, elt, Server.PARAM_TAG);
        NamedNodeMap attrs = elt.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            org.w3c.dom.Attr attr = (org.w3c.dom.Attr) attrs.item(i);
            if (attr.getValue() != null) {
                attributes.put(attr.getName(), attr.getValue());
            }
        }
        for (Map.Entry<String, String> entry: attributes.entrySet()) {
            String name = entry.getKey();
            // The exclusion matches attribute names at every depth. A param whose name attribute
            // is one of these strings is still hashed by calculateParamsHash above.
            if (!SEMANTIC_HASH_ATTRIB_EXCLUSIONS.contains(name)) {
                md5.update(name);
                md5.update(entry.getValue()); 
            }
        }
        
        for (Element child: Xml.elementsIter(elt)) {
            // Already covered by calculateParamsHash call above
            if (!child.getTagName().equals(Server.PARAM_TAG)) {
                calculateHashCode(md5, child);
            }
        }
    }
    
}
