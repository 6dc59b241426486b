/*
 * Builds a generated constant cache of Schema values, emitting Janino expression trees that
 * rebuild each schema. The compare methods decide which schemas share one cache entry: field by
 * field, recursing through complete data types. Schema names, schema descriptions and field
 * descriptions count only when includeMetaData is set. bytecodeSizeForItem follows the same
 * recursion to estimate emitted bytecode size. makeFieldValue builds a Schema constructor call
 * whose field array holds Field constructor calls, each carrying a CompleteDataType factory call;
 * nested tuple and function argument schemas go through getRvalueForConstant instead of being
 * built inline.
 */
package com.melnodor.sb.codegen.optimization;

import static com.melnodor.sb.CompleteDataType.isSimpleType;
import static com.melnodor.sb.codegen.JaninoUtil.convertToInitializedArray;
import static com.melnodor.sb.codegen.JaninoUtil.convertType;
import static com.melnodor.sb.codegen.cg.CG.quote;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.cg.Type;
import com.google.common.primitives.Ints;
import com.melnodor.sb.util.Util;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.AmbiguousName;
import org.codehaus.janino.Java.MethodInvocation;
import org.codehaus.janino.Java.NewClassInstance;
import org.codehaus.janino.Java.NullLiteral;
import org.codehaus.janino.Java.Rvalue;
import org.codehaus.janino.Java.StringLiteral;

/**
 * Caches schemas.  The schemas are passed in both with and without meta-data.
 */
public class SchemaCacheGen extends ConstantCacheGen<Schema>{
    
    private static final Type SCHEMA_TYPE = Type.forClass(Schema.class);
    private static final Type FIELD_TYPE = Type.forClass(Schema.Field.class);
    private static final Type FIELD_ARRAY_TYPE = FIELD_TYPE.array();
    private static final Type CDT_TYPE = Type.forClass(CompleteDataType.class);
    /**
     * Name parts of CompleteDataType, used as the qualifier of every static factory call that
     * makeFieldValue emits.
     */
    private static final String CDT_COMPONENTS[] = CDT_TYPE.getComponents(null);
    /**
     * Maps each DataType to the name of its CompleteDataType factory method; makeFieldValue looks
     * up the method by the data type being emitted.
     */
    private static final Registry<Registry.Value<String>> CDT_METHODS = new Registry<Registry.Value<String>>();
    static{
	CDT_METHODS.register(DataType.BLOB, new Registry.Value<String>("forBlob"));
	CDT_METHODS.register(DataType.BOOL, new Registry.Value<String>("forBoolean"));
	CDT_METHODS.register(DataType.CAPTURE, new Registry.Value<String>("forCapture"));
	CDT_METHODS.register(DataType.DOUBLE, new Registry.Value<String>("forDouble"));
	CDT_METHODS.register(DataType.INT, new Registry.Value<String>("forInt"));
	CDT_METHODS.register(DataType.LIST, new Registry.Value<String>("forList"));
	CDT_METHODS.register(DataType.LONG, new Registry.Value<String>("forLong"));
	CDT_METHODS.register(DataType.STRING, new Registry.Value<String>("forString"));
	CDT_METHODS.register(DataType.TIMESTAMP, new Registry.Value<String>("forTimestamp"));
	CDT_METHODS.register(DataType.TUPLE, new Registry.Value<String>("forTuple"));
	CDT_METHODS.register(DataType.FUNCTION, new Registry.Value<String>("forFunction"));
	CDT_METHODS.finishedRegistering();
    }
    
    private final boolean includeMetaData;
    
    public SchemaCacheGen(String pkgName, boolean includeMetaData) throws CompileException {
	// The meta-data cache gets its own name, "SchemasWithMetaData", while the plain cache is named
	// "Schemas".
	super(pkgName, includeMetaData ? "SchemasWithMetaData" : "Schemas");
	this.includeMetaData = includeMetaData;
    }
    
