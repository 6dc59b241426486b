package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

/**
 * A context/collaborator for parsing StreamBase applications.
 * <p>
 * This class is <b>not</b> thread safe although a clone can be safely used to service multiple
 * parses
 * </p>
 */
public final class AppParseContext implements Cloneable {

    /**
     * A unique sentinel compared by identity. It never equals a LocatedString or Pair key, so it
     * never triggers recursion detection, but it does make isParsingMainModule() false.
     */
    private static final Object PSEUDO_MODULE_NAME = new Object();
    private final TypecheckEnv typecheckEnv;
    private final MultipleModuleResolver resolver;
    private final OperatorResourceResolver opResolver;
    private final SBDConf confFile;

    private boolean intermediateStreamDequeueEnabled = false;
    private boolean appDebuggingEnabled = CompilerProperties.getInstance().APPGEN.APPDEBUG;
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<>();
    private final Set<ErrorKind> suppressedErrors = new HashSet<>();

    // These two are mutable and should not be used when parsing functions are executed in parallel
    private Stack<Object> modulesBeingParsed = new Stack<>(); 	// currently used for recursion detection
    /**
     * Keyed by the unwrapped module name. Filled by resolveModuleText, resolveLegacy and
     * addModule, and read back before any resolver lookup.
     */
    private final Map<String, RunnableText> resolvedModules = new HashMap<>();

    // App instances created in resolveModuleForImport() or resolveModuleForImplement() and used when
    // importing.
    // App instances created in resolveModule() are not cached.
    private final Map<Pair<LocatedString, ModuleParseContext.InterfaceMode>, App> modulesParsedForImports = new HashMap<>();

    /**
     * Stays null until setExtensionPoints is called. getExtensionPointContents treats null the
     * same as an empty map.
     */
    private Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints = null;

    /**
     * A convenience constructor which calls {@link #AppParseContext(ModuleResolver, OperatorResourceResolver,
     * TypecheckEnv, SBDConf)}
     * with a null {@link OperatorResourceResolver}
     * 
     * @param resolver a module resolver
     * @param env an expression typechecker
     * @param conf the SBD config for this application
     */
    public AppParseContext(ModuleResolver resolver, TypecheckEnv env, SBDConf conf) {
        this(resolver, null, env, conf);
    }

