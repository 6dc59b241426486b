package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	public final SSQLStatement  io_creation_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST  io_creation_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST n = null;
		AST predT = null;
		AST storeT = null;
		SSQLStatement ret;
		
		// Modifier tokens seen before the item, evaluated once the item is known
		AST scopeLoc = null, scopeNoTrLoc = null;
		AST extTableLoc = null, finalLoc = null;
		ret = null;
		Schema schema = null;
		SSQLExpression expr = null;
		SSQLCreateTable createTable = null;
		SSQLCreateMaterializedWindow createMW = null;
		StreamPredicate predicate = null;
		SSQLParameterList connectionParameterList = null;
		
		
		{
		// Substituting ASTNULL at the end of a sibling list lets getType() run and route to the
		// default error, instead of throwing NullPointerException.
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		// At most one scope modifier may come first. The pass-through cases leave the current
		// token in place for the next group.
		case 127:
		{
			scopeNoTrLoc=_t; match(_t,127);
			_t = _t.getNextSibling();
			break;
		}
		case 128:
		{
			scopeLoc=_t; match(_t,128);
			_t = _t.getNextSibling();
			break;
		}
		case 18:
		case 104:
		case 112:
		case 119:
		case 136:
		case 137:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		// At most one of the input or output modifiers is accepted. The tokens seen are kept, not
		// applied, until the item type is known.
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 104:
		{
			extTableLoc=_t; match(_t,104);
			_t = _t.getNextSibling();
			break;
		}
		case 119:
		{
			finalLoc=_t; match(_t,119);
			_t = _t.getNextSibling();
			break;
		}
		case 18:
		case 112:
		case 136:
		case 137:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		case 112:
		case 137:
		{
			{
			// The optional leading identifier is passed to the child rule as storeT and stays null
			// when absent.
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 18:
			{
				storeT = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				break;
			}
			case 112:
			case 137:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 112:
			{
				match(_t,112);
				_t = _t.getNextSibling();
				match(_t,146);
				_t = _t.getNextSibling();
				createMW=create_materialized_window_statement(_t,app,storeT);
				_t = _retTree;
				// Semantic actions run only when not guessing, so during a syntactic-predicate
				// trial ret stays null.
				if ( inputState.guessing==0 ) {
					
					// CREATE WINDOW can only be used to create an output TABLE.
					if (extTableLoc != null) {
					throw new SSQLException(Msg.format(
					  "Materialized window {0} cannot be an input table",
					  new Object [] { createMW.getName() }), extTableLoc);
					}
					// The output modifier is applied after the input modifier is rejected, so no
					// materialized window reaches both.
					if (finalLoc != null) {
					createMW.makeOutputTable();
					}
					ret = createMW;
					
				}
				break;
			}
			case 137:
			{
				match(_t,137);
				_t = _t.getNextSibling();
				createTable=create_table_statement(_t,app,storeT);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
					// A table may get both makeInputTable and makeOutputTable if both tokens were
					// recorded. Scope is applied last.
					if (extTableLoc != null) {
					createTable.makeInputTable();
					}
					if (finalLoc != null) {
					createTable.makeOutputTable();
					}
					createTable.setScope(SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc));
					ret = createTable;
					
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			break;
		}
		case 136:
		{
			match(_t,136);
			_t = _t.getNextSibling();
			// n is the stream name node, used for the statement's name and its error locations.
			n = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			// The schema is optional here. For an input stream its absence is reported later, as a
			// statement error.
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			case 18:
			{
				schema=schema(_t,app,null);
				_t = _retTree;
				break;
			}
			case 3:
			case 20:
			case 126:
			case 147:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 126:
			{
				predT = _t;
				match(_t,126);
				_t = _t.getNextSibling();
				break;
			}
			case 3:
			case 20:
			case 147:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			{
			if ( _t==null ) _t=ASTNULL;
			// Connection parameters are only accepted on input or output streams
			if ( (_t.getType()==147) && (finalLoc != null || extTableLoc != null) ) {
				connectionParameterList=create_parameter_list(_t,app,"connection","connectionWhere");
				_t = _retTree;
			}
			else if (_t.getType()!=3 && _t.getType()!=20) {
				throw new NoViableAltException(_t);
			}
			}
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 20:
			{
				match(_t,20);
				_t = _t.getNextSibling();
				expr=stream_expression(_t,app);
				_t = _retTree;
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
			if ( inputState.guessing==0 ) {
				// An input stream needs a declared schema and no AS expression. Both checks run
				// before any statement is built.
				if (extTableLoc != null) {
				  if (schema == null)  {
				    throw new SSQLException("CREATE INPUT STREAM must provide a schema");
				  }
				  if (expr != null) throw new SSQLException(
				    "CREATE INPUT STREAM must not provide an AS clause", expr.getLocation());
				  LocatedString sName = LocUtil.wrap(n);
				  // A schema override registered for this name replaces the declared schema. It
				  // must run before the input stream object is constructed.
				  schema = app.getSchemaOverride(sName, schema);
				  SSQLCreateInputStream cis = new SSQLCreateInputStream(sName, schema,
				    SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc));
				  cis.setLocationFrom(n);
				  ret = cis.createStatement(app, n, false, predicate,
				     SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc), connectionParameterList);
				} else {
				// The predicate node is only turned into a StreamPredicate on this non-input path.
				boolean final_ = finalLoc != null;
				if (predT != null) {
				  // The predicate expression is the first child of the predicate node.
				  predicate = app.newStreamPredicate(predT.getFirstChild());
				}
				
				ret = new SSQLCreateStream(n, schema, expr, final_, predicate,
				  SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc), connectionParameterList);
				}
				
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
		return ret ;
	}
	
	public final SSQLStatement  create_error_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST  create_error_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST n = null;
		
		AST extTableLoc = null;
		AST finalLoc = null;
		SSQLStatement ret = null;
		
		
		// The error item requires exactly one of the two modifiers; any other token throws. That
		// makes the assert below hold here.
		match(_t,92);
		_t = _t.getNextSibling();
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 104:
		{
			extTableLoc=_t; match(_t,104);
			_t = _t.getNextSibling();
			break;
		}
		case 119:
		{
			finalLoc=_t; match(_t,119);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		match(_t,136);
		_t = _t.getNextSibling();
		n = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			assert finalLoc != null || extTableLoc != null;
			// The flag passed is true when the error stream was declared with the input modifier.
			ret = new SSQLCreateErrorStream(n, extTableLoc != null);
			
		}
		_retTree = _t;
		return ret ;
	}
	
	public final Schema  schema(AST _t,
		SchemaUtil.SchemaProvider app, String name
	) throws RecognitionException, SSQLException, ExprException {
		
		AST  schema_AST_in = (_t == ASTNULL) ? null : _t;
		SchemaIr ir = null;
		Schema ret = null;
		
		ir=schema_ir(_t,null,name);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// TypecheckException is wrapped so callers of this rule only deal with SSQLException.
			// While guessing, null is returned.
			try {
			  ret = ir.createSchema(app);
			} catch (TypecheckException ex) {
			  throw new SSQLException(ex);
			}
		}
		_retTree = _t;
		return ret ;
	}
	
	public final SSQLCreateWindow  window_spec(AST _t,
		SSQLApplication app, LocatedString window_name
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST  window_spec_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		AST time = null;
		AST tuples = null;
		AST byValueField = null;
		AST predAST = null;
		AST attr = null;
		AST every = null;
		AST emit = null;
		AST timeout = null;
		
		SSQLCreateWindow window = null;
		// Cleared once a window type is given; a window without one needs a VALID clause
		boolean validRequired = true;
		boolean validWasSet = false;
		
		SBExpr emitExpr = null;
		SBExpr sizeValue = null;
		SBExpr advanceValue = null;
		SBExpr offsetValue = null;
		Loc<Boolean> wantsPartial = null;
		
		
		// This is the optional leading size clause with an optional advance value.
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 134:
		{
			match(_t,134);
			_t = _t.getNextSibling();
			sizeValue=expr(_t,null);
			_t = _retTree;
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 79:
			{
				match(_t,79);
				_t = _t.getNextSibling();
				advanceValue=expr(_t,null);
				_t = _retTree;
				break;
			}
			case 3:
			case 18:
			case 21:
			case 115:
			case 116:
			case 122:
			case 126:
			case 138:
			case 140:
			case 149:
			case 168:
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
				
				// With no advance value, advance equals size. A size of 10 alone gives advance 10.
				if (advanceValue == null) {
				  advanceValue = sizeValue;
				}
				// Any size clause clears the need for a VALID clause.
				validRequired = false;
				
			}
			break;
		}
		case 3:
		case 18:
		case 21:
		case 115:
		case 116:
		case 122:
		case 126:
		case 138:
		case 140:
		case 149:
		case 168:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
				// The identifier form builds the window from id, not window_name, and sets no
				// window type.
				window = new SSQLCreateWindow(app, LocUtil.wrap(id));
				window.setLocationFrom(id);
				validRequired = false;
				
			}
			break;
		}
		case 116:
		{
			match(_t,116);
			_t = _t.getNextSibling();
			byValueField = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 161:
			{
				wantsPartial=partial_spec(_t);
				_t = _retTree;
				break;
			}
			case 3:
			case 21:
			case 115:
			case 122:
			case 138:
			case 149:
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
				
				window = new SSQLCreateWindow(app, window_name, 
				  Loc.wrap(WindowTypes.VALUE, LocUtil.fromAST(byValueField)),
				    sizeValue, advanceValue, (Boolean) Loc.unwrap(wantsPartial));
				window.setByValueField(LocUtil.wrap(byValueField));
				validRequired = false;
				
			}
			break;
		}
		case 126:
		{
			predAST = _t;
			match(_t,126);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
				window = new SSQLCreateWindow(app, window_name, Loc.wrap(WindowTypes.PREDICATE, LocUtil.fromAST(predAST)),
				    null, null, null);
				validRequired = false;
				
			}
			{
			// At least one clause in the 169..171 token range must follow. Zero clauses raise
			// NoViableAltException.
			int _cnt681=0;
			_loop681:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType() >= 169 && _t.getType() <= 171))) {
					open_close_emit(_t,window);
					_t = _retTree;
				}
				else {
					if ( _cnt681>=1 ) { break _loop681; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt681++;
			} while (true);
			}
			break;
		}
		case 140:
		{
			tuples = _t;
			match(_t,140);
			_t = _t.getNextSibling();
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 161:
			{
				wantsPartial=partial_spec(_t);
				_t = _retTree;
				break;
			}
			case 3:
			case 21:
			case 115:
			case 122:
			case 138:
			case 149:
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
				
				window = new SSQLCreateWindow(app, window_name, Loc.wrap(WindowTypes.TUPLE, LocUtil.fromAST(tuples)),
				    sizeValue, advanceValue, (Boolean) Loc.unwrap(wantsPartial));
				validRequired = false;
				
			}
			break;
		}
		case 168:
		{
			time = _t;
			match(_t,168);
			_t = _t.getNextSibling();
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 161:
			{
				wantsPartial=partial_spec(_t);
				_t = _retTree;
				break;
			}
			case 3:
			case 21:
			case 115:
			case 122:
			case 138:
			case 149:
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
				
				window = new SSQLCreateWindow(app, window_name, Loc.wrap(WindowTypes.TIME, LocUtil.fromAST(time)),
				    sizeValue, advanceValue, (Boolean) Loc.unwrap(wantsPartial));
				validRequired = false;
				
			}
			break;
		}
		case 3:
		case 21:
		case 115:
		case 122:
		case 138:
		case 149:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// If no type was given, a TUPLE window with no size or advance is created. validRequired
		// is set back to true, so a VALID clause becomes mandatory. Any size or advance parsed
		// earlier is not passed on here.
		if ( inputState.guessing==0 ) {
			if (window == null) {
			window = new SSQLCreateWindow(app, window_name, Loc.wrap(WindowTypes.TUPLE, Location.NOWHERE), null, null, null);
			validRequired = true;
			}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 122:
		{
			match(_t,122);
			_t = _t.getNextSibling();
			{
			// The partition list needs at least one attribute. Attributes are added in source
			// order.
			int _cnt684=0;
			_loop684:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==18)) {
					attr = _t;
					match(_t,18);
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						
						window.addPartitionAttribute(LocUtil.wrap(attr));
						
					}
				}
				else {
					if ( _cnt684>=1 ) { break _loop684; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt684++;
			} while (true);
			}
			break;
		}
		case 3:
		case 21:
		case 115:
		case 138:
		case 149:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 149:
		{
			match(_t,149);
			_t = _t.getNextSibling();
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 80:
			{
				match(_t,80);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					window.setValidAlways(true); validWasSet = true;
				}
				break;
			}
			case 93:
			{
				every = _t;
				match(_t,93);
				_t = _t.getNextSibling();
				// emit keeps the expression node for locations, or null at the end of the list.
				emit = _t==ASTNULL ? null : _t;
				emitExpr=expr(_t,null);
				_t = _retTree;
				
				if ( inputState.guessing==0 ) {
				  // The emit-interval form is rejected for PREDICATE windows.
				  if (Loc.equalsValue(window.getType(), WindowTypes.PREDICATE)) {
				    throw new SSQLException("PREDICATE windows emit on expressions rather than intervals",
				      LocUtil.fromAST(every));
				  }
				  window.setEmitInterval(emitExpr);
				  validWasSet = true;
				}
				
				break;
			}
			case 116:
			{
				match(_t,116);
				_t = _t.getNextSibling();
				emitExpr=expr(_t,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
					// A second emit predicate on the same window is rejected, not overwritten.
					if (window.isEmitPredicateSet()) {
					throw new SSQLException("EMIT value is already set on this window",
					  LocUtil.fromAST(emit));
					}
					window.setEmitPredicate(emitExpr);
					
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			break;
		}
		case 3:
		case 21:
		case 115:
		case 138:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// This check must follow the VALID clause. Only the setValidAlways and emit-interval
		// branches set validWasSet.
		if ( inputState.guessing==0 ) {
			
			if (validRequired && !validWasSet) {
			  throw new SSQLException("Infinite windows in Stream SQL must have a VALID clause");
			}
			
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 115:
		{
			match(_t,115);
			_t = _t.getNextSibling();
			offsetValue=expr(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
				// Offset and timeout type errors are rethrown as SSQLException carrying the
				// offending node's location.
				try {
				window.setOffset(offsetValue);
				} catch (TypecheckException te) {
				  throw new SSQLException(te, offsetValue);
				}
				
			}
			break;
		}
		case 3:
		case 21:
		case 138:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		case 138:
		{
			match(_t,138);
			_t = _t.getNextSibling();
			// timeout is the number node itself, or null at the end of the list.
			timeout = _t==ASTNULL ? null : _t;
			number(_t);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
				try {
				window.setTimeout(LocUtil.wrap(timeout));
				} catch (TypecheckException te) {
				  throw new SSQLException(te, timeout);
				}
				
			}
			break;
		}
		case 3:
		case 21:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
		return window;
	}
	

}
