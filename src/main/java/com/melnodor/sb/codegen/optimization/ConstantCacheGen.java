package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The goal of this class is to preallocate all constants (of the type given in parameter)
 * in CG generated code. With huge number of constants, there is a greater likelyhood to get the 
 * ClassFile has too many constants exception when compiling code. This class allows to have all the constants 
 * set in a class and create a new inner classes with given naming scheme as there're too many constants.
 * 
 * It keeps track of all the constants added so far and gives access to the generated fields.
 * The fields gets accumulated as you request/use them.
 * 
 * @param <T>
 */
public abstract class ConstantCacheGen<T> implements Comparator<T> {

    private static final Logger logger = LoggerFactory.getLogger(StringCacheGen.class);
    
    /**
     * Size budget for fields placed directly in the top-level class before nested classes are
     * used. Nested classes are filled up to 32767.
     */
    private final static int TOP_CLASS_COUNT = 100;
    
    private final Type storageType;
	private final Java.PackageMemberClassDeclaration constantTopClass;
	
	
	private final List<String> constantClassNameParts;
	/**
	 * Keys are compared with this generator's compare, so items it treats as equal share one
	 * field.
	 */
	private final TreeMap<T, String[]> cache;
	private final String classNameBase;
	private int classCount;
	private Java.AbstractClassDeclaration currentClass;
	private List<String> currentClassNameParts;
	private Set<String> currentClassFields;
	private int currentCachedCount;
	
	
	public ConstantCacheGen(String pkgName, String className) throws CompileException {
		this.storageType = Type.forClass(getStorageClass());
		classCount = 0;
		currentClassNameParts = new ArrayList<String>();
		currentClassFields = new HashSet<String>();
		currentCachedCount = 0;
		
		constantClassNameParts = new ArrayList<String>();
		if (!Util.isEmpty(pkgName)) {
			Util.addAll(constantClassNameParts, Util.splitAtDotsIterator(pkgName));
		}
		final String topClassName = CG.unique(className);
			
		constantClassNameParts.add(topClassName);
		constantTopClass = new Java.PackageMemberClassDeclaration(
				JaninoUtil.getLocation(), null, JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.FINAL),
				topClassName, null, null, new Java.Type[0]);
		currentClass = constantTopClass;
		this.cache = new TreeMap<T, String[]>(this);
		this.classNameBase = className;
		currentClassNameParts.addAll(constantClassNameParts);
	}
	
	public List<Java.CompilationUnit> getCompUnits() {
		List<Java.CompilationUnit> res = new ArrayList<Java.CompilationUnit>();
		
		// Nothing cached means no compilation unit, so an empty constants class is never emitted.
		if(!cache.isEmpty()) {
			// All name parts except the last, the top class name, form the package. With no
			// package name this is empty and no package declaration is written.
			final String fullPackageName = Util.join(".", constantClassNameParts, constantClassNameParts.size() - 1);
			final String fullyQualifiedClassName = Util.join(".", constantClassNameParts);
			CGStats.addFile(fullyQualifiedClassName);
			Java.CompilationUnit cu = new Java.CompilationUnit(CGUtil.classNameToPath(fullyQualifiedClassName, ".java"));
			
	        if (!Util.isEmpty(fullPackageName)) {
	            cu.setPackageDeclaration(new Java.PackageDeclaration(JaninoUtil.getLocation(), fullPackageName));
			}
	        cu.addPackageMemberTypeDeclaration(constantTopClass);
		
			res.add(cu);
		}
		
		return res;
	}
	
	protected String doc(T item) {
	    return item.toString();
	}
	
	public Java.Rvalue getRvalueForConstant(Location location, T item) {
		// A cached item returns the same field reference, and its size is counted only once.
		String [] nameParts= cache.get(item);
		
		if(nameParts != null) {
			return new Java.AmbiguousName(location, nameParts);
		}

		final int size = bytecodeSizeForItem(item);

		// Example: with 95 already in the top class, an item of size 5 reaches 100 and opens a
		// nested class. A new class starts at 0, so an oversized item is still placed there.
		if ((currentClass == constantTopClass && currentCachedCount + size >= TOP_CLASS_COUNT) ||
			currentCachedCount + size >= 32767) {
				makeNewClass();
		}

		currentCachedCount += size;
		final String constantFieldName = makeFieldName(item);
		final Java.Rvalue constantFieldValue = makeFieldValue(location, item);
		
		final Java.FieldDeclaration fd = new Java.FieldDeclaration(
			location,
			doc(item),
            JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC),
			JaninoUtil.convertType(storageType, null),
			new Java.VariableDeclarator[] {
					new Java.VariableDeclarator(location, constantFieldName, 0, constantFieldValue ) } );
					
		currentClass.addFieldDeclaration(fd);
		
		// Name parts are the package parts, the top class, the current nested class if any, and
		// then the field name.
		nameParts = new String[currentClassNameParts.size() + 1];
		currentClassNameParts.toArray(nameParts);
		nameParts[nameParts.length - 1] = constantFieldName;
		cache.put(item, nameParts);
		
		return new Java.AmbiguousName(location, nameParts);	
	}
				
	protected abstract Class<T> getStorageClass();	
	public abstract int compare(T o1, T o2);
	protected abstract String makeFieldNameImpl(T item);
	protected abstract Java.Rvalue makeFieldValue(Location loc, T item);
	protected abstract int bytecodeSizeForItem(T item);

    /**
     * The mangled name is truncated to 80 characters. On a clash it gets "_" plus the number of
     * names taken, repeatedly until it is free. For example, "X" with 3 taken names becomes "X_3".
     */
    private String makeFieldName(T item) {
        String name = AppGenUtil.mangle(makeFieldNameImpl(item));
        // Truncate long mangled names; names clashing within the current class get a numeric suffix.
        name = name.substring(0, Math.min(80, name.length()));
        while (currentClassFields.contains(name)) {
            name += "_" + currentClassFields.size();
        }
        currentClassFields.add(name);
        return name;
    }

	private void makeNewClass() {
		// Nested classes are named classNameBase plus a counter, e.g. Base0, Base1.
		String className = classNameBase + classCount;
		classCount++;
		
		// The first spill adds a name level. Later spills replace it, because every nested class
		// sits directly under the top class.
		if (currentClass == constantTopClass) {
			currentClassNameParts.add(className);
		}
		else {
			// replace the last element of the current class name parts by the new inner class name
			currentClassNameParts.set(currentClassNameParts.size() - 1, className);
		}
		if (logger.isTraceEnabled()) {
            logger.trace("Creating constant inner-class: {}", Util.join(".", currentClassNameParts));
        }
		Java.MemberClassDeclaration cd = new Java.MemberClassDeclaration(
				JaninoUtil.getLocation(), null, JaninoUtil.convertModifiersAndAnotations(Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC),
				className, null, null, new Java.Type[0]);
		
		// Fields are only added to the newest class from here on.
		constantTopClass.addMemberTypeDeclaration(cd);
		currentClass = cd;
		// Field names only have to be unique within one class, so the same name can appear again
		// in the new class.
		currentClassFields.clear();
		currentCachedCount = 0;
	}
}
