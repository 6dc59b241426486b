package com.melnodor.sb.appgen;

import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for AppGen.
 */
@SkipForCodeGenComments
public class AppGenUtil
{
	/**
	 * Registers a profiled method with the profile state and adds the field holding its id to <code>clazz</code>.
	 * @param clazz class to add the method id field to
	 * @param methodName name of the method to register
	 * @return the added field
	 */
	public static final FieldDecl registerProfileMethod(ClassDecl clazz, String methodName)
	{
		// The field initializer registers methodName with profileState when the generated class is
		// initialized.
		FieldDecl methodID = new FieldDecl(Type.INT, null, Modifier.PRIVATE | Modifier.FINAL,
				new FieldRef((Expr) null, "profileState").call("registerMethod", CG.literal(methodName)));
		clazz.add(methodID);
		return methodID;
	}

	/**
	 * Mangle <code>format</code> against <code>args</code> using {@link #mangle(CharSequence)}.
	 * @param format to format
	 * @param args to use for formatting args
	 * @return format {@link com.ibm.icu.text.MessageFormat formatted} with args and mangled via {@link #mangle(CharSequence)}.
	 */
	public static String mangle(String format, Object ... args)
	{
		return mangle(MessageFormat.format(format, args));
	}

	/**
	 * Mangle <code>name</code>.  Will be mangled legibly if the
	 * the APPGEN.MANGLE_LEGIBLY compiler property is true, illegibly if false.
	 * @param name
	 * @return name mangled into a legal Java identifier.
	 */
	public static String mangle(CharSequence name)
	{
        // Both modes wrap the name in leading and trailing underscores, except for the numbered
        // fallback in mangleLegibly.
        return CompilerProperties.getInstance().APPGEN.MANGLE_LEGIBLY ? mangleLegibly(name) : mangleIllegibly(name);
	}

	private static String mangleIllegibly(CharSequence name)
	{
		int nameLen = name.length();
		// Most characters expand to at most two, so double the length is a starting capacity; the
		// builder grows if needed.
		StringBuilder out = new StringBuilder(nameLen<<1).append('_');
		for (int i = 0; i < nameLen; i++)
		{
			char ch = name.charAt(i);
			// Lowercase letters and digits pass through. An uppercase letter gets a '_' marker, so
			// case differences survive. For example, "Ab" becomes "__Ab_".
			if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
				out.append(ch);
			else if (ch >= 'A' && ch <= 'Z')
				out.append('_').append(ch);
			else switch (ch)
			{
			// A literal underscore is escaped as "_1", so it cannot be confused with an uppercase
			// marker or another escape. For example, "a b" becomes "_a_2b_".
			case '_' : out.append("_1"); break;
			case ' ' : out.append("_2"); break;
			case '(' : out.append("_3"); break;
			case ')' : out.append("_4"); break;
			case '-' : out.append("_5"); break;
			case ',' : out.append("_6"); break;
			case ':' : out.append("_0"); break;
			// Any other character becomes "_7" followed by its hex form, so distinct inputs stay
			// distinct.
			default :  out.append("_7").append(AppUtil.toHexString(ch, 4));
			}
		}
		return out.append('_').toString();
	}

    /**
     * Much like {@link #mangleLegibly(CharSequence)}, except takes and returns a {@link LocatedString} and preserves
     * the location info for any errors.
     * @param name the LocatedString referenced in ADL 
     * @return a mangled name with the same location info as the input.  Will contain a unique numeric suffix if the
     * name doesn't contain any mangle legal characters.
     */
    public static LocatedString mangleLegiblyLoc(LocatedString name) {
        // The location of the input is kept so errors can point back to it.
        return LocatedString.wrap(mangleLegibly(name), name);
    }
    
