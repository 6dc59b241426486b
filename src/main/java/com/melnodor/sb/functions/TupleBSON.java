/*
 * Provides tuplebson(), which encodes its named arguments as a BSON document and returns it as a
 * blob. instantiate records each argument's name in a list that runs parallel to the arguments.
 * TupleBSONExpr later uses that list both to key the document entries and to rename replacement
 * children. The generated code fills a BasicBSONObject with one put per argument, then passes it
 * to BSONUtil.writeBSONObject. score rejects arguments whose type contains capture fields.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

public class TupleBSON extends COp {

	/** tuplebson */
	public static final String NAME = "tuplebson";

	@Override
	protected String getFunctionName() {
		return NAME;
	}

	private static class TupleBSONExpr extends CFunction {
		/**
		 * Entry i is the key for child i. Every use indexes this list by child position, so it
		 * must keep the same length and order as the children.
		 */
		private final List<String> names;
		private int hashVal = 0;
		private boolean computed = false;
		
		public TupleBSONExpr(Location loc, AggregateExpr[] children, List<String> names) {
			super(loc, CType.BLOB, children);
			this.names = names;
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		public boolean exprEquals(TypedExpr other) {
			if (super.exprEquals(other)) {
				return ((TupleBSONExpr)other).names.equals(names);
			} else {
				return false;
			}
		}
		
		@Override
		public int exprHashCode() {
			// The hash is computed once and then cached, and the computed flag tells it apart from
			// a real hash of 0. It combines the parent hash with 17 times the names' hash,
			// matching exprEquals, which also compares names.
			if (computed) {
				return hashVal;
			}
			computed = true;
			return hashVal = (super.exprHashCode() + 17 * names.hashCode());
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// A fresh local document object is declared under a unique name, so that several
			// tuplebson() calls in one generated block do not clash.
			VarDecl bsonObjDecl = new VarDecl(BasicBSONObject.class, CG.unique("obj"),
					new New(BasicBSONObject.class));
			genCtxt.add(bsonObjDecl);

			int i = 0;
			for (AggregateExpr expr : getChildren()) {
				// Each child value is converted to a list-element form and passed through
				// BSONUtil.makeBSONCompatible before being put under its name. For example,
				// tuplebson(x AS a, y AS b) generates put("a", …) and then put("b", …).
				genCtxt.add(bsonObjDecl.call("put",
						CG.literal(names.get(i)),
						new StaticMethodCall(BSONUtil.class, "makeBSONCompatible",
								expr.calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class))));
				++i;
			}

			// The blob result is declared only after all puts have been generated, and then
			// assigned the serialized document.
			CVarDecl ret = new CVarDecl(CType.BLOB);
			ret.add(genCtxt);
			ret.assign(genCtxt, 0, new StaticMethodCall(BSONUtil.class, "writeBSONObject", bsonObjDecl));

			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			AggregateExpr[] differentChildren = new AggregateExpr[children.size()];

			for (int i = 0; i < differentChildren.length; ++i) {
				// Replacement children receive the stored names by position. A children list
				// longer than names would run past the end of the list.
				differentChildren[i] = children.get(i).createNamedExpr(names.get(i));
			}

			return new TupleBSONExpr(getLocation(), differentChildren, names);
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		// Names are collected in argument order. The first unnamed argument stops instantiation
		// with an error at that argument's location.
		List<String> names = new ArrayList<String>();
		for (AggregateExpr arg : args) {
			if (arg.getName() == null) {
				throw new ExprException(arg.getLocation(),
						MessageFormat.format("Argument {0} is not explicitly named", arg.getStringRep()));
			}
			names.add(arg.getNameString());
		}

		return new TupleBSONExpr(loc, args, names);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		return score(args, new String[1], canCoerceAll);
	}

	@Override
	public long score(TypedExpr[] args, String[] failMessage, boolean canCoerceAll) {
		int i = 0;
		for (TypedExpr arg : args) {
			// The complete data type is checked, so a capture field nested anywhere inside an
			// argument's type rejects the call with a message.
			if (SchemaUtil.hasCapture(arg.getType().createCompleteDataType())) {
				failMessage[0] = "tuplebson() does not support capture fields at this time";
				return Long.MAX_VALUE;
			}

			if (!arg.isExplicitlyNamed()) {
				failMessage[0] = MessageFormat.format("Argument {0} to {1}() is not explicitly named", i, NAME);
			}
			++i;
		}
		return 0;
	}
}
