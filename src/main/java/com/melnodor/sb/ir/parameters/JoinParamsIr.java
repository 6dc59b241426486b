/*
 * Holds the settings of a join operator. Most are metadata attributes built from static
 * descriptors; the rest are an expression map, a string-list parameter and a storage-method
 * attribute. Getters unwrap each attribute to its located value, and setters write into the
 * existing attributes, so the final fields never change after construction. getOperatorParams
 * exposes all eleven members as children, and visit passes the object to the visitor's join hook.
 * Through IStorageMethodParamOwner, code that knows only that interface can reach the
 * storage-method attribute.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

/**
 * Defines the parameters used for the creation of the Join operator.
 *
 */
public class JoinParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	public static final String TYPE = "join";

    /**
     * join-by is marked required, yet the constructor still leaves it unset at first.
     */
    private static final EnumDesc<JoinTypecheckInfo.JoinByType>
    JOIN_BY = EnumDesc.create("join-by", JoinTypecheckInfo.JoinByType.VALUES).required();
 
	/**
	 * A list-valued parameter of located strings under the key delta-input-prefix.
	 */
	private static final ListDesc<LocatedString>
    DELTA_INPUT_PREFIX = ListDesc.createParam("delta-input-prefix", LocatedString.class);
    
    private static final Desc<Boolean> DELTA_MODE = new Desc<Boolean>("delta-mode", Boolean.FALSE);
    
	/**
	 * predicate has an empty-string default, is required and is flagged as an expression. The
	 * window sizes are required but have no default, while timeout and the order-on fields are
	 * optional. left and right prefix the key, so the window keys become left-window-size and
	 * right-window-size.
	 */
	private static final Desc<String>
    PREDICATE = new Desc<String>("predicate", "").required().expr(),
    WINDOW_SIZE_LEFT = new Desc<String>(left("window-size")).required(),
    WINDOW_SIZE_RIGHT = new Desc<String>(right("window-size")).required(),
    TIMEOUT = new Desc<String>("timeout"),
    ORDER_ON_LEFT = new Desc<String>(left("order-on-field")),
    ORDER_ON_RIGHT = new Desc<String>(right("order-on-field"));
	
	private final AttrString predicate;
    private final AttrEnum<JoinTypecheckInfo.JoinByType> joinBy;
    private final AttrString windowSizeLeft;
    private final AttrString windowSizeRight;
    private final AttrString timeout;
    private final AttrString orderOnFieldLeft;
    private final AttrString orderOnFieldRight;
    private final NamedValueExprArrayIr exprs;
    private final AttrBool deltaMode;
    private final ListStringParamIr deltaInputPrefix;

    private final AttrStorageMethod storageMethod;
    
    /**
     * Creates an empty JoinParamsIr.
     * @param loc The location of this object.
     * @return an empty JoinParamsIr with no values set.
     */
    public static JoinParamsIr createEmpty(LocatedItem loc) {
    	// Does no extra setup beyond the constructor, the same as createNew, unlike
    	// DecisionTableParamsIr.createEmpty, which also attaches a schema.
    	return new JoinParamsIr(loc);
    }
    
    /**
     * Returns a new JoinParamsIr.
     * @param loc The location of this object.
     * @return a new JoinParamsIr
     */
    public static JoinParamsIr createNew(LocatedItem loc) {
    	return new JoinParamsIr(loc);
    }
    
    /**
     * Construct a JoinParamsIr with null parameters.
     * @param loc the location to use
     */
    public JoinParamsIr(LocatedItem loc) {
    	super(loc);
        // Passing null as the initial value leaves join-by unset even though its descriptor is
        // required; the two-argument constructor would have wrapped the descriptor's default
        // instead.
        joinBy = new AttrEnum<JoinTypecheckInfo.JoinByType>(JOIN_BY, null, loc);
        deltaInputPrefix = new ListStringParamIr(DELTA_INPUT_PREFIX, loc);
        deltaMode = new AttrBool(DELTA_MODE, loc);
        predicate = new AttrString(PREDICATE, loc);
        windowSizeLeft = new AttrString(WINDOW_SIZE_LEFT, loc);
        windowSizeRight = new AttrString(WINDOW_SIZE_RIGHT, loc);
        // The expression map is named with a literal string rather than a descriptor.
        exprs = new NamedValueExprArrayIr("expression", loc);
        timeout = new AttrString(TIMEOUT, loc);
        orderOnFieldLeft = new AttrString(ORDER_ON_LEFT, loc);
        orderOnFieldRight = new AttrString(ORDER_ON_RIGHT, loc);
        // Uses the shared storage-method descriptor, whose default is NONE. The value is wrapped
        // only if that descriptor reports itself required; otherwise it starts unset.
        storageMethod = new AttrStorageMethod(loc);
    }
	
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
    	// Double dispatch to the visitor's join method; any exception type the visitor declares
    	// passes through.
    	visitor.acceptJoinParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
		// This is the child order. The expression map, the list parameter and the storage method
		// are listed alongside the string and boolean attributes, so every member field appears.
		return children(predicate, joinBy, windowSizeLeft, windowSizeRight,
		        timeout, orderOnFieldLeft, orderOnFieldRight, exprs, deltaMode,
		        deltaInputPrefix, storageMethod);
    }

    public LocatedString getPredicate() {
	    return this.predicate.getLocated();
	}

	public void setPredicate(LocatedString predicate) {
	    // The raw Loc cast lets the located string go to the Loc-taking set overload.
	    this.predicate.set((Loc) predicate);
	}
	
    public void setPredicate(String predicate) {
        // Wraps the text first and reuses the located overload, whereas the other String setters
        // below call the attribute's plain-value set directly.
        setPredicate(LocatedString.wrap(predicate));
    }

    public Loc<JoinTypecheckInfo.JoinByType> getJoinBy() {
        return joinBy.getLocated();
    }

    public void setJoinBy(Loc<JoinTypecheckInfo.JoinByType> joinBy) {
        this.joinBy.set(joinBy);
    }
    
    public void setJoinBy(JoinTypecheckInfo.JoinByType joinBy) {
        // The plain enum overload, for callers without a located value; the Loc overload above
        // keeps a caller-supplied location.
        this.joinBy.set(joinBy);
    }

    public LocatedString getWindowSizeLeft() {
	    return windowSizeLeft.getLocated();
	}

	public void setWindowSizeLeft(LocatedString windowSizeLeft) {
	    this.windowSizeLeft.set((Loc) windowSizeLeft);
	}

	public void setWindowSizeLeft(String windowSizeLeft) {
        this.windowSizeLeft.set(windowSizeLeft);
    }

	public LocatedString getWindowSizeRight() {
	    return windowSizeRight.getLocated();
	}

	public void setWindowSizeRight(LocatedString windowSizeRight) {
	    this.windowSizeRight.set((Loc) windowSizeRight);
	}
	    
    public void setWindowSizeRight(String windowSizeRight) {
        this.windowSizeRight.set(windowSizeRight);
    }

    public LocatedString getTimeout() {
        return timeout.getLocated();
    }

    public void setTimeout(LocatedString timeout) {
        this.timeout.set((Loc) timeout);
    }
    
    public void setTimeout(String timeout) {
        this.timeout.set(timeout);
    }
    
    public LocatedString getOrderOnFieldLeft() {
        return orderOnFieldLeft.getLocated();
    }
    
    public void setOrderOnFieldLeft(LocatedString orderOnFieldLeft) {
        this.orderOnFieldLeft.set((Loc) orderOnFieldLeft);
    }
    
    public void setOrderOnFieldLeft(String orderOnFieldLeft) {
        this.orderOnFieldLeft.set(orderOnFieldLeft);
    }
    
    public LocatedString getOrderOnFieldRight() {
        return orderOnFieldRight.getLocated();
    }
    
    public void setOrderOnFieldRight(LocatedString orderOnFieldRight) {
        this.orderOnFieldRight.set((Loc) orderOnFieldRight);
    }
    
    public void setOrderOnFieldRight(String orderOnFieldRight) {
        this.orderOnFieldRight.set(orderOnFieldRight);
    }
        
    /**
     * Returns the same expression object held in the field, typed as NamedValueMapIr, so changes
     * made through it change this object.
     */
    public NamedValueMapIr getExprs() {
        return exprs;
    }
    
    public void setExprs(NamedValueMapIr exprs) {
        // Updates the existing expression object through its own set; the final field is never
        // replaced.
        this.exprs.set(exprs);
    }

    public void setExprs(List<Map.Entry<String, String>> keysAndValues) {
        exprs.set(keysAndValues);
    }

    public Loc<Boolean> getDeltaMode() {
        return deltaMode.getLocated();
    }

    public void setDeltaMode(Loc<Boolean> deltaMode) {
        this.deltaMode.set(deltaMode);
    }

    public void setDeltaMode(boolean deltaMode) {
        this.deltaMode.set(deltaMode);
    }

    public List<LocatedString> getDeltaInputPrefix() {
        // The ListStringParamIr field is itself the list returned, so edits made through the
        // result alter this parameter.
        return deltaInputPrefix;
    }

    public void setDeltaInputPrefix(List<LocatedString> deltaInputPrefix) {
        this.deltaInputPrefix.set(deltaInputPrefix);
    }

    /**
     * Builds side-specific keys; for example, left("window-size") gives "left-window-size". These
     * helpers are static so the descriptor initializers above can call them.
     */
    public static String left(String str) {
        return "left-" + str;
    }
    
    public static String right(String str) {
        return "right-" + str;
    }

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		// Returns the live attribute; this is how IStorageMethodParamOwner exposes it.
		return storageMethod;
	}
	
	public void setStorageMethod(Loc<StorageMethod> sm) {
		// Delegates to the attribute. Reading back through AttrStorageMethod.get maps the stored
		// value to its non-deprecated equivalent.
		storageMethod.setStorageMethod(sm);
	}    
}
