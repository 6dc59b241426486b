/*
 * Holds the functions or aggregates declared in a plugin descriptor and resolves calls against
 * them. add parses a signature from an XML element and rejects a second declaration with an equal
 * signature. find then matches a call by name and exact argument types. The name set lets find
 * report an unknown name separately from a known name whose argument types fit no declaration.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Element;

/** Registry of the functions declared in a plugin descriptor.
 *
 */
public class PluginFunctionRegistry {

    /** Plugin function entry in the function registry. */
    public static class Entry {
        public final PluginSignature sig;
        public final CompleteDataType ret;
        /**
         * The expression-level return type is converted once, when the entry is created.
         */
        public final CType retCType;

        private Entry(final PluginSignature sig, final CompleteDataType ret) {
            this.sig = sig;
            this.ret = ret;
            this.retCType = CUtil.toCType(ret);
        }

        @Override
        public String toString() {
            return ret.toString() + " " + sig;
        }
    }

    // Keyed by signature so that duplicate declarations can be detected.
    private final LinkedHashMap<PluginSignature, Entry> entries =
        new LinkedHashMap<PluginSignature, Entry>();

    /**
     * Kept alongside entries so that find can tell an undefined name from a known name called with
     * the wrong arguments.
     */
    private final TreeSet<String> functionNames = new TreeSet<String>();

    private final String what;

    /** Business constructor.
     * @param what "function" or "aggregate", whatever name is used in the thrown exceptions.
     */
    public PluginFunctionRegistry(final String what) {
        this.what = what;
    }

    /** Add a new function to the registry. */
    public PluginSignature add(final Element element) throws StreamBaseException {
        final PluginSignature sig = new PluginSignature(element, true);
        // Duplicate detection depends on PluginSignature's equals and hashCode, because the map is
        // keyed by signature.
        if (entries.containsKey(sig))
            throw new StreamBaseException(
                            Msg.format("Multiple declarations of {0} \"{1}\" with arguments {2}",
                                       new Object[] { what, sig.getName(), Arrays.asList(sig.getArgList()) }));

        final Entry entry = new Entry(sig, sig.getRetType());
        entries.put(sig, entry);
        functionNames.add(sig.getName());

        return sig;
    }

    public Entry find(final Location loc, final String name, final CExpr[] args)
            throws ExprException {
        final DataType[] types = new DataType[args.length];
        for (int i = 0; i < types.length; i++)
            types[i] = args[i].getType().getDataType();
        // Argument types are compared as complete data types taken from the argument expressions.
        return find(loc, name, CUtil.toCompleteDataTypes(args));
    }

    private Entry find(final Location loc, final String name,
                       final CompleteDataType[] argList) throws ExprException {
        if (!functionNames.contains(name))
            throw new ExprException(loc, Msg.format("Undefined {0} \"{1}\"", what, name));

        // A linear scan in declaration order; the first entry with this name and an identical
        // argument array wins, and argument types are never coerced.
        for (final Map.Entry<PluginSignature, Entry> sigAndEntry : entries.entrySet()) {
            final Entry entry = sigAndEntry.getValue();

            if (entry.sig.getName().equals(name)) {
                if (Arrays.equals(entry.sig.getArgList(), argList))
                    return entry;
            }
        }

        // Reached when the name exists but no declaration has exactly these argument types.
        throw new ExprException(loc, Msg.format("{0} \"{1}\" cannot accept argument types {2}",
                                                new Object[] { what, name, Arrays.asList(argList) }));
    }

    @Override
    public String toString() {
        return "PluginFunctionRegistry[" + what + ": " + entries + "]";
    }

}
