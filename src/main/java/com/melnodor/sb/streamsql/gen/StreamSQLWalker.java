package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateLockSet;
import com.melnodor.sb.streamsql.SSQLCreateMetronome;
import com.melnodor.sb.streamsql.SSQLDeclareVariable;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLIntoStatement;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLUpdateVariable;
import com.melnodor.sb.streamsql.SSQLWhereAddable;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;

public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes
{
public StreamSQLWalker() {
	tokenNames = _tokenNames;
}

	public final void application(AST _t,
		SSQLApplication app
	) throws RecognitionException, StreamBaseException {
		
		AST application_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST s = null;
		
		SSQLStatement stmt = null;
		ArrayList<StreamBaseException> errors = new ArrayList<>();
		
		while (true) {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_0.member(_t.getType()))) {
				try {
					stmt=statement(_t,app);
					_t = _retTree;
				}
				catch (StreamBaseException ex) {
					// Inside a syntactic predicate the error must propagate so the guess fails;
					// errors are only collected on a real walk.
					if (inputState.guessing!=0) {
						throw ex;
					}
					// Errors are collected rather than thrown so every statement in the document
					// is checked before reporting.
					errors.add(ex);
					Msg.debug(ex);
					// recover by skipping to the end of the failed statement
					while (_t != null && _t.getType() != 26) {
						_t = _t.getNextSibling();
					}
				}
				if ( inputState.guessing==0 ) {
					if (stmt != null) {
						try {
							app.add(stmt);
						}
						catch (StreamBaseException ex) {
							Msg.debug(ex);
							errors.add(ex);
						}
						finally {
							// Cleared in all cases so a statement that failed to add is never
							// added again on the next turn.
							stmt = null;
						}
						// statement() already consumed the terminator and set _t, so no extra
						// advance here.
						continue;
					}
					// Reached only after a caught error; steps past the terminator the recovery
					// loop stopped on.
					_t = _t.getNextSibling();
				}
				continue;
			}
			if ( inputState.guessing==0 ) {
				if (!errors.isEmpty()) {
					// A single error is rethrown unchanged; two or more are wrapped together in
					// one SSQLException.
					if (errors.size() == 1)
					    throw errors.get(0);
					throw new SSQLException("Multiple errors while typechecking document ", errors);
				}
			}
			_retTree = _t;
			return;
		}
	}

	public final SSQLStatement  statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 85:
		{
			result=create_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 87:
		{
			result=declare_variable(_t,app);
			_t = _retTree;
			break;
		}
		case 106:
		{
			result=into_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 81:
		{
			result=apply_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 102:
		{
			result=import_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 101:
		{
			result=implements_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 144:
		{
			result=using_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 151:
		{
			result=arrow_create_stream_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 152:
		{
			result=apply_jdbc_statement(_t,app);
			_t = _retTree;
			break;
		}
		default:
		{
			// Both update_variable and table_modify_statement can begin here, so try the 143, 18,
			// 96 prefix with actions suppressed before choosing.
			boolean synPredMatched5 = false;
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==143))) {
				AST __t13 = _t;
				synPredMatched5 = true;
				inputState.guessing++;
				try {
					{
					match(_t,143);
					_t = _t.getNextSibling();
					AST tmp15_AST_in = (AST)_t;
					match(_t,18);
					_t = _t.getNextSibling();
					AST tmp16_AST_in = (AST)_t;
					match(_t,96);
					_t = _t.getNextSibling();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched5 = false;
				}
				// Rewind so the chosen rule matches from the first node again.
				_t = __t13;
inputState.guessing--;
			}
			if ( synPredMatched5 ) {
				result=update_variable(_t,app);
				_t = _retTree;
			}
			else if ((_tokenSet_1.member(_t.getType()))) {
				result=table_modify_statement(_t,app);
				_t = _retTree;
			}
			else {
				throw new NoViableAltException(_t);
			}
		}
		}
		// An optional error clause (92) may come before the required terminator (26).
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 26:
		{
			break;
		}
		case 92:
		{
			error_into(_t,app,result);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		AST tmp19_AST_in = (AST)_t;
		match(_t,26);
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
		
	public final SSQLStatement  update_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST update_variable_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST update = null;
		AST name = null;
		
		// A fresh expression context is opened on app before the update expression is walked.
		app.newExprContext();
		SSQLExpression updateExpression = null;
		
		
		update = _t;
		match(_t,143);
		_t = _t.getNextSibling();
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp21_AST_in = (AST)_t;
		match(_t,96);
		_t = _t.getNextSibling();
		AST tmp22_AST_in = (AST)_t;
		match(_t,24);
		_t = _t.getNextSibling();
		updateExpression=stream_select_expression(_t,app);
		_t = _retTree;
		AST tmp23_AST_in = (AST)_t;
		match(_t,25);
		_t = _t.getNextSibling();
		// Only a real walk builds the statement; during a guess this returns null.
		if ( inputState.guessing==0 ) {
			result = new SSQLUpdateVariable(name.getText(), updateExpression);
			result.setLocationFrom(update);
		}
		_retTree = _t;
		return result;
	}
	
	public final SSQLStatement  create_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST create_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST create = null;
		AST name4 = null;
		AST schemaName = null;
		AST window_name = null;
		AST metName = null;
		AST metField = null;
		AST exprAST = null;
		
		Schema schema = null;
		SBExpr expr = null;
		SSQLParameterList paramList = null;
		// Kept so the walk resumes at the CREATE node's next sibling, however far the child rule
		// moved.
		AST tmp_AST = _t;
		
		create = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,85);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		case 104:
		case 112:
		case 119:
		case 127:
		case 128:
		case 136:
		case 137:
		{
			result=io_creation_item(_t,app);
			_t = _retTree;
			break;
		}
		case 110:
		{
			AST node = null;
			node = _t;
			match(_t,110);
			_t = _t.getNextSibling();
			name4 = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			schema=schema(_t,app,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				result = new SSQLCreateLockSet(name4.getText(), schema);
			}
			break;
		}
		case 103:
		{
			result=create_index_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 114:
		{
			AST node = null;
			node = _t;
			match(_t,114);
			_t = _t.getNextSibling();
			metName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			metField = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			expr=expr(_t,null);
			_t = _retTree;
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 147:
			{
				paramList=create_parameter_list(_t,app,"dropdelayed");
				_t = _retTree;
				break;
			}
			// Type 3 is the type of ASTNULL, meaning no parameter list follows.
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
			if ( inputState.guessing==0 ) {
				result = new SSQLCreateMetronome(metName, metField.getText(), expr, paramList);
			}
			break;
		}
		case 121:
		{
			AST node2 = null;
			node2 = _t;
			match(_t,121);
			_t = _t.getNextSibling();
			result=create_parameters(_t,app);
			_t = _retTree;
			break;
		}
		case 86:
		{
			AST node3 = null;
			node3 = _t;
			match(_t,86);
			_t = _t.getNextSibling();
			result=create_constant(_t,app);
			_t = _retTree;
			break;
		}
		case 131:
		{
			AST node4 = null;
			node4 = _t;
			match(_t,131);
			_t = _t.getNextSibling();
			schemaName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			schema=schema(_t,app,schemaName.getText());
			_t = _retTree;
			// Named schemas take effect by registering with app during the walk, so the statement
			// itself is a NoOp.
			if ( inputState.guessing==0 ) {
				try
				{
				    schema = SchemaUtil.createSchema(schemaName.getText(), schema);
				    app.addNamedSchema(schema, LocUtil.wrap(schemaName));
				}
				catch (StreamBaseException sbe)
				{
				    // Registration errors are reported at the CREATE node's location.
				    throw new SSQLException(sbe, LocUtil.fromAST(create));
				}
				
				result = new SSQLStatement.NoOp();
			}
			break;
		}
		case 172:
		{
			AST node = null;
			node = _t;
			match(_t,172);
			_t = _t.getNextSibling();
			result=create_table_schema(_t,app);
			_t = _retTree;
			break;
		}
		case 54:
		{
			AST fn = null;
			fn = (_t == ASTNULL) ? null : _t;
			expr=function_creation(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				LocatedString name = expr.getName();
				// An unnamed function could not be registered as a constant, so it is rejected.
				if (name == null)
				    throw new SSQLException("Functions created using CREATE FUNCTION must have a name",
				                             LocUtil.fromAST(fn));
				// Bound with its own context before being stored as a constant of app.
				CExpr c = (CExpr) expr.bindSingle(app.newExprContext());
				try
				{
				    app.addConstant(name, c, null);
				}
				catch (StreamBaseException e)
				{
				    throw new SSQLException(e, LocUtil.fromAST(fn));
				}
				result = new SSQLStatement.NoOp();
			}
			break;
		}
		case 146:
		{
			AST node = null;
			node = _t;
			match(_t,146);
			_t = _t.getNextSibling();
			window_name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			result=window_spec(_t,app,LocUtil.wrap(window_name));
			_t = _retTree;
			break;
		}
		case 92:
		{
			result=create_error_item(_t,app);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		// Keep a location set by the sub-rule; otherwise fall back to the CREATE node.
		if ( inputState.guessing==0 ) {
			if(!result.hasLocation()) { result.setLocationFrom(create); }
		}
		_t = tmp_AST;
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
	
	public final SSQLStatement  declare_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST declare_variable_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST declare = null;
		
		SSQLExpression updateExpression = null;
		ExprContext ctxt = app.newExprContext();
		
		// Saved so the walk continues after the DECLARE node once its children are done.
		AST tmp_AST = _t;
		
		declare = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,87);
		_t = _t.getFirstChild();
		SchemaFieldIr variable=schema_field(_t,null);
		_t = _retTree;
		AST tmp25_AST_in = (AST)_t;
		match(_t,88);
		_t = _t.getNextSibling();
		CExpr defaultValue=simple_expr(_t,ctxt,null);
		_t = _retTree;
		// The variable is registered with app before the optional update clause below is walked.
		if ( inputState.guessing==0 ) {
			try
			{
			    TupleFieldRef fieldRef = new TupleFieldRef(app.getModuleDynamicVariableHandle(), variable.createSchemaField(app));
			    app.addModuleDynamicVariable(fieldRef, defaultValue, app.getModuleStorageMethod());
			}
			catch (StreamBaseException e)
			{
			    throw new SSQLException(e);
			}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// No children left, so the variable has no update clause and updateExpression stays null.
		case 3:
		{
			break;
		}
		case 143:
		{
			{
			AST node = null;
			node = _t;
			match(_t,143);
			_t = _t.getNextSibling();
			AST tmp26_AST_in = (AST)_t;
			match(_t,96);
			_t = _t.getNextSibling();
			AST tmp27_AST_in = (AST)_t;
			match(_t,24);
			_t = _t.getNextSibling();
			updateExpression=stream_select_expression(_t,app);
			_t = _retTree;
			AST tmp28_AST_in = (AST)_t;
			match(_t,25);
			_t = _t.getNextSibling();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			// A second schema field is created here from the same parsed field, separate from the
			// one registered above.
			result = new SSQLDeclareVariable(variable.createSchemaField(app), defaultValue, updateExpression, LocUtil.fromAST(declare));
		}
		_t = tmp_AST;
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
	
	public final SSQLStatement  into_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST into_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST into = null;
		AST streamName = null;
		AST whereToken = null;
		AST otherStreamN = null;
		
		Stream otherStream = null;
		ExprContext ctxt = null;
		CExpr where = null;
		SSQLWhereAddable whereAdd = null;
		AST tmp_AST = _t;
		
		into = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,106);
		_t = _t.getFirstChild();
		SSQLExpression expr=stream_expression(_t,app);
		_t = _retTree;
		streamName = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		// The target must already be declared and must not be an explicit input stream.
		if ( inputState.guessing==0 ) {
			{
			    Stream stream = app.getStream(streamName.getText());
			    
			    if (stream == null)
			        throw new SSQLException(Msg.format("Undeclared stream {0}",streamName.getText()), streamName);
			    
			    if (stream.isExplicitInputStream())
			        throw new SSQLException(Msg.format("Stream {0} is an input stream",streamName.getText()), streamName);
			        
			    result = new SSQLIntoStatement(expr, stream, LocUtil.fromAST(streamName)).setLocationFrom(into);
			}
		}
		{
		_loop22:
		do {
			// Each nested 106 node adds one extra WHERE condition routing to another stream; there
			// may be zero or more.
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==106)) {
				AST __t23 = _t;
				AST node = _t==ASTNULL ? null :_t;
				match(_t,106);
				_t = _t.getFirstChild();
				if ( inputState.guessing==0 ) {
					{
					// Only a SSQLWhereAddable expression can take extra where clauses; its where
					// context is used to walk the condition.
					if (!(expr instanceof SSQLWhereAddable)) 
					    throw new SSQLException(Msg.format("Statement cannot have an additional where clause"), expr);
					whereAdd = (SSQLWhereAddable) expr;
					ctxt = whereAdd.getWhereContext();
					}
				}
				AST __t24 = _t;
				whereToken = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t,ctxt,null);
				_t = _retTree;
				_t = __t24;
				_t = _t.getNextSibling();
				otherStreamN = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					otherStream = app.getStream(otherStreamN.getText());
					// The additional target stream is checked by the same rules as the main
					// target.
					if (otherStream == null)
					    throw new SSQLException(Msg.format("Undeclared stream {0}",otherStreamN.getText()), otherStreamN);
					if (otherStream.isExplicitInputStream())
					    throw new SSQLException(Msg.format("Stream {0} is an input stream",otherStreamN.getText()), otherStreamN);    
				}
				// Return to the nested node, then step to its sibling to look for another clause.
				_t = __t23;
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					whereAdd.addWhereInto(LocUtil.fromAST(whereToken), where, otherStream);
				}
			}
			else {
				break _loop22;
			}
			
		} while (true);
		}
		_t = tmp_AST;
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
	
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	
	}
