package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Params class represents a collection of located operator parameters.
 */
public class Params implements LocatedItem {

    // Parameters, kept sorted by name
    private final LocatedStringMap params = LocatedStringMap.getInstanceWithParticularKindOfMap(new TreeMap<LocatedString, LocatedString>());
    // The location where all these parameters originated
    private Location loc;

    /**
     * Construct an empty set of parameters.
     */
    public Params()
    {
        this(Location.NOWHERE);
    }

    /**
     * Construct an empty set of parameters, at the given location.
     */
    public Params(Location loc)
    {
        this.loc = loc;
    }

    /**
     * Construct a set of parameters from the values in the given map.
     */
    public Params(Map<LocatedString, LocatedString> paramMap)
    {
        params.putAll(paramMap);
        // The location spans all the keys of the given map.
        loc = Location.superSet(paramMap.keySet());
    }

    /**
     * Construct a set of parameters with the same values as another.
     */
    public Params(Params other)
    {
        setParams(other);
    }

    /**
     * Construct a set of parameters from an XML representation, using the given tag.
     */
    public Params(Element el, String tag) throws StreamBaseException
    {
        addParams(el, tag);
    }

    /**
     * Construct a set of parameters from an XML representation with tag "param".
     */
    public Params(Element el) throws StreamBaseException
    {
        this(el, "param");
        // The delegated constructor does not set loc, so the element's location is assigned here.
        loc = XmlLocation.forNode(el);
    }


    /**
     * Replace this set of parameters with the values of the given set.
     */
    public void setParams(Params from)
    {
        params.clear();
        params.putAll(from.params);
        // The location is taken over together with the entries.
        loc = from.getLocation();
    }

    /**
     * Add the parameters of given XML element.
     * Equivalent to addParams(el, "param").
     */
    public void addParams(Element el) throws StreamBaseException
    {
        addParams(el, "param");
        // Widens the location to cover both what was here before and the new element.
        loc = Location.superSet(this, XmlLocation.forNode(el));
    }

    public boolean isEmpty()
    {
        return getMapReference().isEmpty();
    }

    public void assertEmpty() throws TypecheckException
    {
        // Extractors remove what they consume, so anything still here was not recognized.
        if(!isEmpty())
            throw new TypecheckException(Location.superSet(getMapReference().keySet()), Msg.format("There was a problem upgrading the operator: found unrecognized parameters {0}", getMapReference().keySet())); //$NON-NLS-1$
    }

    /**
     * Add the parameters of given XML element with the given tag.
     * @param el
     * @param tag
     * @throws StreamBaseException
     */
    public void addParams(Element el, String tag)
            throws StreamBaseException
    {
        // getElementsByTagName matches descendants at any depth, not just direct children, in
        // document order.
        NodeList nl = el.getElementsByTagName(tag);
        for(int i=0; i<nl.getLength(); i++) {
            Element pelt = (Element) nl.item(i);
            LocatedString pname = Xml.attributeLoc(pelt, "name");
            // The value attribute is read as required, while the name attribute is read without
            // that flag.
            LocatedString pvalue = Xml.attributeLoc(pelt, "value", Xml.REQUIRED);
            //GUI may use the following. Just ignore them
            if(pname.getString().startsWith("gui:") || pname.getString().startsWith("gui.")) //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            // A name already present is rejected, whether it came from this element or from an
            // earlier call. The put has already replaced the earlier value when the exception is
            // thrown.
            if(params.put(pname, pvalue) != null) {
                XmlLocation loc = XmlLocation.forNode(pelt);
                throw new StreamBaseException(loc, Msg.format(Messages.getString("App.DuplicateParameterException"), pname)); //$NON-NLS-1$
            }
        }
    }

    public Map<LocatedString, LocatedString> getMap()
    {
        // Returns a copy, so changes to it do not reach this set, unlike changes to
        // getMapReference.
        return new TreeMap<LocatedString, LocatedString>(params);
    }

    /**
     * Return the underlying Map.
     * The map may be modified, and those changes will be reflected in this set of
     * parameters.
     * @return the map of parameters
     */
    public Map<LocatedString, LocatedString> getMapReference()
    {
        return params;
    }

    public Set<LocatedString> paramNames()
    {
    	return params.keySet();
    }

    public boolean hasParam(LocatedString name)
    {
        return params.containsKey(name);
    }

