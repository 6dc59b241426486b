/*
 * Holds shared state for compiling a batch of generated classes: a set of imports, three constant
 * caches for strings, schemas and schemas with metadata, and a map of pending type futures.
 * Literal requests go to the matching cache, getCompUnits gathers the caches' extra compilation
 * units, and forceAllTypePromises passes every registered future to Util.force, logging under a
 * label that startCompiling sets.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.codegen.optimization.SchemaCacheGen;
import com.melnodor.sb.codegen.optimization.StringCacheGen;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizationContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptimizationContext.class);

    private final Set<Java.CompilationUnit.ImportDeclaration> imports = new HashSet<>();
    private final StringCacheGen stringCache;
    private final SchemaCacheGen schemaCache;
    private final SchemaCacheGen schemaWithMetaDataCache;
    /**
     * Keys are the futures; values are name segments, joined with dots only for trace logging.
     */
    private final Map<Future<?>, String[]> typePromises;
    /**
     * Null until startCompiling runs; the logging in doneCompiling and forceAllTypePromises checks
     * this before use.
     */
    private String classNamesForLog;

    public OptimizationContext(String pkgName) throws CompileException {
        stringCache = new StringCacheGen(pkgName);
        schemaCache = new SchemaCacheGen(pkgName, false /* hasMetaData */);
        schemaWithMetaDataCache = new SchemaCacheGen(pkgName, true /* hasMetaData */);
        typePromises = new HashMap<>();
    }

    /**
     * Builds the log label from the first class name, appending the total class count when there
     * are several: classes A, B and C give A(+3).
     */
    public void startCompiling(List<TopClassDecl> topClassDecls) {
        assert !topClassDecls.isEmpty();
        classNamesForLog = topClassDecls.get(0).getName();
        if (topClassDecls.size() > 1) classNamesForLog += "(+" + topClassDecls.size() + ")";
        LOGGER.trace("{}: starting compilation.", classNamesForLog);
    }
    /**
     * Logs only if startCompiling has already set the label.
     */
    public void doneCompiling() {
        if (classNamesForLog != null) {
            LOGGER.trace("{}: done compiling.", classNamesForLog);
        }
    }

    public List<Java.CompilationUnit> getCompUnits() throws CompileException {
        List<Java.CompilationUnit> res = new ArrayList<>();
        // Units are listed in a fixed order: string cache, then schema cache, then
        // schema-with-metadata cache.
        res.addAll(stringCache.getCompUnits());
        res.addAll(schemaCache.getCompUnits());
        res.addAll(schemaWithMetaDataCache.getCompUnits());
        return res;
    }

    public Set<Java.CompilationUnit.ImportDeclaration> getImports() {
        return imports;
    }

    public void addImport(Java.CompilationUnit.ImportDeclaration importDecl) {
        imports.add(importDecl);
    }

    public Java.Rvalue getStringLiteral(Location location, String string) {
        return stringCache.getRvalueForConstant(location, string);
    }

    public Java.Rvalue getSchemaLiteral(Location location, Schema schema) {
        return schemaCache.getRvalueForConstant(location, schema);
    }

    public Java.Rvalue getSchemaLiteralWithMetaData(Location location, Schema schema) {
        return schemaWithMetaDataCache.getRvalueForConstant(location, schema);
    }

    public void registerTypePromise(Future<?> promise, String[] t) {
        typePromises.put(promise, t);
    }
    public void forceAllTypePromises() {
        for (Map.Entry<Future<?>, String[]> e : typePromises.entrySet()) {
            // Only futures not yet done are logged, and only once a label exists; every future is
            // forced regardless.
            if ((classNamesForLog != null) && !e.getKey().isDone()) {
                LOGGER.trace("{} waiting for {}", classNamesForLog, String.join(".", e.getValue()));
            }
            Util.force(e.getKey());
        }
    }
}
