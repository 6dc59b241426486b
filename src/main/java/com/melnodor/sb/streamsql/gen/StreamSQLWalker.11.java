package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.pattern.ThenTemplate;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	/**
	 * Reads a group-by node's children as one or more simple expressions, in source order.
	 */
	public final ArrayList  groupby_expr_list(AST _t,
		ExprContext exprCtxt
	) throws RecognitionException, SSQLException, TypecheckException {
		ArrayList groupby;
		
		AST groupby_expr_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		groupby = new ArrayList();
		CExpr groupExpr = null;
		
		
		// The root is saved so the walk can resume at its next sibling after its children are
		// consumed.
		AST __t867 = _t;
		AST tmp142_AST_in = (AST)_t;
		match(_t,98);
		_t = _t.getFirstChild();
		{
		// Counts the expressions matched so far; the group-by node must hold at least one, and an
		// empty one throws NoViableAltException.
		int _cnt869=0;
		_loop869:
		do {
			// A missing child becomes ASTNULL so getType() works at the end of a child list.
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				groupExpr=simple_expr(_t,exprCtxt,(Location)null);
				_t = _retTree;
				// Actions run only when guessing is 0; while guessing, only the tree shape is
				// matched and nothing is built.
				if ( inputState.guessing==0 ) {
					groupby.add(groupExpr) ;
				}
			}
			else {
				if ( _cnt869>=1 ) { break _loop869; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt869++;
		} while (true);
		}
		_t = __t867;
		_t = _t.getNextSibling();
		_retTree = _t;
		return groupby;
	}
	
	/**
	 * Optional alias node, then node 20; the alias text, or null if there is none, goes to
	 * stream_or_subquery_no_alias.
	 */
	public final SSQLStream  stream_or_subquery(AST _t,
		SSQLApplication app
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST stream_or_subquery_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST asName = null;
		ret = null;
		
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			asName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 20:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp144_AST_in = (AST)_t;
		match(_t,20);
		_t = _t.getNextSibling();
		ret=stream_or_subquery_no_alias(_t,app,asName == null ? null : asName.getText());
		_t = _retTree;
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Resolves a named application item to a table or stream source, with an optional alias.
	 */
	public final SSQLAliasedTupleItem  table_source_decl(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAliasedTupleItem ret;
		
		AST table_source_decl_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST source = null, as = null, pro = null, t1 = null;
		String alias = null;
		ret = null;
		
		
		AST __t777 = _t;
		source = _t==ASTNULL ? null :(AST)_t;
		match(_t,165);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			as = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 20:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		pro = _t;
		match(_t,20);
		_t = _t.getNextSibling();
		t1 = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				Item item = null;
				// An unknown name fails here with the name's node as the error location.
				item = app.getItem(t1.getText());
				if (item == null)
					throw new SSQLException(new NoSuchComponentException(t1.getText()), t1);
			// Without AS, a table takes its own name as alias.
			alias = as == null ? t1.getText() : as.getText() ;
			Location loc = LocUtil.fromAST(source);
				if (item instanceof Relation) {
					AppQueryTable table = ((Relation)item).getDelegateAppQueryTable();
					// A table or stream can be referenced only after its schema has been set.
					if (table.getSchema() == null)
						throw new SSQLException(Msg.format("Table {0} is used before the schema is defined", new Object[]{table.getName()}), t1);
					ret = new SSQLTable(table, alias, loc);
				} else if (item instanceof Stream) {
					Stream stream = (Stream)item;
					if (stream.getSchema() == null)
						throw new SSQLException(Msg.format("Stream {0} is used before the schema is defined", new Object[]{stream.getName()}), t1);
					// Unlike a table, a stream reference keeps a null alias when no AS is given.
					ret = new SSQLStreamRef(stream, as == null ? null : as.getText(), loc);
				} else {
					throw new SSQLException(Msg.format("Unexpected App Item type {0}", new Object[]{item.getClass().getName()}), t1);
				}
			
		}
		_t = __t777;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Binds the target list and checks how aggregate and simple expressions are mixed. With
	 * mustAgg, only aggregates are allowed. Otherwise the list must be all aggregates or all
	 * simple, and an expression that is both fits either way.
	 */
	public final List<TargetedExpr>  table_target_list(AST _t,
		AggregateContext ctxt, boolean mustAgg
	) throws RecognitionException, TypecheckException, SSQLException {
		List<TargetedExpr> ret;
		
		AST table_target_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		TargetList tl; ret = null;
		
		
		tl=target_list(_t);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
					ret = tl.bindExprs(ctxt, null);
				
					boolean someAgg = false;
					boolean someSimple = false;
					// Holds the location of the last simple expression seen, which is the one
					// reported in the error.
					Location firstSimple = null;
					for (Iterator<TargetedExpr> i = ret.iterator(); i.hasNext(); ) {
						TargetedExpr e = (TargetedExpr) i.next();
						boolean isAgg = ctxt.isAggregateExpr(e);
						boolean isSimp = e.isSimpleExpr();
						if (isAgg && isSimp) { // valid both as aggregate and as simple expression
							continue; 
						}
						if (isAgg) {
							someAgg = true;
						} else if (isSimp) {
							someSimple = true;
							firstSimple = e.getLocation();
						} else if (mustAgg) {
							throw new SSQLException("Not a valid aggregate expression", e.getLocation());
						} else {
							throw new SSQLException("Not a valid aggregate or simple expression", e.getLocation());
						}
					}
					// For example, "a, sum(b)" without mustAgg fails at "a", and with mustAgg any
					// plain simple field fails.
					if (someSimple) {
						if (mustAgg) {
							throw new SSQLException("Only aggregate functions and fields that appear in GROUP BY are permitted."        , firstSimple);
						} else if (someAgg) {
							throw new SSQLException("Only aggregate functions are permitted if aggregation is happening."        , firstSimple);
						}
					}
				
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Builds one ORDER BY element from a name, an optional nested name, and an optional direction.
	 */
	public final OrderDefinition.OrderElement  order_by_element(AST _t,
		SSQLTable table, int operations
	) throws RecognitionException, SSQLException {
		OrderDefinition.OrderElement ret;
		
		AST order_by_element_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST t1 = null, t2 = null;
		
		ret = null;
		// With no direction node, the order stays ascending.
		Direction direction = Direction.ASCENDING;
		
		
		AST __t809 = _t;
		t1 = _t==ASTNULL ? null :(AST)_t;
		match(_t,18);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// Type 3 is the null-tree lookahead, so these cases also handle having no further child.
		case 3:
		case 82:
		case 90:
		{
			break;
		}
		case 18:
		{
			t2 = _t;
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
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 82:
		{
			AST tmp152_AST_in = (AST)_t;
			match(_t,82);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				direction = Direction.ASCENDING ;
			}
			break;
		}
		case 90:
		{
			AST tmp153_AST_in = (AST)_t;
			match(_t,90);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				direction = Direction.DESCENDING ;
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
		_t = __t809;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				// append the nested name, if present
				String field = t1.getText() + (t2 == null ? "" : "." + t2.getText());
				ret = new OrderDefinition.OrderElement(field, direction);
			
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Builds a select consumer over one input stream with an optional WHERE predicate.
	 */
	public final SSQLStreamConsumer  stream_consumer(AST _t,
		SSQLApplication app, Stream inputStream
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStreamConsumer ret;
		
		AST stream_consumer_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST select = null, where = null;
		
		ret = null;
		ExprContext exprCtxt = app.newExprContext();
		CExpr predicate = null;
		
		
		AST __t893 = _t;
		select = _t==ASTNULL ? null :(AST)_t;
		match(_t,132);
		_t = _t.getFirstChild();
		if ( inputState.guessing==0 ) {
			
					// The input stream's fields are registered before the WHERE predicate is
					// walked, so the predicate can resolve them.
					exprCtxt.addFieldReferences(inputStream);
				
		}
		TargetList target=target_list(_t);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 145:
		{
			where = _t;
			match(_t,145);
			_t = _t.getFirstChild();
			predicate=simple_expr(_t,exprCtxt,(Location)null);
			_t = _retTree;
			// Resumes after the WHERE node, whose children the predicate has consumed.
			_t = where.getNextSibling();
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
			
					ret = new SSQLSelectConsumer(exprCtxt, target, predicate).setLocationFrom(select);
				
		}
		_t = __t893;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Reads one or more identifier nodes under a group-by node as field names; an empty list
	 * throws NoViableAltException.
	 */
	public final ArrayList  groupby_ident_list(AST _t) throws RecognitionException {
		ArrayList groupby;
		
		AST groupby_ident_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST groupby_ident = null;
		groupby = new ArrayList(); String s;
		
		
		AST __t871 = _t;
		AST tmp147_AST_in = (AST)_t;
		match(_t,98);
		_t = _t.getFirstChild();
		{
		int _cnt873=0;
		_loop873:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				groupby_ident = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								s = groupby_ident.getText();
								groupby.add(s);
					            
				}
			}
			else {
				if ( _cnt873>=1 ) { break _loop873; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt873++;
		} while (true);
		}
		_t = __t871;
		_t = _t.getNextSibling();
		_retTree = _t;
		return groupby;
	}
	
	public final LockSet  lockset(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		LockSet ret;
		
		AST lockset_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		ret = null;
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			// A lockset that cannot be found fails with the name node as the error location.
			ret = app.getLockset(name);
			if (ret == null)
				throw new SSQLException(Msg.format("Could not find LockSet {0}", new Object[]{name.getText()}), name);
			
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Builds a pattern template recursively. Stream leaves become StreamTemplates, and binary
	 * nodes walk the left operand, then the right.
	 */
	public final Template  pattern_template(AST _t,
		TemplateParseContext ctxt
	) throws RecognitionException, SSQLException, TypecheckException {
		Template ret;
		
		AST pattern_template_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST as = null, stream = null, alias = null, id = null;
		ret = null;
		
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 20:
		{
			AST __t825 = _t;
			as = _t==ASTNULL ? null :(AST)_t;
			match(_t,20);
			_t = _t.getFirstChild();
			stream = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			alias = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
							try {
								// Errors in resolving a stream are rethrown as SSQLException,
								// located against the context's outer location.
								ret = new StreamTemplate(ctxt.getStream(stream.getText()), alias.getText());
								ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), as));
							} catch (TypecheckException ex) {
								throw new SSQLException(ex, LocUtil.fromAST(ctxt.getOuterLocation(), as));
							}
						
			}
			_t = __t825;
			_t = _t.getNextSibling();
			break;
		}
		case 18:
		{
			AST __t826 = _t;
			id = _t==ASTNULL ? null :(AST)_t;
			match(_t,18);
			_t = _t.getFirstChild();
			if ( inputState.guessing==0 ) {
				
							try {
								// A bare stream name also serves as its own alias.
								ret = new StreamTemplate(ctxt.getStream(id.getText()), id.getText());
								ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), id));
							} catch (TypecheckException ex) {
								throw new SSQLException(ex, LocUtil.fromAST(ctxt.getOuterLocation(), id));
							}
						
			}
			_t = __t826;
			_t = _t.getNextSibling();
			break;
		}
		case 28:
		{
			AST __t827 = _t;
			as = _t==ASTNULL ? null :(AST)_t;
			match(_t,28);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
							ret = new AndTemplate(t1, t2);
							ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), as));
						
			}
			_t = __t827;
			_t = _t.getNextSibling();
			break;
		}
		case 27:
		{
			AST __t828 = _t;
			as = _t==ASTNULL ? null :(AST)_t;
			match(_t,27);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
							ret = new OrTemplate(t1, t2);
							ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), as));
						
			}
			_t = __t828;
			_t = _t.getNextSibling();
			break;
		}
		case 44:
		{
			AST __t829 = _t;
			as = _t==ASTNULL ? null :(AST)_t;
			match(_t,44);
			_t = _t.getFirstChild();
			Template t=pattern_template(_t,ctxt);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
							ret = new NotTemplate(t);
							ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), as));
						
			}
			_t = __t829;
			_t = _t.getNextSibling();
			break;
		}
		case 52:
		{
			AST __t830 = _t;
			as = _t==ASTNULL ? null :(AST)_t;
			match(_t,52);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
							ret = new ThenTemplate(t1, t2);
							ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), as));
						
			}
			_t = __t830;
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
		return ret ;
	}
	
	/**
	 * Zero or more entries; no matching child gives an empty list.
	 */
	public final List<SBExpr>  expr_list(AST _t) throws RecognitionException, TypecheckException, SSQLException {
		List<SBExpr> exprs;
		
		AST expr_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		exprs = new LinkedList<SBExpr>();
		
		
		{
		_loop921:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				expr_list_entry(_t,exprs);
				_t = _retTree;
			}
			else {
				break _loop921;
			}
			
		} while (true);
		}
		_retTree = _t;
		return exprs;
	}
	
	public final void expr_list_entry(AST _t,
		List<SBExpr> exprs
	) throws RecognitionException, TypecheckException, SSQLException {
		
		AST expr_list_entry_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AsTarget target = null;
		SBExpr expr = null;
		
		expr=target(_t,(Location)null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			exprs.add(expr);
		}
		_retTree = _t;
	}
	
	/**
	 * Returns a bound expression unchanged. Unbound star expressions are wrapped with a star
	 * target, and other unbound expressions pass through.
	 */
	public final SBExpr  target(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST target_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ret = null; SBExpr t;
		
		
		t=expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
			if (t.isBound()) {
				ret = t;
			} else {
			
				UnboundExpr unbound = (UnboundExpr)t;
				LocatedString name = unbound.getName();
			
				if (unbound.isStarExpr()) {
					// A star may not carry an alias.
					if (name != null) {
						throw new ExprException("Alias for * must contain *", t.getLocation());
					}
					ret = new UnboundAs(unbound, new StarTarget(unbound.getLocation()));
				} else {
					ret = unbound;
				}
			}
		
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * A plain expression is included in the target list. Otherwise the leading node picks the
	 * operation applied to the list: declare, remove, replace or set.
	 */
	public final void target_list_entry(AST _t,
		TargetList tl
	) throws RecognitionException, TypecheckException, SSQLException {
		
		AST target_list_entry_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AsTarget target = null; SBExpr expr = null;
		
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
			expr=target(_t,(Location)null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.includeField(expr.getTarget(),expr);
			}
			break;
		}
		case 87:
		{
			AST tmp174_AST_in = (AST)_t;
			match(_t,87);
			_t = _t.getNextSibling();
			expr=target(_t,(Location)null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.declareField(expr.getTarget(),expr);
			}
			break;
		}
		case 94:
		{
			AST tmp175_AST_in = (AST)_t;
			match(_t,94);
			_t = _t.getNextSibling();
			// Removal takes only a qualified name, not a full expression.
			target=qualified_name(_t,(Location)null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.removeField(target);
			}
			break;
		}
		case 129:
		{
			AST tmp176_AST_in = (AST)_t;
			match(_t,129);
			_t = _t.getNextSibling();
			expr=target(_t,(Location)null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.replaceField(expr.getTarget(),expr);
			}
			break;
		}
		case 133:
		{
			AST tmp177_AST_in = (AST)_t;
			match(_t,133);
			_t = _t.getNextSibling();
			expr=target(_t,(Location)null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.setField(expr.getTarget(),expr);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	}