    public boolean hasParam(String name)
    {
        return hasParam(LocatedString.wrap(name));
    }

    public LocatedString param(String name)
    {
        return params.get(name);
    }

    public void removeParam(String key)
    {
        params.remove(key);
    }

    public LocatedString addParam(LocatedString name, LocatedString value)
    {
        return params.put(name, value);
    }
    
    public void addParam(String key, LocatedString value)
    {
    	// The key takes the value's location so that errors about the name point at the value. A
    	// null value is stored under a key with no location.
    	if (value != null) {
    		params.put(LocatedString.wrap(key, value.getLocation()), value);
    	}
    	else {
    		params.put(LocatedString.wrap(key), value);
    	}
    }

    public void addParam(String name, String value, Location loc)
    {
        addParam(LocatedString.wrap(name, loc), LocatedString.wrap(value, loc));
    }

    public void addParam(LocatedString nameEqualsValue)
            throws StreamBaseException
    {
        // Splits at the first '=' only, so "x=a=b" gives name "x" and value "a=b", and "x=" gives
        // an empty value. i is -1 when there is no '=' and 0 when the name is empty, and both are
        // rejected.
        int i = nameEqualsValue.getString().indexOf("="); //$NON-NLS-1$
        if(i <= 0) {
            throw new StreamBaseException(Msg.format("Invalid parameter expected paramName=paramValue, got \"{0}\"", nameEqualsValue)); //$NON-NLS-1$
        }
        LocatedString name = nameEqualsValue.subSequence(0, i);
        LocatedString value = nameEqualsValue.subSequence(i+1, nameEqualsValue.length());
        // An existing parameter of the same name is replaced without error, unlike in addParams.
        addParam(name, value);
    }

    public void addParam(String name, int val, Location loc)
    {
        addParam(name, String.valueOf(val), loc);
    }

    public void addParam(String name, long val, Location loc)
    {
        addParam(name, String.valueOf(val), loc);
    }

    public void addParam(String name, double val, Location loc)
    {
        // Numbers are stored as their String.valueOf text. 42L becomes "42", 1.0 becomes "1.0",
        // and 1e20 becomes "1.0E20".
        addParam(name, String.valueOf(val), loc);
    }

    public void translateParam(LocatedString oldname, LocatedString newname)
    {
        params.put(newname, params.get(oldname));
        params.remove(oldname);
    }

    public void translateParam(String oldname, String newname, Location loc)
    {
        // The old name is looked up without a location, and only the new name is given loc.
        translateParam(LocatedString.wrap(oldname), LocatedString.wrap(newname, loc));
    }

