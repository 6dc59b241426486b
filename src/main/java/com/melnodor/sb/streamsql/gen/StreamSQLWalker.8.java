package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Tree walker that turns parsed StreamSQL syntax into schema, expression,
// index and limit objects.
public class StreamSQLWalker extends antlr.TreeParser implements
		StreamSQLWalkerTokenTypes {

	public final CExpr limit_clause(AST _t, SSQLApplication app, SSQLStream stream)
			throws antlr.RecognitionException, TypecheckException {
		CExpr ret;

		AST limit_clause_AST_in = (_t == ASTNULL) ? null : _t;

		ret = null;

		// The context gets the stream's fields so the limit expression can refer to them by name.
		ExprContext ctxt = app.newExprContext();
		ctxt.addFieldReferences(stream);

		AST __t101 = _t;
		AST tmp24_AST = _t;
		match(_t, 108);
		_t = _t.getFirstChild();
		ret = simple_expr(_t, ctxt, null);
		_t = _retTree;
		// Return to the saved root and step past it, so the caller continues after the whole
		// subtree and not inside its children.
		_t = __t101;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	public final TargetedSimpleExpr update_set_list_entry(AST _t,
			ExprContext ctxt) throws antlr.RecognitionException, SSQLException,
			TypecheckException {
		TargetedSimpleExpr ret;

		AST update_set_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		AST e = null;
		AST fieldName = null;
		ret = null;

		AST __t105 = _t;
		e = _t == ASTNULL ? null : _t;
		match(_t, 31);
		_t = _t.getFirstChild();
		fieldName = _t;
		match(_t, 18);
		_t = _t.getNextSibling();
		CExpr r = simple_expr(_t, ctxt, null);
		_t = _retTree;
		if (inputState.guessing == 0) {
			// The expression is bound to the field it assigns, using the field name's text and
			// location.
			ret = r.createNamedSimpleExpr(LocUtil.wrap(fieldName));
		}
		_t = __t105;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	public final SchemaIr schema_ir(AST _t, Location outerLoc, String name)
			throws antlr.RecognitionException, ExprException {
		SchemaIr ret;

		AST schema_ir_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		ret = null;

		// A null position is swapped for ASTNULL so the switch can read a type without a null
		// check, and a missing node falls to NoViableAltException.
		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 16: {
			ret = schema_def(_t, outerLoc, name);
			_t = _retTree;
			break;
		}
		case 18: {
			// A bare name refers to a schema that is looked up later
			id = _t;
			match(_t, 18);
			_t = _t.getNextSibling();
			if (inputState.guessing == 0) {
				ret = new SchemaIr(LocUtil.fromAST(outerLoc, schema_ir_AST_in));
				ret.name().set(id.getText());
				ret.lookup().set(Boolean.TRUE);
			}
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Resolves a field's declared type into an IR node: a capture, an inline schema (a tuple, or a
	 * function when a return type follows), a built-in scalar, a list with an element type, or a
	 * named schema reference.
	 */
	public final SchemaFieldTypeIr field_type(AST _t, Location outerLoc)
			throws antlr.RecognitionException, ExprException {
		SchemaFieldTypeIr ret;

		AST f_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		AST capture = null;
		AST sub = null;
		AST listname = null;

		ret = new SchemaFieldTypeIr(LocUtil.fromAST(outerLoc, f_AST_in));

		SchemaIr schema = null;
		SchemaFieldTypeIr typeParam = null;
		SchemaFieldTypeIr returnType = null;

		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 22: {
			AST tmp25_AST = _t;
			match(_t, 22);
			_t = _t.getNextSibling();
			capture = _t;
			match(_t, 18);
			_t = _t.getNextSibling();
			if (inputState.guessing == 0) {
				ret.dataType().set(DataType.CAPTURE);
				ret.captureName().set((Loc) LocUtil.wrap(capture));
			}
			break;
		}
		case 16:
		case 18: {
			if (_t == null)
				_t = ASTNULL;
			switch (_t.getType()) {
			case 16: {
				schema = schema_def(_t, outerLoc, null);
				_t = _retTree;
				if (_t == null)
					_t = ASTNULL;
				switch (_t.getType()) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 56:
				case 88:
				case 124: {
					break;
				}
				case 52: {
					AST tmp26_AST = _t;
					match(_t, 52);
					_t = _t.getNextSibling();
					returnType = field_type(_t, outerLoc);
					_t = _retTree;
					break;
				}
				default: {
					throw new NoViableAltException(_t);
				}
				}
				if (inputState.guessing == 0) {
					// An inline schema with a return type is the function's argument schema;
					// without one it is a tuple schema.
					if (returnType == null) {
						ret.dataType().set(DataType.TUPLE);
						ret.tupleSchemaRef().setSchemaIr(schema);
					} else {
						ret.dataType().set(DataType.FUNCTION);
						ret.returnType().set(new ReturnTypeIr(returnType));
						ret.argumentSchemaRef().setSchemaIr(schema);
					}
				}
				break;
			}
			case 18: {
				id = _t;
				match(_t, 18);
				_t = _t.getNextSibling();
				if (_t == null)
					_t = ASTNULL;
				switch (_t.getType()) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 52:
				case 56:
				case 88:
				case 124: {
					break;
				}
				case 24: {
					AST tmp28_AST = _t;
					match(_t, 24);
					_t = _t.getNextSibling();
					if (_t == null)
						_t = ASTNULL;
					switch (_t.getType()) {
					case 16:
					case 18:
					case 22: {
						listname = (_t == ASTNULL) ? null : _t;
						typeParam = field_type(_t, outerLoc);
						_t = _retTree;
						break;
					}
					case 45: {
						sub = _t;
						match(_t, 45);
						_t = _t.getNextSibling();
						break;
					}
					default: {
						throw new NoViableAltException(_t);
					}
					}
					AST tmp30_AST = _t;
					match(_t, 25);
					_t = _t.getNextSibling();
					break;
				}
				default: {
					throw new NoViableAltException(_t);
				}
				}
				if (_t == null)
					_t = ASTNULL;
				switch (_t.getType()) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 56:
				case 88:
				case 124: {
					break;
				}
				case 52: {
					AST tmp31_AST = _t;
					match(_t, 52);
					_t = _t.getNextSibling();
					returnType = field_type(_t, outerLoc);
					_t = _retTree;
					break;
				}
				default: {
					throw new NoViableAltException(_t);
				}
				}
				if (inputState.guessing == 0) {
					// Type names are lowercased first, so the built-in names match in any case.
					String tname = id.getText().toLowerCase();
					ret.dataType().setLocation(LocUtil.fromAST(id));

					// Parameter checks come before the scalar lookup: "string" rejects an element
					// type, "list" requires one, and every other name accepts neither form of
					// parameter.
					if (tname.equals(DataType.STRING.getSSQLName())) {
						if (typeParam != null) {
							throw new ExprException(
									Msg
											.format("\"string\" type cannot be parameterized"),
									LocUtil.fromAST(listname));
						}
						ret.dataType().set(DataType.STRING);
					} else if (tname.equals(DataType.LIST.getSSQLName())) {
						if (typeParam == null) {
							throw new ExprException(
									Msg
											.format("\"list\" type must be parameterized by an element type"),
									LocUtil.fromAST(id));
						}
						ret.dataType().set(DataType.LIST);
						SchemaListElementTypeIr eltType = new SchemaListElementTypeIr(
								LocUtil.wrap(outerLoc, listname), typeParam);
						ret.elementType().set(eltType);
					} else {
						if (typeParam != null || sub != null) {
							throw new ExprException(
									Msg
											.format("\"{0}\" type cannot be parameterized",
													new Object[] { tname }), LocUtil
											.fromAST(listname));
						}
						if (tname.equals(DataType.INT.getSSQLName())) {
							ret.dataType().set(DataType.INT);
						} else if (tname.equals(DataType.DOUBLE.getSSQLName())) {
							ret.dataType().set(DataType.DOUBLE);
						} else if (tname.equals(DataType.LONG.getSSQLName())) {
							ret.dataType().set(DataType.LONG);
						} else if (tname.equals(DataType.BOOL.getSSQLName())
								|| tname.equals(DataType.BOOL.getName())) {
							ret.dataType().set(DataType.BOOL);
						} else if (tname.equals(DataType.TIMESTAMP
								.getSSQLName())) {
							ret.dataType().set(DataType.TIMESTAMP);
						} else if (tname.equals(DataType.BLOB.getSSQLName())) {
							ret.dataType().set(DataType.BLOB);
						} else {
							// Any other name is taken as a named schema, resolved later through
							// its reference name rather than here.
							if (returnType == null) {
								ret.dataType().set(DataType.TUPLE);
								ret.tupleSchemaRef().setRefName(
										LocUtil.wrap(outerLoc, id));
							} else {
								ret.dataType().set(DataType.FUNCTION);
								ret.returnType().set(new ReturnTypeIr(returnType));
								ret.argumentSchemaRef().setRefName(
										LocUtil.wrap(outerLoc, id));
							}
						}

						// A return type is allowed only after a schema name; pairing one with a
						// built-in scalar is rejected.
						if (ret.dataType().get() != DataType.FUNCTION
								&& returnType != null) {
							throw new ExprException(
									Msg
											.format("Functions must declare a schema for input, not a raw type like {0}",
													new Object[] { ret.dataType().get() }),
									LocUtil.fromAST(outerLoc, id));
						}
					}
				}
				break;
			}
			default: {
				throw new NoViableAltException(_t);
			}
			}
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}

	public final IndexType index_type(AST _t) throws antlr.RecognitionException,
			SSQLException {
		IndexType ret;

		AST index_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST i = null;
		// BTREE is what comes back when the semantic action is skipped during guessing.
		ret = IndexType.BTREE;

		i = _t;
		match(_t, 18);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			ret = (IndexType) Util.extractEnum(IndexType.class, LocUtil
					.wrap(i));
		}
		_retTree = _t;
		return ret;
	}

	public final TableIndex column_constraint(AST _t, HashMap fields,
			Schema.Field f, int index) throws antlr.RecognitionException,
			SSQLException {
		TableIndex ret;

		AST column_constraint_AST_in = (_t == ASTNULL) ? null : _t;
		AST indexNode = null;
		ret = null;

		// Without an index type clause the index is a BTREE.
		IndexType indexType = IndexType.BTREE;
		List<Schema.Field> indexFields = new ArrayList<Schema.Field>();

		AST __t152 = _t;
		indexNode = _t == ASTNULL ? null : _t;
		match(_t, 124);
		_t = _t.getFirstChild();
		AST tmp41_AST = _t;
		match(_t, 111);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			// A column-level primary key must be index 0; any other position means a primary key
			// was already declared.
			if (index != 0) {
				throw new SSQLException("Primary key is already set",
						indexNode);
			}
			indexFields.add(f);
		}
		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 144: {
			AST tmp42_AST = _t;
			match(_t, 144);
			_t = _t.getFirstChild();
			indexType = index_type(_t);
			_t = _retTree;
			_t = tmp42_AST.getNextSibling();
			break;
		}
		case 3: {
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		if (inputState.guessing == 0) {
			// The index covers just this one column and always gets index number 0.
			ret = new IndexImpl(0, new Schema(null, indexFields), indexType,
					true, LocUtil.wrap(column_constraint_AST_in));
		}
		_t = __t152;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	public final TableIndex table_constraint(AST _t, SSQLApplication app,
			Schema schema, int index) throws antlr.RecognitionException,
			SSQLException, TypecheckException {
		TableIndex ret;

		AST table_constraint_AST_in = (_t == ASTNULL) ? null : _t;
		AST c1 = null;
		AST c2 = null;
		ret = null;

		IndexType indexType = IndexType.BTREE;
		List<LocatedString> indexItems = new ArrayList<LocatedString>();

		SBExpr expr = null;

		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 124: {
			c1 = (_t == ASTNULL) ? null : _t;
			match(_t, 124);
			_t = _t.getNextSibling();
			break;
		}
		case 125: {
			c2 = (_t == ASTNULL) ? null : _t;
			match(_t, 125);
			_t = _t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		AST tmp39_AST = _t;
		match(_t, 111);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			// The first constraint form may only take index 0, and the second form may not take
			// index 0, so the primary key is always declared first and only once.
			if (c1 != null && index != 0) {
				throw new SSQLException(Msg
						.format("Primary key is already set."), c1);
			}
			if (c2 != null && index == 0) {
				throw new SSQLException(Msg
						.format("Primary key must be declared first."), c2);
			}
		}
		{
			int _cnt156 = 0;
			// Reads expressions while the next node's type is in _tokenSet_3; at least one is
			// required, otherwise NoViableAltException is thrown.
			_loop156: do {
				if (_t == null)
					_t = ASTNULL;
				if (!(_tokenSet_3.member(_t.getType())))
					break _loop156;

				expr = expr(_t, null);
				_t = _retTree;
				if (inputState.guessing == 0) {
					// Each index item is kept as the expression's string form together with its
					// source location.
					String itemExpr = expr.getStringRep();
					indexItems.add(LocatedString.wrap(itemExpr, expr));
				}
				_cnt156++;
			} while (true);
			if (_cnt156 < 1) {
				throw new NoViableAltException(_t);
			}

		}
		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 3:
		case 124:
		case 125:
		case 147:
		case 154: {
			break;
		}
		case 144: {
			AST tmp40_AST = _t;
			match(_t, 144);
			_t = _t.getFirstChild();
			indexType = index_type(_t);
			_t = _retTree;
			_t = tmp40_AST.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		if (inputState.guessing == 0) {
			// The same SSQLApplication supplies a new expression context for building the index
			// from the collected items.
			ret = TableSchema.makeIndex(schema, indexItems, indexType, index,
					true, app.newExprContext());
		}
		_retTree = _t;
		return ret;
	}

	public final SchemaIr schema_def(AST _t, Location outerLoc, String name)
			throws antlr.RecognitionException, ExprException {
		SchemaIr schemaIr;

		AST def_AST_in = (_t == ASTNULL) ? null : _t;
		AST def = null;

		schemaIr = new SchemaIr(LocUtil.fromAST(outerLoc, def_AST_in));
		// With a null name the schema stays unnamed.
		if (name != null) {
			schemaIr.name().set(name);
		}

		ParentSchemasIr parents = null;

		AST __t126 = _t;
		def = _t == ASTNULL ? null : _t;
		match(_t, 16);
		_t = _t.getFirstChild();
		if (_t == null)
			_t = ASTNULL;
		switch (_t.getType()) {
		case 24: {
			break;
		}
		case 59: {
			parents = parent_schemas_list(_t, outerLoc);
			_t = _retTree;
			if (inputState.guessing == 0) {
				schemaIr.parentSchemas().set(parents);
			}
			break;
		}
		default: {
			throw new NoViableAltException(_t);
		}
		}
		AST tmp13_AST = _t;
		match(_t, 24);
		_t = _t.getNextSibling();
		{
			_loop129: do {
				if (_t == null)
					_t = ASTNULL;
				// Fields are appended in source order, and zero fields is accepted.
				if (!(_t.getType() == 18))
					break _loop129;

				SchemaFieldIr field = schema_field(_t, outerLoc);
				_t = _retTree;
				if (inputState.guessing == 0) {
					schemaIr.fields().add(field);
				}
			} while (true);
		}
		AST tmp14_AST = _t;
		match(_t, 25);
		_t = _t.getNextSibling();
		_t = __t126;
		_t = _t.getNextSibling();
		_retTree = _t;
		return schemaIr;
	}

	public final Item any_item(AST _t, SSQLApplication app)
			throws antlr.RecognitionException, SSQLException {
		Item ret;

		AST any_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		ret = null;

		id = _t;
		match(_t, 18);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			// A name the application does not know is an error rather than a null result.
			ret = app.getItem(id.getText());
			if (ret == null) {
				throw new SSQLException(Msg.format("Unknown item {0}",
						new Object[] { id.getText() }), id);
			}
		}
		_retTree = _t;
		return ret;
	}

	public final CompleteDataType toplevel_field_type(AST _t,
			SchemaUtil.SchemaProvider app) throws antlr.RecognitionException,
			SSQLException, ExprException {
		CompleteDataType ret;

		AST toplevel_field_type_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;

		SchemaFieldTypeIr ir = null;

		// No outer location is given, so locations come from the tree nodes alone.
		ir = field_type(_t, null);
		_t = _retTree;
		AST tmp1_AST = _t;
		match(_t, 1);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			try {
				ret = ir.createCompleteDataType(app);
			} catch (TypecheckException ex) {
				// Typecheck failures are rethrown as SSQLException, so callers handle only SSQL
				// and expression errors.
				throw new SSQLException(ex);
			}
		}
		_retTree = _t;
		return ret;
	}

	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
}
