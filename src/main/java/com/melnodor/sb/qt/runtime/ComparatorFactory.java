/*
 * Generates, compiles and instantiates row comparators and hashers at runtime for a given row
 * schema. Each create call declares a fresh holder class under a unique name. A code generator
 * then adds the comparator or hasher type to that class. compileAndInstantiate compiles the holder
 * and loads an instance of the generated type through the resulting class loader. A compile
 * failure surfaces as an unchecked RuntimeException.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.gen.ComparatorGen;
import com.melnodor.sb.qt.gen.HasherGen;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Comparator;

public class ComparatorFactory {

    @SuppressWarnings("unchecked")
    public static Comparator<DataClassBase> createComparator(Schema schema, OrderDefinition order)
	{
        // A unique type name keeps each generated holder class from colliding with the others,
        // because every call compiles its own class.
        MainClassDecl mainClass = new MainClassDecl(Type.unique("comparators", "ComparatorHolder"),
                                                    Modifier.PUBLIC);
        DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
        ComparatorGen gen = new ComparatorGen(mainClass, dataClass, schema);
        Type type = gen.makeComparator(order);
        // A null type means no comparator class was generated. In that case the no-op comparator
        // from ComparatorGen is returned and nothing is compiled.
        Comparator<DataClassBase> ret =
            (type == null) ? (Comparator<DataClassBase>) ComparatorGen.getNoopComparator()
                           : (Comparator<DataClassBase>) compileAndInstantiate(mainClass, type);
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static Hasher<DataClassBase> createHasher(Schema schema, Schema keyFields)
	{
		MainClassDecl mainClass = new MainClassDecl(Type.unique("comparators", "ComparatorHolder"),
													Modifier.PUBLIC);
		DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
		HasherGen gen = new HasherGen(mainClass, dataClass, schema);
		Type type = gen.makeHasher(keyFields);
		Hasher<DataClassBase> ret = (Hasher<DataClassBase>) compileAndInstantiate(mainClass, type);
		return ret;
	}

    private static Object compileAndInstantiate(MainClassDecl mainClass, Type type)
	{
		AppGenResults genResults = new AppGenResults();
		genResults.addCompilableArtifact(mainClass);
		// Pending compilations on the shared bin-dir manager are finished before this artifact is
		// compiled.
		BinDirManager.getManager().finishAllCompilations();

		ClassLoader loader;
        try {
            loader = genResults.compile().getClassLoader();
            // The instance is created by class name through the new loader with an empty argument
            // array, so the generated class needs a public no-argument constructor.
            return Util.newInstanceForClass(loader, type.getName(), new Object[0]);
        } catch (StreamBaseException e) {
            // The checked StreamBaseException is wrapped unchecked, so callers such as table
            // constructors see a RuntimeException.
            throw new RuntimeException("Exception while compiling ", e);
        }
	}

}
