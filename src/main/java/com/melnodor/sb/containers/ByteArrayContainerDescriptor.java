/*
 * Supplies a container application from bytes held in memory, either as text encoded with
 * I18nProperties.CHARSET or as a jar archive. The text constructor records that the bytes are not
 * a jar. The byte-array constructor leaves that open until isJar probes the bytes for a jar
 * manifest and caches the answer. The bytes are then either written to a file for jar loading or
 * decoded back to text as a runnable module.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.I18nProperties;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container descriptor whose application is held as a byte array, either as module text or as a
 * jar archive. Whether it is a jar is determined lazily.
 */
public class ByteArrayContainerDescriptor extends BaseContainerDescriptor {

  private final byte[] appBytes;

  /*
   * Lazily evaluated; null until it has been determined whether the bytes are a jar.
   */
  private Boolean isJar = null;


  public ByteArrayContainerDescriptor(String containerName, String appText, String appName)
      throws ContainerException {
    super(containerName, appName, Location.NOWHERE);

    this.appBytes = appText.getBytes(I18nProperties.CHARSET);
    // Text input is known not to be a jar, so the jar probe is skipped.
    this.isJar = false;
  }

  public ByteArrayContainerDescriptor(String containerName, byte[] appBytes, String appName)
      throws ContainerException {
    super(containerName, appName, Location.NOWHERE);

    // isJar stays null here, so the first isJar call decides.
    this.appBytes = appBytes;
  }


  @Override
  protected boolean isJar() throws ContainerException {
    if (isJar == null) {
      JarInputStream jarIn = null;
      try {
        jarIn = new JarInputStream(new ByteArrayInputStream(appBytes));

        Manifest mani = jarIn.getManifest();

        // Only a readable manifest counts as a jar; an archive without one gives false without an
        // exception.
        isJar = (mani != null);
      } catch (IOException e) {
        // Bytes that cannot be read as a jar count as a non-jar, and that answer is cached too.
        _LOGGER.debug("Container {}, app does not appear to be a jar: {}", getContainerName(), e);

        isJar = false;
      } finally {
        Util.close(jarIn);
      }
    }

    return isJar;
  }

  @Override
  protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
    // The container manager supplies the target file name from the container name.
    final File appJar = cm.createSBARFileName(getContainerName());

    try {
      Util.writeFile(appBytes, appJar);

      return appJar;
    } catch (IOException e) {
      ContainerException ce = new ContainerException(MessageFormat.format(
          "Container {0}, Unable to create jarfile {1}", getContainerName(), appJar), e);
      ce.setLocation(getLocation());
      throw ce;
    }
  }

  @Override
  public RunnableText getUnparsedModule() throws StreamBaseException {
    // Decodes with the same charset the text constructor used, so text given to that constructor
    // comes back unchanged.
    String appString = new String(appBytes, I18nProperties.CHARSET);

    // Falls back to the container name when no app name was given.
    return new RunnableText(appString, (getAppName() != null ? getAppName() : getContainerName()));
  }

  private static final Logger _LOGGER = LoggerFactory.getLogger(ByteArrayContainerDescriptor.class);
}
