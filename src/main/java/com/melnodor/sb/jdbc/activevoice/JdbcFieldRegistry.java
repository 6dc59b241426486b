/*
 * Maps each DataType to the functor used when generating JDBC bind and read code. BOOL, DOUBLE,
 * INT and LONG use the base functor with their java.sql.Types code and empty-string text. STRING,
 * TIMESTAMP and BLOB get anonymous subclasses that change how the value is converted on binding
 * and on reading. TUPLE, CAPTURE, LIST and FUNCTION map to a functor that fails on every path.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.jdbc.JDBCUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

import java.sql.Time;
import java.sql.Types;
import java.text.MessageFormat;

class JdbcFieldRegistry extends DataType.Registry<JdbcFieldFunctor> {

	// Functor for types that cannot be bound to or read from JDBC columns
	private class UnsupportedFieldType extends JdbcFieldFunctor {

		/**
		 * Passing UNSUPPORTED_TYPE makes getSqlType throw for these types as well.
		 */
		protected UnsupportedFieldType(DataType type) {
			super(type, UNSUPPORTED_TYPE, null);
		}

		@Override
		public Expr getExpr(Expr expr) {
			// Binding fails here, because createSetCall always routes the value through getExpr.
			throw new RuntimeException("Cannot set a value to a " + getType().name()
					+ " in preparedStatement");
		}

		@Override
		public CValue generateAssignmentFromResultSet(GenerationContext genCtxt, int columnType,
				CType ctype, Expr expr, Expr columnIndex, Expr resultSetVar) {
			throw new RuntimeException(MessageFormat.format(
					"Internal error: Unsupported/unexpected data type ({0}) used in JDBC evaluator", getType()));
		}

		@Override
		public String getEmptyStringVal() throws TypecheckException {

			// This is a checked TypecheckException, unlike the runtime exceptions thrown on the
			// bind and read paths.
			throw new TypecheckException(
					MessageFormat
							.format("JDBC substitution expressions can not evaluate to {0} expressions. Only scalar expressions are allowed.",
									getType()));
		}
	}

	/**
	 * quoteStrings is captured by the STRING functor and decides whether bound strings are wrapped
	 * in JDBCUtil.quotedString.
	 */
	public JdbcFieldRegistry(boolean quoteStrings) {
		register(DataType.BOOL, new JdbcFieldFunctor(DataType.BOOL, Types.BOOLEAN, "false"));
		register(DataType.DOUBLE, new JdbcFieldFunctor(DataType.DOUBLE, Types.DOUBLE, "0.0"));

		register(DataType.INT, new JdbcFieldFunctor(DataType.INT, Types.INTEGER, "0"));

		register(DataType.LONG, new JdbcFieldFunctor(DataType.LONG, Types.BIGINT, "0"));

		register(DataType.STRING, new JdbcFieldFunctor(DataType.STRING, Types.VARCHAR, "''''") {
			@Override
			public Expr getExpr(Expr expr) {
				if (quoteStrings) {
					return new StaticMethodCall(JDBCUtil.class, "quotedString", expr);
				}
				return expr;
			}

			@Override
			protected CValue generateAssignmentFromResultSet(GenerationContext genCtxt,
					int columnType, CType ctype, Expr expr, Expr columnIndex, Expr resultSetVar) {
				// Unlike the base method, no wasNull test is added; the stored value is whatever
				// fromStringExpression makes of the column expression.
				CVarDecl colVal = new CVarDecl(ctype);
				colVal.add(genCtxt);
				colVal.assignFrom(genCtxt, CType.STRING.fromStringExpression(genCtxt, expr));
				return colVal;
			}
		});

		register(DataType.TIMESTAMP,
				new JdbcFieldFunctor(DataType.TIMESTAMP, Types.TIMESTAMP, "'1960-07-15'") {

					@Override
					public Expr getExpr(Expr expr) {
						// The timestamp value is converted with toSQLTimestamp before it is passed
						// to setTimestamp.
						return expr.call("toSQLTimestamp");
					}

					@Override
					protected CValue generateAssignmentFromResultSet(GenerationContext genCtxt,
							int columnType, CType ctype, Expr expr, Expr columnIndex,
							Expr resultSetVar) {

						// TIME columns are read as an interval
						if (columnType == Types.TIME) {
							CVarDecl colVal = new CVarDecl(ctype);

							// getTime is read once into timeVar, so the same result feeds both the
							// null test and intervalFromTime.
							VarDecl timeVar = new VarDecl(Time.class, null, new MethodCall(
									resultSetVar, "getTime", columnIndex));
							colVal.add(genCtxt);
							genCtxt.add(timeVar);
							// colVal is declared before the null handling is generated; the
							// interval assignment goes into the context returned here.
							GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt,
									timeVar.isNull(), // Null Test
									colVal); // Decl to assign to

							expr = new StaticMethodCall(JDBCUtil.class, "intervalFromTime",
									timeVar);
							colVal.assignFrom(nonNullCtxt, CValue.simple(ctype, expr));
							return colVal;
						}

						// For columns that are not TIME, no variable is declared: a null column
						// yields the timestamp null representation, and any other value is wrapped
						// by TimestampOps.Timestamp.
						Expr newExpr = new StaticMethodCall(TimestampOps.class, "Timestamp", expr);
						expr = new Op.Ternary(expr.isNull(), CType.TIMESTAMP.nullRepresentation(),
								newExpr);

						return CValue.simple(ctype, expr);
					}

				});

		register(DataType.BLOB, new JdbcFieldFunctor(DataType.BLOB, Types.BLOB, "''") {

			@Override
			public Expr getExpr(Expr expr) {
				// The bytes come from array() on the value, and those are what setBytes receives.
				Expr blobExpr = expr.call("array");
				return blobExpr;
			}

			@Override
			public CValue generateAssignmentFromResultSet(GenerationContext genCtxt, int columnType,
					CType ctype, Expr expr, Expr columnIndex, Expr resultSetVar) {

				final Expr blob = new StaticMethodCall(JDBCUtil.class, "blobToBytes", expr);

				// The result is a single-component value whose only component is the blobToBytes
				// call, so componentRef asserts that index 0 is requested.
				return new AbstractCValues.CInternalValue(Location.NOWHERE, ctype) {

					@Override
					public Expr componentRef(int i) {
						assert (i == 0);
						return blob;
					}

				};

			}

			@Override
			protected String getSetter() {
				// This fixed setter overrides the name-derived setter that getSetter would
				// otherwise build.
				return "setBytes";
			}

		});

		register(DataType.TUPLE, new UnsupportedFieldType(DataType.TUPLE));
		register(DataType.CAPTURE, new UnsupportedFieldType(DataType.CAPTURE));
		register(DataType.LIST, new UnsupportedFieldType(DataType.LIST));
		register(DataType.FUNCTION, new UnsupportedFieldType(DataType.FUNCTION));

		// Called after every register call, ending the registration phase.
		finishedRegistering();
	}
}
