/*
 * Answers questions about a compiled application archive from its manifest. Main class and
 * deployment entries are looked up first in a dedicated manifest section, then in the main
 * attributes. A container-specific main class falls back to the application-wide one. The JVM
 * vendor is read from the main attributes only.
 */
package com.melnodor.sb.runtime;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What the manifest of a compiled application archive says about its compilation: the main class
 * of each container, the deployment file it carries, and the JVM vendor it was compiled with.
 */
public class CompilationInfo {
    /** the manifest section naming the main classes */
    static final String MAIN_CLASS_SECTION = "StreamBase-MainClass";
    /** the entry naming the main class of the application */
    static final String MAIN_CLASS = "StreamBase-MainClass";
    /** the prefix of the entries naming the main class of one container */
    static final String CONTAINER_MAIN_PREFIX = "StreamBase-ContainerMain-";
    /** the entry naming the deployment file of the archive */
    static final String DEPLOY = "StreamBase-Deploy";
    /** the main-section entry naming the JVM vendor */
    static final String JVM_VENDOR = "StreamBase-JVM-Vendor";

    private final Manifest manifest;
    private final String location;

    /**
     * @param manifest the archive's manifest (null for an archive without one)
     * @param location where the archive is, for messages (may be null)
     */
    public CompilationInfo(Manifest manifest, String location) {
        // Substituting an empty manifest lets every lookup simply return null instead of needing
        // null checks.
        this.manifest = manifest == null ? new Manifest() : manifest;
        this.location = location;
    }

    private String mainClassEntry(String key) {
        // getAttributes returns null when the section is absent, which sends the lookup straight
        // to the main attributes.
        Attributes a = manifest.getAttributes(MAIN_CLASS_SECTION);
        String v = a == null ? null : a.getValue(key);
        if (v == null) {
            v = manifest.getMainAttributes().getValue(key);
        }
        return v;
    }

    /**
     * @param containerName the container the class is wanted for
     * @return the container's own main class if the archive names one, else the application's;
     *     null if it names none
     */
    public String getMainClassName(String containerName) {
        // For container "c1" this tries CONTAINER_MAIN_PREFIX + "c1" in the section and then the
        // main attributes, and only then the application entry; a null container name goes
        // straight to the latter.
        String v = containerName == null ? null : mainClassEntry(CONTAINER_MAIN_PREFIX + containerName);
        return v != null ? v : mainClassEntry(MAIN_CLASS);
    }

    /**
     * @return the path of the deployment file in the archive, null if it carries none
     */
    public String getDeploymentPath() {
        return mainClassEntry(DEPLOY);
    }

    /**
     * @return the vendor of the JVM the archive was compiled with, "" if unknown
     */
    public String getJvmVendor() {
        // Unlike the other entries, this ignores the main-class section.
        String v = manifest.getMainAttributes().getValue(JVM_VENDOR);
        return v == null ? "" : v;
    }

    /**
     * @return where the archive is, null if unknown
     */
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "CompilationInfo[" + location + "]";
    }
}