    /**
     * Shifts an indexed list name.0, name.1, ... up by one slot and puts value in the first slot.
     * The list may start at 0 or at 1. With a.1=x and a.2=y, pushing z gives a.1=z, a.2=x, a.3=y.
     * With a.0=x and a.1=y it gives a.0=z, a.1=x, a.2=y. On an empty list the value lands in
     * name.1. Entries after the first gap are not moved.
     */
    public void paramListPushFront(LocatedString name, LocatedString value)
    {
        int i = 0;
        LocatedString prev = value;
        while(true) {
            LocatedString keyx = LocatedString.wrap(name + "." + i, name.getLocation()); //$NON-NLS-1$
            LocatedString tmp = param(keyx.getString());
            if(tmp == null) {
                // A missing name.0 means the list is 1-based or empty, so name.1 is checked before
                // deciding where the end is.
                if(i == 0) {
                    i++;
                    continue;
                }
                // The first gap is the end of the list, and the last displaced value fills it.
                addParam(keyx, prev); // add at end
                break;
            }
            addParam(keyx, prev);
            prev = tmp;
            i++;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        // Entries are listed in the map's key order, each side quoted, as name->value.
        s.append("App.Params{"); //$NON-NLS-1$
        boolean first = true;
        for(Map.Entry<LocatedString,LocatedString> e : params.entrySet()) {
            if(!first)
                s.append(", "); //$NON-NLS-1$
            s.append(Util.quote(e.getKey()));
            s.append("->"); //$NON-NLS-1$
            s.append(Util.quote(e.getValue()));
            first = false;
        }
        s.append('}');
        return s.toString();
    }

    public int getParamCount()
    {
        return params.size();
    }

    public TreeMap<LocatedString, LocatedString> extractRemainder()
    {
        // Copies and then clears, so everything no extractor consumed goes to the caller and this
        // set is left empty.
        TreeMap<LocatedString, LocatedString> ret = new TreeMap<LocatedString, LocatedString>(getMapReference());
        getMapReference().clear();
        return ret;
    }

    public ParamMultiMap extractMultiMap(String keyName,
    		String[] valNames,
    		String[] optionalValNames,
    		int flags)
            throws TypecheckException
    {
        List<LocatedString> keys = new ArrayList<LocatedString>();
        List<LocatedStringMap> values = new ArrayList<LocatedStringMap>();

        // Indices run from 0 or 1 up to the first missing key. A missing index 0 is skipped, and a
        // missing later index ends the list. Each entry is removed as it is read, so on an
        // exception the earlier indices are already gone from this set.
        for(int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if(key == null) {
                if(i == 0) {
                    continue;
                }
                break;
            }

            LocatedStringMap valueMap = new LocatedStringMap();

            // Every name in valNames must exist at the same index as the key. Optional names are
            // taken only when present.
            for(int j = 0; j < valNames.length; j++) {
                LocatedString value = getMapReference().remove(valNames[j] + "." + i); //$NON-NLS-1$
                if(value == null) {
                    throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", //$NON-NLS-1$
                            keyName, i, valNames[j]));
                }
                
                // The map is keyed by the bare value name, e.g. "type" rather than "type.2", and
                // carries the value's location.
                valueMap.put(LocatedString.wrap(valNames[j], value.getLocation()), value);
            }
            
            for(int j = 0; j < optionalValNames.length; j++) {
                LocatedString value = getMapReference().remove(optionalValNames[j] + "." + i); //$NON-NLS-1$
                if(value != null)
                    valueMap.put(LocatedString.wrap(optionalValNames[j], value.getLocation()), value);
            }
            
            keys.add(key);
            values.add(valueMap);
        }

