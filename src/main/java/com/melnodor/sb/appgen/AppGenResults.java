package com.melnodor.sb.appgen;

import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.CompilationUnit.Compilable;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data structure used internally by AppGenerator. 
 */
public class AppGenResults implements CompilationUnit.Compilable 
{
    /**
     * Used only to trace the finished manifest text.
     */
    private static final Logger _LOGGER = LoggerFactory.getLogger(AppGenResults.class);
    
    /**
     * Emptied by compile, which hands these over to a fresh CompilationUnit.
     */
    private final List<CompilationUnit.Compilable> compilables = new ArrayList<CompilationUnit.Compilable>();
    // optimization - We need to know if the artifact listing is empty, but we don't care if its large, so just cache this value when its set.
    // See: getter for details
    private boolean isCompilablesEmpty = true;
   
    // A flat structure containing a list of all the subtypes
    // of classes indexed by the artifact list
    private final Set<Type> typeSet = new HashSet<Type>();
    
    // one unique instance per name.
    private final Map<String, InterfaceGen> interfaces = new HashMap<String, InterfaceGen>();
    // reference to main
	private MainClassDecl mainClass;
	
	/** Key is the Section name in the manifest, with the entry being the name value pair.
	 *  The main entry is simply the empty string
	*/ 
	private final LinkedHashMap<String, Map<String, String>> manifestEntries = new LinkedHashMap<String, Map<String, String>>();
	/** The value of the "section" key in a manifest map that denotes the "main" or
	 * first section of a manifest
	 */ 
	public static final String MANIFEST_MAIN_SECTION = "";
    
    /**
     * Needs mainClass to be set. After compile has run, mainClass is null and this throws
     * NullPointerException.
     */
    public String  getName() {
        return "AppGenResults:" + mainClass.getName();
    }
    
    /**
     * Call once per instance, because it empties compilables, interfaces and mainClass.
     */
    public CGCompilationResults compile(ClassLoader classLoader, CompilationUnit.WhatToCompile what) throws CompilationException {
        
        CompilationUnit cu = new CompilationUnit(compilables);
        
       
        // add in additional Manifest meta-data.  Currently we always overwrite custom entries with standard ones.
        makeStandardManifest();
        // The manifest text is built here, before the state below is released.
        cu.addAuxContent(new AuxData.StringAux("META-INF/MANIFEST.MF", buildManifest()));
        
        compilables.clear();  // Release references once handed to the compilation unit.
        interfaces.clear();
        // typeSet and isCompilablesEmpty are left as they are, so hasType and isEmpty still report
        // what was added before compile.
        mainClass = null;
        return cu.compile(classLoader, what);
    }
    
    public CGCompilationResults compile() throws CompilationException {
        return compile(null, CompilationUnit.WhatToCompile.EVERYTHING);
    }

    /**
     * @return the mainClass or null if none has been set
     */
    public MainClassDecl getMainClass() {
        return mainClass;
    }

    /**
     * @param comp
     */
    public void addCompilableArtifact(Compilable comp) {
        // Duplicates are not filtered here; callers use hasType to avoid adding the same class
        // twice.
        compilables.add(comp);
        // Set on the first add and never reset, so isEmpty reports whether anything was ever
        // added.
        isCompilablesEmpty = false;
        if (comp instanceof ClassDecl) {
            Type type = ((ClassDecl) comp).getType();
            typeSet.add(type);
        }
    }
    
    /**
     * Answers true if the given type has been added since creation of this object, or false if it has not. 
     * 
     * This allows callers to avoid adding the same class twice. 
     * @param type
     * @return
     */
    public boolean hasType(Type type) {
        return typeSet.contains(type);
    }
    
    /**
     * @param filename name of the filename for which we want the interface
     * @return The created interface chain.
     */
    public InterfaceGen getInterface(String filename) {
        return interfaces.get(filename);
    }
    
    /**
     * Register an interface and add its declarations as artifacts; fails if one with the same file name exists.
     * @param inter
     */
    void registerInterface(InterfaceGen inter) {
        // Interfaces are keyed by file name. A second interface with the same file name throws
        // before any state changes.
        InterfaceGen isItThere = getInterface(inter.getFileName());
        if (isItThere != null) throw new RuntimeException("Trying to register the same interface twice " + inter.getFileName());
        interfaces.put(inter.getFileName(),inter);
        // Both the main and the parallel declarations become compile artifacts.
        addCompilableArtifact(inter.getMainInterfaceDecl());
        addCompilableArtifact(inter.getParallelInterfaceDecl());
    }

    /**
     * Set the main class object.
     * @param mainClass
     */
    void setMainClass(MainClassDecl mainClass) {
        this.mainClass = mainClass;
    }
    
    /**
     * Return true if this contains no compilables
     * @return
     */
    public boolean isEmpty() {
        return isCompilablesEmpty;
    }
    
    public void addToCompilationUnit(CompilationUnit compUnit) {
        compUnit.addAll(compilables);
    }
    
    /** Add a name value pair to the Manifest entry for the given section
     * @param section
     * @param key
     * @param value
     */
    public void addManifestEntry(String section, String key, String value) {
        // Sections and their keys keep insertion order, so the manifest lines come out in the
        // order of the first add.
        if (!manifestEntries.containsKey(section)) {
            manifestEntries.put(section, new LinkedHashMap<String, String>());
        }
        Map<String, String> sectionMap = manifestEntries.get(section);
        // An existing key is overwritten in place and keeps its original position.
        sectionMap.put(key, value);
    }
    
    /**
     * Add the clasically required fields to the manifest along with some
     * more required for a StreamBase Jar
     */
    private void makeStandardManifest() {
        addManifestEntry(MANIFEST_MAIN_SECTION, "Manifest-Version", "1.0");
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Version", Version.VERSION);
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-JVM-Vendor", System.getProperty("java.vendor"));
        // A new UID and a new date are made on every compile, so no two builds share these values.
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Jar-UUID", new UID().toString());    
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-GenerationDate", new Date().toString());    
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Error-Stream-Version", String.valueOf(CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION));
        // The main-class section is added only when a main class has been set.
        if(mainClass != null) {
            addManifestEntry("StreamBase-MainClass", "StreamBase-MainClass", mainClass.getType().getName());
        }
    }
    
    /**Build up the manifest string from the manifestEntries map.
     * 
     * @return
     */
    private String buildManifest() {
        StringBuilder ret = new StringBuilder();
        //Consume the Main section (the one without a name) without the name section indicator first
        printManifestSectionBody(ret, MANIFEST_MAIN_SECTION);
        // A blank line ends each section.
        ret.append("\n");
        
        //Each "Name:" section must start with a name entry
        Set<String> sections = manifestEntries.keySet();
        
        //Now the remaining named sections
        for(String section : sections) {
            // The main section was already written above, so it is skipped here.
            if(Util.isEmpty(section)) continue;
            ret.append("Name: ").append(section).append("\n");
            printManifestSectionBody(ret, section);
            ret.append("\n");
        }
        _LOGGER.trace("Wrote manifest:\n{}", ret);
        return ret.toString();
    }
    
    /** Helper method used by AppGenResults#buildManifest()
     * @param ret
     * @param section
     */
    private void printManifestSectionBody(StringBuilder ret, String section) {
        // Only called with sections that exist in manifestEntries. An unknown section would give
        // null and throw here.
        Map<String, String> sectionMap = manifestEntries.get(section);
        
        for(String key : sectionMap.keySet()) {
            ret.append(key).append(": ").append(sectionMap.get(key)).append("\n");
        }
    }
}
