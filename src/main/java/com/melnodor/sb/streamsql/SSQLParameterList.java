/*
 * Validates a statement's name=value parameters once, at construction, and then serves them
 * read-only. The constructor rejects any name repeated in any case and, when a list of allowed
 * names is passed, any name outside it. Afterwards, get and the two map views walk the stored list
 * in written order.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a StreamSQL statement, in the order written. Names are compared without
 * regard to case; a name may be given only once.
 */
public class SSQLParameterList implements LocatedItem {

    private final List<SSQLParameterPair> params;
    private final Location location;

    /**
     * @param params the parameters
     * @param location where the list stands
     * @param validParams the names allowed; if none are given, every name is
     * @throws SSQLException if a name is given twice or is not one of the valid names
     */
    public SSQLParameterList(List<SSQLParameterPair> params, Location location, String... validParams)
            throws SSQLException {
        // The list is a copy wrapped as unmodifiable, so later changes to the caller's list do not
        // reach it and getParameters cannot be used to alter it.
        this.params = Collections.unmodifiableList(new ArrayList<SSQLParameterPair>(params));
        this.location = location;
        // Names seen so far, lower-cased so that Size and size count as the same name.
        List<String> seen = new ArrayList<String>();
        for (SSQLParameterPair p : params) {
            String key = p.getName().toLowerCase();
            if (seen.contains(key)) {
                throw new SSQLException(Msg.format("Parameter {0} is given more than once", p.getName()), p);
            }
            seen.add(key);
            // The duplicate check comes first, so a repeated unknown name is reported as repeated.
            // An empty validParams, like null, allows every name.
            if (validParams != null && validParams.length > 0 && !isValid(p.getName(), validParams)) {
                throw new SSQLException(Msg.format("Unknown parameter {0}; expected one of {1}", p.getName(),
                        String.join(", ", validParams)), p);
            }
        }
    }

    private static boolean isValid(String name, String[] validParams) {
        for (String v : validParams) {
            if (v.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the parameter of the given name (in any case), or null
     */
    public SSQLParameterPair get(String name) {
        // Returns the first match; the constructor ensures there is at most one.
        for (SSQLParameterPair p : params) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public List<SSQLParameterPair> getParameters() {
        return params;
    }

    /**
     * @return the values by name (names in lower case, each located where it was written); the
     *         value of a parameter given without one is null
     */
    public Map<LocatedString, LocatedString> getParametersAsMap() {
        // LinkedHashMap keeps the written order. Names are lower-cased here, unlike in
        // getParametersByName, which keeps them as written.
        Map<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (SSQLParameterPair p : params) {
            ret.put(LocatedString.wrap(p.getName().toLowerCase(), p.getLocation()), p.getValue());
        }
        return ret;
    }

    /**
     * @return the values by name, each located where it was written
     */
    public Map<LocatedString, LocatedString> getParametersByName() {
        Map<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (SSQLParameterPair p : params) {
            ret.put(LocatedString.wrap(p.getName(), p.getLocation()), p.getValue());
        }
        return ret;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
