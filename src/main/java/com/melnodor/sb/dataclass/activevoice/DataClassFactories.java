/*
 * Builds runtime objects for generated data classes: field transformers that convert values
 * between two schemas, data class instances, and tuple factories. Each getter first gets a
 * generator, either from a static ArtifactCache keyed on the arguments that follow its lambda or
 * from DataClassCache. It then loads that generator's runtime class and creates a new instance
 * reflectively. fieldTransformerFromJSON rebuilds transformers from parsed JSON, recursing over
 * lists and joining the results. transformable tests whether one schema can be mapped onto
 * another. Checked class-loading failures are rethrown as RuntimeException.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassTupleFactoryGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataClassFactories {
    /**
     * Results of transformable, keyed by the input and output schema hash strings joined with an
     * underscore.
     */
    private static final ConcurrentHashMap<String, Boolean> transformables = new ConcurrentHashMap<String, Boolean>();
    private static final Logger LOGGER = LoggerFactory.getLogger(DataClassFactories.class);

    /**
     * Generator caches shared by all callers; the lambda given to getOrCompute builds a generator
     * from the same schemas and options that are passed to it as key arguments.
     */
    private static final ArtifactCache<FieldTransformerGen> TRANSFORMER_GEN_CACHE = ArtifactCache.makeStatic("FieldTransformerGen", LOGGER);
    private static final ArtifactCache<DataClassTupleFactoryGen> DATA_CLASS_TUPLE_FACTORY_CACHE = ArtifactCache.makeStatic("DataClassTupleFactoryGen", LOGGER);

    /**
     * Returns a new transformer from from to to that needs to fill only requiredFields, or null
     * when no-op generation is off and the schemas compare equal by equalsNoCapture. A null
     * requiredFields falls back to the options overload with Container.SUPER_OPTION and no
     * captured schemas.
     */
    public static FieldTransformer getFieldTransformer(Schema from, Schema to, Set<String> requiredFields) {
        if(requiredFields == null) {
            return getFieldTransformer(from, to, Container.SUPER_OPTION, null);
        }

        // With GEN_NOOP_TRANSFORMER off, matching schemas yield null rather than a no-op instance,
        // so callers must accept a null transformer.
        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER){
            if (to.equalsNoCapture(from)) {
                return null;
            }
        }
        
        // The generator is cached on (from, to, requiredFields); to build it, both schemas get
        // shared data classes and the target class generates the transformer from the source
        // class.
        FieldTransformerGen ftg = TRANSFORMER_GEN_CACHE.getOrCompute(() -> {
            DataClassGen toDC = DataClassCache.createSharedDataClass(to);
            DataClassGen fromDC = DataClassCache.createSharedDataClass(from);
            return toDC.createFieldTransformer(fromDC, requiredFields);
        }, from, to, requiredFields);
        
        // Each call makes a fresh transformer from the cached generator's runtime class, so
        // callers never share an instance.
        try {
        	@SuppressWarnings("unchecked")
			Class<FieldTransformer> ft = (Class<FieldTransformer>)ftg.getRuntimeClass();
            return (FieldTransformer)Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Variant driven by coercion options and captured schemas: it first checks that FieldMapUtil
     * can map from onto to under these options, then applies the same null-on-equal rule and
     * cached generation as the requiredFields overload.
     */
    public static FieldTransformer getFieldTransformer(Schema from, Schema to, final Set<SchemaUtil.CoercionOptions> options, final CapturedSchemas capturedSchemas) {
        // workableParameters reports an unmappable pair by throwing RuntimeException itself, also
        // when typechecking fails.
        if(!workableParameters(from, to, options, capturedSchemas)) {
            throw new IllegalStateException("Cannot produce transformer from " +from+ " to " +to+ " with options " +options+ " and captured schemas " + capturedSchemas);
        }

        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER){
            if (to.equalsNoCapture(from)) {
                return null;
            }
        }
        
        // The cache key includes options and capturedSchemas, so the same schema pair with
        // different options gets its own generator.
        FieldTransformerGen ftg = TRANSFORMER_GEN_CACHE.getOrCompute(
                () -> {
                    DataClassGen toDC = DataClassCache.createSharedDataClass(to);
                    DataClassGen fromDC = DataClassCache.createSharedDataClass(from);
                    return toDC.createFieldTransformer(fromDC, options, capturedSchemas);
                },
                from,
                to,
                options,
                capturedSchemas);

        try {
        	@SuppressWarnings("unchecked")
			Class<FieldTransformer> ft = (Class<FieldTransformer>)ftg.getRuntimeClass();
            return (FieldTransformer)Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns whether FieldMapUtil yields a mapping from from to to under Container.SUPER_OPTION
     * with no captured schemas; any exception during mapping counts as not transformable.
     */
    public static boolean transformable(Schema from, Schema to){
        String key = from.getHashString() + "_" + to.getHashString();
        try {
            Boolean ret = (FieldMapUtil.map(Location.NOWHERE, from, "input schema", to, "output schema", Container.SUPER_OPTION, null)) != null;
            // putIfAbsent keeps the first result recorded for a key, while the exception path
            // below overwrites the entry with false.
            transformables.putIfAbsent(key, ret);
            return ret;
        }catch(Exception ex){
            transformables.put(key, false);
            return false;
        }
    }

    /**
     * Returns true when a mapping exists; when it does not, it throws instead of returning false.
     */
    private static boolean workableParameters(Schema from, Schema to, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas capturedSchemas) {
        try {

            if (FieldMapUtil.map(Location.NOWHERE, from, "input schema", to, "output schema", options, capturedSchemas) == null) {
                throw new RuntimeException("can't coerce " + from  + " to " + to);
            }

            return true;
        } catch (TypecheckException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds a transformer from a parsed JSON value. A null value gives null. A list gives the
     * join of its decoded elements. A JSONObject gives a transformer built from its input, output,
     * options and capturedSchemas entries. Any other value throws RuntimeException.
     */
    public static FieldTransformer fieldTransformerFromJSON(Object obj) throws StreamBaseException {
        if (obj == null){
            return null;
        }

        // Elements are decoded recursively, so nested lists work; with two or more elements, null
        // results are dropped by combineTransformers.
        if (obj instanceof List) {
            List<Object> list = (List<Object>) obj;
            List<FieldTransformer> subTransformers = new ArrayList<>();
            for (Object o : list) {
                subTransformers.add(fieldTransformerFromJSON(o));
            }
            return IDataClassBase.combineTransformers(subTransformers);
        }

        if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject capturedSchemasObj = (JSONObject) jsonObj.get("capturedSchemas");
            CapturedSchemas capturedSchemas = new CapturedSchemas();
            // capturedSchemas, input, output and options are all required; a missing
            // capturedSchemas object makes keySet throw NullPointerException.
            for (String key : capturedSchemasObj.keySet()) {
                capturedSchemas.put(key, SchemaJSONUtil.schemaFromJSON((JSONObject) capturedSchemasObj.get(key)));
            }

            Schema input = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("input"));
            Schema output = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("output"));
            Set<SchemaUtil.CoercionOptions> options = new HashSet<SchemaUtil.CoercionOptions>();
            // Each string is turned into a CoercionOptions constant by Util.extractEnum; a name
            // that appears twice is stored once in the set.
            for (String s : (List<String>) jsonObj.get("options")) {
                SchemaUtil.CoercionOptions opt = Util.extractEnum(SchemaUtil.CoercionOptions.class, s);
                options.add(opt);
            }

            // Goes through the options overload, so the pair is checked for mappability again and
            // shares the generator cache with direct callers.
            return DataClassFactories.getFieldTransformer(input, output, options, capturedSchemas);
        }

        throw new RuntimeException("invalid JSON rep for FieldMapStrategy");
    }

    /**
     * Returns a new instance of the generated data class for schema, using the generator held by
     * DataClassCache; a class-loading failure becomes RuntimeException.
     */
    public static DataClassBase getDataClass(Schema schema) {
        DataClassGen dc = DataClassCache.createSharedDataClass(schema);
        try {
        	@SuppressWarnings("unchecked")
            Class<? extends DataClassBase> dcClass = (Class<? extends DataClassBase>)dc.getType().getRuntimeClass(null);
            return (DataClassBase)Util.newInstanceForClassUnchecked(dcClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a tuple factory bound to {@code schema} that uses the given capture manager.
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env, CaptureManager captureManager){
    	return getTupleFactory(schema, schema, env, captureManager);
    }
    
    /**
     * Get a tuple factory bound to {@code schema} with a new capture manager
     * that has no captured schemas.
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env) {
    	return getTupleFactory(schema, schema, env, new CaptureManager(new CapturedSchemas(), null));
    }

    /**
     * Get a tuple factory that uses the {@code scm} as the tuple to/from schema but uses
     * the {@code privateScm} (which includes invisible capture) as the intermediate format used to 
     * convert the byte rep to the in-memory java object representation.  If capture is not being used,
     * the caller can simply pass in the same schema for both {@code scm} and {@code privateScm}
     */
    public static DataClassTupleFactory getTupleFactory(Schema scm, Schema privateScm, RuntimeEnv runtimeEnv, CaptureManager captureManager) {
        // The generator is cached on (scm, privateScm) only, while runtimeEnv and captureManager
        // go to the factory's constructor, so each call returns a separate factory bound to them.
        final DataClassTupleFactoryGen gen = getTupleFactoryGen(scm, privateScm);
        try {
			@SuppressWarnings("unchecked")
			final Class<? extends DataClassTupleFactory> clazz = (Class<? extends DataClassTupleFactory>)gen.getRuntimeClass();
			return (DataClassTupleFactory)Util.newInstanceForClassUnchecked(clazz, runtimeEnv, captureManager);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Returns the cached factory generator for the schema pair; to build it, a Builder for both
     * schemas is handed to BinDirManager for compilation, and the generator it returns is what
     * gets cached.
     */
    public static DataClassTupleFactoryGen getTupleFactoryGen(Schema scm, Schema privateScm) {
        return DATA_CLASS_TUPLE_FACTORY_CACHE.getOrCompute(() -> {
            DataClassTupleFactoryGen.Builder builder = new DataClassTupleFactoryGen.Builder(scm, privateScm);
            return BinDirManager.getManager().submitArtifactCompilation(builder);
        }, scm, privateScm);
    }
}
