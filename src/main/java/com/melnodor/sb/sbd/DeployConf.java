/*
 * Reads a deployment file, either as text or from a stream in an archive, as a RuntimeConf whose
 * sections take precedence over those of a fallback configuration. getModuleTag answers from the
 * deployment's own sections first and asks the fallback only when a whole section is absent. When
 * an archive is given, newDescriptor turns every application into a container taken from that
 * archive by container name, ignoring its module and file attributes.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * A deployment file (.sbdeploy): a {@link RuntimeConf} naming the containers to run, with the
 * server configuration as fallback for every section it does not hold itself. Read from an
 * archive, its containers are the compiled ones of the archive.
 */
public class DeployConf extends RuntimeConf {
    private final RuntimeConf fallbackConf;
    private final SBARGenerator.SBAR sbar;

    /**
     * @param deployText the text of the deployment file
     * @param fallbackConf the configuration used for what the deployment file does not say; may
     *        be null
     */
    public DeployConf(String deployText, RuntimeConf fallbackConf) throws StreamBaseException {
        super(deployText, (java.net.URL) null);
        this.fallbackConf = fallbackConf;
        this.sbar = null;
    }

    /**
     * @param in the deployment file stored in the archive
     * @param sbar the archive holding the compiled containers
     */
    public DeployConf(InputStream in, SBARGenerator.SBAR sbar, RuntimeConf fallbackConf) throws StreamBaseException {
        super(read(in), (java.net.URL) null);
        this.fallbackConf = fallbackConf;
        this.sbar = sbar;
    }

    private static String read(InputStream in) throws StreamBaseException {
        try {
            // The whole stream is read and decoded as UTF-8. It is not closed here, so the caller
            // keeps ownership of it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read deployment file: {0}", e.getMessage()), e);
        }
    }

    /**
     * @return the configuration the deployment falls back to, null if none
     */
    public RuntimeConf getFallbackConf() {
        return fallbackConf;
    }

    /** Looks in the deployment file first, then in the fallback configuration. */
    @Override
    public ConfTag getModuleTag(int flags, String... path) throws StreamBaseException {
        // Without a fallback, the caller's flags apply directly to this file.
        if (fallbackConf == null) {
            return super.getModuleTag(flags, path);
        }
        // The own lookup never throws for a missing section, so the fallback is still asked; only
        // the fallback lookup uses the caller's flags. The choice is made per section: if the
        // deployment has any element at the path, even one lacking params, the fallback's copy of
        // that section is never consulted.
        ConfTag own = super.getModuleTag(com.melnodor.sb.util.Xml.NOT_REQUIRED, path);
        return own != null ? own : fallbackConf.getModuleTag(flags, path);
    }

    @Override
    protected ContainerDescriptor newDescriptor(String container, String module, String file, Element where,
            ModuleResolver resolver) throws StreamBaseException {
        if (sbar == null) {
            return super.newDescriptor(container, module, file, where, resolver);
        }
        // The container is looked up in the archive by its name alone. The module, the file and
        // the XML position are unused, and the location is Location.NOWHERE.
        return new SBARContainerDescriptor(container, sbar, Location.NOWHERE,
            Msg.format("<container {0} of a deployment archive>", container));
    }
}
