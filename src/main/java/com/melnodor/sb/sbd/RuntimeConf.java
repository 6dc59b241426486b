/*
 * Reads the runtime section of a configuration and turns it into container descriptors.
 * getRuntimeContainers takes the optional application-file param as container "default", then each
 * <application> child. It checks names for duplicates and requires each entry to give exactly one
 * of module or file. Each descriptor is built through newDescriptor, which subclasses override,
 * and resolveFile places relative file names next to the configuration file.
 * getTranslatedDeployText rewrites a copy of the configuration so that every application names its
 * module by bare file name.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.ResolvedModuleContainerDescriptor;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A configuration that says which applications run, in its &lt;runtime&gt; section:
 * <pre>
 * &lt;runtime&gt;
 *   &lt;param name="application-file" value="app.sbapp"/&gt;   (the "default" container)
 *   &lt;application container="c1" module="other.sbapp" enqueue="ENABLED" dequeue="ENABLED" suspend="false"/&gt;
 * &lt;/runtime&gt;
 * </pre>
 * An application's module is a module name found through the module resolver, or a file
 * (an absolute path or one relative to the configuration file) given as file="...".
 */
public class RuntimeConf extends ConfFile {
    public static final String RUNTIME = "runtime";
    public static final String APPLICATION = "application";
    public static final String APPLICATION_FILE = "application-file";
    public static final String DEFAULT_CONTAINER = "default";

    /**
     * The attribute names of an <application> element.
     */
    public interface ApplicationAttr {
        String CONTAINER = "container";
        String MODULE = "module";
        String FILE = "file";
        String ENQUEUE = "enqueue";
        String DEQUEUE = "dequeue";
        String SUSPEND = "suspend";
    }

    public RuntimeConf() {
    }

    public RuntimeConf(File confFilePath) throws StreamBaseException {
        super(confFilePath);
    }

    public RuntimeConf(File confFilePath, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException {
        super(confFilePath, validation);
    }

    public RuntimeConf(String text, URL sourceSystemId) throws StreamBaseException {
        super(text, sourceSystemId);
    }

    public RuntimeConf(String text, URL sourceSystemId, boolean decipher) throws StreamBaseException {
        super(text, sourceSystemId, decipher);
    }

    public RuntimeConf(String text, CompilerProperties.Sbd.ConfFileValidation validation, URL sourceSystemId)
        throws StreamBaseException {
        super(text, validation, sourceSystemId);
    }

    public RuntimeConf(InputSource source) throws StreamBaseException {
        super(source);
    }

    public RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException {
        super(source, validation);
    }

    public RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation,
            Map<String, String> envVars) throws StreamBaseException {
        super(source, validation, envVars);
    }

    /**
     * The containers this configuration asks for, in document order.
     *
     * @param includeApplicationFile also give the runtime's application-file parameter as the
     *        container "default" (as a server does when it starts)
     * @param resolver finds the modules given by name
     */
    public List<ContainerDescriptor> getRuntimeContainers(boolean includeApplicationFile, ModuleResolver resolver)
        throws StreamBaseException {
        List<ContainerDescriptor> ret = new ArrayList<ContainerDescriptor>();
        // Container names already used, so a second use of any name fails with the location of the
        // element.
        Set<String> names = new HashSet<String>();
        // only this file's own runtime section: a deployment does not inherit the server's applications
        ConfTag runtime = new ConfTag(getTag()).getModuleTag(Xml.NOT_REQUIRED, RUNTIME);
        // A configuration without a runtime section asks for no containers and gets an empty list.
        if (runtime == null) {
            return ret;
        }
        if (includeApplicationFile) {
            String appFile = runtime.getParameter(Xml.NOT_REQUIRED, APPLICATION_FILE);
            if (!Util.isEmpty(appFile)) {
                // Reserving "default" here means that, when application-file is set, an
                // <application> without a container attribute (which also means "default") fails
                // as a duplicate.
                names.add(DEFAULT_CONTAINER);
                // The application-file entry has no module, so newDescriptor treats it as a file
                // and locates it at the runtime element.
                ret.add(newDescriptor(DEFAULT_CONTAINER, null, appFile, runtime.getElement(), resolver));
            }
        }
        for (Element app : Xml.elementsIter(runtime.getElement(), APPLICATION)) {
            String container = Xml.attribute(app, ApplicationAttr.CONTAINER, Xml.NOT_REQUIRED);
            // An absent or empty container attribute means the default container.
            if (Util.isEmpty(container)) {
                container = DEFAULT_CONTAINER;
            }
            if (!names.add(container)) {
                throw new StreamBaseException(XmlLocation.forNode(app),
                    Msg.format("Container {0} is given more than once", container));
            }
            String module = Xml.attribute(app, ApplicationAttr.MODULE, Xml.NOT_REQUIRED);
            String file = Xml.attribute(app, ApplicationAttr.FILE, Xml.NOT_REQUIRED);
            // Equal emptiness means both attributes are missing or both are given, and exactly one
            // must be present. For example, module="a" together with file="b.sbapp" fails just as
            // giving neither does.
            if (Util.isEmpty(module) == Util.isEmpty(file)) {
                throw new StreamBaseException(XmlLocation.forNode(app),
                    Msg.format("<{0}> for container {1} needs either a module or a file attribute", APPLICATION, container));
            }
            ContainerDescriptor cd = newDescriptor(container, module, file, app, resolver);
            String enq = Xml.attribute(app, ApplicationAttr.ENQUEUE, Xml.NOT_REQUIRED);
            if (!Util.isEmpty(enq)) {
                // The value is upper-cased first, so "enabled" and "ENABLED" mean the same;
                // whether a value is known is left to StreamStatus.getStatus.
                cd.setEnqueueStatus(Container.StreamStatus.getStatus(enq.toUpperCase()));
            }
            String deq = Xml.attribute(app, ApplicationAttr.DEQUEUE, Xml.NOT_REQUIRED);
            if (!Util.isEmpty(deq)) {
                cd.setDequeueStatus(Container.StreamStatus.getStatus(deq.toUpperCase()));
            }
            // DOM's getAttribute gives an empty string for a missing attribute, so only "true", in
            // any case, suspends the container; anything else leaves the descriptor's default.
            if ("true".equalsIgnoreCase(app.getAttribute(ApplicationAttr.SUSPEND))) {
                cd.setSuspendOnStartup(true);
            }
            ret.add(cd);
        }
        return ret;
    }

