/*
 * Keeps a registry of operation overloads by key, with an optional parent table that is searched
 * when this table has no entry for a key. Lookup scores every candidate for the key against the
 * actual argument expressions. It instantiates the single lowest-scoring one and raises an error
 * when nothing fits or several tie. Protected add helpers register overloads from class
 * constructors or static method calls, one per type signature. bindToFunction and
 * getTypeForFunction resolve a key against references to the fields of an argument schema, to
 * build a function or report its type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class COpTable<K> {
	/**
	 * Purity is handed unchanged to MethodCallOp; addMathFunc, addMathFunc2 and
	 * addPureMethodCallOp pass PURE, while the overloads without a Purity parameter pass AUTO.
	 */
	public static enum Purity { PURE, IMPURE, AUTO };

	private static final Logger _LOGGER = LoggerFactory.getLogger(COpTable.class);

	/**
	 * Each inner array is one signature; this holds exactly one signature with zero arguments.
	 */
	protected static final CType[][] NO_ARGS = new CType[][] { new CType[] {} };
	/**
	 * One single-argument signature whose only slot is null; how a null slot matches is decided by
	 * the op's scoring.
	 */
	protected static final CType[][] UNARY_ANY_TYPES = new CType[][] { { null } };

	/**
	 * These are assigned in the static block below, because they are derived from CType.ALL_TYPES.
	 */
	protected static final CType[][] UNARY_ANY_LIST_TYPES;
	protected static final CType[][] UNARY_NUMERIC_TYPES;
	protected static final CType[][] UNARY_STDDEV_TYPES;
	protected static final CType[][] UNARY_LIST_TYPES;
	protected static final CType[][] BINARY_NUMERIC_TYPES;
	protected static final CType[][] BINARY_ANY_TYPES = new CType[][] { { null }, { null } };

	protected static CType[][] toUnaryArgTypes(CType t) {
		return toUnaryArgTypes(Arrays.asList(t));
	}
	/**
	 * Turns each type into its own one-argument signature, in the collection's iteration order, so
	 * types A and B give {{A},{B}}.
	 */
	protected static CType[][] toUnaryArgTypes(Collection<CType> s) {
		CType[] inner = s.toArray(new CType[0]);
		CType[][] res = new CType[inner.length][1];
		for (int i = 0; i < inner.length; i++)
			res[i][0] = inner[i];
		return res;
	}
	protected static CType[][] toBinaryArgTypes(CType t) {
		return toBinaryArgTypes(Arrays.asList(t));
	}
	/**
	 * Both slots of each signature get the same type, so types A and B give {{A,A},{B,B}} and
	 * never a mixed pair such as {A,B}.
	 */
	protected static CType[][] toBinaryArgTypes(Collection<CType> s) {
		CType[] inner = s.toArray(new CType[0]);
		CType[][] res = new CType[inner.length][2];
		for (int i = 0; i < inner.length; i++)
			res[i][0] = res[i][1] = inner[i];
		return res;
	}

	/**
	 * Appends b's signatures after a's; the inner arrays are shared references, not copies.
	 */
	protected static CType[][] concat(CType[][] a, CType[][] b) {
		List<CType[]> ret = new ArrayList<CType[]>();
		ret.addAll(Arrays.asList(a));
		ret.addAll(Arrays.asList(b));
		return ret.toArray(new CType[ret.size()][]);
	}

	/**
	 * extend calls this and then adds its bindings to the returned table.
	 */
	protected abstract COpTable<K> createChild();
	
	
	public static class Binding<T> {
		private final T key;
		private final COp operation;
		
		public Binding(T k, COp o) {
			key = k;
			operation = o;
		}
		
		/**
		 * Bindings match when their keys are equal and either both ops are TypedOps whose
		 * signatures match, or neither is a TypedOp; a typed op never matches an untyped one.
		 */
		public boolean matches(Binding<T> other) {
			if (!other.key.equals(key))
				return false;
			if ((operation instanceof TypedOp) && (other.operation instanceof TypedOp)) {
				TypedOp op = (TypedOp)operation;
				TypedOp otherOp = (TypedOp)other.operation;
				return op.matches(otherOp);
			} else
				return !(operation instanceof TypedOp) && !(other.operation instanceof TypedOp);
		}
		
		public T getKey() {
			return key;
		}
		
		public COp getOp() {
			return operation;
		}
	}	

	/**
	 * Computes a method-call op's return type from the actual argument expressions, at
	 * instantiation time rather than registration time.
	 */
	protected static interface TypeResolver {
		public CType resolve(AggregateExpr[] args) throws ExprException;
	}
	
	/**
	 * Overloads per key in registration order, for this table only; keys held by the parent are
	 * reached through the parent field.
	 */
	private final Map<K, List<COp>> opMap = new HashMap<K, List<COp>>();
	private final String description;
	private final String argDescription;
	private final COpTable<K> parent;
	
	static {
		Set<CType> all = CType.ALL_TYPES;
		Set<CType> numeric = new HashSet<CType>();
		Set<CType> stddev = new HashSet<CType>();
		Set<CType> lists = new HashSet<CType>();
		Set<CType> anyLists = new HashSet<CType>();
		for (CType t: all) {
			if (t.isNumeric())
				numeric.add(t);
			if (t.isStdDevable()) {
				stddev.add(t);
				lists.add(CListType.forType(t));
			}
			anyLists.add(CListType.forType(t));
		}
		UNARY_NUMERIC_TYPES = toUnaryArgTypes(numeric);
		BINARY_NUMERIC_TYPES = toBinaryArgTypes(numeric);
		UNARY_STDDEV_TYPES = toUnaryArgTypes(stddev);
		UNARY_LIST_TYPES = toUnaryArgTypes(lists);
		UNARY_ANY_LIST_TYPES = toUnaryArgTypes(anyLists);
	}
	
	/**
	 * Copies the parent's description strings so that error messages read the same, and keeps the
	 * parent for fallback lookup.
	 */
	protected COpTable(COpTable<K> option) {
		this.description = option.description;
		this.argDescription = option.argDescription;
		this.parent = option;
	}	
	
	protected COpTable(String description, String argDescription) {
		this.description = description;
		this.argDescription = argDescription;
		this.parent = null;
	}
	
	/**
	 * Each binding is appended to the table from createChild; a key that already exists gains
	 * another overload rather than being replaced, and this table is not touched.
	 */
	public COpTable<K> extend(List<Binding<K>> bindings) {
		COpTable<K> ret = createChild();
		for (Binding<K> b: bindings)
			ret.add(b);
		return ret;
	}

	/**
	 * The sugar is used only to word the no-match error in terms of what the user wrote; the
	 * result is cast, so the chosen op must produce a CExpr.
	 */
	public CExpr find(Location loc, K key, ExprContext ctxt, AggregateExpr[] args, Sugar sugar)
		throws ExprException
	{ 
		return (CExpr) findOp(loc, key, ctxt, args, sugar);
	}

	public AggregateExpr findAggregate(Location loc, K key, ExprContext ctxt, AggregateExpr[] args)
		throws ExprException
	{ 
		return (AggregateExpr) findOp(loc, key, ctxt, args);
	}

	
	public Object findOp(Location loc, K key, ExprContext ctxt, AggregateExpr[] args)
		throws ExprException
	{ return findOp(loc, key, ctxt, args, null); }
	
	
	
	/**
	 * Lower scores are better, and Long.MAX_VALUE means the op cannot take these arguments. If the
	 * key exists here but no overload fits, the parent is not consulted.
	 */
	private Object findOp(Location loc, K key, ExprContext ctxt, AggregateExpr[] args, Sugar sugar)
		throws ExprException
	{
		List<COp> list = opMap.get(key);
		if (list != null) {
			boolean canCoerceallArgs = canCoerceAllArguments();
			long bestScore = Long.MAX_VALUE;
			int bestScoreCount = 0;
			COp foundOp = null;
			// This is a one-element array so that any op's score call can leave a more specific
			// error message to report if nothing matches.
			String[] betterMessage = new String[] { null };
			for (COp op: list) {
				long score = op.score(args, betterMessage, canCoerceallArgs);
				if (score != Long.MAX_VALUE) {
					// For example, scores 5 then 2 leave bestScore 2 with count 1, while scores 3,
					// 1, 1 leave bestScore 1 with count 2.
					if (score <= bestScore) {
						if (score < bestScore) {
							// new minimum score; reset to 1
							bestScore = score;
							bestScoreCount = 1;
							foundOp = op;
						} else {
							// same score; increment count
							bestScoreCount++;
						}
					}
				}
			}
			
			switch (bestScoreCount) {
			case 0:
				AggregateExpr[] errorReportingArgs = args;
				K opName = key;
				// With sugar, the error shows the bound arguments and the original operator name
				// instead of the rewritten call.
				if (sugar != null) {
					errorReportingArgs = sugar.getBoundArgs();
					opName = (K)sugar.getOriginalOpName();
				}
				// The message used is whatever the array holds after all ops have been scored.
				if (betterMessage[0] != null)
					throw new ExprException(loc, betterMessage[0]);
				throw new ExprException(loc, MessageFormat.format(Messages.getString("COpTable.IncompatibleTypesException"), description, opName, argDescription, CType.formatTypeList(argTypes(errorReportingArgs))));
			case 1:
				// Only the single best op is instantiated, and it receives the real arguments, not
				// the sugar's.
				return foundOp.instantiate(loc, ctxt, args);
			default:
				throw new ExprException(loc, MessageFormat.format(Messages.getString("COpTable.AmbigiousFunctionCallException"), description, key, Arrays.asList(argTypes(args)), bestScoreCount));
			}
		}
		// This is reached only when this table has no list for the key at all.
		if (parent != null)
			return parent.findOp(loc, key, ctxt, args, sugar);
		throw new ExprException(loc, MessageFormat.format(Messages.getString("COpTable.UnableToFindFunctionException"), description, key));
	}
	
	/**
	 * Collects argument types in order, for use in error messages only.
	 */
	private static CType[] argTypes(AggregateExpr[] args) {
		int length = args.length;
		CType[] argTypes = new CType[length];
		for (int i = 0; i < length; i++)
			argTypes[i] = args[i].getType();
		return argTypes;
	}

	public static AggregateExpr coerceToString(AggregateExpr from) { return from.getType().coerceToString(from); }

	/**
	 * Registers a CClassOp named by key.toString() for a single signature.
	 */
	protected void add(K key, Class<? extends AggregateExpr> opClass, CType... types) {
		add(key, new CClassOp(key.toString(), opClass, types));
	}
	/**
	 * Registers one overload per signature row, so UNARY_NUMERIC_TYPES gives one overload per
	 * numeric type.
	 */
	protected void add(K key, Class<? extends AggregateExpr> opClass, CType[][] types) {
		for (CType[] type: types)
			add(key, opClass, type);
	}
	
	protected void add(Binding<K> b) {
		add(b.getKey(), b.getOp());
	}
	/**
	 * The list is created on the first registration of a key, and only that first registration is
	 * logged, when the property flag is on.
	 */
	protected void add(K key, COp op) {
		List<COp> list = opMap.get(key);
		if (list == null) {
			if (CompilerProperties.getInstance().APPGEN.SHOW_FUNCTION_REGISTRATION) {
				_LOGGER.debug("Registering {} {}", description, key);
			}

			opMap.put(key, list =  new ArrayList<COp>());
		}
		list.add(op);
	}
	
	/**
	 * The result is passed to every op's score call; subclasses can return true to allow coercion
	 * of all arguments.
	 */
	protected boolean canCoerceAllArguments() { return false; }

	/**
	 * A java.lang.Math method registered as PURE with one argument of the given type (two for
	 * addMathFunc2) and that same type as its return.
	 */
	protected void addMathFunc(K key, String method, CType type) { addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type)); }
	protected void addMathFunc2(K key, String method, CType type) { addMethodCallOp(key, Math.class, method, type, Purity.PURE, Util.asArray(type, type)); }
	
	/**
	 * Adds one AUTO-purity overload for each signature row.
	 */
	protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, CType[][] argTypes) {
		for (int i = 0; i < argTypes.length; i++) {
			addMethodCallOp(key, callee, method, retType, Purity.AUTO, argTypes[i]);
		}
	}
	
	protected void addPureMethodCallOp(K key, Class<?> callee, String method, CType retType, CType... argTypes) {
		addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.PURE, argTypes);
	}

	protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, CType... argTypes) {
		addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), Purity.AUTO, argTypes);
	}

	protected void addMethodCallOp(K key, Class<?> callee, String method, CType retType, Purity pure, CType... argTypes) {
		addMethodCallOp(key, callee, method, new StaticTypeResolver(retType), pure, argTypes);
	}

	protected void addMethodCallOp(K key, Class callee, String method, TypeResolver resolver, CType... argTypes) {
		addMethodCallOp(key, callee, method, resolver, Purity.AUTO, argTypes);
	}

	/**
	 * The return type is computed from the actual arguments each time the op is instantiated,
	 * while callee, method and purity are fixed when it is registered.
	 */
	protected void addMethodCallOp(K key, Class callee, String method, TypeResolver resolver, Purity pure, CType[] argTypes) {
		add(key, new CTypedOp(key.toString(), argTypes) {
			@Override
			public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
				return new MethodCallOp(getFunctionName(), loc,
						callee, method, resolver.resolve(args), pure, args);
			}
		});
	}

	/**
	 * Checks this table first and then each parent in turn.
	 */
	public boolean containsKey(K key) {
		if (opMap.containsKey(key))
			return true;
		if (parent != null)
			return parent.containsKey(key);
		return false;
	}

	/**
	 * Ignores the arguments and always returns the type it was given.
	 */
	private static class StaticTypeResolver implements TypeResolver {
		private final CType type;

		public StaticTypeResolver(CType type) {
			this.type = type;
		}

		public CType resolve(AggregateExpr[] args) { return type; }
	}
	
	
	/**
	 * The builtin's natural return type must be coercible to the declared one; the body is then
	 * wrapped in that coercion, and the error uses Location.NOWHERE because there is no source
	 * position.
	 */
	public FunctionGen bindToFunction(K key, Schema argTypes, CType returnType) throws ExprException {
		TupleHandle argumentHandle = new TupleHandle("arguments");
		CExpr body = getFunctionBody(key, argTypes, argumentHandle);
		
		if (!Coercer.canCoerce(body.getType(), returnType))
			throw new ExprException(Location.NOWHERE, MessageFormat.format("Cannot bind builtin function {0} to function type {1}->{2} because return type {3} is incompatible with declared return type {2}", key, argTypes.toHumanString(), returnType.createCompleteDataType().toHumanString(), body.getType().createCompleteDataType().toHumanString()));
		body = Coercer.coerce(body, returnType);
		
		
		return new FunctionGen(argTypes, returnType, SchemaUtil.EMPTY_SCHEMA, body, new TupleHandle("environment"), argumentHandle, new TupleHandle("recursion"), new TupleHandle("metadata"), null, false);
	}
	
	/**
	 * Same resolution as bindToFunction, but returns the uncoerced type.
	 */
	public CType getTypeForFunction(K key, Schema argTypes) throws ExprException {
		TupleHandle argumentHandle = new TupleHandle("arguments");
		CExpr body = getFunctionBody(key, argTypes, argumentHandle);
		return body.getType();
	}

	/**
	 * Makes one TupleFieldRef per schema field, in field order, registers the fields under
	 * "__arguments" in a context built on the builtin environment, and then resolves the key
	 * without sugar.
	 */
	private CExpr getFunctionBody(K key, Schema argTypes,
			TupleHandle argumentHandle) throws ExprException {
		TypecheckEnv outer = TypecheckEnv.getBuiltinTypecheckEnv();
		ExprContext ctxt = new ExprContext(outer);
		ctxt.addFieldReferences(argumentHandle, argTypes, "__arguments");
		
		List<AggregateExpr> args = new ArrayList<AggregateExpr>();
		for (Schema.Field f: argTypes.fields())
			args.add(new TupleFieldRef(argumentHandle, f));

		CExpr body = (CExpr) findOp(Location.NOWHERE, key, ctxt, args.toArray(new AggregateExpr[0]));
		return body;
	}
	

	@Override
	public String toString() {
		return "COpTable [opMap=" + opMap + ", description=" + description
				+ ", argDescription=" + argDescription + ", parent=" + parent
				+ "]";
	}
}
