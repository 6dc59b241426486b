package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Changes some subset of the fields of the expression of TUPLE type it receives
 * and produces a tuple of the same type that matches its input except for the
 * changed fields.
 * 
 * <p>
 * This class is instantiated by functions like <code>new_tuple</code>. Those
 * functions are meant to be used on expressions operating on TUPLE values.
 * Normal use cases are:
 * <ol>
 * <li>Starting with a fixed value tuple, ex. a default value, and changing some
 * subset of its fields
 * <li>Starting with a tuple from an input/variable/state field, and changing
 * selected fields, ex., to modify and return them.
 * </ol>
 */
public class CTupleUpdateOp extends COp {
	private final String name;
	private final EnumSet<Options> options;

	@Override
	protected String getFunctionName() {
		return name;
	}
	
	/**
	 * Enables some optional behaviors to the update. By default, this operator
	 * returns a new tuple with the same fields as the base tuple, but with some
	 * (possibly none) of them updated by the accompanying expressions. This
	 * enables some alternatives:
	 * <ol>
	 * <li>Arguments naming fields that the base tuple lacks are accepted and
	 * ignored instead of rejected.
	 * <li>Instead of updating every field, can update some of the fields,
	 * leaving the unset fields with their starting value. This enables users to
	 * build a tuple using the default constructor, without full knowledge of
	 * the field types and values, and set just the ones they care about.
	 * </ol>
	 */
	enum Options {
		ALLOW_EXTRA, ALLOW_MISSING;
	}

	/**
	 * Instantiates a tuple update operator.
	 * 
	 * @param name
	 *            name as it should appear in error messages, etc.
	 * @param options
	 *            modifiers to the behavior of the operator. May not be null,
	 *            but may be empty.
	 */
	public CTupleUpdateOp(String name, EnumSet<Options> options) {
		this.name = name;
		this.options = options;
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// With no arguments there is no base tuple, so the operator is unusable. Only the first
		// argument's type is scored here. Update arguments are checked in instantiate.
		if (args.length < 1) {
			return Long.MAX_VALUE;
		}
		CType tuple = args[0].getType();
		return tuple instanceof CTupleType ? 0 : Long.MAX_VALUE;
	}
	
	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		assert (args.length >= 1);
		AggregateExpr parentExpr = args[0];
		// The cast relies on score having rejected non-tuple first arguments.
		CTupleType resType = (CTupleType) parentExpr.getType();
		
		Schema resSchema = resType.getSchema();
		// Insertion order follows the argument order. Generated assignments, the string form and
		// the child list all use that order.
		LinkedHashMap<Schema.Field, AggregateExpr> namedExprs = new LinkedHashMap<Schema.Field,AggregateExpr>(args.length);
		Set<String> seenFields = new HashSet<String>();
		for (int i = 1; i < args.length; i++) {
			AggregateExpr expr = args[i];
			String name = expr.getNameString();
			// Every update argument after the base must carry a name, since the name picks the
			// field it writes.
			if (Util.isEmpty(name)) {
				throw new ExprException(expr.getLocation(), Msg.format(
						"{0} argument ''{1}'' requires a name.  Try naming it with an AS clause.",
						getFunctionName(), expr.getStringRep()));
			}
			// Names are recorded before the schema lookup. A repeated name is therefore rejected
			// even when ALLOW_EXTRA would ignore it.
			if (seenFields.contains(name)) {
				throw new ExprException(expr.getLocation(),
						Msg.format("{0} updates field ''{1}'' multiple times", getFunctionName(), name));
			}
			seenFields.add(name);
			// A negative index means the base schema has no such field.
			int fieldIndex = resSchema.getFieldIndex(name);
			if (fieldIndex >= 0) {
				// Update to existing field
				Schema.Field f = resSchema.getField(fieldIndex);
				CType destType = CUtil.toCType(f);
				if (!Coercer.canCoerce(expr.getType(), destType)) {
					throw new ExprException(expr.getLocation(), Msg.format(
							"new_tuple argument ''{0}'' is of type ''{1}'' which cannot be coerced to type ''{2}''",
							expr.getStringRep(), expr.getType(), destType));
				}
				// The stored expression is already coerced to the field's type.
				namedExprs.put(f, Coercer.coerce(expr, destType));
			} else if (!options.contains(Options.ALLOW_EXTRA)) {
				throw new ExprException(expr.getLocation(), Msg
						.format("{0} base tuple has no field named ''{1}''", getFunctionName(), name));
			}
		}
		if (!options.contains(Options.ALLOW_MISSING)) {
			// A TreeSet sorts the names so the message is stable. Extra names held in seenFields
			// do not affect removeAll. Example: with fields a, b, c and only b updated, the
			// message ends "fields: a, c".
			TreeSet<String> missing = new TreeSet<String>(Arrays.asList(resSchema.getFieldNames()));
			missing.removeAll(seenFields);
			if (!missing.isEmpty()) {
				throw new ExprException(loc, Msg.format("{0} fails to update the field{1}: {2}", getFunctionName(),
						missing.size() == 1 ? "" : "s", Util.join(", ", missing)));
			}
		}
		return new CTupleUpdateExpr(loc, parentExpr, namedExprs);
	}
		
	private class CTupleUpdateExpr extends CExpr {
		private final AggregateExpr base;

		private final LinkedHashMap<Schema.Field, AggregateExpr> overrides;

		public CTupleUpdateExpr(LocatedItem loc, AggregateExpr base, LinkedHashMap<Schema.Field, AggregateExpr> overrides) {
			// The child order is the base first, then the overrides in insertion order.
			// copyWithDifferentChildren depends on this layout.
			super(loc, base.getType(), Util.concat(base, overrides.values().toArray(new AggregateExpr[0])));
			this.base = base;
			this.overrides = overrides;
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// The base value is copied into a new variable. Each override then overwrites only its
			// own field, so unlisted fields keep the base values.
			CVarDecl res = new CVarDecl(getType(), genCtxt);
			res.assignFrom(genCtxt, base.calculate(genCtxt));
			// The result is marked not-null before any field of it is written.
			res.setNotNull(genCtxt);
			for (Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()) {
				CLValue lhs = ((CTupleType) getType()).createSubDecl(genCtxt, res, e.getKey());
				lhs.assignFrom(genCtxt, e.getValue().calculate(genCtxt));
			}
			return res;
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}

		@Override
		protected String getStringRepImpl() {
			StringBuilder sb = new StringBuilder();
			sb.append(CTupleUpdateOp.this.getFunctionName()).append('(');
			sb.append(base.getStringRep());
			for(Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()){
				sb.append(", ").append(e.getValue().getStringRep());
			}
			sb.append(')');
			return sb.toString();
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			int i = 0;
			// Index 0 is the base. The rest follow the order of the overrides map.
			AggregateExpr newBase = children.get(i++);
			LinkedHashMap<Schema.Field, AggregateExpr> newOverrides = new LinkedHashMap<Schema.Field, AggregateExpr>();
			for(Map.Entry<Schema.Field, AggregateExpr> e : overrides.entrySet()){
				// The field name is re-attached so that a replaced child keeps the name of the
				// field it updates.
				newOverrides.put(e.getKey(), children.get(i++).createNamedExpr(e.getKey().getName()));
			}
			return new CTupleUpdateExpr(getLocation(), newBase, newOverrides);
		}

	}

}
