/*
 * Converts between schema-level types (CompleteDataType, DataType, Schema fields) and
 * code-generation CType objects, and builds variable and field declarations from them. A static
 * registry maps each DataType to a Helper that knows four things: how to build the CType, how to
 * print its null expression, how to feed it into a message digest, and how to sanitize it.
 * Compound helpers (tuple, list, function) call back into this class or the registry for nested
 * types. The registry is filled in a static block and sealed with finishedRegistering before any
 * lookup. Type hashes put names and type strings through Util.newMD5Digest and return a 16-byte
 * array.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** Utility methods to overcome some of the ugliness in switching on CompleteDataType and DataType */
public class CUtil {

    private CUtil(){
    }

    /**
     * Supplies one name per generated field; toFieldDecls calls createName once for each type, in
     * order.
     */
    private interface Namer {
        public String createName();
    }

    /**
     * Per-DataType strategy stored in the registry; only fromCompleteType must be implemented, and
     * the other three methods have defaults.
     */
    private static abstract class Helper implements DataType.Registry.Functor {

        public abstract CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames);

        /** Subclasses override this if names print differently from this in expressiony positions (usually true for compound types). */
        public String getNullExprString(CompleteDataType type) {
            return type.getName() + "()";
        }
        
        // Default implementation is fairly suitable in most cases
        void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
            // Field names go into the digest unless ignoreNames is set or there is no name, as for
            // list elements and function return types.
            if (!ignoreNames && name != null) {
                md.update(name.getBytes());
            }
            // Every type adds its DataType's toString bytes, so two fields with equal names but
            // different base types hash differently.
            md.update(dt.getDataType().toString().getBytes());
        }
        
        public CType sanitizeType(CType orig) {
            return orig;
        }

    }

    /**
     * Keyed by DataType; lookups through helper.get depend on the static block below having
     * registered and sealed every helper.
     */
    private static DataType.Registry<Helper> helper = new DataType.Registry<Helper>();

    static {
        helper.register(
            DataType.BOOL,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.BOOL;
                }
            }
        );
        helper.register(
            DataType.BLOB,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.BLOB;
                }
            }
        );
        helper.register(
            DataType.DOUBLE,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.DOUBLE;
                }
            }
        );
        helper.register(
            DataType.INT,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.INT;
                }
            }
        );
        helper.register(
            DataType.LONG,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.LONG;
                }
            }
        );
        helper.register(
            DataType.STRING,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.STRING;
                }
            }
        );
        helper.register(
            DataType.TIMESTAMP,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return CType.TIMESTAMP;
                }
            }
        );
        helper.register(
            DataType.TUPLE,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    if (type == null) {
                        throw new RuntimeException("Cannot create an unparameterized CTupleType");
                    }
                    // With sanitizing on, the field names of the schema are sanitized before the
                    // tuple CType is built.
                    Schema s = (sanitizeFieldNames) ? SchemaUtil.sanitizeFieldNames(type.getSchema()) : type.getSchema();
                    return CTupleType.forSchema(s, sanitizeFieldNames);
                }
                
                @Override
                public String getNullExprString(CompleteDataType type) {
                    // Prints the schema's own name rather than the type name, so two tuple schemas
                    // give different null expressions.
                    return type.getSchema().getName() + "()";
                }
                
                @Override
                void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                    super.hashType(dt, name, md, ignoreNames);
                    // Adds the nested schema's 16-byte hash, so a tuple's hash covers the names
                    // and types of its fields unless ignoreNames is set.
                    md.update(buildTypeHash(dt.getSchema(), ignoreNames));
                }
                
                @Override
                public CType sanitizeType(CType orig) {
                    // Rebuilds the tuple type from a schema whose field names have been sanitized.
                    return CTupleType.forSchema(SchemaUtil.sanitizeFieldNames(((CTupleType) orig).getSchema()));
                }
            }
        );
        helper.register(
            DataType.CAPTURE,
            new Helper() {
                @Override
                public String getNullExprString(CompleteDataType type) {
                    return type.toHumanString() + "()";
                }

                @Override
                void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                    super.hashType(dt, name, md, ignoreNames);
                    // The capture name is always hashed, even with ignoreNames set, so differently
                    // named capture types never collide through this step.
                    md.update(((CompleteDataType.CaptureType)dt).getCaptureName().getBytes());
                }

                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    return new CCaptureType(((CompleteDataType.CaptureType)type).getCaptureName());
                }
            }
        );
        helper.register(
            DataType.LIST,
            new Helper() {

                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                   if (type == null) {
                        throw new RuntimeException("Cannot create an unparameterized CListType");
                    }
                    // Converts the element type recursively with the same sanitize flag, so nested
                    // tuples inside lists get sanitized too.
                    CType elementType = CUtil.toCType(type.getElementType(), sanitizeFieldNames);
                    return CListType.forType(elementType);
                }

                @Override
                public String getNullExprString(CompleteDataType type) {
                    // Nests the element's null expression in parentheses; for a list of tuples
                    // with schema S, S() appears inside the list's name and parentheses.
                    return type.getName() + "(" + CUtil.getNullExprString(type.getElementType()) + ")";
                }
                
                @Override
                void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                    super.hashType(dt, name, md, ignoreNames);
                    // Hashes the element type with a null name, so only its type structure counts,
                    // not a field name.
                    helper.get(dt.getElementType().getDataType()).hashType(dt.getElementType(), null, md, ignoreNames);
                }
                
                @Override
                public CType sanitizeType(CType orig) {
                    return CListType.forType(CUtil.sanitizeType(((CListType) orig).getElementType()));
                }

            }
        );
        helper.register(
            DataType.FUNCTION,
            new Helper() {
                public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames) {
                    if (type == null) {
                        throw new RuntimeException("Cannot create an unparameterized CFunctionType");
                    }
                    // The return type is converted without sanitizing, and the argument schema is
                    // passed as is.
                    return new CFunctionType(type.getArgumentSchema(), toCType(type.getReturnType()));
                }

                @Override
                public String getNullExprString(CompleteDataType type) {
                    return "function " + type.toHumanString() + "{}";
                }

                @Override
                void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
                    super.hashType(dt, name, md, ignoreNames);
                    helper.get(dt.getReturnType().getDataType()).hashType(dt.getReturnType(), null, md, ignoreNames);
                    // The argument schema is hashed with ignoreNames false, so argument names
                    // always count in a function type's hash.
                    md.update(buildTypeHash(dt.getArgumentSchema(), false));
                }
                
                @Override
                public CType sanitizeType(CType orig) {
                    CFunctionType cft = ((CFunctionType) orig);
                    // Returns a new CFunctionType with the same argument schema and return type;
                    // nothing inside is sanitized.
                    return new CFunctionType(cft.getArgumentSchema(), cft.getReturnType());
                }
            }
        );
        // Seals the registry once every DataType here has its helper.
        helper.finishedRegistering();
    }

    public static CType toCType(CompleteDataType type) {
        // A null type maps to a null CType instead of a registry lookup; the two-argument overload
        // has no such check.
        if (type == null) {
            return null;
        }
        return helper.get(type).fromCompleteType(type, false);
    }

    public static CType toCType(CompleteDataType type, boolean sanitizeFieldNames) {
        return helper.get(type).fromCompleteType(type, sanitizeFieldNames);
    }

    public static CType toCType(String name, SchemaUtil.SchemaProvider provider) throws StreamBaseException {
        // Parses the type text against the provider without sanitizing; parse errors come out as
        // StreamBaseException.
        return toCType(ExprUtil.parseCompleteType(Location.NOWHERE, name, provider), false);
    }
    
    public static CType[] toCTypes(CompleteDataType[] types) {
        return toCTypes(types, false);
    }


    /**
     * Converts element by element in the same order; the result has the same length as the input.
     */
    public static CType[] toCTypes(CompleteDataType[] types, boolean sanitizeFieldNames) {
        CType[] ret = new CType[types.length];
        for (int i=0; i < types.length; i++) {
            ret[i] = toCType(types[i], sanitizeFieldNames);
        }
        return ret;
    }

    public static CType toCType(Schema.Field field) {
        return toCType(field.getCompleteDataType(), false);
    }
    
    public static CType toCType(Schema.Field field, boolean sanitizeFieldNames) {
        return toCType(field.getCompleteDataType(), sanitizeFieldNames);
    }


    public static CType[] toCTypes(Schema s) {
        // Field names are not sanitized by default; the two-argument overload lets callers turn
        // that on.
        return toCTypes(s, false);
    }

    public static CType[] toCTypes(Schema s, boolean sanitizeFieldNames) {
        return toCTypes(s.getFields(), sanitizeFieldNames);
    }

    public static CType[] toCTypes(Schema.Field[] fields) {
        return toCTypes(fields, false);
    }
    
    public static CType[] toCTypes(Schema.Field[] fields, boolean sanitizeFieldNames) {
        CType[] ret = new CType[fields.length];
        for (int i=0; i < fields.length; i++) {
            ret[i] = toCType(fields[i], sanitizeFieldNames);
        }
        return ret;
    }

    public static CType[] toCTypes(CExprList exprs) {
        CType[] ret = new CType[exprs.size()];
        for (int i=0; i < ret.length; i++) {
            // Takes the CType already attached to each expression; nothing is converted.
            ret[i] = exprs.get(i).getType();
        }
        return ret;
    }

    public static CType[] toCTypes(CValue[] cArgs) {
        CType[] types = new CType[cArgs.length];
        for (int i=0; i<types.length; i++) types[i] = cArgs[i].getType();
        return types;
    }

    public static CompleteDataType[] toCompleteDataTypes(TypedExpr[] exprs) {
        CompleteDataType[] completeTypes = new CompleteDataType[exprs.length];
        for (int i=0; i<exprs.length; i++) {
            // Each entry comes from the expression's CType, so a type that has no complete form
            // leaves a null in that slot.
            completeTypes[i] = exprs[i].getType().createCompleteDataType();
        }
        return completeTypes;


    }


    public static CompleteDataType[] toCompleteDataTypes(CType[] types) {
        CompleteDataType[] completeTypes = new CompleteDataType[types.length];
        for (int i=0; i<types.length; i++) {
            completeTypes[i] = types[i].createCompleteDataType();
        }
        return completeTypes;
    }

    public static String getNullExprString(CompleteDataType type) {
        // Dispatches on the base DataType; types without an override print their name followed by
        // "()".
        return helper.get(type.getDataType()).getNullExprString(type);
    }

    public static CType toCType(DataType type) {
        // Builds an unparameterized complete type first, so compound types such as TUPLE or LIST
        // may fail in their helpers.
        return toCType(CompleteDataType.forSimpleType(type));
    }

    public static EnumSet<DataType> toDataTypeSet(Collection<CType> ctypes) {
        // Different CTypes with the same base DataType collapse into one entry, e.g. two list
        // types with different element types give one LIST.
        EnumSet<DataType> dtypes = EnumSet.noneOf(DataType.class);
        for (CType t : ctypes) {
            dtypes.add(t.getDataType());
        }
        return dtypes;
    }

    public static CType[] toCTypes(List<? extends TypedExpr> exprs) {
        // Stream form of the array overload below, with the same order and length.
        return exprs.stream().map(TypedExpr::getType).toArray(CType[]::new);
    }

    public static CType[] toCTypes(TypedExpr[] exprs) {
        int exprCount = exprs.length;
        CType[] ctypes = new CType[exprCount];
        for (int i = 0; i < exprCount; i++) {
            ctypes[i] = exprs[i].getType();
        }
        return ctypes;
    }

    public static List<CVarDecl> toVarDecls(Schema s) {
        return toVarDecls(toCTypes(s, false));
    }

    public static List<CVarDecl> toVarDecls(Schema.Field... fields) {
        return toVarDecls(toCTypes(fields, false));
    }

    public static List<CVarDecl> toVarDecls(CType... types) {
        return toVarDecls(Arrays.asList(types));
    }

    public static List<CVarDecl> toVarDecls(List<? extends CType> types) {
        List<CVarDecl> decls = new ArrayList<CVarDecl>(types.size());
        // Each declaration gets only its type; naming is left to CVarDecl.
        for (CType t : types) decls.add(new CVarDecl(t));
        return decls;
    }

    public static List<CFieldDecl> toFieldDecls(int modifier, Schema.Field... fields) {
        return toFieldDecls(modifier, (Namer)null, toCTypes(fields, false));
    }

    public static List<CFieldDecl> toFieldDecls(int modifier, Namer namer, CType... types) {
        // A null or empty array, as Util.isEmpty judges it, yields an immutable empty list.
        if (Util.isEmpty((Object [])types)) {
            return Collections.<CFieldDecl>emptyList();
        }
        List<CFieldDecl> decls = new ArrayList<CFieldDecl>(types.length);
        for (CType t : types) {
            // With no Namer each field gets a null name, which leaves naming to CFieldDecl;
            // otherwise createName is called once per type.
            decls.add(new CFieldDecl(t, (namer == null) ? null : namer.createName(), modifier));
        }
        return decls;
    }

    public static VarDecl[] getSimpleVarDecls(List<CVarDecl> decls) {
        List<VarDecl> res = new ArrayList<VarDecl>();
        for (CVarDecl vd : decls) {
            // A CVarDecl can hold several low-level declarations, for example one per component;
            // they are flattened in order.
            Util.addAll(res, vd.getDecls());
        }
        return res.toArray(new VarDecl[res.size()]);
    }

    public static FieldDecl[] getSimpleFieldDecls(List<CFieldDecl> decls) {
        List<FieldDecl> res = new ArrayList<FieldDecl>();
        for (CFieldDecl vd : decls) {
            // Same flattening as getSimpleVarDecls, for the field declarations of each CFieldDecl.
            Util.addAll(res, vd.getFieldDecls());
        }
        return res.toArray(new FieldDecl[res.size()]);
    }

    public static FieldDecl[] getSimpleFieldDecls(CFieldDecl[] decls) {
        List<FieldDecl> res = new ArrayList<FieldDecl>();
        for (CFieldDecl vd : decls) {
            Util.addAll(res, vd.getFieldDecls());
        }
        return res.toArray(new FieldDecl[res.size()]);
    }

    public static void addDeclsToBlock(IStmtContainer block, List<CVarDecl> decls) {
        // Each declaration adds itself to the block, in list order.
        for (CVarDecl d : decls) d.add(block);
    }

    public static void addDeclsToClass(ClassDecl clazz, List<CFieldDecl> decls) {
        for (CFieldDecl d : decls) d.add(clazz);
    }

    public static List<CLValue> select(Expr obj, List<CFieldDecl> decls) {
        List<CLValue> res = new ArrayList<CLValue>(decls.size());
        for (CFieldDecl fd : decls) {
            // Builds, for each field declaration, an lvalue that selects that field from obj,
            // keeping the list order.
            res.add(fd.select(obj));
        }
        return res;
    }

    public static void buildTypeHash(CType type, String name, MessageDigest md, boolean ignoreNames) {
        // The NULL type has no helper entry, so it is hashed as the literal bytes of "null".
        if (CType.NULL.equals(type)) {
            md.update("null".getBytes());
        } else {
            // Goes through the complete form of the type, so the helper sees the same data that
            // schema fields would give.
            helper.get(type.getDataType()).hashType(type.createCompleteDataType(), name, md, ignoreNames);
        }
    }
    
    public static byte[] buildTypeHash(CType[] types, boolean ignoreNames) {
        MessageDigest md = Util.newMD5Digest();
        for (CType type : types) {
            buildTypeHash(type, null, md, ignoreNames);
        }
        // The digest is copied into a fixed 16-byte array; any bytes the digest does not fill stay
        // zero, and any beyond 16 are dropped.
        byte[] b = md.digest();
        byte[] out = new byte[16];
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return out;
    }
    
    public static byte[] buildTypeHash(Schema s, boolean ignoreNames) {
        MessageDigest md = Util.newMD5Digest();
        for (Schema.Field f : s) {
            // Each field is hashed under its name unless ignoreNames is set, so renaming a field
            // changes the hash.
            buildTypeHash(toCType(f), f.getName(), md, ignoreNames);
        }
        byte[] b = md.digest();
        byte[] out = new byte[16];
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return out;
    }
    
    public static CType sanitizeType(CType type) {
        // NULL passes through unchanged; other types go to their helper, and scalar types come
        // back as the same object.
        return CType.NULL.equals(type) ? type : helper.get(type.getDataType()).sanitizeType(type);
    }
    
    public static CType[] sanitizeTypes(CType[] types) {
        CType[] ret = new CType[types.length];
        for (int i=0; i < ret.length; i++) {
            ret[i] = sanitizeType(types[i]);
        }
        return ret;
    }

    public static Schema getSchema(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
        for (TargetedExpr expr : exprs) {
            // A type with no complete form, such as the null type, needs a field type from
            // elsewhere.
            if (expr.getType().createCompleteDataType() == null) {
                // Looks up a hint field with the same name; when no hints are given, the index is
                // -1.
                int ind = (nullTypeHints == null) ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
                if (ind != -1) {
                    // Copies the hint field itself, so its name and type come from the hints
                    // schema.
                    fields.add(new Schema.Field(nullTypeHints.getField(ind)));
                } else {
                    // With no matching hint, the field falls back to int.
                    fields.add(new Schema.Field(expr.getNameString(), CompleteDataType.forInt()));
                }
            } else {
                fields.add(new Schema.Field(expr.getNameString(), expr.getType().createCompleteDataType()));
            }
        }
        // The resulting schema has a null name.
        return new Schema(null, fields);
    }

    public static Schema getSchemaWithLocations(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
        for (TargetedExpr expr : exprs) {
            if (expr.getType().createCompleteDataType() == null) {
                int ind = (nullTypeHints == null) ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
                if (ind != -1) {
                    // The field copied from the hints keeps its own data and does not take the
                    // expression's location.
                    fields.add(new Schema.Field(nullTypeHints.getField(ind)));
                } else {
                    // Same int fallback as getSchema, but the new field also records the
                    // expression's source location.
                    fields.add(new Schema.Field(expr.getNameString(), CompleteDataType.forInt(),
                                                expr.getLocation()));
                }
            } else {
                fields.add(new Schema.Field(expr.getNameString(), expr.getType().createCompleteDataType(),
                                            expr.getLocation()));
            }
        }
        return new Schema(null, fields);
    }

}
