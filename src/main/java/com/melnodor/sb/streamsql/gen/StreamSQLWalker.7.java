package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLUpdateSetList;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree walker for StreamSQL syntax trees.
 */
public class StreamSQLWalker
	extends TreeParser
	implements StreamSQLWalkerTokenTypes
 {

	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

	public final void instance_list_item(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd
	) throws RecognitionException, SSQLException, ExprException {
		
		AST instance_list_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST namePart = null;
		AST qstring = null;
		LocatedString uri = null;
		LocatedString name = null;
		List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
		Params par = new Params();
		
		
		uri = module_reference(_t,app);
		_t = _retTree;
		AST tmp90_AST_in = _t;
		match(_t,20);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			namePart = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 47:
		{
			qstring = _t;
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
		{
		// Type 3 is ANTLR's null-tree lookahead, which ASTNULL carries at the end of a sibling
		// list. The parameter block is optional, and nothing follows it when it is absent.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		case 21:
		case 96:
		case 106:
		{
			break;
		}
		case 24:
		{
			AST __t60 = _t;
			AST tmp33_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,24);
			_t = _t.getFirstChild();
			{
			{
			if (_t==null) _t=ASTNULL;
			loop162:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==31)) {
					apply_parameter(_t,app,paramList);
					_t = _retTree;
				}
				else {
					break loop162;
				}
				
			} while (true);
			}
			}
			// Walking a subtree: descend into the children, then restore the saved node and step
			// to its sibling so the caller resumes after the whole subtree.
			_t = __t60;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// Side effects run only outside syntactic-predicate guessing, so a speculative pass never
		// registers an instance. A bare name is used as is, while a quoted one is unquoted first.
		if ( inputState.guessing==0 ) {
			if (namePart != null) {
			name = LocUtil.wrap(namePart);
			} else {
			name = Util.unquote(LocUtil.wrap(qstring));
			}
			for (SSQLParameterPair p : paramList) {
			par.addParam(p.getName(), p.getValue());
			}
			// A typecheck failure while registering is rethrown as SSQLException, so callers only
			// handle the parser's own exception types.
			try {
			mdd.addConcreteInstance(name, uri, par);
			} catch (TypecheckException tce) {
			throw new SSQLException(tce);
			}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses one required item, then any number of further items, each preceded by a type-21
	 * separator. Each item is registered on mdd as it is read, so an error in a later item leaves
	 * earlier ones already added.
	 */
	public final void instance_list(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd
	) throws RecognitionException, SSQLException, ExprException {
		
		AST instance_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		AST tmp34_AST_in = _t;
		match(_t,157);
		_t = _t.getNextSibling();
		instance_list_item(_t,app,mdd);
		_t = _retTree;
		{
		{
		if (_t==null) _t=ASTNULL;
		loop56:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				AST tmp35_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,21);
				_t = _t.getNextSibling();
				instance_list_item(_t,app,mdd);
				_t = _retTree;
			}
			else {
				break loop56;
			}
			
		} while (true);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * The location is taken from the clause node before its children are read. The name and the
	 * count are each optional. A key can follow only a count, and a key without a count fails with
	 * NoViableAltException.
	 */
	public final SSQLParallelClause  parallel_clause(AST _t) throws RecognitionException, SSQLException, TypecheckException {
		SSQLParallelClause ret;
		
		AST parallel_clause_AST_in = (_t == ASTNULL) ? null : _t;
		AST parallelLoc = null;
		AST sigName = null;
		AST num = null;
		AST key = null;
		ret = new SSQLParallelClause();
		SBExpr ke = null;
		AST __t153 = _t;
		parallelLoc = (_t==ASTNULL) ? null : (AST)_t;
		match(_t,120);
		_t = _t.getFirstChild();
		if ( inputState.guessing==0 ) {
			ret.setLocation(parallelLoc);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		case 45:
		{
			break;
		}
		case 42:
		{
			AST __t155 = _t;
			AST tmp36_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,42);
			_t = _t.getFirstChild();
			sigName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			_t = __t155;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret.setName(sigName.getText());
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		{
			break;
		}
		case 45:
		{
			num = _t;
			match(_t,45);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// A count that is not a valid integer is reported by ExprUtil.parseInt at the
				// number's own location.
				int n = ExprUtil.parseInt(num.getText(), LocUtil.fromAST(num));
				ret.setDataParallelCount(n);
			}
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 3:
			{
				break;
			}
			case 84:
			{
				AST tmp38_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,84);
				_t = _t.getNextSibling();
				key = (_t==ASTNULL) ? null : (AST)_t;
				ke = expr(_t,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					// The key is stored as the expression's string form, located at the key's
					// first node rather than at the clause.
					ret.setDataParallelKey(LocUtil.wrap(ke.getStringRep(), LocUtil.fromAST(key)));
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
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t153;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	public final void id_clause(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd
	) throws RecognitionException, SSQLException {
		
		AST id_clause_AST_in = (_t == ASTNULL) ? null : _t;
		AST qstring = null;
		
		AST tmp39_AST_in = _t;
		match(_t,158);
		_t = _t.getNextSibling();
		qstring = _t;
		match(_t,47);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			mdd.setExtensionPointId(Util.unquote(LocUtil.wrap(qstring)));
		}
		_retTree = _t;
	}
	
	/**
	 * Every literal kind ends up as a string on p. Numbers keep their raw token text, strings are
	 * unquoted, and the two boolean tokens become the fixed text "true" or "false".
	 */
	public final void scalar_parameter_value(AST _t,
		SSQLParameterPair p
	) throws RecognitionException {
		
		AST scalar_parameter_value_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		AST i = null;
		AST l = null;
		AST d = null;
		AST t = null;
		AST f = null;
		String val = null;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		{
			l = _t;
			match(_t,4);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				val = l.getText();
				p.setValue(val, LocUtil.fromAST(l));
			}
			break;
		}
		case 45:
		{
			i = _t;
			match(_t,45);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				val = i.getText();
				p.setValue(val, LocUtil.fromAST(i));
			}
			break;
		}
		case 46:
		{
			d = _t;
			match(_t,46);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				val = d.getText();
				p.setValue(val, LocUtil.fromAST(d));
			}
			break;
		}
		case 47:
		{
			s = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				String unquoted = Util.unquote(s.getText());
				
				val = unquoted;
				p.setValue(val, LocUtil.fromAST(s));
			}
			break;
		}
		case 48:
		{
			t = _t;
			match(_t,48);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				val = "true";
				p.setValue(val, LocUtil.fromAST(t));
			}
			break;
		}
		case 49:
		{
			f = _t;
			match(_t,49);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				val = "false";
				p.setValue(val, LocUtil.fromAST(f));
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
	}
	
	/**
	 * The location is computed from the node on entry, before matching, so even an empty list
	 * carries a position. Zero entries are accepted and yield an empty TargetList.
	 */
	public final TargetList target_list(AST _t) throws RecognitionException, TypecheckException, SSQLException {
		TargetList ret;
		
		AST target_list_AST_in = (_t == ASTNULL) ? null : _t;
		AST t = null;
		Location loc = LocUtil.fromAST(null,target_list_AST_in);
		ret = new TargetList(loc);
		
		AST __t114 = _t;
		t = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,159);
		_t = _t.getFirstChild();
		{
		{
		if (_t==null) _t=ASTNULL;
		loop118:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_2.member(_t.getType()))) {
				target_list_entry(_t,ret);
				_t = _retTree;
			}
			else {
				break loop118;
			}
			
		} while (true);
		}
		}
		_t = __t114;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * The result stays null during guessing, because construction runs only in the non-guessing
	 * branch.
	 */
	public final SSQLStream  stream_or_subquery_no_alias(AST _t,
		SSQLApplication app, String alias
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST stream_or_subquery_no_alias_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		ret = null;
		Stream str = null;
		SSQLExpression selThing = null;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			s = (_t==ASTNULL) ? null : (AST)_t;
			str = stream(_t,app);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new SSQLStreamRef(str, alias, LocUtil.fromAST(s));
			}
			break;
		}
		case 83:
		case 85:
		case 97:
		case 100:
		case 109:
		case 113:
		case 130:
		case 132:
		case 141:
		case 142:
		case 150:
		case 151:
		case 162:
		case 163:
		case 164:
		{
			selThing = stream_expression(_t,app);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new SSQLStreamSubQuery(selThing, alias);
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
		return ret;
	}
	
	/**
	 * Each of OPEN, CLOSE and EMIT may appear only once per window. A repeat is rejected at the
	 * location of the repeated keyword, and the expression is parsed before that check.
	 */
	public final void open_close_emit(AST _t,
		SSQLCreateWindow  window
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST open_close_emit_AST_in = (_t == ASTNULL) ? null : _t;
		AST disc = null;
		AST openLoc = null;
		AST closeLoc = null;
		AST emitLoc = null;
		SBExpr openExpr = null;
		SBExpr closeExpr = null;
		SBExpr emitPredExpr = null;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 169:
		{
			disc = _t;
			match(_t,169);
			_t = _t.getNextSibling();
			AST tmp40_AST_in = _t;
			match(_t,116);
			_t = _t.getNextSibling();
			openExpr = expr(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				if (window.isOpenSet()) {
				    throw new SSQLException("OPEN value is already set on this window", LocUtil.fromAST(disc));
				}
				window.setOpen(openExpr);
			}
			break;
		}
		case 170:
		{
			disc = _t;
			match(_t,170);
			_t = _t.getNextSibling();
			AST tmp41_AST_in = _t;
			match(_t,116);
			_t = _t.getNextSibling();
			closeExpr = expr(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				if (window.isCloseSet()) {
				    throw new SSQLException("CLOSE value is already set on this window", LocUtil.fromAST(disc));
				}
				window.setClose(closeExpr);
			}
			break;
		}
		case 171:
		{
			disc = _t;
			match(_t,171);
			_t = _t.getNextSibling();
			AST tmp42_AST_in = _t;
			match(_t,116);
			_t = _t.getNextSibling();
			emitPredExpr = expr(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				if (window.isEmitPredicateSet()) {
				    throw new SSQLException("EMIT value is already set on this window", LocUtil.fromAST(disc));
				}
				window.setEmitPredicate(emitPredExpr);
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
	}
	
	/**
	 * Windows are named window_name plus a zero-based index, so "w" yields "w0", "w1", and so on,
	 * in source order. The index advances only when a window is actually added.
	 */
	public final List<SSQLCreateWindow>  window_specs(AST _t,
		SSQLApplication app, LocatedString window_name
	) throws RecognitionException, SSQLException, TypecheckException {
		List<SSQLCreateWindow> windows;
		
		AST window_specs_AST_in = (_t == ASTNULL) ? null : _t;
		windows = new ArrayList<SSQLCreateWindow>();
		SSQLCreateWindow window = null;
		Integer i = 0;
		
		
		window = window_spec(_t,app,LocatedString.concat(window_name,i.toString()));
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			windows.add(window);
			i++;
		}
		{
		{
		if (_t==null) _t=ASTNULL;
		loop217:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				AST tmp43_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,21);
				_t = _t.getNextSibling();
				window = window_spec(_t,app,LocatedString.concat(window_name,i.toString()));
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					windows.add(window);
					i++;
				}
			}
			else {
				break loop217;
			}
			
		} while (true);
		}
		}
		_retTree = _t;
		return windows;
	}
	
	/**
	 * An explicit false token gives FALSE and an explicit true token gives TRUE, each located at
	 * that token. With no value, the result is TRUE located at the keyword. The result is null
	 * while guessing.
	 */
	public final Loc<Boolean>  partial_spec(AST _t) throws RecognitionException {
		Loc<Boolean>  partial;
		
		AST partial_spec_AST_in = (_t == ASTNULL) ? null : _t;
		AST partLoc = null;
		AST disc1 = null;
		AST disc2 = null;
		partial = null;
		
		partLoc = _t;
		match(_t,161);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// The end of the list and these following tokens mean no explicit value was given.
		case 3:
		case 21:
		case 115:
		case 122:
		case 138:
		case 149:
		{
			break;
		}
		case 48:
		{
			disc1 = _t;
			match(_t,48);
			_t = _t.getNextSibling();
			break;
		}
		case 49:
		{
			disc2 = _t;
			match(_t,49);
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
			if (disc2 != null) {
			partial = Loc.wrap(Boolean.FALSE, LocUtil.wrap(disc2));
			} else if (disc1 != null) {
			partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(disc1));
			} else {
			partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(partLoc));
			}
		}
		_retTree = _t;
		return partial;
	}
	
	/**
	 * Only checks that a numeric literal of one of three token types is present. The value is not
	 * returned.
	 */
	public final void number(AST _t) throws RecognitionException {
		
		AST number_AST_in = (_t == ASTNULL) ? null : _t;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		{
			AST tmp45_AST_in = _t;
			match(_t,4);
			_t = _t.getNextSibling();
			break;
		}
		case 45:
		{
			AST tmp46_AST_in = _t;
			match(_t,45);
			_t = _t.getNextSibling();
			break;
		}
		case 46:
		{
			AST tmp47_AST_in = _t;
			match(_t,46);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
	}
	
	public final SSQLAbstractSelect  general_select_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret;
		
		AST general_select_expression_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 132:
		{
			ret=stream_select_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 163:
		{
			ret=select_with_table(_t,app);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Zero or more entries are collected. The whole list, even an empty one, is then checked
	 * against the table once, so checks spanning several entries see every assignment.
	 */
	public final List<TargetedSimpleExpr>  update_set_list(AST _t,
		AST withLoc, SSQLTable table, ExprContext ectxt
	) throws RecognitionException, SSQLException, TypecheckException {
		  List<TargetedSimpleExpr> ret;
		
		AST update_set_list_AST_in = (_t == ASTNULL) ? null : _t;
		ret = new ArrayList<TargetedSimpleExpr>();
		TargetedSimpleExpr curTSE = null;
		
		{
		{
		if (_t==null) _t=ASTNULL;
		loop285:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==31)) {
				curTSE=update_set_list_entry(_t,ectxt);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret.add(curTSE);
				}
			}
			else {
				break loop285;
			}
			
		} while (true);
		}
		}
		if ( inputState.guessing==0 ) {
			SSQLUpdateSetList.checkSetList(table, ret);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Unwraps a single-child wrapper node and returns whatever stream_or_subquery builds for its
	 * child.
	 */
	public final SSQLStream  source_stream_or_subquery(AST _t,
		SSQLApplication app
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST source_stream_or_subquery_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		AST __t197 = _t;
		AST tmp48_AST_in = _t;
		match(_t,165);
		_t = _t.getFirstChild();
		ret=stream_or_subquery(_t,app);
		_t = _retTree;
		_t = __t197;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Requires at least one ordering element. An empty list throws NoViableAltException from the
	 * first non-matching node.
	 */
	public final OrderDefinition  order_by_clause(AST _t,
		SSQLTable table, int opts
	) throws RecognitionException, SSQLException {
		OrderDefinition ret;
		
		AST order_by_clause_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		OrderDefinition.OrderElement elt = null;
		ArrayList<OrderDefinition.OrderElement> elts = new ArrayList<OrderDefinition.OrderElement>();
		OrderDefinition.OrderElement[] res;
		
		{
		AST __t209 = _t;
		AST tmp49_AST_in = _t;
		match(_t,117);
		_t = _t.getFirstChild();
		{ // ( ... )+
		int _cnt212=0;
		_loop212:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				elt=order_by_element(_t,table,opts);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					elts.add(elt);
				}
			}
			else {
				if ( _cnt212>=1 ) { break _loop212; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt212++;
		} while (true);
		}
		_t = __t209;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// The elements go into the OrderDefinition in the same order they were written.
			res=(OrderDefinition.OrderElement[]) elts.toArray(new OrderDefinition.OrderElement[0]);
			ret = new OrderDefinition(res);
		}
		}
		_retTree = _t;
		return ret;
	}
	
}
