package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateParameters;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

	/**
	 * Walks the sibling sequence of a CREATE INDEX node and builds an SSQLCreateIndex. It returns
	 * null while the parser is guessing, because actions run only when inputState.guessing is 0.
	 */
	public final SSQLStatement create_index_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST create_index_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST indexName = null;
		AST methodName = null;
		AST field = null;
		
		ret = null;
		ArrayList<LocatedString> fields = new ArrayList<LocatedString>();
		
		AST tmp67_AST_in = (AST)_t;
		match(_t,103);
		_t = _t.getNextSibling();
		indexName = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp68_AST_in = (AST)_t;
		match(_t,116);
		_t = _t.getNextSibling();
		// table() leaves its end position in _retTree, so _t must be reloaded from it before the
		// next match.
		SSQLTable table = table(_t, app);
		_t = _retTree;
		// optional index method name
		{
		// At the end of a sibling list _t is null. It is replaced with ASTNULL so getType() can be
		// called and the default branch can report the error.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			break;
		}
		case 144:
		{
			match(_t,144);
			_t = _t.getNextSibling();
			// methodName stays null when no method clause is present, and SSQLCreateIndex then
			// receives a null method.
			methodName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// one or more indexed field names
		{
		// This is a one-or-more loop: the first non-matching token throws when _cnt592 is still 0,
		// and ends the loop otherwise. Fields keep their source order.
		int _cnt592=0;
		_loop592:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				field = (_t == null) ? null :(AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					fields.add(LocUtil.wrap(field));
				}
			}
			else {
				if ( _cnt592>=1 ) { break _loop592; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt592++;
		} while (true);
		}
		if (inputState.guessing==0) {
			
						String method = (methodName == null) ? null : methodName.getText();
						ret = new SSQLCreateIndex(LocUtil.wrap(indexName), table, method, fields);
					
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Parses one primary expression, then wraps it with every trailing selector. Each nested
	 * walker call hands back its end position through _retTree.
	 */
	public final SBExpr expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr expr;
		
		AST expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		expr = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		{
			expr=constant(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 5:
		{
			expr=unary_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 7:
		{
			expr=capturenull_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 8:
		case 18:
		case 58:
		{
			expr=variable_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 14:
		case 17:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 38:
		case 39:
		case 40:
		case 41:
		{
			expr=infix_operator_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 15:
		{
			expr=literal_list(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 20:
		{
			expr=as_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 37:
		{
			expr=between_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 51:
		{
			expr=if_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 54:
		{
			expr=function_creation(_t, outerLoc);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		// apply any trailing selectors to the expression built so far
		{
		// Each selector wraps the result of the previous one, so a chain of three selectors
		// produces three nested expressions with the leftmost innermost.
		_loop_selectors:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==6||_t.getType()==19||_t.getType()==42)) {
				expr=selector_expr(_t, expr, outerLoc);
				_t = _retTree;
			}
			else {
				break _loop_selectors;
			}
			
		} while (true);
		}
		_retTree = _t;
		return expr;
	}
	
	/**
	 * Returns null when no list was built during guessing. validParams is passed unchanged to
	 * SSQLParameterList.
	 */
	public final SSQLParameterList create_parameter_list(AST _t,
		SSQLApplication app, String... validParams
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLParameterList ssqlParamList = null;
		
		AST create_parameter_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST params = null;
		
		List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
		
		AST tmp70_AST_in = (AST)_t;
		match(_t,147);
		_t = _t.getNextSibling();
		params = _t;
		match(_t,121);
		_t = _t.getNextSibling();
		
		// The node is saved so the walk can step into its children and then resume at its next
		// sibling, wherever the child walk stopped.
		AST __t582 = _t;
		AST tmp71_AST_in = (AST)_t;
		match(_t,24);
		_t = _t.getFirstChild();
		
		{
		_loop584:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==31)) {
				apply_parameter(_t, app, paramList);
				_t = _retTree;
			}
			else {
				break _loop584;
			}
			
		} while (true);
		}
		_t = __t582;
		_t = _t.getNextSibling();
		
				if (inputState.guessing==0) {
					
							ssqlParamList = (params == null) ? null : new SSQLParameterList(paramList,
								LocUtil.fromAST( params ), validParams);
							
				}
		_retTree = _t;
		return ssqlParamList;
	}
	
	public final SSQLStatement create_parameters(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		AST create_parameters_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST last = null;
		AST name = null;
		
		ret = null;
		
		// This check runs before any child is walked, so a second CREATE PARAMETERS statement
		// fails even if its body is malformed.
		if( app.hasParameterDefinitions() ) {
		  throw new SSQLException("Duplicate CREATE PARAMETERS statement",
		                          LocUtil.wrap(create_parameters_AST_in));
		}                          
		    
		List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
		SSQLParameterList params = null;
		SSQLParameterPair lastParam = null;
				
		
		{
		int _cnt731=0;
		_loop731:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==160)) {
				AST __t733 = _t;
				// After the loop, last holds the final parameter node, and the list and statement
				// take their location from it.
				last = (_t==ASTNULL) ? null : (AST)_t;
				match(_t,160);
				_t = _t.getFirstChild();
				name = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					
					// The pair is added before its optional value is walked, so
					// scalar_parameter_value fills in the same object that is already in the list.
					lastParam = new SSQLParameterPair( name.getText(),
					      LocUtil.fromAST( name ));
					paramList.add(lastParam);
					
				}
				// optional parameter value
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 88:
				{
					AST __t736 = _t;
					AST tmp73_AST_in = (AST)_t;
					match(_t,88);
					_t = _t.getFirstChild();
					scalar_parameter_value(_t, lastParam);
					_t = _retTree;
					_t = __t736;
					_t = _t.getNextSibling();
					break;
				}
				// Case 3 is reached when the parameter node has no child after its name, because
				// _t was just replaced by ASTNULL.
				case 3:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				_t = __t733;
				_t = _t.getNextSibling();
			}
			else {
				if ( _cnt731>=1 ) { break _loop731; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt731++;
		} while (true);
		}
		if (inputState.guessing==0) {
			
					
					params = new SSQLParameterList(paramList,LocUtil.fromAST( last ));
					ret = new SSQLCreateParameters(params).setLocationFrom(last);
					
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Binds the expression immediately and registers it in the application. The returned NoOp
	 * carries no work of its own.
	 */
	public final SSQLStatement create_constant(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST create_constant_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		
		ret = null;
		SBExpr expression = null;
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		// A null outer location is passed, so expression locations come from the tree alone.
		expression=expr(_t, null);
		_t = _retTree;
		if (inputState.guessing==0) {
				
				CExpr bound = (CExpr) expression.bindSingle(app.newExprContext());
				try {
					app.addConstant(LocUtil.wrap(name), bound, null);
				} catch (StreamBaseException e) {
					// Registration errors are rethrown with the location of the whole statement
					// rather than the name.
					throw new SSQLException(e, LocUtil.fromAST(create_constant_AST_in));
				}
				ret = new SSQLStatement.NoOp();
			
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStatement create_table_schema(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;;
		
		AST create_table_schema_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST tableName = null;
		
		// The statement's effect is only the addTableSchema registration, so a NoOp is returned
		// even on success.
		ret = new SSQLStatement.NoOp();
		TableSchema tableDef = null;
		LocatedString[] tableSchemaName = new LocatedString[1];
		
		
		tableName = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		tableDef=table_definition(_t, app, tableSchemaName);
		_t = _retTree;
		if (inputState.guessing==0) {
			try {
				app.addTableSchema(LocUtil.wrap(tableName), tableDef, null);
			} catch (TypecheckException ex) {
				throw new SSQLException(ex.getMessage(), ex, ex);
			}
		}
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST function_creation_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		ret = null;
		// The location is taken from the function node before the walk moves _t past it.
		Location loc = LocUtil.fromAST(outerLoc, function_creation_AST_in);
		SchemaFieldTypeIr retType=null;
		SchemaIr scm=null;
		boolean isCacheable=false;
		SBExpr body=null;
		
		AST __t966 = _t;
		AST tmp73_AST_in = (AST)_t;
		match(_t,54);
		_t = _t.getFirstChild();
		// optional cacheable marker
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 22:
		{
			AST tmp74_AST_in = (AST)_t;
			match(_t,22);
			_t = _t.getNextSibling();
			AST tmp75_AST_in = (AST)_t;
			match(_t,55);
			_t = _t.getNextSibling();
			if (inputState.guessing==0) {
				isCacheable = true;
			}
			break;
		}
		case 16:
		case 18:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// parameter schema, inline or named
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		{
			scm=schema_def(_t, outerLoc, null);
			_t = _retTree;
			break;
		}
		case 18:
		{
			// name is set only for the named-schema form, so it is null for an inline schema.
			name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			scm=schema_ir(_t, outerLoc, null);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// optional return type
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 52:
		{
			AST tmp76_AST_in = (AST)_t;
			match(_t,52);
			_t = _t.getNextSibling();
			retType=field_type(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// Token 56 is required whether or not a return type was given, and token 57 is required
		// whether or not a body was given.
		AST tmp77_AST_in = (AST)_t;
		match(_t,56);
		_t = _t.getNextSibling();
		// optional function body
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 14:
		case 15:
		case 17:
		case 18:
		case 20:
		case 22:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			body=body_expr(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 57:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp78_AST_in = (AST)_t;
		match(_t,57);
		_t = _t.getNextSibling();
		_t = __t966;
		_t = _t.getNextSibling();
		
		if (inputState.guessing==0) {
			ret = new UnboundFunctionLiteral(loc, LocUtil.wrap(outerLoc, name), scm, retType, body, isCacheable);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Accepts an inline schema (16), a reference to an existing item (18), or a list of fields and
	 * constraints (153). keyNum numbers the constraints in the order they appear.
	 */
	public final TableSchema table_definition(AST _t,
		SSQLApplication app, LocatedString[] tableSchemaName
	) throws RecognitionException, SSQLException, TypecheckException {
		TableSchema ret;;
		
		AST table_definition_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST typeTree =null;
		AST scm = null;
		AST it = null;
		
		ret = null;
		SchemaIr tableSchema=null;
		Schema.Field fieldBound = null;
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		HashMap<String, Schema.Field> fieldMap = new HashMap<String, Schema.Field>();
		List<TableIndex> keys = new ArrayList<TableIndex>();
		TableIndex key=null;
		int keyNum = 0;
		Item anItem = null;
		
		LocatedItem scmLoc = null;
		
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		{
			scm = (_t==ASTNULL) ? null : (AST)_t;
			tableSchema=schema_def(_t, null, null);
			_t = _retTree;
			if (inputState.guessing==0) {
				
										try {
											Schema bound = tableSchema.createSchema(app);
											for (Schema.Field f: bound.getFields()) {
												fields.add(f);
												fieldMap.put(f.getName(), f);
											}
											scmLoc = LocUtil.wrap(scm);
										} catch (TypecheckException ex) {
											throw new SSQLException(ex);
										}
									
			}
			{
			_loop743:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==124||_t.getType()==125)) {
					// The schema is rebuilt for every constraint, using whatever name is in
					// tableSchemaName[0] at that point.
					key=table_constraint(_t, app, tableSchema.createSchema(app, tableSchemaName[0]), keyNum);
					_t = _retTree;
					if (inputState.guessing==0) {
						keyNum++; keys.add(key);
					}
				}
				else {
					break _loop743;
				}
				
			} while (true);
			}
			break;
		}
		case 18:
		{
			it = (_t==ASTNULL) ? null : (AST)_t;
			anItem =any_item(_t, app);
			_t = _retTree;
			if (inputState.guessing==0) {
				
										scmLoc = LocUtil.wrap(it);
										if (anItem instanceof NamedSchemaItem) {
											Schema s = ((NamedSchemaItem)anItem).getSchema();
											for (Schema.Field f: s.getFields()) {
												fields.add(f);
												fieldMap.put(f.getName(), f);
											}
											tableSchema = new SchemaIr(anItem.getLocation(), s);
										} else if (anItem instanceof TableSchemaItem) {
												// A table schema reference supplies its own keys.
												// Setting ret here is what makes the final check
												// reject any additional constraints.
												ret = ((TableSchemaItem)anItem).getTableSchema();
												tableSchemaName[0] = anItem.getLocatedName();
												tableSchema = new SchemaIr(anItem.getLocation(), ret.getSchema()); 
										} else {
												throw new SSQLException(MessageFormat.format("Item {0} must be a named schema or table schema",
												it.getText()), it);
										}
				
			}
			{
			_loop746:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==124||_t.getType()==125)) {
					key=table_constraint(_t, app, tableSchema.createSchema(app), keyNum);
					_t = _retTree;
					if (inputState.guessing==0) {
						keyNum++; keys.add(key);
					}
				}
				else {
					break _loop746;
				}
				
			} while (true);
			}
			break;
		}
		case 153:
		{
			AST __t747 = _t;
			typeTree = _t==ASTNULL ? null : (AST)_t;
			match(_t,153);
			_t = _t.getFirstChild();
			// field definitions mixed with table constraints
			{
			int _cnt748=0;
			_loop748:
			do {
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 124:
				case 125:
				{
					// A table constraint sees only the fields defined before it, so a constraint
					// placed ahead of a field cannot use that field.
					key=table_constraint(_t, app, new Schema(tableSchemaName[0] == null ? null : tableSchemaName[0].getString(), fields), keyNum);
					_t = _retTree;
					if (inputState.guessing==0) {
						keyNum++; keys.add(key);
					}
					break;
				}
				case 154:
				{
					AST __t750 = _t;
					match(_t,154);
					_t = _t.getFirstChild();
					
										SchemaFieldIr field = schema_field(_t, null);
										_t = _retTree;
										if (inputState.guessing==0) {
											try {
												fieldBound = field.createSchemaField(app);
											} catch (TypecheckException ex) {
												throw new SSQLException(ex);
											}
											fields.add(fieldBound);
											fieldMap.put(fieldBound.getName(), fieldBound);
										}
										
					// optional column constraint
					{
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case 124:
					{
						// A column constraint receives the map of all fields defined so far plus
						// the field just bound.
						key=column_constraint(_t, fieldMap, fieldBound, keyNum);
						_t = _retTree;
						if (inputState.guessing==0) {
							keyNum++; keys.add(key);
						}
						break;
					}
					case 3:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
					}
					_t = __t750;
					_t = _t.getNextSibling();
					break;
				}
				default:
				{
					if ( _cnt748>=1 ) { break _loop748; } else {throw new NoViableAltException(_t);}
				}
				}
				_cnt748++;
			} while (true);
			}
			if (inputState.guessing==0) {
				// For the field-list form the location spans the constraints, not the fields.
				scmLoc = Location.superSet(keys);
			}
			_t = __t747;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if (inputState.guessing==0) {
			
					// ret is still null unless an existing table schema was referenced, and every
					// other form must declare at least one key.
					if (ret == null) {
						if (keys.isEmpty()) {
							throw new SSQLException("A primary key is required.", table_definition_AST_in);
						}
						
						Schema rowSchema = SSQLUtil.newSchema(typeTree, null, fields, null);  
						ret = new TableSchema(Loc.wrap(rowSchema, scmLoc), keys);
					} else if (!keys.isEmpty()) {
						throw new SSQLException(
								"May not specify additional keys on a table schema reference",
								Location.superSet(keys));
					}
					assert ret != null;
				
		}
		_retTree = _t;
		return ret;
	}
	
}
