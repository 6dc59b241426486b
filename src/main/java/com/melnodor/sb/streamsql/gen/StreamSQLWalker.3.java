package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAbstractInsertStatement;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLElement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks parsed StreamSQL statement trees and turns them into SSQL statement objects, calling into
 * app as it goes.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	/**
	 * Walks an import in one of two forms. It resolves the referenced module, then imports either
	 * everything from it or one named item into app.
	 */
	public final SSQLStatement  import_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		// A null cursor is replaced by ASTNULL so getType() can be called; the *_AST_in locals map
		// ASTNULL back to null.
		AST import_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST s = null;
		AST s2 = null;
		AST m = null;
		AST i = null;
		AST i2 = null;
		AST as = null;
		
		ret = null;
		boolean everything = false;
		LocatedString mref = null;
		AST __t118 = _t;
		AST tmp236_AST_in = (AST)_t;
		match(_t,102);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 17:
		{
			AST tmp237_AST_in = (AST)_t;
			match(_t,17);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				everything = true;
			}
			AST tmp238_AST_in = (AST)_t;
			match(_t,96);
			_t = _t.getNextSibling();
			// m marks the module reference in this form for error locations; i2 does the same in
			// the other form.
			m = (_t == ASTNULL) ? null : (AST)_t;
			mref=module_reference(_t,app);
			_t = _retTree;
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 20:
			{
				AST tmp239_AST_in = (AST)_t;
				match(_t,20);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 11:
				{
					s = (AST)_t;
					match(_t,11);
					_t = _t.getNextSibling();
					break;
				}
				case 8:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				AST tmp240_AST_in = (AST)_t;
				match(_t,8);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 12:
				{
					s2 = (AST)_t;
					match(_t,12);
					_t = _t.getNextSibling();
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
			break;
		}
		case 18:
		{
			i = _t==ASTNULL ? null : (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			AST tmp241_AST_in = (AST)_t;
			match(_t,96);
			_t = _t.getNextSibling();
			i2 = (_t == ASTNULL) ? null : (AST)_t;
			mref=module_reference(_t,app);
			_t = _retTree;
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 20:
			{
				AST tmp242_AST_in = (AST)_t;
				match(_t,20);
				_t = _t.getNextSibling();
				as = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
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
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// Restore the saved root and step to its sibling, so the caller resumes after the whole
		// subtree however much was consumed inside it.
		_t = __t118;
		_t = _t.getNextSibling();
		// Actions run only when inputState.guessing is 0. While a syntactic predicate is being
		// tried, the tree is walked for its shape alone: nothing is resolved or imported, and ret
		// is returned as null.
		if ( inputState.guessing==0 ) {
			
				App todo = null;
				try
				{
					todo = app.getAppParseContext().resolveModuleForImport(mref, app.getModuleParseContext(), null);
				}
				catch (StreamBaseException e)
				{
					// Only one of m and i2 is set, depending on which import form matched, so the
					// location covers whichever module reference was read.
					final Location importLocation = Location.superSet(LocUtil.fromAST(m), LocUtil.fromAST(i2));
					throw new SSQLException(MessageFormat.format("Error parsing imported file \"{0}\": {1}", mref, e.getMessage()), e, importLocation);
				}
				try
				{
					// The everything form passes s and s2, either of which may be absent. The
					// single-item form passes the identifier and the optional token bound to as.
					if (everything) {
						app.importEverything(todo, LocUtil.wrap(s), LocUtil.wrap(s2), mref, false);
					}
					else {
						app.importOneThing(todo, LocUtil.wrap(i), LocUtil.wrap(as), mref);
					}
				} catch (StreamBaseException e)
				{
					final Location importLocation = Location.superSet(LocUtil.fromAST(m), LocUtil.fromAST(i2));
					throw new SSQLException(MessageFormat.format("Error importing item from file \"{0}\": {1}", mref, e.getMessage()),  e, importLocation);
				}
				// The import has already changed app, so the statement returned is a no-op that
				// only carries the source location.
				ret = new SSQLStatement.NoOp();
				ret.setLocationFrom(import_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Resolves the interface module and records that app implements it. Returns a no-op carrying
	 * the location.
	 */
	public final SSQLStatement  implements_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		AST implements_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST iff = null;
		
		ret = null;
		LocatedString mref = null;
		
		
		AST __t127 = _t;
		AST tmp243_AST_in = (AST)_t;
		match(_t,101);
		_t = _t.getFirstChild();
		iff = (_t == ASTNULL) ? null : (AST)_t;
		mref=module_reference(_t,app);
		_t = _retTree;
		_t = __t127;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				App interfaceModule = null;
				try
				{
					interfaceModule = app.getAppParseContext().resolveModuleForImplement(mref, app.getModuleParseContext(), null);
				}
				catch (StreamBaseException e)
				{
					throw new SSQLException(MessageFormat.format("Error parsing interface file \"{0}\": {1}", mref, e.getMessage()), e, mref);
				}
				
				try
				{
					app.implementsInterface(interfaceModule, mref, app.getModuleParseContext());
				}
				catch (StreamBaseException e)
				{
					// Errors from implementsInterface keep their own location, not the module
					// reference location used when resolving fails.
					throw new SSQLException(e.getMessage(), e, e.getLocation());
				}
				ret = new SSQLStatement.NoOp();
				ret.setLocationFrom(implements_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStatement  using_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		AST using_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		
		ret = null;
		
		
		AST tmp244_AST_in = (AST)_t;
		match(_t,144);
		_t = _t.getNextSibling();
		id = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				// The identifier must name an App.AppAnnotation constant. A null from extractEnum
				// is reported as an unknown annotation at the identifier.
				final App.AppAnnotation anno = (App.AppAnnotation)Util.extractEnum(App.AppAnnotation.class, id.getText());
				if (anno == null) {
					throw new SSQLException(MessageFormat.format("Unknown app annotation: {0}", id.getText()), id);
				}
				
				app.addAnnotation(anno);
				ret = new SSQLStatement.NoOp().setLocationFrom(id);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Sets the stream of app named by the identifier as op's error stream, located at that
	 * identifier.
	 */
	public final void error_into(AST _t,
		SSQLApplication app, SSQLElement op
	) throws RecognitionException, SSQLException {
		
		AST error_into_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST n = null;
		
		AST tmp245_AST_in = (AST)_t;
		match(_t,92);
		_t = _t.getNextSibling();
		AST tmp246_AST_in = (AST)_t;
		match(_t,106);
		_t = _t.getNextSibling();
		n = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				final Stream stream = app.getStream(n.getText());
				op.setErrorStream(stream, LocUtil.fromAST(n));
			
		}
		_retTree = _t;
	}
	
	/**
	 * Insert: target table, optional column list, the select supplying rows, then an optional
	 * clause whose assignments go to onDuplicateUpdate.
	 */
	public final SSQLAbstractInsertStatement  insert_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractInsertStatement ret;
		
		AST insert_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST insertTag = null;
		AST name = null;
		AST updateTag = null;
		
		ret = null;
		ArrayList<String> fields = new ArrayList<String>();
		final ExprContext returningCtxt = app.newExprContext();
		final ExprContext updateCtxt = app.newExprContext();
		
		
		AST __t215 = _t;
		insertTag = _t==ASTNULL ? null :(AST)_t;
		match(_t,105);
		_t = _t.getFirstChild();
		SSQLTable into = table(_t,app);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// These alternatives mean no column list was given, so fields stays empty and the walk
		// goes straight to the select.
		case 132:
		case 163:
		{
			break;
		}
		case 155:
		{
			AST __t218 = _t;
			AST tmp249_AST_in = (AST)_t;
			match(_t,155);
			_t = _t.getFirstChild();
			{
			int _cnt220=0;
			_loop220:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==18)) {
					AST tmp250_AST_in = (AST)_t;
					match(_t,18);
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						fields.add(tmp250_AST_in.getText());
					}
				}
				else {
					// A column list needs at least one identifier. If the first child is anything
					// else, NoViableAltException is thrown.
					if ( _cnt220>=1 ) { break _loop220; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt220++;
			} while (true);
			}
			_t = __t218;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		SSQLAbstractSelect input=general_select_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// ret must exist before the optional clause below is walked, because that clause
			// attaches its assignments to ret.
			ret = SSQLUtil.replaceOrInsert(/*isReplace*/ false, into, fields, input, returningCtxt, updateCtxt, insertTag);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 91:
		{
			AST __t223 = _t;
			updateTag = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,91);
			_t = _t.getFirstChild();
			// The set list is checked against the target table with updateCtxt, the same context
			// already handed to replaceOrInsert.
			List<TargetedSimpleExpr> setList = update_set_list(_t,updateTag,into,updateCtxt);
			_t = _retTree;
			_t = __t223;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
					// preserveInputs rewrites the assignments before they are stored.
					setList = ret.preserveInputs(setList);
					((SSQLInsertStatement)ret).onDuplicateUpdate(setList);
				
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
		_t = __t215;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Same shape as insert_statement with isReplace true and no update clause.
	 */
	public final SSQLAbstractInsertStatement  replace_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractInsertStatement ret;
		
		AST replace_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST replaceTag = null;
		AST name = null;
		
		ret = null;
		ArrayList<String> fields = new ArrayList<String>();
		final ExprContext returningCtxt = app.newExprContext();
		final ExprContext updateCtxt = app.newExprContext();
		
		
		AST __t230 = _t;
		replaceTag = _t==ASTNULL ? null :(AST)_t;
		match(_t,129);
		_t = _t.getFirstChild();
		SSQLTable into = table(_t,app);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 132:
		case 163:
		{
			break;
		}
		case 155:
		{
			AST __t233 = _t;
			AST tmp254_AST_in = (AST)_t;
			match(_t,155);
			_t = _t.getFirstChild();
			{
			int _cnt235=0;
			_loop235:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==18)) {
					AST tmp255_AST_in = (AST)_t;
					match(_t,18);
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						fields.add(tmp255_AST_in.getText());
					}
				}
				else {
					if ( _cnt235>=1 ) { break _loop235; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt235++;
			} while (true);
			}
			_t = __t233;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		SSQLAbstractSelect input=general_select_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = SSQLUtil.replaceOrInsert(/*isReplace*/ true, into, fields, input, returningCtxt, updateCtxt, replaceTag);
		}
		_t = __t230;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	public final SSQLDeleteStatement  delete_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLDeleteStatement ret;
		
		AST delete_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST t = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext ctxt = app.newExprContext();
		OrderDefinition order = OrderDefinition.NONE;
		CExpr limit = null;
		
		
		AST __t182 = _t;
		t = _t==ASTNULL ? null :(AST)_t;
		match(_t,89);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp256_AST_in = (AST)_t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		// Table, stream and table metadata references go into ctxt before the where expression is
		// walked with it. Keep this step ahead of that walk.
		if ( inputState.guessing==0 ) {
			
					ctxt.addFieldReferences(table.getTable(), table.getSchema(), table.getName());
					ctxt.addFieldReferences(stream);
					QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
				
		}
		CExpr where;
		
		// The where subtree is required here; no alternative skips it.
		AST __t184 = _t;
		AST tmp257_AST_in = (AST)_t;
		match(_t,145);
		_t = _t.getFirstChild();
		where=simple_expr(_t,ctxt,null);
		_t = _retTree;
		_t = __t184;
		_t = _t.getNextSibling();
		{
		// Optional ordering, which must come before the limit. Without it, order stays
		// OrderDefinition.NONE.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 117:
		{
			order=order_by_clause(_t,table,2);
			_t = _retTree;
			break;
		}
		case 3:
		case 108:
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
		// Optional limit, read against the source stream. Without it, limit stays null.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 108:
		{
			limit=limit_clause(_t,app,stream);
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
		_t = __t182;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				ret = new SSQLDeleteStatement(table, stream, ctxt, where, order, limit);
				ret.setLocationFrom(delete_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLUpdateStatement  update_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLUpdateStatement ret;
		
		AST update_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST u = null;
		AST set = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext ctxt = app.newExprContext();
		List<TargetedSimpleExpr> assignments = null;
		
		
		AST __t207 = _t;
		u = _t==ASTNULL ? null :(AST)_t;
		match(_t,143);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp258_AST_in = (AST)_t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		// As in delete_statement, references go into ctxt before both the set list and the where
		// expression use it.
		if ( inputState.guessing==0 ) {
			
					ctxt.addFieldReferences(table.getTable(), table.getSchema(), table.getName());
					ctxt.addFieldReferences(stream);
					QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
				
		}
		
		AST __t209 = _t;
		set = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,133);
		_t = _t.getFirstChild();
		assignments=update_set_list(_t,set,table,ctxt);
		_t = _retTree;
		_t = __t209;
		_t = _t.getNextSibling();
		CExpr where;
		
		AST __t211 = _t;
		AST tmp260_AST_in = (AST)_t;
		match(_t,145);
		_t = _t.getFirstChild();
		where=simple_expr(_t,ctxt,null);
		_t = _retTree;
		_t = __t211;
		_t = _t.getNextSibling();
		_t = __t207;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				ret = new SSQLUpdateStatement(table, stream, ctxt, assignments, where);
				ret.setLocationFrom(update_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLTruncateStatement  truncate_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLTruncateStatement ret;
		
		AST truncate_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST t = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext ctxt = app.newExprContext();
		
		
		AST __t187 = _t;
		t = _t==ASTNULL ? null :(AST)_t;
		match(_t,139);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp262_AST_in = (AST)_t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		// Only the stream and table metadata references are added here, and no expression is
		// walked against ctxt in this rule.
		if ( inputState.guessing==0 ) {
			
					ctxt.addFieldReferences(stream);
					QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
					ret = new SSQLTruncateStatement(table, stream, ctxt);
					ret.setLocationFrom(truncate_statement_AST_in);
				
		}
		_t = __t187;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a module reference given either as a plain identifier or as the token bound to qs.
	 * Returns its text with that token's location.
	 */
	public final LocatedString  module_reference(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		LocatedString ret;
		
		AST module_reference_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST i = null;
		AST qs = null;
		
		ret = null;
		
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			i = _t==ASTNULL ? null : (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 47:
		{
			qs = _t==ASTNULL ? null : (AST)_t;
			match(_t,47);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			
				if (qs != null) {
					final Location loc = LocUtil.fromAST(qs);
					// The qs form is unquoted before wrapping; the identifier form is used as
					// written.
					ret = LocatedString.wrap(Util.unquote(qs.getText()), loc);
				}
				else {
					final Location loc = LocUtil.fromAST(i);
					ret = LocatedString.wrap(i.getText(), loc);
				}
			
		}
		_retTree = _t;
		return ret;
	}
	
	}