    /**
     * Returns a constructed AppParseContext with the given resolvers and environments
     * 
     * @param resolver to resolve any non-internal modules
     * @param opResolver for operator plugin code not in the OSGi classpath
     * @param env for resolving expression types
     * @param conf the SBD config for this application
     */
    public AppParseContext(ModuleResolver resolver, OperatorResourceResolver opResolver,
            TypecheckEnv env, SBDConf conf) {
        // Wrapping the resolver lets appendModuleResolver add further resolvers after
        // construction.
        this.resolver = new MultipleModuleResolver(resolver);
        this.opResolver = opResolver;
        typecheckEnv = env;
        confFile = conf;
        // When an operator resolver is given, env must be non-null because its search path is
        // pushed into env here.
        if (opResolver != null) {
            // We send these paths to the typecheck environment so that plugin dependencies can
            // be satisfied
            env.addFilesToClassPath(opResolver.getOperatorResourceSearchPath(), JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
    }

    /**
     * A convenience constructor which calls {@link #AppParseContext(ModuleResolver, OperatorResourceResolver,
     * TypecheckEnv, SBDConf)}
     * with a null {@link OperatorResourceResolver} and an empty {@link SBDConf}
     * 
     * @param resolver a module resolver
     * @param env an expression typechecker
     */
    public AppParseContext(ModuleResolver resolver, TypecheckEnv env) {
        this(resolver, null, env, SBDConf.EMPTY_CONF);
    }

    /**
     * Kinds accumulate across calls. Nothing here removes them, and the getters below return these
     * same mutable sets.
     */
    public void addSuppressedErrors(Set<ErrorKind> errors) {
        suppressedErrors.addAll(errors);
    }

    public void addSuppressedWarnings(Set<Warning.WarningKind> warnings) {
        suppressedWarnings.addAll(warnings);
    }

    public Set<ErrorKind> getSuppressedErrors() {
        return suppressedErrors;
    }

    public Set<Warning.WarningKind> getSuppressedWarnings() {
        return suppressedWarnings;
    }

    public SBDConf getConfFile() {
        return confFile;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return opResolver;
    }

    public boolean isIntermediateStreamDequeueEnabled() {
        return intermediateStreamDequeueEnabled;
    }

    public void setIntermediateStreamDequeueEnabled(boolean intermediateStreamDequeueEnabled) {
        this.intermediateStreamDequeueEnabled = intermediateStreamDequeueEnabled;
    }

    public void setAppDebuggingEnabled(boolean appDebuggingEnabled) {
        this.appDebuggingEnabled = appDebuggingEnabled;
    }

    public boolean isAppDebuggingEnabled() {
        return appDebuggingEnabled;
    }

    /**
     * The main module is whatever is parsed while the stack is empty. A pushed pseudo module also
     * counts as not being in the main module.
     */
    boolean isParsingMainModule() {
        return modulesBeingParsed.isEmpty();
    }

    public MultipleModuleResolver getModuleResolver() {
        return resolver;
    }
    
    public boolean appendModuleResolver(String name, ModuleResolver lastModuleResolver) {
    	return resolver.append(name, lastModuleResolver);
    }

    /**
     * The App is not cached, so each call parses again. The recursion check only matches entries
     * pushed as a plain name; import and implement entries are pairs and do not match.
     */
    public App resolveModule(LocatedString name, ModuleParseContext moduleCtxt, IProgressMonitor monitor)
            throws StreamBaseException {
        if (modulesBeingParsed.contains(name)) {
            throw new StreamBaseException(name, Msg.format("Recursive reference to module {0}", name));
        }

        // The text is resolved before pushing, so a lookup failure leaves the stack unchanged.
        RunnableText moduleText = resolveModuleText(name);
        try {
            modulesBeingParsed.push(name);

            return App.create(moduleText, this, moduleCtxt, monitor);
        } finally {
            // Pops in finally so that a failed parse cannot leave its name on the stack and report
            // false recursion later.
            assert modulesBeingParsed.peek().equals(name);
            modulesBeingParsed.pop();
        }
    }

    /**
     * Attempt to resolve a module for use in an imports statement. The standard application suffixes
     * are used to supply a default if no suffix is explicitly given.
     */
    public App resolveModuleForImport(LocatedString name, ModuleParseContext ctxt,
            IProgressMonitor monitor) throws StreamBaseException {
        return resolveModuleForImportOrImplement(name, ctxt, monitor, App.STANDARD_APP_SUFFIXES);
    }
    
    /**
     * A quick visitor to see what is allowed in an interface
     */
    private static final AppItemVisitor<StreamBaseException, Object> ALLOWED_IN_INTERFACES = 
    		new NoopAppItemVisitor<StreamBaseException, Object>() {
				// Any item kind not overridden below is rejected.
				@Override public void visitDefault(Item item, Object visitContext) throws StreamBaseException {
					throw new StreamBaseException(item, MessageFormat.format(
							"{0} of type {1} is not allowed in an interface",
							item.getName(),
							item.describeType()
							));
				}
				@Override public void visitUnnamedSchema(SchemaItem item, Object visitContext) {}
				@Override public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {}
				@Override public void visitConstant(ConstantItem item, Object visitContext) {}
				// A table must be an input table or a shared output table. Private tables are
				// rejected.
				@Override public void visitQueryTable(AppQueryTable item, Object visitContext) throws StreamBaseException {
					if(!item.isInput() && !item.getVisibility().isSharedOutput()) {
						throw new StreamBaseException(item, MessageFormat.format("Table {0} in interface must be an input or output table", item.getName()));
					}
				}
				// Only boundary streams are allowed; internal streams are rejected.
				@Override public void visitStream(Stream item, Object visitContext) throws StreamBaseException {
					if(!item.isBoundaryStream()) {
						throw new StreamBaseException(item, MessageFormat.format("Stream {0} in interface must be an input or output stream", item.getName()));
					}
				}
				@Override public void visitImplements(ImplementsItem item, Object visitContext) {}
				@Override public void visitTableSchema(TableSchemaItem item, Object visitContext) {}
			};
    
    /**
     * Like {@link #resolveModuleForImport(LocatedString, ModuleParseContext, IProgressMonitor)} 
     * but looks only at modules with the .sbint extension.  Also checks that all the items are appropriate
     * for interfaces/abstractions
     */
    public App resolveModuleForImplement(LocatedString name, ModuleParseContext outerContext,
            IProgressMonitor monitor) throws StreamBaseException {
        // ".sbint" only narrows legacy names such as "name.suffix". A scoped name is still tried
        // against the standard suffixes.
        App ret = resolveModuleForImportOrImplement(name, outerContext, monitor, ".sbint");
        
        // This check runs on every call, cached App included. The first disallowed item throws and
        // fails the whole implement.
        for(Item it : ret.items()) {
        	it.visit(ALLOWED_IN_INTERFACES, null);
        }
        
        return ret;
    }

    /**
     * Like {@link #resolveModuleForImport(LocatedString, ModuleParseContext, IProgressMonitor)} but generic
     * and the caller may only look for specific suffixes.
     */
    private App resolveModuleForImportOrImplement(LocatedString name, ModuleParseContext outerContext,
            IProgressMonitor monitor, String ...suffixes) throws StreamBaseException {
        
        // The interface mode is part of the key, so one module used under two modes is parsed and
        // cached twice.
        Pair<LocatedString, ModuleParseContext.InterfaceMode> key = new Pair<>(name, outerContext.getInterfaceMode());
        
        if (modulesBeingParsed.contains(key)) {
            throw new StreamBaseException(Msg.format("Recursive reference to module {0}", name));
        }
        
        // Resolved even on a cache hit, which also re-runs name validation.
        RunnableText moduleText = resolveModuleText(name, suffixes);

        try {
            modulesBeingParsed.push(key);
            
            final App ret;
            
            // A hit returns the same App instance to every importer using this name and mode.
            if(modulesParsedForImports.containsKey(key)) {
                ret = modulesParsedForImports.get(key);
            } else {
                ret = App.create(moduleText.getText(), moduleText.getFilename(), this, outerContext.getContextForInterface(), monitor);
                modulesParsedForImports.put(key, ret);
            }
            
            return ret;
        } finally {
            assert modulesBeingParsed.peek().equals(key);
            modulesBeingParsed.pop();
            // done() is called on success and on failure. The monitor may be null.
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * The cache is keyed by name alone. A second call with different extensions gets whatever was
     * cached first.
     */
    RunnableText resolveModuleText(LocatedString locName, String ... extensions) 
            throws ModuleNotFoundException, StreamBaseException {
        String name = Loc.unwrap(locName);

        // Validation happens before the cache lookup, so an invalid name fails even if it was
        // cached.
        validateScopedName(name);

        RunnableText moduleText = resolvedModules.get(name);
        if (moduleText != null) {
            return moduleText;
        }
        if (resolver == null) {
            throw new ModuleNotFoundException(name, locName);
        }
        
        // Resolve legacy names of the form name.suffix
        if(isLegacyName(name)) {
            return resolveLegacy(locName, extensions);
        }
        
        // Scoped names: first look for an exact match and then try the standard suffixes
        try {
            // An exact match is tried first and takes priority over any suffixed variant.
            moduleText = resolver.findModule(name);
            resolvedModules.put(name, moduleText);
            return moduleText;
        } catch (ModuleNotFoundException mnfe) {
            // Suffixes are tried in standard order. After the first hit, the remaining suffixes
            // are probed, and a second hit is an ambiguity error. That error is a plain
            // StreamBaseException, so neither ModuleNotFoundException handler swallows it.
            LinkedHashSet<String> suffixFilter = new LinkedHashSet<>(Arrays.asList(App.STANDARD_APP_SUFFIXES));
            
            Iterator<String> iterator = suffixFilter.iterator();
            while(iterator.hasNext()) {
                String extension = iterator.next();
                try {
                    moduleText = resolver.findModule(name + extension);
                    // This loop shares the outer iterator, so the outer loop ends after the first
                    // hit.
                    while(iterator.hasNext()) {
                        try {
                            // Don't allow the same module with two different suffixes on the module search path
                            String otherExtension = iterator.next();
                            resolver.findModule(name + otherExtension);
                            throw new StreamBaseException(
                                    MessageFormat.format("Ambiguous module reference: {0}{1} and {0}{2} are both present on the module search path",
                                            name, extension, otherExtension));
                        } catch (ModuleNotFoundException ignore) {
                            // Ok, only one variant found
                        }
                    }
                    
                } catch (ModuleNotFoundException moreIgnore) {
                    // This is ok, we check just in case 1 or more are on the path
                }
            }
            
            if (moduleText == null) {
                throw new ModuleNotFoundException(name, locName);
            }
            
            resolvedModules.put(name, moduleText);
            
            return moduleText;
        }
    }
    
    /**
     * A multi-part scoped name may not end in one of the standard application suffixes.
     */
    private void validateScopedName(String name) throws StreamBaseException {
        // Splits on a literal dot. For example, "a.b.c" gives 3 parts and is checked, while "a.b"
        // gives 2 parts and passes.
        String[] parts = name.split("[.]");
        
        if(parts.length <= 2) {
            return;
        }
        
        // The last part is rebuilt with its dot so it compares directly with the suffix list.
        String suffix = "." + parts[parts.length - 1];
        
        for(String n : App.STANDARD_APP_SUFFIXES) {
            if(suffix.equals(n)) {
                String message = Msg.format("{0} is an invalid scoped name.  A multi-part scoped name cannot end in any of these values {1}.",
                        name, Arrays.asList(App.STANDARD_APP_SUFFIXES));
                throw new StreamBaseException(message);
            }
        }
    }
    
    /**
     * Names made of a single part followed by one of the standard application suffixes are legacy names
     */
    private boolean isLegacyName(final String name) {
        // Exactly two parts are required. For example, "m.ext" gives ["m","ext"]. "m." gives ["m"]
        // because split drops trailing empty strings, so it is not legacy.
        String[] parts = name.split("[.]");
        
        if(parts.length != 2) {
            return false;
        }
        
        String suffix = "." + parts[parts.length-1];
        for(String n : App.STANDARD_APP_SUFFIXES) {
            if(suffix.equals(n)) {
                return true;
            }
        }
        
        return false;
    }
    
    private RunnableText resolveLegacy(LocatedString locName, String ... extensions) 
            throws StreamBaseException, ModuleNotFoundException {
        String name = Loc.unwrap(locName);

        assert isLegacyName(name) : name;
        
        LinkedHashSet<String> suffixFilter;
        // Explicit extensions replace the standard list instead of extending it.
        if(!Util.isEmpty(extensions)) {
            suffixFilter = new LinkedHashSet<>();
            suffixFilter.addAll(Arrays.asList(extensions));
        } else {
            suffixFilter = new LinkedHashSet<>(Arrays.asList(App.STANDARD_APP_SUFFIXES));
        }

        boolean found = false;
        for(String f : suffixFilter) {
            // isLegacyName accepts any standard suffix, but here the name must end with an allowed
            // one. Under ".sbint" only, any other suffix ends up not found.
            if(name.endsWith(f)) {
                found = true;
                break;
            }
        }

        if(!found) {
            throw new ModuleNotFoundException(name, locName);
        }

        // Looked up under a leading-slash form of the name, then cached under the plain name.
        String resourceName = "/" + name;
        RunnableText source = resolver.findModule(resourceName, locName);
        resolvedModules.put(name, source);

        return source;
    }

    /**
     * Add a fully resolved and parsed module.
     * @param name The name of the module as used by any Load, Import or Exports statements.
     * @param module An App.toAppIr() value.
     * @throws StreamBaseException if a module with that name is already defined
     */
    public void addModule(String name, AppIr module) throws StreamBaseException {
        // A name already resolved from the search path also counts as defined.
        if (resolvedModules.containsKey(name)) {
            throw new StreamBaseException(module, Msg.format("Module {0} is already defined", name));
        }
        Document doc = XmlVisitorIr.Out.createApplicationDoc(module, "modify");
        // Stored as serialized XML with no filename. Later lookups by this name return it before
        // any resolver is asked.
        resolvedModules.put(name, new RunnableText(Xml.serialize(doc), null));
    }

    public Map<String, RunnableText> getModuleMap() {
        // A read-only view that still reflects later additions.
        return Collections.unmodifiableMap(resolvedModules);
    }

    /**
     * Marks parsing as not being in the main module until {@link #popPseudoModule()} is called
     */
    public void pushPseudoModule() {
        modulesBeingParsed.push(PSEUDO_MODULE_NAME);
    }

    public void popPseudoModule() {
        // Pops before checking. An empty stack throws EmptyStackException, and a mismatched entry
        // is already removed when the exception is thrown.
        Object popped = modulesBeingParsed.pop();
        if (popped != PSEUDO_MODULE_NAME) {
            throw new IllegalStateException("Popped a pseudo module without pushing it first.");
        }
    }

    public void setExtensionPoints( 
            Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints) {
        // The map is kept by reference, so later changes by the caller are visible here.
        this.extensionPoints = extensionPoints;
    }

    /**
     * Return a (possibly empty) map of the contents of the given extension point, mapping
     * names to instances.
     * 
     * @param extensionPointId the key into the map of contents
     * 
     */
    public LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> getExtensionPointContents(
            String extensionPointId) {

        // A fresh map is built on each call, so callers may modify it. Entries are rekeyed by each
        // spec's own located name in iteration order, and a later spec with an equal name replaces
        // an earlier one.
        LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> ret = new LinkedHashMap<>();
        if (Util.isEmpty(extensionPoints) || !extensionPoints.containsKey(extensionPointId)) {
            return ret;
        }
        for (ConcreteInstanceSpecIr spec : extensionPoints.get(extensionPointId).values()) {
            ret.put(spec.name().getLocated(), spec);
        }
        return ret;
    }
    
    
	/**
	 * Create a clone of the {@code toClone} with thread safe fields
	 * 
	 * @param toClone the context to copy
	 * @return a threadsafe copy
	 */
	public static AppParseContext createThreadSafeClone(AppParseContext toClone) {
	    AppParseContext ret;
	    try {
	        // Object.clone is shallow. Suppressed sets, caches and resolvers stay shared with the
	        // original; only the recursion stack is replaced.
	        ret = (AppParseContext) toClone.clone();
	        ret.modulesBeingParsed = new Stack<>();
	    } catch (CloneNotSupportedException shouldNotHappen) {
	        // This path builds a context from the resolver, typecheck env and conf only. Flags,
	        // suppressed kinds, caches and extension points start at their defaults.
	        ret = new AppParseContext(toClone.getModuleResolver(), toClone.getTypecheckEnv(), toClone.getConfFile());
	    }
	    return ret;
	}
	
	@Override
	public String toString() {
		return "AppParseContext [typecheckEnv=" + typecheckEnv + ", resolver=" + resolver + ", opResolver="
				+ opResolver + ", confFile=" + confFile + ", intermediateStreamDequeueEnabled="
				+ intermediateStreamDequeueEnabled + ", appDebuggingEnabled=" + appDebuggingEnabled
				+ ", suppressedWarnings=" + suppressedWarnings + ", suppressedErrors=" + suppressedErrors
				+ ", modulesBeingParsed=" + modulesBeingParsed + ", resolvedModules=" + resolvedModules
				+ ", modulesParsedForImports=" + modulesParsedForImports + ", extensionPoints=" + extensionPoints
				+ "]";
	}

}