    @Override
    protected Class<Schema> getStorageClass() {
	return Schema.class;
    }

    /**
     * Fields are compared pairwise up to the shorter count, then the shorter schema sorts first;
     * e.g. (INT a) against (INT a, LONG b) ties on the first field, then 1 versus 2 gives a
     * negative result.
     */
    @Override
    public int compare(Schema o1, Schema o2) {
	if (o1 == o2) return 0;
	int min = Math.min(o1.getFieldCount(), o2.getFieldCount());
	for (int i = 0; i < min; i++){
	    Field f1 = o1.getField(i);
	    Field f2 = o2.getField(i);
	    int c = compare(f1, f2);
	    if (c != 0) return c;
	}
	int c = Ints.compare(o1.getFieldCount(), o2.getFieldCount());
	if (c != 0) return c;
	// Names and descriptions only count when meta-data is emitted, so schemas that differ only in
	// name or description share one entry in the plain cache.
	if (includeMetaData){
	    c = Util.compare(o1.getName(), o2.getName());
	    if (c != 0) return c;
	    return Util.compare(o1.getDescription(), o2.getDescription());
	} else{
	    return 0;
	}
    }
    /**
     * Orders by data type ordinal, then complete data type, then name. The field name counts even
     * without meta-data, matching makeFieldValue, which always emits field names.
     */
    public int compare(Schema.Field f1, Schema.Field f2){
	if (f1.getDataType() != f2.getDataType()){
	    return Ints.compare(f1.getDataType().ordinal(), f2.getDataType().ordinal());
	} else{
	    int c = compare(f1.getCompleteDataType(), f2.getCompleteDataType());
	    if (c != 0) return c;
	    c = Util.compare(f1.getName(), f2.getName());
	    if (c != 0) return c;
	    if (includeMetaData){
		return Util.compare(f1.getDescription(), f2.getDescription());
	    } else{
		return 0;
	    }
	}
    }
    /**
     * Only equal data types reach the switch; simple types are then equal by type alone, while
     * tuple and function schemas recurse through the schema compare with the same includeMetaData
     * rule.
     */
    public int compare(CompleteDataType cdt1, CompleteDataType cdt2){
	if (cdt1.getDataType() != cdt2.getDataType()){
	    return Ints.compare(cdt1.getDataType().ordinal(), cdt2.getDataType().ordinal());
	}
	switch (cdt1.getDataType()){
	case TUPLE:
	    return compare(cdt1.getSchema(), cdt2.getSchema());
	case LIST:
	    return compare(cdt1.getElementType(), cdt2.getElementType());
	case CAPTURE:
	    return Util.compare(((CaptureType) cdt1).getCaptureName(), ((CaptureType) cdt2).getCaptureName());
	case FUNCTION:{
	    int cmp = compare(cdt1.getArgumentSchema(), cdt2.getArgumentSchema());
	    if (cmp != 0) return cmp;
	    return compare(cdt1.getReturnType(), cdt2.getReturnType());
	}
	default:
	    // Only an assertion: with assertions disabled, an unlisted type falls through and compares
	    // equal.
	    assert isSimpleType(cdt1.getDataType());
	}
	return 0;
    }

    @Override
    protected int bytecodeSizeForItem(Schema item) {
	// Estimate is 16 per schema plus 6 per field, plus each field's own size; one INT field gives
	// 16 + 5 + (4 + 4 + 2 + 2) + 1 = 34.
	int size = 16;
	for (Field f : item.getFields()){
	    // ldc instruction
	    size += 5;
	    size += bytecodeSizeForItem(f);
	    // add instruction
	    size += 1;
	}
	return size;
    }
    private int bytecodeSizeForItem(Schema.Field field){
	int size = 0;
	size += 4;
	size += bytecodeSizeForItem(field.getCompleteDataType());
	size += 2;
	size += 2;
	return size;
    }
    /**
     * Each type costs 4 for its new plus its nested parts; a list of int estimates 4 + 4 = 8.
     */
    private int bytecodeSizeForItem(CompleteDataType cdt){
	int size = 0;
	//new
	size += 4;
	switch (cdt.getDataType()){
	case TUPLE:{
	    size += bytecodeSizeForItem(cdt.getSchema());
	    break;
	}
	case LIST:{
	    size += bytecodeSizeForItem(cdt.getElementType());
	    break;
	}
	case CAPTURE:{
	    // string constant
	    size += 2;
	    break;
	}
	case FUNCTION:{
	    size += bytecodeSizeForItem(cdt.getArgumentSchema());
	    size += bytecodeSizeForItem(cdt.getReturnType());
	    break;
	}
	default:  {
	    assert isSimpleType(cdt.getDataType());
	}
	}
	return size;
    }