        // nothingWasProvided decides from flags whether an empty list is an error. If it returns,
        // an empty result is built.
        if(keys.isEmpty()) {
            nothingWasProvided(flags, keyName);
        }
        return new ParamMultiMap(keys.toArray(new LocatedString[0]), values.toArray(new LocatedStringMap[0]));
    }

    public ParamMap extractTriMap(String keyName, String valueName, String auxName, int flags)
            throws TypecheckException
    {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();
        ArrayList<LocatedString> auxes = new ArrayList<LocatedString>();

        // Uses the same index scan as extractMultiMap, running from 0 or 1 to the first missing
        // key.
        for(int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if(key == null) {
                if(i == 0)
                    continue;
                break;
            }
            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if(value == null) {
                throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", //$NON-NLS-1$
                    keyName, i, valueName));
            }
            LocatedString aux = getMapReference().remove(auxName + "." + i); //$NON-NLS-1$
            if(aux == null) {
                // The error location spans both the key and the value, which were already found.
                throw new TypecheckException(Location.superSet(key, value), Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", //$NON-NLS-1$
                    keyName, i, auxName));
            }
            keys.add(key);
            values.add(value);
            auxes.add(aux);
        }

        if(keys.isEmpty()) {
            nothingWasProvided(flags, keyName);
        }
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), auxes.toArray(new LocatedString[0]));
    }

    public LocatedString extractString(String name, int flags)
            throws TypecheckException
    {
        // Returns null when the parameter is absent and the flags let nothingWasProvided return.
        LocatedString name_ret = getMapReference().remove(name);
        if(name_ret == null) {
            nothingWasProvided(flags, name);
            return null;
        }
        return name_ret;
    }

    /**
     * Extract an array of pairs consisting of keyed output field names and
     * expressions that generate the values for the fields.  Values are
     * named baseName + "." + i, indexed by consecutive integers.  The key of
     * each pair is taken from the parameter baseName + "-name." + i, or from
     * the value itself if that parameter is not found and the value is a valid
     * identifier.  If a value is not found, extraction terminates.
     * @param baseName Parameter name for the keyed expressions, equal to the
     *        parameter name for the expressions without the '-name' extension.
     * @param flags Flags deciding whether missing parameters are an error.
     * @param paramDisplayName The name to use in any error messages.
     * @return The extracted values.
     * @throws TypecheckException If the parameter fulfillment requirements are
     *         not met, e.g. the value has been found but the key could not be
     *         found and the value is not a valid identifier.
     */
    public ParamMap extractExprMapArray(
        String baseName,
        int flags,
        String paramDisplayName)
        throws TypecheckException {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();

        // The scan is driven by the values rather than the names, so a -name parameter whose value
        // is missing is left in the set.
        for(int i = 0; ; ++i) {
            String valNam = baseName + "." + i; //$NON-NLS-1$
            String nameNam = baseName + "-name." + i; //$NON-NLS-1$

            LocatedString value = getMapReference().remove(valNam);
            if(value == null) {
                if(i == 0)
                    continue;
                break;
            }
            LocatedString key = getMapReference().remove(nameNam);
            // With no -name parameter, a value that is a valid identifier names itself.
            // expr.1=price gives key "price", while expr.1=a+b with no expr-name.1 is an error.
            if(key == null) {
                if(Util.isValidIdentifier(value)) {
                    key = value;
                } else {
                    throw new TypecheckException(
                        value,
                        Msg.format(
                            "Parameter {0} lacks corresponding {1}", //$NON-NLS-1$
                            valNam, nameNam));
                }
            }

            keys.add(key);
            values.add(value);
        }

        if(keys.isEmpty()) {
            Util.nothingWasProvided(flags, baseName, paramDisplayName, this);
        }
        return new ParamMap(baseName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }

    /**
     * Extract an array of key/value pairs.  Keys are named keyName + "." + i
     * and values valueName + "." + i, indexed by consecutive integers.  If a
     * key is not found, extraction terminates.
     * @param keyName Parameter name for the keys, without the index.
     * @param valueName Parameter name for the values, without the index.
     * @param flags Flags deciding whether missing parameters are an error.
     * @param displayName The name to use in any error messages.
     * @return The extracted values.
     * @throws TypecheckException If a key has no corresponding value, or the
     *         parameter fulfillment requirements are not met.
     */
    public ParamMap extractMap(String keyName, String valueName, 
            int flags, 
            String displayName) throws TypecheckException {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();

        for(int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if(key == null) {
                if(i == 0) {
                    continue;
                }
                break;
            }
            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if(value == null) {
                throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", //$NON-NLS-1$
                    keyName, i, valueName));
            }
            keys.add(key);
            values.add(value);
        }

        if(keys.isEmpty()) {
            Util.nothingWasProvided(flags, keyName, displayName, this);
        }
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }    

    /**
     * Return an enum parameter value, given its name.
     * @param name Name of the parameter
     * @param enumClass The enum type of the value
     * @param defaultValue Default value, in case the parameter is not found or empty
     * @param flags REQUIRED or OPTIONAL flags, used for error message if not found
     * @return The value with its location, or null if not found and there is no default.
     * @throws TypecheckException If the value is not a constant of the enum
     */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> Loc<T> extractEnum(String name,
            Class<T> enumClass,
            T defaultValue,
            int flags)
            throws TypecheckException
    {
        LocatedString value = getMapReference().remove(name);
        // A missing or empty value counts as not provided, and the default then carries no
        // location.
        if(Util.isEmpty(value)) {
            nothingWasProvided(flags, name);
            if(defaultValue == null)
                return null;
            return Loc.wrap(defaultValue, Location.NOWHERE);
        }
        // Any non-empty value that is not a constant of enumClass is an error, whatever the flags.
        T ret = Util.extractEnum(enumClass, value);
        if(ret != null)
            return Loc.wrap(ret, value);
        throw new TypecheckException(value, Msg.format("Parameter {0} has unexpected value {1}", name, value)); //$NON-NLS-1$
    }

    /**
     * Extract an array of values named valueName + "." + i, indexed by
     * consecutive integers.  The key of each value is its index.  If a value
     * is not found, extraction terminates.
     * @param valueName Parameter name for the values, without the index.
     * @param flags Flags deciding whether missing parameters are an error.
     * @param displayName The name to use in any error messages.
     * @return The extracted values.
     * @throws TypecheckException If the parameter fulfillment requirements are
     *         not met.
     */
    public ParamMap extractArray(String valueName,
            int flags,
            String displayName) throws TypecheckException {
        List<LocatedString> keys = new ArrayList<LocatedString>();
        List<LocatedString> values = new ArrayList<LocatedString>();

        for(int i = 0; ; i++) {
            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if(value == null) {
                if(i == 0) {
                    continue;
                }
                break;
            }
            // The keys are the index strings themselves, so v.1=a and v.2=b yield keys "1" and
            // "2".
            keys.add(LocatedString.wrap(("" + i).intern(), value.getLocation())); //$NON-NLS-1$
            values.add(value);
        }

        if(keys.isEmpty()) {
            Util.nothingWasProvided(flags, valueName, displayName, this);
        }
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }

    /**
     * Return an integer parameter value, given its name.
     * @param name Name of the parameter
     * @param defaultValue Default value for the parameter, if not set
     * @param flags REQUIRED or OPTIONAL flags, used for error message if not found
     * @return The integer value with its location.
     * @throws TypecheckException No parameter was set and none is optional
     */
    public Loc<Integer> extractInt(String name,
            Integer defaultValue, 
            int flags)
            throws TypecheckException
    {
        // A null default means 0.
        if(defaultValue == null) {
            defaultValue = Integer.valueOf(0);
        }
        LocatedString value = getMapReference().remove(name);
        // Passed so that a missing-parameter report can point at this whole set.
        LocatedItem location = this;
        return Util.extractInt(value, defaultValue, name, flags, location);
    }

    /**
     * Return a boolean parameter value, given its name.
     * @param name Name of the parameter
     * @param flags REQUIRED or OPTIONAL flags, used for error message if not found
     * @return The boolean value with its location.
     * @throws TypecheckException No parameter set and none is optional, or the value is not a boolean
     */
    public Loc<Boolean> extractBoolean(String name, int flags)
            throws TypecheckException
    {
        return extractBoolean(name, Boolean.FALSE, flags);
    }

    /**
     * Return a boolean parameter value, given its name.
     * @param name Name of the parameter
     * @param defaultValue Default value, in case the parameter is not found
     * @param flags REQUIRED or OPTIONAL flags, used for error message if not found
     * @return The boolean value with its location.
     * @throws TypecheckException No parameter set and none is optional, or the value is not a boolean
     */
    public Loc<Boolean> extractBoolean(String name, Boolean defaultValue, int flags)
            throws TypecheckException
    {
        LocatedString valueObj =
            getMapReference().remove(LocatedString.wrap(name));
        if(valueObj == null) {
            nothingWasProvided(flags, name);
            // The default is located at this parameter set, since the parameter itself has no
            // location.
            return Loc.wrap(defaultValue, getLocation());
        }
        // Only "true" and "false", in any case, are accepted. Values like "yes" or "1" are errors.
        if(valueObj.equalsIgnoreCase("false")) { //$NON-NLS-1$
            return Loc.wrap(Boolean.FALSE, valueObj);
        } else if (valueObj.equalsIgnoreCase("true")) { //$NON-NLS-1$
            return Loc.wrap(Boolean.TRUE, valueObj);
        } else {
            throw new TypecheckException(valueObj, Msg.format("Invalid value {0} for Boolean parameter {1}", valueObj, name)); //$NON-NLS-1$
        }
    }

    /**
     * Extract the parameters "left-" + name and "right-" + name.
     * @param name Base name of the parameters
     * @param flags Flags deciding whether missing parameters are an error
     * @return object representing extracted operator parameters
     * @throws TypecheckException
     */
    public ParamLeftRight extractLeftRight(LocatedString name, int flags)
    throws TypecheckException
    {
        // Both sides are removed before the check, so a lone left- or right- parameter is consumed
        // even when the pair is incomplete.
        LocatedString left = getMapReference().remove("left-" + name); //$NON-NLS-1$
        LocatedString right = getMapReference().remove("right-" + name); //$NON-NLS-1$
        // If nothingWasProvided returns, the missing side is passed on as null.
        if(left == null || right == null) {
            nothingWasProvided(flags, name.getString());
        }
        return new ParamLeftRight(name, left, right);
    }

    /** Report a missing parameter, according to the given flags. */
    public void nothingWasProvided(
            int flags,
            String paramName) throws TypecheckException
    {
        // Same as the three-argument form with no display name.
        Util.nothingWasProvided(flags, paramName, null, this);
    }

    /** Report a missing parameter, according to the given flags. */
    public void nothingWasProvided(
            int flags,
            String paramName,
            String displayName) throws TypecheckException
    {
        Util.nothingWasProvided(flags, paramName, displayName, this);
    }

    /**
     * Get location for this object.
     */
    @Override
    public Location getLocation()
    {
        return loc;
    }

}
