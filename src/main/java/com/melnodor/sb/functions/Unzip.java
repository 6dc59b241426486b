/*
 * Provides unzip(), which turns a list of tuples into a tuple of lists. score accepts exactly one
 * argument that is a list whose element type is a tuple. instantiate relies on that to cast
 * without checks, and it builds a result schema with one list field per element field.
 * calculateImpl generates no new code. It returns a value whose components are forwarded to the
 * already computed input list.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * unzip(): turns a list of tuples into a tuple of lists, one list field
 * per field of the element tuple.
 */
@NeedsSubTupleTransform(false)
public class Unzip extends COp {

	/** unzip */
	public final static String NAME = "unzip";

	@Override
	protected String getFunctionName() {
		return NAME;
	}
	
	private final class UnzipFunction extends CopBasedCExpr {
		private UnzipFunction(Location loc, ExprContext ctxt, CType type, AggregateExpr[] children) {
			super(loc, ctxt, type, children);
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			final CValue inputList = getChild(0).calculate(genCtxt);
			
			// Rather than copying data, the result is a view over the input list's components,
			// with the string form taken from the unzip expression itself.
			CValue resTuple = new CValue(getLocation(), getType()) {
				@Override
				public Expr componentRef(int i) {
					// Component 0 answers with the input list's null expression. Every other index
					// is forwarded unchanged to the input list's component of the same index.
					if (i == 0) {
						return inputList.nullExpr();
					} else {
						return inputList.componentRef(i);
					}
				}
				@Override
				protected String getStringRepImpl() {
					return UnzipFunction.this.getStringRep();
				}
			};

			return resTuple;
		}
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
			throws ExprException {
		// These casts depend on score having accepted only a list of tuples. If called without
		// that check, they would throw ClassCastException.
		CListType inputListType = (CListType) args[0].getType();
		CTupleType inputElementType = (CTupleType) inputListType.getElementType();
		Schema inputElementSchema = inputElementType.getSchema();

		List<Field> fields = new ArrayList<Field>();
		// Field names and order are kept, and each field is wrapped as a list of its complete
		// type. For example, elements of (a int, b string) give the result (a list(int), b
		// list(string)).
		for (Field f : inputElementSchema.getFields()) {
			fields.add(Schema.createListField(f.getName(), f.getCompleteDataType()));
		}

		Schema resSchema = new Schema(null, fields);
		CTupleType resTupleType = CTupleType.forSchema(resSchema);
		
		return new UnzipFunction(loc, ctxt, resTupleType, args);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Zero or several arguments, a non-list argument, or a list of non-tuples all return
		// Long.MAX_VALUE.
		if (args.length != 1) return Long.MAX_VALUE;
		if (!args[0].getType().isList()) return Long.MAX_VALUE;
		CListType listType = (CListType) args[0].getType();
		if (!(listType.getElementType() instanceof CTupleType)) return Long.MAX_VALUE;
		
		return 0;
	}
}
