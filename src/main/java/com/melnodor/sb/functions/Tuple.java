/*
 * Provides the tuple() operator, which gathers any number of named argument expressions into a
 * single tuple value. score accepts every call, so mistakes in the arguments surface while the
 * schema is built. Both instantiate forms build a schema from the arguments through
 * ExprUtil.createSchema and wrap the arguments in a CTupleExpr. The only difference is whether an
 * entity schema name is supplied. getSchema applies the per-argument checks: each argument needs a
 * name, a type that can become a field, and a name not already used.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tuple extends COp {

	/** tuple */
	public static final String NAME = "tuple";

	@Override
	protected String getFunctionName() {
		return NAME;
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Every argument list scores 0, even an empty one. Errors are reported at instantiation
		// instead.
		return 0;
	}

	@Override
	public CExpr instantiate(String entitySchemaName,
			Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The schema and the CTupleExpr share the args array in the same order, so field i
        // describes argument i.
        Schema s = ExprUtil.createSchema(entitySchemaName, loc, args);
		return new CTupleExpr(loc, s, Arrays.asList(args), true);
	}

	@Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        Schema s = ExprUtil.createSchema(null, loc, args);
		return new CTupleExpr(loc, s, Arrays.asList(args), true);
	}

	/**
	 * Since the "tuple" function has no explicit arguments, but instead takes
	 * an arbitrary number of arguments with arbitrary names and types, the only
	 * tricky part is to verify it and create the schema.
	 */
	protected Schema getSchema(String entitySchemaName, Location loc, AggregateExpr[] args) throws ExprException {
		// Both collections are sized to the argument count, since each accepted argument adds
		// exactly one field.
		Set<String> usedNames = new HashSet<String>(args.length);
		List<Field> fields = new ArrayList<Field>(args.length);
		for (AggregateExpr expr : args) {
			LocatedString name = expr.getName();
			if (name == null) {
				throw new ExprException(expr.getLocation(),
						MessageFormat.format("tuple sub-expression ''{0}'' requires a name.  Try naming it with an AS clause.",
						expr.getStringRep()));
			}

			// A null field means the argument's type cannot be stored in a tuple field. This is
			// reported at the operator's location and suggests a cast.
			Field f = expr.getType().createField(name);
			if (f == null) {
				throw new ExprException(loc,
						MessageFormat.format("tuple sub-expression ''{0}'' has type ''{1}'' which is invalid for a field.  Try casting it with a type conversion function (such as int() or double()).",
						expr.getStringRep(), expr.getType().toStringExternal()));
			}
			
			// Duplicates are checked against the field's own name. For example, tuple(1 AS a, 2 AS
			// a) fails on the second argument with "multiple fields named 'a'".
			if (usedNames.contains(f.getName())) {
				throw new ExprException(loc,
						MessageFormat.format("tuple expression has multiple fields named ''{0}''", f.getName()));
			}

			fields.add(f);
			usedNames.add(f.getName());
		}

		return new Schema(entitySchemaName, fields);
	}

}