    /**
     * Mangles name into a legible Java identifier.
     * @param name the name to attempt to create a java identifier from
     * @return a simple (legible) mangle of name.
     * @see #mangleUnique(CharSequence)
     */
	public static String mangleLegibly(CharSequence name)
	{
	    boolean containsCharacter = false;
        int nameLen = name.length();
        
		// Capacity covers the two wrapping underscores. Uppercase markers may make the builder
		// grow.
		StringBuilder out = new StringBuilder(nameLen + 2).append('_');
		for (int i = 0; i < nameLen; i++)
		{
			char ch = name.charAt(i);
			// '$' is excluded, although Java allows it in identifiers. Excluded and non-identifier
			// characters all become '_', so "a-b" and "a b" both give "_a_b_".
			if (Character.isJavaIdentifierPart(ch) && ch != '$') {
			    // Uppercase letters get a '_' prefix. For example, "My Stream" becomes
			    // "__My__Stream_".
			    if (Character.isUpperCase(ch)) {
			        out.append('_');
			    }
			    out.append(ch);
		        containsCharacter = true;
			} else {
			    out.append('_');
			}
		}
		// For an empty or all-symbol name, the first call gives "_1" and "--" gives "___" plus the
		// counter. There is no trailing '_'.
		if (!containsCharacter) {
		    // No identifier characters at all... just append a unique number
		    return out.append(uniqueCounter.incrementAndGet()).toString();
		}
		return out.append('_').toString();
	}
	// used above to enable mangleLegibly to generate legal identifiers if given an empty string
	private static AtomicLong uniqueCounter = new AtomicLong(0);

	/**
	 * Flags describing the module being generated.
	 */
	public static final int MAIN_MODULE=1<<1,
							PARALLEL_MODULE=1<<2,
							TOP_LEVEL_FLAGSET=MAIN_MODULE|PARALLEL_MODULE,
							
							PROFILING=1<<3,
							CHECK_LOCKS=1<<4,
							
							DEBUGGING=1<<6,
							EVENT_FLOW_DEBUGGING=1<<7,
							INTERMEDIATE_STREAM_DEQUEUE_ENABLED=1<<8,
							SYSTEM_MODULE=1<<9;

	/**
	 * @param input
	 * @return {@link #mangle(CharSequence)}-ed <code>input</code> made unique in the model.
	 */
	public static String mangleUnique(CharSequence input)
	{
		// Uniqueness comes from CG.unique; the mangle step alone can give the same result for
		// different inputs.
		return CG.unique(mangle(input));
	}

    /**
     * @param prefix to the resulting mangled string to add to beginning of the String.
     * @param name to mangle.
     * @return prefix followed by the mangled name; it is not made unique for this model.
     */
	public static String mangleWithPrefix(CharSequence prefix, CharSequence name)
	{
		// The assert runs only when assertions are enabled. Otherwise a null prefix is
		// concatenated as the text "null".
		assert prefix != null : "mangleWithPrefix requires a non-null prefix";
	    return prefix + mangle(name);
	}

    /**
     * @param suffix to add to the end of the resulting mangled string.
     * @param name to mangle.
     * @return the mangled name followed by suffix; it is not made unique for this model.
     */
	public static String mangleWithSuffix(CharSequence suffix, CharSequence name)
	{
		// The assert runs only when assertions are enabled. Otherwise a null suffix is
		// concatenated as the text "null".
		assert suffix != null : "mangleWithSuffix requires a non-null suffix";
	    return mangle(name) + suffix;
	}
	
	/* Common Prefixes to avoid collisions with user naming */
    private static final String INPUT_METHOD_PREFIX = "s_";
    /**
     * Mangled names always start with '_', so "s_" names begin "s__" and never collide with
     * "s_sch_" or "s_dynset_" names.
     */
    private static final String OPERATOR_METHOD_PREFIX = "op_";
    private static final String STREAM_SCHEMA_FIELD_PREFIX = "s_sch_";
    
    static final String MARSHALER_FIELD_NAME = "marshaler";
    static final String DEBUG_FIELD_NAME = "debug";
    
    // Prefixes for the add and remove target method names
    static final String ADD_TARGET_PREFIX = "add_Target_";
    /**
     * The add and remove prefixes differ, so one stream's add and remove method names cannot be
     * the same.
     */
    static final String REMOVE_TARGET_PREFIX = "removeTarget_";
    