    @Override
    protected String makeFieldNameImpl(Schema item) {
	return item.getHashString();
    }

    @Override
    protected Rvalue makeFieldValue(Location location, Schema item) {
	
	// Field expressions are built in index order, so the emitted array keeps the schema's field
	// order.
	final Rvalue[] fields = new Rvalue[item.getFieldCount()];
	for (int i = 0; i < fields.length; i++){
	    fields[i] = makeFieldValue(location, item.getField(i));
	}

	// Name and description become null literals unless meta-data is included, consistent with
	// compare ignoring them in that case.
	return new NewClassInstance(location, null, convertType(SCHEMA_TYPE, null), new Rvalue[] { 
		this.includeMetaData && (item.getName() != null) ? new StringLiteral(location, quote(item.getName())) : new NullLiteral(location, "null"), 
		this.includeMetaData && (item.getDescription() != null) ? new StringLiteral(location, quote(item.getDescription())) : new NullLiteral(location, "null"), 
					convertToInitializedArray(location, null, FIELD_ARRAY_TYPE, fields)});

    }

    @Override
    protected String doc(Schema item) {
	return item.toHumanString();
    }
    
    private Rvalue makeFieldValue(Location location, Schema.Field f){
	// Field name is always emitted, or null when absent; the description only with meta-data.
	return new NewClassInstance(location, null, convertType(FIELD_TYPE, null), new Rvalue[]{
		f.getName() == null ? new NullLiteral(location, "null") : new StringLiteral(location, quote(f.getName())), 
		this.includeMetaData && (f.getDescription() != null) ? new StringLiteral(location, quote(f.getDescription())) : new NullLiteral(location, "null"), 
		makeFieldValue(location, f.getCompleteDataType())});
    }

    private Rvalue makeFieldValue(Location location, CompleteDataType cdt){
	// The method name is looked up before the type check, so every data type handled below needs a
	// registry entry.
	final String method = CDT_METHODS.get(cdt).val;
	if (isSimpleType(cdt.getDataType())){
	    // Simple types need no arguments, so a no-argument factory call is enough.
	    return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS), method, new Rvalue[0]);
	}
	switch (cdt.getDataType()){
	case TUPLE:{
	    // The nested schema is passed through getRvalueForConstant rather than being rebuilt
	    // inline.
	    return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS), method, new Rvalue[]{
		    getRvalueForConstant(location, cdt.getSchema())});
	}
	case LIST:{
	    return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS), method, new Rvalue[]{
		    makeFieldValue(location, cdt.getElementType())});
	}
	case CAPTURE:{
	    return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS), method, new Rvalue[]{
		    new StringLiteral(location, quote(((CaptureType) cdt).getCaptureName()))});
	}
	case FUNCTION:{
	    return new MethodInvocation(location, new AmbiguousName(location, CDT_COMPONENTS), method, new Rvalue[]{
		    getRvalueForConstant(location, cdt.getArgumentSchema()), makeFieldValue(location, cdt.getReturnType())});
	}
	default:
	    // Reached only for a data type that is neither simple nor one of the four cases above.
	    throw new RuntimeException("Unimplemented data type: " + cdt.toHumanString());
	}
    }


}
