/*
 * Replaces ${name} references in a module's text with parameter values.
 * expandModuleParameterReferences puts global, container and module values into one map in that
 * order, so later puts override earlier ones. resolve then expands references inside the values
 * themselves, and a single regex pass over the text replaces each reference whose name is known.
 * Unknown names in the text stay as written, but a value that refers to an unknown name, or to
 * itself through other values, fails the whole expansion.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Xml;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Puts the values of module parameters into the text of a module: each reference
 * <code>${name}</code> to a parameter given for the module or its container is replaced by the
 * value, module values winning over container values, and both over the global parameters (the
 * operator-parameters of the parse context's configuration). References to other parameters stay
 * as they are, for the module's own parameter definitions to resolve.
 */
public class ModuleParameterSubstitution {
    /**
     * Group 1 is a name of word characters and hyphens, so "${max-size}" yields "max-size", while
     * "${a b}" does not match and stays literal.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{((\\w|-)+)\\}");

    private final RunnableText text;
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    private final AppParseContext ctxt;

    /**
     * @param text the module text
     * @param containerScopeParams parameter values of the container; may be null
     * @param moduleScopeParams parameter values of the module; may be null
     * @param ctxt the parse context, whose configuration gives the global parameters; may be null
     */
    public ModuleParameterSubstitution(RunnableText text, Params containerScopeParams, Params moduleScopeParams,
            AppParseContext ctxt) {
        this.text = text;
        this.containerScopeParams = containerScopeParams;
        this.moduleScopeParams = moduleScopeParams;
        this.ctxt = ctxt;
    }

    /**
     * @return the text with the references to given parameters replaced by their values
     * @throws TypecheckException if the given values refer to each other in a circle or to
     *         parameters that are not given
     */
    public RunnableText expandModuleParameterReferences(IProgressMonitor monitor) throws TypecheckException {
        // The order of the puts sets precedence: module values override container values, which
        // override globals.
        LocatedStringMap values = new LocatedStringMap();
        putGlobalParams(values);
        putAll(values, containerScopeParams);
        putAll(values, moduleScopeParams);
        // With no values at all, the same text object is returned without scanning.
        if (values.isEmpty()) {
            return text;
        }
        // Values are fully resolved before the scan. Inserted text is never rescanned, so each
        // reference in the text is replaced exactly once.
        Map<String, String> resolved = resolve(values);
        CharSequence in = text.getText();
        Matcher m = REFERENCE.matcher(in);
        StringBuilder sb = new StringBuilder(in.length());
        int last = 0;
        while (m.find()) {
            // For an unknown name, last does not move, so the reference is copied unchanged with
            // the next chunk.
            String value = resolved.get(m.group(1));
            if (value != null) {
                sb.append(in, last, m.start()).append(value);
                last = m.end();
            }
            // Cancelling stops the scan but keeps the replacements made so far; the rest of the
            // text is copied verbatim below.
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
        }
        // Every replacement moves last past a match of at least four characters, so 0 means
        // nothing was replaced and the original is returned.
        if (last == 0) {
            return text;
        }
        sb.append(in, last, in.length());
        // The original filename is kept on the new text.
        return new RunnableText(sb.toString(), text.getFilename());
    }

    /** Puts in the configuration's operator-parameters, which every other value given overrides. */
    private void putGlobalParams(LocatedStringMap into) throws TypecheckException {
        // A null context or configuration simply means there are no global values.
        SBDConf conf = ctxt == null ? null : ctxt.getConfFile();
        if (conf == null) {
            return;
        }
        try {
            for (ConfTag section : conf.getAllModuleTags(SBDConf.OperatorParameters.TAG)) {
                // A section may have no parameters. Attribute failures arrive as
                // StreamBaseException and are rewrapped as TypecheckException.
                for (ConfTag p : section.getAllModuleTags(SBDConf.OperatorParameters.OP_PARAM, Xml.NOT_REQUIRED)) {
                    into.put(LocatedString.wrap(p.attribute(SBDConf.OperatorParameters.OperatorParameter.NAME, Xml.NON_EMPTY)),
                        LocatedString.wrap(p.attribute(SBDConf.OperatorParameters.OperatorParameter.VALUE, Xml.REQUIRED)));
                }
            }
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    private static void putAll(LocatedStringMap into, Params params) {
        if (params != null) {
            for (Map.Entry<LocatedString, LocatedString> e : params.getMap().entrySet()) {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Resolves the values against each other.
     */
    private static Map<String, String> resolve(LocatedStringMap values) throws TypecheckException {
        // Each key is resolved independently with a fresh seen set, so a value shared by several
        // keys is expanded again for each of them.
        Map<String, String> ret = new java.util.HashMap<String, String>();
        for (LocatedString key : values.keySet()) {
            ret.put(key.getString(), resolveOne(key, values, new java.util.HashSet<String>()));
        }
        return ret;
    }

    private static String resolveOne(LocatedString key, LocatedStringMap values, java.util.Set<String> seen)
            throws TypecheckException {
        // seen holds the chain of names being expanded. With a=${b} and b=${a}, resolving a adds
        // a, then b, then meets a again and throws.
        if (!seen.add(key.getString())) {
            throw new TypecheckException(key, "Circular reference in the value of module parameter " + key);
        }
        LocatedString value = values.get(key);
        Matcher m = REFERENCE.matcher(value);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            LocatedString ref = LocatedString.wrap(m.group(1), value.getLocation());
            // Unlike in the module text, an unknown name inside a value is an error.
            if (!values.containsKey(ref)) {
                throw new TypecheckException(value, "Reference to undefined parameter: \"" + m.group(1) + "\"");
            }
            // The referenced value is expanded recursively before insertion, so a=${b} with
            // b=x${c} and c=1 gives x1.
            sb.append(value, last, m.start()).append(resolveOne(ref, values, seen));
            last = m.end();
        }
        sb.append(value, last, value.length());
        // Removed on the way out, so a name repeated on separate branches, as in a=${b}${b}, is
        // not taken as circular.
        seen.remove(key.getString());
        return sb.toString();
    }
}
