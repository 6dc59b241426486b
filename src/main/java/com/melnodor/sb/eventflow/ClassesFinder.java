package com.melnodor.sb.eventflow;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to find all the classes that belong to a certain package.
 *
 * Classes that cannot be loaded during the search are skipped.
 *
 */
public class ClassesFinder {

    /**
     * Package separator.
     */
    private static final char DOT = '.';

    /**
     * Filesystem separator.
     */
    private static final char SLASH = '/';

    /**
     * Suffix appended to the files belonging to classes.
     */
    private static final String DOT_CLASS = ".class";

    /**
     * Find all the classes that belong to a given package and are
     * derived from a given class.
     *
     * The search looks recursively into all the directories and subdirectories.
     *
     * @param packageName The base package
     * @param target The base class
     * @return A collection of classes that belong to the package and
     * derive from the base class, or null if the resources cannot be read
     */
    public static final <E> Collection<Class<? extends E>> findClasses(String packageName,
            Class<E> target) {
        // Only resources visible to the target's class loader are scanned, and candidates are
        // loaded through that same loader.
        ClassLoader classLoader = target.getClassLoader();

        // getResources takes slash-separated resource names, so "com.melnodor.sb" becomes
        // "com/melnodor/sb".
        String packagePath = packageName.replace(ClassesFinder.DOT, ClassesFinder.SLASH);
        Enumeration<URL> resources;
        // Using a list instead of a set since theoretically having the same
        // class twice would mean to have
        // a class name twice.
        List<Class<? extends E>> classes = new LinkedList<Class<? extends E>>();
        try {
            resources = classLoader.getResources(packagePath);
        } catch (IOException e) {
            Msg.debug("Cannot get resources from path: " + packagePath);
            // Callers get null here, not an empty collection, and must check for it.
            return null;
        }

        while (resources.hasMoreElements()) {
            // Each resource URL's path part is treated as a filesystem path and walked as a
            // directory tree.
            String resourcePath = resources.nextElement().getFile();
            try {
                resourcePath = new URI(resourcePath).getPath();
            } catch (URISyntaxException e) {
                Msg.debug("Cannot decode resource path: " + resourcePath);
            }
            File file = new File(resourcePath);
            classes.addAll(find(classLoader, file, packageName, target));
        }
        return classes;
    }

    /**
     * Auxiliary function to search the package recursively.
     *
     * Calling {@link #findClasses(String, Class)} results
     * in a call to this method for each resource of the package.
     */
    private static final <E> Collection<Class<? extends E>> find(ClassLoader loader, File file, String scannedPackage, Class<E> target) {

        List<Class<? extends E>> classes = new LinkedList<Class<? extends E>>();

        String name = file.getName();
        if (file.isDirectory()) {
            for (File nestedFile : file.listFiles()) {
                classes.addAll(find(loader, nestedFile, nestedFile.isDirectory()
                        ? scannedPackage + DOT + nestedFile.getName() : scannedPackage, target));
            }
        } else if (name.endsWith(DOT_CLASS)) {
            // File.getName holds no '/', so lastIndexOf returns -1 and startIndex is 0. For
            // "Foo.class" the substring is "Foo", giving "<scannedPackage>.Foo".
            int startIndex = name.lastIndexOf('/') + 1;
            int endIndex = name.lastIndexOf('.');
            String className = scannedPackage + '.' + name.substring(
                    startIndex,
                    endIndex);
            try {
                Class<?> candidate = loader.loadClass(className);
                // isAssignableFrom also accepts the target class itself and classes implementing
                // it when it is an interface.
                if (target.isAssignableFrom(candidate)) {
                    // This unchecked cast is sound because of the isAssignableFrom test just
                    // above.
                    classes.add((Class<? extends E>) candidate);
                }
            } catch (ClassNotFoundException e) {
                // Not going to happen since the package name exists
            }
        }
        return classes;
    }
}
