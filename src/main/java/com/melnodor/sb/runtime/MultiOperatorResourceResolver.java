/*
 * Combines several operator resource resolvers into one. Lookups ask each resolver in construction
 * order and return the first hit. A ResourceNotFoundException moves on to the next resolver, while
 * any other exception propagates at once without asking the rest. The aggregate methods
 * (emptiness, resolved names, search path) combine the answers of all resolvers.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks a list of operator resource resolvers in turn; the first that has a resource wins.
 */
public class MultiOperatorResourceResolver implements OperatorResourceResolver {
    /**
     * Never contains null, so the loops need no checks, and the order is the order of lookup.
     */
    private final List<OperatorResourceResolver> resolvers = new ArrayList<OperatorResourceResolver>();

    /**
     * @param resolvers the resolvers, asked in this order (null ones are skipped)
     */
    public MultiOperatorResourceResolver(OperatorResourceResolver... resolvers) {
        for (OperatorResourceResolver r : Arrays.asList(resolvers)) {
            if (r != null) {
                this.resolvers.add(r);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        for (OperatorResourceResolver r : resolvers) {
            if (!r.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        for (OperatorResourceResolver r : resolvers) {
            try {
                // A StreamBaseException other than not-found ends the search here instead of
                // moving on.
                return r.getResourceContents(name);
            } catch (ResourceNotFoundException e) {
                // try the next one
            }
        }
        // The error names the combined search path of all resolvers.
        throw new ResourceNotFoundException(name, searchPath());
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        for (OperatorResourceResolver r : resolvers) {
            try {
                // A null file counts as not found, just like the exception.
                File f = r.getResourceFile(name);
                if (f != null) {
                    return f;
                }
            } catch (ResourceNotFoundException e) {
                // try the next one
            }
        }
        throw new ResourceNotFoundException(name, searchPath());
    }

    /**
     * Joins the entries with the platform path separator, for example /a and /b become "/a:/b" on
     * Unix. With no entries it gives "<no path>".
     */
    private String searchPath() {
        StringBuilder sb = new StringBuilder();
        for (File f : getOperatorResourceSearchPath()) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append(f);
        }
        return sb.length() == 0 ? "<no path>" : sb.toString();
    }

    @Override
    public Set<String> resolvedResources() {
        // A LinkedHashSet, so a name resolved by several resolvers appears once, in first-seen
        // order.
        Set<String> all = new LinkedHashSet<String>();
        for (OperatorResourceResolver r : resolvers) {
            all.addAll(r.resolvedResources());
        }
        return all;
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        List<File> all = new ArrayList<File>();
        for (OperatorResourceResolver r : resolvers) {
            all.addAll(r.getOperatorResourceSearchPath());
        }
        return all;
    }

    @Override
    public String toString() {
        return "MultiOperatorResourceResolver" + resolvers;
    }
}
