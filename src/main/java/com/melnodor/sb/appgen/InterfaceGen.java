/*
 * Holds the generated declarations of a main interface and a parallel interface, their file name,
 * and the stream generators declared on them. Stream lookups search this interface's own map
 * first. They then search the super-interfaces recursively, depth-first in list order.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.util.List;
import java.util.Map;

public class InterfaceGen {
    private final TopClassDecl mainInterface;
    private final TopClassDecl parallelInterface;
    private final String fileName;
    // lookup table of stream gens by stream name
    private final Map<String, InterfaceStreamGen> streamMap;
    private final List<InterfaceGen> superInterfaces;

    public InterfaceGen(String fileName, TopClassDecl mainInterface, TopClassDecl parallelInterface,
            Map<String, InterfaceStreamGen> streamMap, List<InterfaceGen> superInterfaces) {
        this.fileName = fileName;
        this.mainInterface = mainInterface;
        this.parallelInterface = parallelInterface;
        this.streamMap = streamMap;
        this.superInterfaces = superInterfaces;
    }

    public String getFileName() {
        return this.fileName;
    }

    public TopClassDecl getMainInterfaceDecl() {
        return this.mainInterface;
    }

    public TopClassDecl getParallelInterfaceDecl() {
        return this.parallelInterface;
    }

    /**
     * Both type getters derive the type from the stored declaration on each call, so they need a
     * non-null declaration.
     */
    public Type getMainInterfaceType() {
        return this.mainInterface.getType();
    }

    public Type getParallelInterfaceType() {
        return this.parallelInterface.getType();
    }

    /**
     * The first match wins. A stream named "A" in this map shadows an "A" in any super-interface,
     * and an earlier super-interface shadows a later one. Returns null when neither this map nor
     * any ancestor has the name.
     */
    public InterfaceStreamGen getInterfaceStreamGen(String streamName) {
        InterfaceStreamGen ret = this.streamMap.get(streamName);
        if (ret != null) {
            return ret;
        }
        for (InterfaceGen sup : this.superInterfaces) {
            ret = sup.getInterfaceStreamGen(streamName);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
}
