/*
 * Supplies shared data class generators so each distinct schema or CType array, managed or not,
 * maps to one generator and generated class. Schema requests are cached by schema and managed
 * flag, then converted to CTypes and cached again by an MD5 key built from the schema hash and
 * type hash, prefixed when managed; the same key forms the class name. Sanitized data classes are
 * instead handed to a Builder and submitted for compilation, and the empty one is submitted when
 * this class loads. It also emits hash-code code over CValues and declares the argument interface
 * for data class methods.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataClassCache {

    // Package of the generated, cached classes.
    public static final String CACHED_PACKAGE = "com.melnodor.cache";

    /**
     * Multiplier of the generated hash, h = h * 97 + next.
     */
    private static final Expr _ARBITRARY_SMALL_PRIME_NUMBER = CG.literal(97);

    private static final String _DATA_CLASSNAME_PREFIX = "DataClass";
    private static final String _MANAGED_DATA_CLASSNAME_PREFIX = "ManagedDataClass";

    private final static Logger LOGGER = LoggerFactory.getLogger(DataClassCache.class);

    /**
     * First-level cache keyed by schema plus managed flag.
     */
    private final static ArtifactCache<DataClassGen> DATA_CLASS_GEN_BY_SCHEMA_CACHE =
    ArtifactCache.makeStatic("DataClassGenBySchema", LOGGER);

    /**
     * Second-level cache keyed by the MD5 key string.
     */
    private final static ArtifactCache<DataClassGen> DATA_CLASS_GEN_BY_CTYPES_CACHE =
    ArtifactCache.makeStatic("DataClassGenByCTypes", LOGGER);

    static {
        // Start compiling the empty data class as soon as this class is loaded.
        BinDirManager.getManager().submitArtifactCompilation(new Builder.EmptyBuilder());
    }

    /**
     * Defaults to an unmanaged data class.
     */
    public static DataClassGen createSharedDataClass(final Schema schema) {
        return createSharedDataClass(schema, false);
    }

    /** Return an exactly-once-per-schema generator instance */
    public static DataClassGen createSharedDataClass(final Schema schema, final boolean managed) {
        // The lambda runs only on a miss, converting the schema to CTypes and passing the schema
        // along so it is not rebuilt.
        return DATA_CLASS_GEN_BY_SCHEMA_CACHE
        .getOrCompute(() -> createSharedDataClass(CUtil.toCTypes(schema), schema, managed),
                      schema,
                      managed);
    }

    public static DataClassGen createSharedDataClass(final CType[] types) {
        return createSharedDataClass(types, false);
    }

    public static DataClassGen createSharedDataClass(final CType[] types,
                                                     final boolean managed) {
        return createSharedDataClass(types, null, managed);
    }

    public static DataClassGen createSharedDataClass(final CType[] types,
                                                     final Schema schema,
                                                     final boolean managed) {
        final Schema schemaFinal;
        // Without a schema, one is derived from the types; a validation failure becomes an
        // unchecked RuntimeException.
        if (schema == null) {
            try {
                schemaFinal = ExprUtil.schemaFor(types, true);
            } catch (ApplicationValidationException e) {
                throw new RuntimeException(e);
            }
        } else {
            schemaFinal = schema;
        }

        // Managed data classes get a distinct key.
        final String key = (managed ? "_M_" : "") + schemaKeyFor(schemaFinal, types);

        return DATA_CLASS_GEN_BY_CTYPES_CACHE.getOrCompute(() -> {
            // With managed true and digest hex H, key is "_M_H" and the class name becomes
            // "ManagedDataClass__M_H"; unmanaged gives "DataClass_H".
            final String className = (managed ? _MANAGED_DATA_CLASSNAME_PREFIX : _DATA_CLASSNAME_PREFIX) + "_" + key;
            return new DataClassGen(className, key, types, schemaFinal, managed);
        }, key);
    }

    // Submits a sanitized data class for compilation and returns its generator.
    static DataClassSanitizedGen createSanitizedSharedDataClass(final CType[] types, final boolean managed) {
        // Each call creates a new Builder and returns the generator handed back by the compilation
        // submission.
        return BinDirManager.getManager().submitArtifactCompilation(new Builder(types, managed));
    }

    /**
     * Generate an MD5 "key" from the schema hash and, if given, the type hash.
     */
    private static String schemaKeyFor(final Schema schema, final CType[] types) {
        // Digest covers the schema hash and, when types is non-null, the type hash, returned as
        // hex.
        final MessageDigest md = Util.newMD5Digest();
        md.update(SchemaUtil.buildHash(schema, true));
        if (types != null) {
            md.update(CUtil.buildTypeHash(types, true));
        }
        return Util.toHexString(md.digest());
    }

    /**
     * Calculates a hash for the specified CValues.
     * This hash is a Java::hashcode-like hash for the specified fields
     */
    public static Expr generateHashCalculation(final CValue[] decls, final IStmtContainer block) {
        // Empty input yields literal 0 and declares no variable in the block.
        if (Util.isEmpty(decls)) {
            return CG.literal(0);
        }

        final VarDecl hash = new VarDecl(Type.INT);
        block.add(hash);

        for (int i = 0; i < decls.length; i++) {
            final CValue value = decls[i];
            assert value != null : Arrays.toString(decls);
            final Expr hashExpression;
            // The refactoring setting chooses a flat hash expression guarded by the value's
            // not-null expression over the plain one.
            if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                hashExpression =
                value.hashExprFlat(block, block, Op.NOT(value.nullExpr()));
            } else {
                hashExpression = value.hashExpr(block);
            }
            // For values a, b, c the generated code computes h = a, then h = h*97 + b, then h =
            // h*97 + c.
            if (i != 0) {
                block.add(hash.assign(Op.ADD(Op.MULTIPLY(hash.ref(), _ARBITRARY_SMALL_PRIME_NUMBER), hashExpression)));
            } else {
                block.add(hash.assign(hashExpression));
            }
        }
        // The reference points to a variable declared in block, so the result is only usable
        // within that block.
        return hash.ref();
    }

    /**
     * Arguments for data class methods, giving access to the instance, its generator and a way to
     * declare a new instance.
     */
    public interface DataClassMethodArguments extends CMethodArguments {
        @Override
        public Expr getDataClassInstance(GenerationContext ctxt);
        public DataClassGen getDataClassGen();
        public VarDecl newDataClassInstance(GenerationContext ctxt);
        /**
         * Check if these arguments use the same data class as the given generator.
         */
        public boolean sameDataClass(final DataClassGen dataClassGen);
    }
}
