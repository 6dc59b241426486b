package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ParameterInterpretationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleParameterBindingsIr {
    /**
     * Matches ${name} where name is word characters or hyphens, and group 1 is the bare name. For
     * example, "${a-b}" yields "a-b".
     */
    private static final Pattern PARAM_PATTERN =
        Pattern.compile("\\$\\{((\\w|-)+)\\}");

    public static final ModuleParameterBindingsIr EMPTY;
    static {
        try {
            // EMPTY is still null while it is being built. This works only because every argument
            // is null, so resolveParameterValues returns before it uses its base.
            EMPTY = new ModuleParameterBindingsIr(null, null, null, null);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e); 
        }
    }

    /**
     * Null if there are no parameters here.
     */
    private final LocatedStringMap globalParams;
    /**
     * Should be null if there are no parameters here.
     */
    private final LocatedStringMap containerScopeParams;
    /**
     * Should be null if there are no parameters here.
     */
    private final LocatedStringMap moduleDefaultParams;
    /**
     * Should be null if there are no parameters here.
     */
    private final LocatedStringMap moduleScopeParams;

    /**
     * @param globalParams Set of parameters for the entire project or application.
     *      Can contain references to other global parameters, but not to any
     *      parameters in any other (lower) scope. Must be resolvable without
     *      error on its own. Null is okay if there aren't any.
     * @param containerScopeParams Set of parameters for a particular container.
     *      These parameters resolve against global parameters
     *      ({@code this.globalParams}) or other parameters in the same scope.
     *      Null is okay if there aren't any.
     *      <p>Note that the parameters supplied in this field must not already
     *      be resolved relative to each other.
     * @param moduleDefaultParams Set of default parameters for a particular
     *      module. These parameters resolve against {@code moduleScopeParams},
     *      {@code containerScopeParams}, other parameters in the same scope,
     *      or {@code globalParams}.
     *      Null is okay if there aren't any.
     *      <p>Note that the parameters supplied in this field must not already
     *      be resolved relative to each other.
     * @param moduleScopeParams Set of parameters for a particular module (in the
     *      context of a particular container). These parameters resolve against
     *      {@code globalParams}, {@code containerScopeParams},
     *      {@code moduleDefaultParams}, or other parameters in this scope. Null
     *      is okay if there aren't any.
     *      <p>Note that the parameters supplied in this field must not already
     *      be resolved relative to each other.
     * @throws TypecheckException on undefined parameter reference, or circular
     *      reference.
     */
    public ModuleParameterBindingsIr(LocatedStringMap globalParams,
                                     LocatedStringMap containerScopeParams,
                                     LocatedStringMap moduleDefaultParams,
                                     LocatedStringMap moduleScopeParams)
                throws TypecheckException {
        // Order of resolution of multiple-level references.
        // Global->Container->Module(defaults)->Module(actuals)
        this.globalParams = resolveParameterValues(EMPTY, globalParams, null);

        // The order of these assignments matters. Each scope resolves through "this", which at
        // that point sees only the scopes already assigned. Here that is just globalParams.
        this.containerScopeParams =
            resolveParameterValues(this, containerScopeParams, null);

        LocatedStringMap moduleAndContainerScopeParams;
        // Container parameters and module-scope parameters are combined as overrides for the
        // defaults. putAll means a module-scope value replaces a container value with the same
        // key.
        if (moduleScopeParams == null && this.containerScopeParams == null) {
            moduleAndContainerScopeParams = null;
        } else if (moduleScopeParams != null && this.containerScopeParams != null) {
            moduleAndContainerScopeParams =
                new LocatedStringMap(this.containerScopeParams);
            moduleAndContainerScopeParams.putAll(moduleScopeParams);
        } else if (this.containerScopeParams != null) {
            moduleAndContainerScopeParams =
                new LocatedStringMap(this.containerScopeParams);
        } else {
            moduleAndContainerScopeParams =
                new LocatedStringMap(moduleScopeParams);
        }
        this.moduleDefaultParams = resolveParameterValues(this,
                                                          moduleDefaultParams,
                                                          moduleAndContainerScopeParams);

        // Assigned last, so the module scope sees the global, container and default scopes through
        // "this".
        this.moduleScopeParams = resolveParameterValues(this, moduleScopeParams, null);
    }

    public Set<LocatedString> getAllKeys() {
        return keySet();
    }

    public void populate(LocatedStringMap destination) {
        // Each later putAll overwrites the earlier ones. The precedence is module scope, then
        // container, then defaults, then global, which matches maybeGet.
        if (globalParams != null) {
            destination.putAll(globalParams);
        }
        if (moduleDefaultParams != null) {
            destination.putAll(moduleDefaultParams);
        }
        if (containerScopeParams != null) {
            destination.putAll(containerScopeParams);
        }
        if (moduleScopeParams != null) {
            destination.putAll(moduleScopeParams);
        }
    }

    public String get(String key) throws ParameterInterpretationException {
        return get(LocatedString.wrap(key)).getString();
    }

    public LocatedString get(LocatedString key) throws ParameterInterpretationException {
        final LocatedString res = maybeGet(key);
        if (res == null) {
            throw new ParameterInterpretationException(
                MessageFormat.format("Reference to undefined parameter: \"{0}\"",
                                     key),
                key.getLocation());
        } else {
            return res;
        }
    }

    public boolean contains(String key) {
        return contains(LocatedString.wrap(key));
    }

    public boolean contains(LocatedString key) {
        return maybeGet(key) != null;
    }

    /**
     * Scopes are searched from the most specific to the most general. The first non-null value
     * wins.
     */
    private LocatedString maybeGet(LocatedString key) {
        LocatedString res = null;
        if (res == null && moduleScopeParams != null) {
            res = moduleScopeParams.get(key);
        }
        if (res == null && containerScopeParams != null) {
            res = containerScopeParams.get(key);
        }
        if (res == null && moduleDefaultParams != null) {
            res = moduleDefaultParams.get(key);
        }
        if (res == null && globalParams != null) {
            res = globalParams.get(key);
        }
        return res;
    }

    @Deprecated
    public LocatedStringMap getApplyStmtBindings() {
        return moduleScopeParams;
    }

    @Deprecated
    public LocatedStringMap getAppFileBindings() {
        return moduleDefaultParams;
    }

    /**
     * Returns the union of all the keySet()s of the LocatedStringMaps
     * that make up this ModuleParameterBindingsIr.
     */
    public Set<LocatedString> keySet() {
        Set<LocatedString> res = new HashSet<LocatedString>();
        if (moduleScopeParams != null) {
            res.addAll(moduleScopeParams.keySet());
        }
        if (containerScopeParams != null) {
            res.addAll(containerScopeParams.keySet());
        }
        if (moduleDefaultParams != null) {
            res.addAll(moduleDefaultParams.keySet());
        }
        if (globalParams != null) {
            res.addAll(globalParams.keySet());
        }
        return res;
    }

    /**
     * Resolve references between parameters in a single set.
     */
    private static LocatedStringMap resolveParameterValues(ModuleParameterBindingsIr base,
                                                           LocatedStringMap toResolve,
                                                           LocatedStringMap overrides)
            throws TypecheckException {
        if (toResolve == null) {
            return null;
        }
        LocatedStringMap res = new LocatedStringMap();
        LocatedStringMap lookup = new LocatedStringMap(toResolve);
        if (overrides != null) {
            lookup.putAll(overrides);
        }
        for (Map.Entry<LocatedString, LocatedString> e: toResolve.entrySet()) {
            // A new path is started for each entry and seeded with its own key. Insertion order is
            // kept so the error message shows the chain in order.
            Set<LocatedString> cycleDetect = new LinkedHashSet<LocatedString>();
            LocatedString key = e.getKey();
            cycleDetect.add(key);
            // Entries of this map not yet resolved are found unresolved through lookup and expanded
            // on demand. Any other reference must come from overrides or from scopes already
            // assigned on base.
            res.put(key, resolveValue(base, e.getValue(), res, lookup, cycleDetect));
        }
        return res;
    }

    /**
     * Resolve references within a single value.
     */
    private static LocatedString resolveValue(ModuleParameterBindingsIr base,
                                              LocatedString value,
                                              LocatedStringMap alreadyResolved,
                                              LocatedStringMap overrides,
                                              Set<LocatedString> cycleDetect)
            throws TypecheckException {
        Matcher m = PARAM_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // This copies the text before the match and drops the ${...} reference. The resolved
            // value is appended with sb.append, so any '$' or '\' in it is taken literally.
            m.appendReplacement(sb, "");
            LocatedString newKey = LocatedString.wrap(m.group(1), value.getLocation());
            // The reference is already on the current path, as in a -> b -> a. The error lists
            // each key on the path with its location.
            if (cycleDetect.contains(newKey)) {
                StringBuilder errorBuffer = new StringBuilder();
                errorBuffer.append("circular parameter reference: ");
                for (LocatedString seen : cycleDetect) {
                    errorBuffer.append(seen);
                    errorBuffer.append(" at ");
                    errorBuffer.append(seen.getLocation().toHumanReadableString());
                    errorBuffer.append(" -> ");
                }
                errorBuffer.append(newKey);
                errorBuffer.append(" at ");
                errorBuffer.append(newKey.getLocation().toHumanReadableString());
                throw new TypecheckException(alreadyResolved.getLocation(),
                                             errorBuffer.toString());
            } else {
                LocatedString replacement = null;
                // Lookup order is overrides, then values resolved earlier in this map, then base.
                // base.get throws if the name is undefined.
                if (overrides != null) {
                    replacement = overrides.get(newKey);
                }
                if (replacement == null) {
                    replacement = alreadyResolved.get(newKey);
                }
                if (replacement == null) {
                    try {
                        replacement = base.get(newKey);
                    } catch (ParameterInterpretationException ex) {
                        throw new TypecheckException(ex);
                    }
                }
                // The key is on the path only while its value is being expanded. A value such as
                // "${x}${x}" is therefore not reported as circular.
                cycleDetect.add(newKey);
                // The replacement is itself expanded, so overrides taken unresolved are expanded
                // here.
                sb.append(resolveValue(base, replacement, alreadyResolved, overrides, cycleDetect));
                cycleDetect.remove(newKey);
            }
        }
        m.appendTail(sb);
        return LocatedString.wrap(sb.toString(), value.getLocation());
    }
}