    /**
     * @param name
     * @return the prefixed and mangled add-target method name for the stream with the given <code>name</code>.
     */
    public static String getAddTargetMethodName(CharSequence name)
    {
        return ADD_TARGET_PREFIX + mangle(name);
    }

    /**
     * @param name
     * @return the prefixed and mangled remove-target method name for the stream with the given <code>name</code>.
     */
    public static String getRemoveTargetMethodName(CharSequence name)
    {
        return REMOVE_TARGET_PREFIX + mangle(name);
    }

	/**
	 * Determine the name of a dynamic variable metadata method that is called during
     * propagation to see if a value has gone from <code>null</code> to non-<code>null</code>.
	 * @param originalName of the variable that needs to be set
	 * @return A name for the method
	 */
    static String getDynamicVariableSetterMethodName(CharSequence originalName)
    {
    	return "s_dynset_" + mangle(originalName);
    }
    
    /**
     * Determine the name of a dynamic variable metadata method that is called during
     * propagation to see if a value has gone from <code>null</code> to non-<code>null</code>.
     * @param stream of the variable that needs to be set
     * @return A name for the method
     */
    static String getDynamicVariableSetterMethodName(Stream stream)
    {
        return "s_dynset_" + mangle(stream.getName());
    }

    /**
     * @param ref
     * @return the name of the field holding <code>ref</code>.
     * @see ModuleReference#getName()
     */
    public static String getModuleRefFieldName(ModuleReference ref){
        return "ref_" + mangle(ref.getName());
    }
    
    /**
     * Gives the entry point method name for an input port of an operator. 
     * 
     * @param operator
     * @param port
     * @return
     */
    public static String getInputMethodName(Operator operator, int port) {
    	// The port number keeps the names of one operator's inputs apart. With legible mangling,
    	// operator "Map" port 0 gives "op___Map__0".
    	return OPERATOR_METHOD_PREFIX + mangle(operator.getName()) + "_" + port;
    }
            
    /**
     * @param originalName of Stream or Table being enqueued
     * @return Name of and EnqueueGen for <code>stream</code>.
     */
    public static String getStreamMethodName(CharSequence originalName)
    {
    	return INPUT_METHOD_PREFIX + mangle(originalName);
    }
    
    /**
     * @param stream
     * @return Name of and EnqueueGen for <code>stream</code>.
     */
    public static String getStreamMethodName(Stream stream)
    {
        return getStreamMethodName(stream.getName());
    }
    
    /**
     * Prepend <code>prefix</code> to the mangled <code>originalName</code>.
     * @param prefix
     * @param originalName
     * @return <code>prefix</code> prepended to <code>originalName</code>.
     */
    public static String getObjectMethodName(CharSequence prefix, CharSequence originalName)
    {
    	return prefix + mangle(originalName);
    }
    
    /**
     * @param name of the item in the compiled model that we want the mangled schema field name for.
     * @return the mangled name of the schema field, pre-pended with {@link #STREAM_SCHEMA_FIELD_PREFIX}.
     */
    public static String getStreamSchemaName(CharSequence name)
    {
    	// Unlike the other name builders, this one is made unique in the model.
    	return STREAM_SCHEMA_FIELD_PREFIX + mangleUnique(name);
    }
    
    /**
     * Arg for the method used to create a {@link StatSnapshot}.
     */
    public static final VarDecl SNAPSHOT_ARG_DECL = new VarDecl(StatSnapshot.class, "snapshot");
    
    /**
     * The name of methods used to create {@link StatSnapshot}s.
     */
    public static final String CREATE_SNAPSHOT_METHOD_NAME ="createStatSnapshot",
    						   CREATE_SNAPSHOTIMPL_METHOD_NAME ="createStatSnapshotImpl";
    
    /**The prefix of process method for a breakpoint. */
    public static final String PROCESS_BREAKPOINT_METHOD_NAME = "process";
    
