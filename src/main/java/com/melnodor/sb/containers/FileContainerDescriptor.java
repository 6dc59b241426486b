/*
 * Describes a container whose application is a single file, either application text or a compiled
 * archive. isJar opens the file as a jar once and caches whether it has a manifest.
 * BaseContainerDescriptor uses that answer to choose its path: for an archive, getJarInTmpDir
 * copies the file to a name the manager supplies; for text, getUnparsedModule wraps the file as
 * RunnableText.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarInputStream;

/**
 * A container whose application is a file: application text, or a compiled archive (a jar with
 * a manifest).
 */
public class FileContainerDescriptor extends BaseContainerDescriptor {
    private final File appPath;
    /**
     * Null until isJar first runs, after which it holds the cached answer for this descriptor's
     * lifetime.
     */
    private Boolean isJar;

    /**
     * @param containerName the container's name
     * @param appPath the application's file
     * @param loc where the container is declared, for errors
     */
    public FileContainerDescriptor(String containerName, File appPath, LocatedItem loc) throws ContainerException {
        // The file's own name serves as the application name; a null appPath throws
        // NullPointerException here.
        super(containerName, appPath.getName(), loc);
        this.appPath = appPath;
    }

    /**
     * @return the application's file
     */
    public File getAppPath() {
        return appPath;
    }

    @Override
    protected boolean isJar() throws ContainerException {
        if (isJar == null) {
            // Any IOException, such as a missing file or one that is not a zip archive, counts as
            // not an archive, so the file takes the text path.
            try (JarInputStream in = new JarInputStream(new FileInputStream(appPath))) {
                isJar = in.getManifest() != null;
            } catch (IOException e) {
                isJar = false;
            }
        }
        return isJar;
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        // Readability is checked first so the error names the container and the source file rather
        // than the failed copy.
        if (!appPath.canRead()) {
            throw new ContainerException(Msg.format("Container {0}: cannot read {1}", getContainerName(), appPath));
        }
        // a copy: the container's archive is deleted with the container
        File jar = cm.createSBARFileName(getContainerName());
        try {
            // REPLACE_EXISTING overwrites any file already at the manager's name for this
            // container.
            Files.copy(appPath.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Container {0}, Unable to create jarfile {1}", getContainerName(), jar), e);
        }
        return jar;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        return new RunnableText(appPath);
    }
}
