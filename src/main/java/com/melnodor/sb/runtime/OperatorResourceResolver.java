package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Finds the resource files of operators (by name, on a search path) and remembers which it
 * resolved.
 */
public interface OperatorResourceResolver {

    /**
     * @return true if the resolver has nowhere to look
     */
    boolean isEmpty();

    /**
     * @return the contents of the named resource
     * @throws ResourceNotFoundException if there is no such resource
     */
    InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException;

    /**
     * @return the named resource as a file
     * @throws ResourceNotFoundException if there is no such resource
     */
    File getResourceFile(String name) throws ResourceNotFoundException;

    /**
     * @return the names of the resources resolved so far
     */
    Set<String> resolvedResources();

    /**
     * @return the directories searched
     */
    List<File> getOperatorResourceSearchPath();
}
