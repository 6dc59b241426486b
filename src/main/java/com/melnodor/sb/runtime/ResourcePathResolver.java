package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Searches the resource path for a module or sub module.
 * Reports which resources are resolved by this class through this
 * implementation of the modulesFound() method.
 * <p>
 * The resource path is the java class path, just as is used to
 * find resources by the class loader.
 * 
 * A module file requested from the class path that is not on the local file system
 * is copied to a folder on the file system so it can be used by non-java code.
 * 
 */
public class ResourcePathResolver implements ModuleAndOperatorResourceResolver {

    /**
     * Create a resolver with the default temporary directory
     */
    public ResourcePathResolver() {
        // Local file lookup is on. Copies go to the engine data area property when it is set,
        // otherwise to java.io.tmpdir.
        m_useLocalResolution = true;
        String tempDir = System.getProperty("com.tibco.ep.dtm.engine.data.area");
        if (tempDir != null) {
            m_copiedModulesFolder = Paths.get(tempDir);
        } else {
            m_copiedModulesFolder = Paths.get(System.getProperty("java.io.tmpdir")); 
        }
    }

    /**
     * Create a resolver that copies resources to the build folder.
     * @param useLocalResourceResolution whether to look for resources on the local file system first
     */
    ResourcePathResolver(boolean useLocalResourceResolution) {
        m_useLocalResolution = useLocalResourceResolution;
        // Unlike the public constructor, this one reads the build directory property, and local
        // lookup can be switched off.
        String tempDir = System.getProperty(_TEMP_FOLDER_PROPERTY);
        if (tempDir != null) {
            m_copiedModulesFolder = Paths.get(tempDir);
        } else {
            m_copiedModulesFolder = Paths.get(System.getProperty("java.io.tmpdir")); 
        }
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        InputStream input = null;
        BufferedReader reader = null;
        String absolutePath = null;
        try {
            File file = checkForFileLocally(name);
            if (file != null) {
                // prefer using local file
                input = new FileInputStream(file);
                absolutePath = file.getAbsolutePath();
            } else {
                // find it somewhere in the class path
                input = getResourceInputStream(name);
                // getResourceInputStream throws instead of returning null, so this only documents
                // that rule.
                assert input != null : name;  // not localized because should not throw exception in this condition
                absolutePath = name;
            }
            try {
                reader = new BufferedReader(new InputStreamReader(input, m_characterSet));
            } catch (UnsupportedEncodingException e) {
                throw new StreamBaseException("Unsupported character set encoding: " + e.getLocalizedMessage());
            }
            StringBuilder source = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                source.append(line);
                source.append("\n"); // readLine strips newlines
            }
            addFoundResource(name);
            return new RunnableText(source.toString(), absolutePath);
        } catch (IOException e) {
            throw new StreamBaseException("Error reading module", e);
        } finally { 
            Util.close(input);
            Util.close(reader);
        }
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        // prefer using local file to copying
        File file = checkForFileLocally(name);
        if (file != null) {
            addFoundResource(name);
            return file;
        } else {
            // find it somewhere in the class path and copy to a local file
            InputStream input = getResourceInputStream(name);
            assert input != null : name; // not localized because should not throw exception in this condition

            // make sure we have a place to write the module
            Path path;
            // The leading slash is stripped because resolving an absolute path would ignore the
            // folder. For example, "/a/b.sbar" becomes <folder>/a/b.sbar. Other names are used as
            // given, dots included.
            if (name.startsWith("/")) {
                path = m_copiedModulesFolder.resolve(name.substring(1));
            } else {
                path = m_copiedModulesFolder.resolve(name);
            }
            Path parentDir = path.getParent();
            // exists() is checked first, because mkdirs() also returns false when the directory is
            // already present.
            if (!parentDir.toFile().exists() && !parentDir.toFile().mkdirs()) {
                    throw new StreamBaseException(
                        MessageFormat.format("Error writing resource \"{0}\" to local file {1}: could not create directory {2}",
                                name, path, parentDir));
            }
            try {
                // copy resource to file
                Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new StreamBaseException(
                        MessageFormat.format("Error writing resource \"{0}\" to local file {1}: {2}",
                                name, path, e.getLocalizedMessage()), e);
            } finally {
                Util.close(input);
            }
            addFoundResource(name);
            file = path.toFile();
            assert file.exists() : file;
            assert file.isFile() : file;
            return file;
        }
    }

    @Override
    public Set<String> modulesFound() {
        // Returns a copy, so callers cannot change the internal set.
        return new HashSet<String>(m_resourcesFound);
    }

    @Override
    public List<File> getModuleSearchPath() {
        ArrayList<File> files = new ArrayList<File>();
        String[] entries = getModuleSearchPathEntries();
        for (String e : entries) {
            File file = new File(e);
            files.add(file);
        }
        return files;
    }

    @Override
    public boolean isEmpty() {
        // Always false, because the class path is expected to have at least one entry.
        assert getModuleSearchPathEntries().length != 0 : this;
        return false;
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        // The caller owns the returned stream and must close it.
        InputStream input = getResourceInputStream(name);
        addFoundResource(name);
        return input;
    }
    
    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        File file = null;
        try {
            file = findModuleFile(name);
            return file;
        }
        catch (StreamBaseException e) {
            // Only the message of the StreamBaseException is kept; the cause is dropped.
            throw new ResourceNotFoundException(e.getLocalizedMessage());
        }
    }

    @Override
    public Set<String> resolvedResources() {
        return new HashSet<String>(m_resourcesFound);
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return getModuleSearchPath();
    }

    @Override
    public String toString() {
        return "ResourcePathResolver [ m_resourcesFound=" + m_resourcesFound + " m_characterSet="
            + m_characterSet + " m_copiedModulesFolder=" + m_copiedModulesFolder + " module search path="
            + getClassPath() + "]";
    }

    /**
     * Determines the character set used for reading a resource, when creating a ResourcePathResolver.
     * Defaults to the standard UTF-8.
     * @param characterSet - the Java String name of the character set  
     */
    void setCharacterSet(String characterSet) {
        assert characterSet != null : this;
        m_characterSet = characterSet;
    }

    //--------------------
    //Helper methods
    //--------------------

    /**
     * Returns the InputStream for the resource given by the name. This method always returns an InputStream from the classloaders.
     * @throws ModuleNotFoundException if no class loader finds the resource
     */
    private InputStream getResourceInputStream(String name) throws ModuleNotFoundException {
        // For each candidate name in order, this class's loader is tried first and then the
        // thread's context loader. The first stream found wins.
        assert name != null : this; 
        String[] resourceNames = convertToResourceNames(name);
        for (String resourceName : resourceNames) {
            InputStream input = this.getClass().getClassLoader().getResourceAsStream(resourceName);
            if (input != null) {
                //success!
                return input;
            }
            input = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
            if (input != null) {
                _LOGGER.debug(MessageFormat.format("Found resource \"{0}\" as \"{1}\" in classpath", name, resourceName));
                return input;
            }
        }
        //failed to find the resource. List all the names we tried.
        StringBuilder sb = new StringBuilder();
        for (String resourceName : resourceNames) {
            sb.append('"'); sb.append(resourceName); sb.append("\", "); 
        }
        // convertToResourceNames always returns at least one name, so there is a trailing
        // separator to strip.
        sb.setLength(sb.length()-2); // strip trailing comma-space
        _LOGGER.debug(MessageFormat.format("Resource \"{0}\" not found as {1} in classpath", name, sb.toString()));
        throw new ModuleNotFoundException(name, "class path");
    }

    /**
     * Returns a file object for the resource referenced by the name if the class loader finds it
     * as a file on the local file system, null otherwise or if local resolution is disabled
     */
    private File checkForFileLocally(String name) throws ModuleNotFoundException {
        assert name != null : this;
        // Only this class's loader is consulted, not the context loader.
        if (!m_useLocalResolution) {
            return null;
        }
        String[] resourceNames = convertToResourceNames(name);
        StringBuilder sb = new StringBuilder();

        for (String resourceName : resourceNames) {
            sb.append('"'); sb.append(resourceName); sb.append("\", ");
            URL url = this.getClass().getClassLoader().getResource(resourceName);
            //success!
            if (url != null) {
                // if it's in the local file system just return it
                Path path;
                // first reduce it to a Path
                try {
                    // Class path URLs that cannot be turned into a file system path, such as
                    // entries inside jars, are skipped so that the next candidate name is tried.
                    path = Paths.get(url.toURI());
                }
                catch (URISyntaxException | FileSystemNotFoundException | IllegalArgumentException |
                        SecurityException e) {
                    _LOGGER.debug("Invalid URI for " + resourceName + ": " + e);
                    continue;
                }
                // Directories do not count as a local match.
                if (path.toFile().exists() && path.toFile().isFile()) {
                    _LOGGER.debug("Found resource locally " + resourceName);
                    return path.toFile();
                }
            }
        }

        //failed to find the resource. List all the names we tried.
        sb.setLength(sb.length()-2); // strip trailing comma-space
        _LOGGER.debug(MessageFormat.format("Resource \"{0}\" not found as {1} on local file system", name, sb.toString()));
        return null;
    }

    /*
     * Utility method to convert a moduleReference
     * to a path name you can use as the getResourceXXX method's input argument.
     * <p>
     * Dots in the name are converted to forward slashes, except if the name starts
     * with a forward slash, in which case it just strips the slash to obtain the resource path.
     * <p>
     * Also, the caller may have included a file suffix or not.
     * If no known suffix is present, the list holds the name itself followed by
     * the name with each of the standard application suffixes.
     * So returns an array even if it has just one entry.
     * 
     * If a known suffix is used the list will have just one entry.
     */
    private static String[] convertToResourceNames(String moduleReference) {
        // Examples: "com.x.Mod" gives "com/x/Mod" followed by "com/x/Mod" plus each standard
        // suffix. "/lib/m.sbar" gives only "lib/m.sbar". The loop does not stop at a match, so the
        // last matching standard suffix wins.
        int len = moduleReference.length();
        String stem = null;
        String suffix = null;
        for (String s : App.STANDARD_APP_SUFFIXES) {
            if (moduleReference.endsWith(s)) {
                stem = moduleReference.substring(0, len - s.length());
                suffix = s;
            }
        }
        // the sbar suffix is handled separately from STANDARD_APP_SUFFIXES
        if (stem == null && moduleReference.endsWith(".sbar")) {
            stem = moduleReference.substring(0, len - ".sbar".length());
            suffix = ".sbar";
        }

        // if no app suffix is present assume the entire name is the stem and 
        // the caller still deserves the STANDARD_APP_SUFFIXES treatment
        if (suffix == null) {
            stem = moduleReference;
        }

        // remove initial slash if present, otherwise change dots to slashes
        String translatedReference;
        if (stem.startsWith("/"))
        {
            translatedReference = stem.substring(1);
        }
        else 
        {
            // The dot is escaped because replaceAll takes a regular expression.
            translatedReference = stem.replaceAll("\\.", "/");
        }
        
        if (suffix == null) {
            String[] resourceNames = new String[App.STANDARD_APP_SUFFIXES.length+1];
            resourceNames[0] = translatedReference;
            for (int i = 0; i < App.STANDARD_APP_SUFFIXES.length; ++i) {
                resourceNames[i+1] = translatedReference + App.STANDARD_APP_SUFFIXES[i];
            }
            return resourceNames;
        }
        return new String[] {translatedReference + suffix};
    }

    /**
     * Centralized method to ensure that whenever we find a resource we list it
     * in the set of resources found.
     * @param name - name reported for the resource
     */
    private void addFoundResource(String name)
    {
        _LOGGER.debug("Found resource " + name);
        m_resourcesFound.add(name);
    }

    /**
     * Returns the module search path split into entries.
     */
    private String[] getModuleSearchPathEntries() {
        String classPath = getClassPath();
        String classPathSeparator = System.getProperty("path.separator"); 
        // split treats the separator as a regular expression.
        return classPath.split(classPathSeparator);
    }

    /**
     * Returns the java class path property, "java.class.path", which is the
     * module search path
     */
    private String getClassPath() {
        return System.getProperty("java.class.path");
    }

    //--------------------------------------------------
    //Data
    //--------------------------------------------------

    /**
     * Character set used for reading a resource. 
     */
    private String m_characterSet = StandardCharsets.UTF_8.toString();

    /**
     * Destination folder for jar or any other resources that are copied to disk. 
     */
    private Path m_copiedModulesFolder;

    /** 
     * Flag to indicate if we should try to resolve SB files from the local file system
     */
    private final boolean m_useLocalResolution;

    /** Tracks resources found. */
    private final Set<String> m_resourcesFound = new HashSet<String>();

    private static final Logger _LOGGER = LoggerFactory.getLogger(ResourcePathResolver.class);
    /**
     * Read only by the package-private constructor.
     */
    private static final String _TEMP_FOLDER_PROPERTY = "com.tibco.builddirectory";
}
