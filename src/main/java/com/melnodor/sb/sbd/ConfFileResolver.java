/*
 * Resolves operator resource names to files by probing an ordered list of search directories, and
 * passes a separate list of module search directories to its superclass. Both lists come from
 * buildDirectoryList, which merges caller-supplied directories, fixed defaults and matching
 * children of the configuration's "global" module tag, dropping duplicates while keeping
 * first-seen order. The constructor keeps only operator resource directories that exist and are
 * directories, and logs the rest. Each successful lookup records the requested name in a set that
 * resolvedResources exposes, so callers can see which resources were actually used.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that implements ModuleAndOperatorResourceResolver by searching a set of
 * directories parsed from a StreamBase configuration XML file.
 */
public class ConfFileResolver extends FileModuleLocator implements ModuleAndOperatorResourceResolver {
    private static final Logger _LOGGER = LoggerFactory.getLogger(ConfFileResolver.class);

    // Resources actually referenced/resolved by this resolver
    private final Set<String> operatorResourcesResolved = new HashSet<String>();

    // Operator resource search dirs, only includes dirs that exist and are directories
    private final List<File> operatorResourceSearchDirectories = new ArrayList<File>();

    /**
     * Passes null for both caller lists, so only the fixed defaults and the configuration file
     * supply directories.
     */
    public ConfFileResolver(ConfFile confFile) throws StreamBaseException {
        this(confFile, null, null);
    }

    public ConfFileResolver(ConfFile confFile, List<String> moduleDirectories, List<String> resourceDirectories) throws StreamBaseException {
        // Module search gets no fixed defaults: only caller directories and "module-search"
        // entries from the configuration.
        super(buildDirectoryList(confFile, "module-search", moduleDirectories));
        // The resulting order is caller directories, then ".", the shared temp dir, a directory
        // from CGUtil.createTempDirectory (called on every construction), then
        // "operator-resource-search" entries. Because getResourceFile returns the first match,
        // earlier entries shadow later ones.
        for (File f : buildDirectoryList(confFile, "operator-resource-search", resourceDirectories, ".", Util.TEMP_DIR, CGUtil.createTempDirectory().getPath())) {
            // Filtering happens once, here, so a directory created after construction is never
            // searched.
            if (!f.exists()) {
                _LOGGER.warn("Nonexistent operator resource search directory {}", f.getAbsolutePath());
            } else if (!f.isDirectory()) {
                _LOGGER.warn("Operator resource search directory {} is not a directory", f.getAbsolutePath());
            } else {
                operatorResourceSearchDirectories.add(f);
                _LOGGER.trace("adding operator resource search directory: {}", f.getAbsolutePath());
            }
        }
    }

    /**
     * Duplicates are detected by File equality, which compares path strings, so "." and its
     * absolute form are kept as two separate entries.
     */
    private static File[] buildDirectoryList(ConfFile confFile, String tag, List<String> extraDirectories, String... extra) throws StreamBaseException {
        // This is a LinkedHashSet so iteration order will match insertion order.
        Set<File> files = new LinkedHashSet<File>();
        if (extraDirectories != null) {
            extraDirectories.forEach(dir -> files.add(new File(dir)));
        }
        for (String d : extra) {
            files.add(new File(d));
        }
        // With a null confFile, only the caller list and the varargs defaults are returned.
        if (confFile != null) {
            ConfTag global = confFile.getModuleTag(Xml.NOT_REQUIRED, "global");
            if (global != null) {
                // Only direct children of the global element are scanned; deeper nesting is
                // ignored.
                NodeList list = global.getClonedElement().getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    // Text and comment nodes have names such as "#text", so they never match the
                    // tag and never reach the Element cast.
                    if (tag.equals(node.getNodeName())) {
                        String directory = Xml.attribute((Element) node, "directory", Xml.NON_EMPTY);
                        files.add(new File(directory));
                    }
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    @Override
    public String toString() {
        return MessageFormat.format("ConfFileResolver: {0}", getSearchDirectories());
    }

    @Override
    public InputStream getResourceContents(String name) throws StreamBaseException {
        File file = getResourceFile(name);
        if (file == null) {
            throw new StreamBaseException(MessageFormat.format("Unable to locate operator resource file {0}", file));
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new StreamBaseException(MessageFormat.format("Unable to load operator resource file {0}", file), e);
        }
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        // Each name is resolved relative to each directory in list order, and the first existing
        // file wins.
        for (File dir : operatorResourceSearchDirectories) {
            File file = new File(dir, name);
            if (file.exists()) {
                operatorResourcesResolved.add(name);
                return file;
            }
        }
        // With directories "." and "/tmp", the exception reports ".:/tmp"; with an empty list it
        // reports "<no path>" instead of an empty string.
        String path = Util.join(":", operatorResourceSearchDirectories);
        if (operatorResourceSearchDirectories.size() == 0) {
            path = "<no path>";
        }
        throw new ResourceNotFoundException(name, path);
    }

    @Override
    public Set<String> resolvedResources() {
        // Returns the live set rather than a copy, so callers also see names resolved later.
        return operatorResourcesResolved;
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return operatorResourceSearchDirectories;
    }

    @Override
    public boolean isEmpty() {
        // Reflects only the operator resource directories; module directories are not considered.
        return operatorResourceSearchDirectories.isEmpty();
    }
}