    /**
     * The descriptor of one application. A DeployConf read from an archive overrides this to
     * take the compiled container from the archive.
     */
    protected ContainerDescriptor newDescriptor(String container, String module, String file, Element where,
            ModuleResolver resolver) throws StreamBaseException {
        if (!Util.isEmpty(module)) {
            // A module name takes precedence and is found through the resolver, with the element's
            // location kept for errors.
            return new ResolvedModuleContainerDescriptor(container, module, resolver, XmlLocation.forNode(where));
        }
        // a file is the container's application whatever its name: text, or a compiled archive
        return new FileContainerDescriptor(container, resolveFile(file).getAbsoluteFile(), XmlLocation.forNode(where));
    }

    /** A file named in the configuration: absolute, or relative to the configuration file. */
    protected File resolveFile(String file) {
        File f = new File(file);
        // Only a relative name with a source URL of the file protocol is moved. Otherwise the name
        // is returned as given, and newDescriptor then makes it absolute.
        if (!f.isAbsolute() && getSourceSystemId() != null && "file".equals(getSourceSystemId().getProtocol())) {
            File dir;
            try {
                // toURI decodes escapes such as %20, so the directory matches the path on the file
                // system.
                dir = new File(getSourceSystemId().toURI()).getParentFile();
            } catch (URISyntaxException e) {
                // When the URL is not a valid URI, or File rejects the URI, the raw URL path is
                // used instead, without decoding.
                dir = new File(getSourceSystemId().getPath()).getParentFile();
            } catch (IllegalArgumentException e) {
                dir = new File(getSourceSystemId().getPath()).getParentFile();
            }
            // A source path with no parent directory leaves the name as given. Otherwise, for a
            // configuration at /opt/conf/sb.conf, file "apps/a.sbapp" becomes
            // /opt/conf/apps/a.sbapp.
            if (dir != null) {
                f = new File(dir, file);
            }
        }
        return f;
    }

    /**
     * @return the configuration text as it is stored in an archive: every application names its
     *         module by file name alone (the archive keeps the modules by file name)
     */
    public String getTranslatedDeployText() throws StreamBaseException {
        // Working on a deep copy leaves this configuration's own tree unchanged.
        Element copy = (Element) getTag().cloneNode(true);
        // Every runtime child is rewritten, not only the first.
        for (Element runtime : Xml.elementsIter(copy, RUNTIME)) {
            for (Element app : Xml.elementsIter(runtime, APPLICATION)) {
                if (app.hasAttribute(ApplicationAttr.FILE)) {
                    // Only the last path element is kept, so file="../apps/x.sbapp" becomes
                    // module="x.sbapp". This replaces any module attribute already there, and the
                    // file attribute is removed.
                    app.setAttribute(ApplicationAttr.MODULE, new File(app.getAttribute(ApplicationAttr.FILE)).getName());
                    app.removeAttribute(ApplicationAttr.FILE);
                }
            }
        }
        return Xml.serialize(copy, true);
    }
}