    /**
     * Returns a reference expression for each of the given declarations.
     * @param refs
     * @return
     */
    public static Expr[] refsFor(VarDecl[] refs)
    {
    	int length;
    	// Empty input returns the shared EMPTY_EXPR_ARRAY instead of a new array, so callers must
    	// not write into the result.
    	if ((length = refs.length) > 0)
    	{
    		Expr[] ret = new Expr[length];
    		for (int i = 0; i < length; i++)
    			ret[i] = refs[i].ref();
    		return ret;
    	}
    	return Expr.EMPTY_EXPR_ARRAY;
    }
    /**
     * Adds a debug message to <code>block</code> when debug code generation is enabled.
     * @param block
     * @param message
     */
    public static void debugMessage(IStmtContainer block, Expr message)
    {
        // This is decided when code is generated. With debug off, no message statement is emitted
        // at all.
        if (generateDebug()) 
            block.add(new MsgCall.MsgDebug(message));
    }

    public static void debugMessage(IStmtContainer block, String message)
    {
        debugMessage(block, CG.literal(message));
    }

    public static void debugMessage(IStmtContainer block,  String format, Object ... args)
    {
        debugMessage(block, ExprUtil.msgFormat(block, format, args));
    }
    
    public static void noticeMessage(IStmtContainer block, Expr message)
    {
        // Notice messages are added whether or not debug generation is on.
        block.add(new MsgCall.MsgNotice(message));
    }

    public static void noticeMessage(IStmtContainer block, String message)
    {
        noticeMessage(block, CG.literal(message));
    }

    public static void noticeMessage(IStmtContainer block,  String format, Object ... args)
    {
        noticeMessage(block, ExprUtil.msgFormat(block, format, args));
    }
    
    /**
     * Holds only static members and is never instantiated.
     */
    private AppGenUtil(){}

    public static boolean generateDebug() {
        return CompilerProperties.getInstance().APPGEN.DEBUG;
    }

    // Returns the gen stored on the item, creating and storing it via the item's gen creator if needed
    public static Object getGen(Item item)
    {
        // The gen is created lazily once, then cached on the item under GEN_KEY, and later calls
        // return it.
        Object gen = item.getProperty(AppGenerator.GEN_KEY);
        if (gen != null)
            return gen;
            
        IGenCreator genCreator = (IGenCreator) item.getProperty(AppGenerator.GEN_CREATOR_KEY);
        // An item that has neither a gen nor a creator is a setup error, so this throws.
        if (genCreator == null)
            throw new RuntimeException(Msg.format("Could not find key: {0} on item: {1}", 
                                                  AppGenerator.GEN_CREATOR_KEY, item.getName()));
        
        
        gen = genCreator.create();
        assert gen != null;
        item.setProperty(AppGenerator.GEN_KEY, gen);
        return gen;
    }
    
    public static void createIncrementTupleIdCall(Expr object, IStmtContainer block){
        // Emits object.getParallelRoot().incrementTupleId() into the block.
        block.add(new MethodCall(object, "getParallelRoot").call("incrementTupleId"));        
    }

    /**
     * Helper method that gets all the schemas of modules and streams or tables in a given application.  
     * @param app the application to gather schemas from
     * @return The list of all schemas in the application that don't come as a byproduct of {@link App.AppAnnotation#HYGIENIC hygiene} 
     * inlining.  This function will recursively call itself on any moduleReferences that we attempt to condense as a byproduct of hygienic inlining.
     */
    public static List<Schema> getStreamAndTableSchemas(App app) {
        List<Schema> ret = new ArrayList<Schema>();
        for (Item it : app.items()) {
            if (it instanceof TupleItem) {
                TupleItem ti = (TupleItem) it;
                // Items without a schema are skipped. The same schema may appear more than once in
                // the result.
                if(ti.getSchema() != null) {
                    ret.add(ti.getSchema());
                }
            }
            
            if (it instanceof ModuleReference) {
                ModuleReference mr = (ModuleReference) it;
                for(App subApp : mr.getAllSubApps()) {
                    // Sub-apps marked HYGIENIC are left out, together with everything under them.
                    if(subApp.getAnnotations().contains(App.AppAnnotation.HYGIENIC)) continue; //If it's hygienic, skip it
                    ret.addAll(getStreamAndTableSchemas(subApp));
                }
            }
        }
        return ret;
    }
}
