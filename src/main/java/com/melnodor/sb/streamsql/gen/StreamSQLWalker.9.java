package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLPatternExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTjoinExpression;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tree walker that turns StreamSQL ASTs into StreamSQL application objects.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());

	public final SSQLAbstractSelect  select_with_table(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST select_with_table_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		AST at = null;
		AST iv_name = null;
		
				SSQLAbstractSelect ret = null;
				boolean outer = false;
				// The aggregate context and the plain expression context are built separately, so
				// field registrations in one do not carry over to the other.
				AggregateContext aggCtxt = new AggregateContext(app.newExprContext());
				ExprContext exprCtxt = app.newExprContext();
				List<TargetedExpr> target = null;
				CExpr where = null;
				SSQLStream stream = null;
				SSQLTable table = null;
				OrderDefinition orderBy = OrderDefinition.NONE;
				CExpr limit = null;
				SSQLAliasedTupleItem s1 = null;
				SSQLAliasedTupleItem s2 = null;
				ArrayList groupBy = null;
				CExpr listExpr = null;
			
		
			AST __t290 = _t;
			s = (_t == ASTNULL) ? null : _t;
			match(_t,163);
			_t = _t.getFirstChild();
					// A node with no more siblings is null. ASTNULL stands in so getType() can be
					// called, and its type 3 selects the end-of-children branches below.
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType() ) {
					case 118:
					{
						AST tmp128_AST_in = (_t == ASTNULL) ? null : _t;
						match(_t,118);
						_t = _t.getNextSibling();
						// Actions run only when inputState.guessing is 0. During a
						// syntactic-predicate trial the tree is matched but no flags are set and
						// no objects are built.
						if ( 0==inputState.guessing ) {
							outer = true;
						}
						break;
					}
					case 165:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				
			s1=table_source_decl(_t, app);
			_t = _retTree;
			s2=table_source_decl(_t, app);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				// The two sources may come in either order. Exactly one must be a stream and the
				// other a table, or the join is rejected with both names.
				if (s1 instanceof SSQLStream	&& s2 instanceof SSQLTable)
				{
					stream = (SSQLStream) s1;
					table = (SSQLTable) s2;
				}
				else if (s1 instanceof SSQLTable && s2 instanceof SSQLStream)
				{
					table = (SSQLTable) s1;
					stream = (SSQLStream) s2;
				}
				else
				{
					throw new SSQLException(Msg.format(
						"Only a stream and a table can be joined. {0} and {1} are not a stream and a table.",
						s1.getName(),
						s2.getName()
					), s);
				}
				// Field references must be registered before group-by, target and WHERE are
				// parsed, because those expressions are resolved against these contexts.
				exprCtxt.addFieldReferences(stream);
				exprCtxt.addFieldReferences(table);
				QueryMetaData.addFieldReferences(table.getTable(), exprCtxt, 2);
				aggCtxt.addFieldReferences(stream);
				aggCtxt.addFieldReferences(table);
				QueryMetaData.addFieldReferences(table.getTable(), aggCtxt, 2);
				// Stream fields are marked constant only in the aggregate context. The target list
				// sees them that way, while WHERE is parsed against exprCtxt, where they are not
				// marked.
				aggCtxt.markFieldReferencesConstant(stream);
			}
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 98:
			{
				groupBy=groupby_expr_list(_t, exprCtxt);
				_t = _retTree;
				if ( 0==inputState.guessing ) {
					aggCtxt.addGroupByEntries(groupBy);
				}
				break;
			}
			case 95:
			case 159:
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
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 95:
			{
				AST __t291 = _t;
				at = (_t == ASTNULL) ? null : _t;
				match(_t,95);
				_t = _t.getFirstChild();
				listExpr=simple_expr(_t, exprCtxt, null);
				_t = _retTree;
				AST tmp130_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,20);
				_t = _t.getNextSibling();
				iv_name = (_t == ASTNULL) ? null : _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( 0==inputState.guessing ) {
					
									// A FOREACH clause gets through the tree match, but at is
									// always non-null once the match succeeds, so any FOREACH on a
									// table join ends in this SSQLException unless guessing.
									if (at != null)
										throw new SSQLException(Msg.format("FOREACH is not supported on table joins"), at);
								
				}
				_t = __t291;
				_t = _t.getNextSibling();
				break;
			}
			case 159:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			// Whether a GROUP BY was seen is passed on, so the target list knows grouping is in
			// effect.
			target=table_target_list(_t, aggCtxt, (groupBy != null));
			_t = _retTree;
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 145:
			{
				AST __t292 = _t;
				AST tmp131_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t, exprCtxt, null);
				_t = _retTree;
				_t = __t292;
				_t = _t.getNextSibling();
				break;
			}
			case 3:
			case 108:
			case 117:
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
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 117:
			{
				// ORDER BY is resolved against the table. LIMIT below is resolved against the
				// stream. When absent, they stay NONE and null.
				orderBy=order_by_clause(_t, table, 2);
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
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 108:
			{
				limit=limit_clause(_t, app, stream);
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
			if ( 0==inputState.guessing ) {
				ret = (SSQLAbstractSelect) new SSQLSelectWithTable(app, stream, table, outer, target, where, groupBy, orderBy, limit).setLocationFrom(s);
			}
			// Restore the node this rule matched and step past it. _retTree then tells the caller
			// where to continue.
			_t = __t290;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  create_input_stream_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret = null;
		
		AST create_input_stream_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST create = null;
		Object n = null;
		Object g = null;
		AST iv_name = null;
		
			AST __t84 = _t;
			create = (_t == ASTNULL) ? null : _t;
			match(_t,85);
			_t = _t.getFirstChild();
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			// At most one of the 127 and 128 tokens is present. parseScope receives the one that
			// was seen and null for the other.
			case 127:
			{
				g = _t;
				match(_t,127);
				_t = _t.getNextSibling();
				break;
			}
			case 128:
			{
				n = _t;
				match(_t,128);
				_t = _t.getNextSibling();
				break;
			}
			case 104:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			AST tmp132_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,104);
			_t = _t.getNextSibling();
			AST tmp123_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,136);
			_t = _t.getNextSibling();
			iv_name = (_t == ASTNULL) ? null : _t;
			match(_t,18);
			_t = _t.getNextSibling();
			Schema schema=schema(_t, app, null);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				
						LocatedString sName = LocUtil.wrap(iv_name);
						// The schema the stream receives is whatever getSchemaOverride returns for
						// this name, given the parsed schema.
						schema = app.getSchemaOverride(sName, schema);
						ret = new SSQLCreateInputStream(sName, schema,
							SSQLUtil.parseScope((AST) n, (AST) g)).setLocationFrom(create);
					
			}
			_t = __t84;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  select_with_tuple_join(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret = null;
		
		AST select_with_tuple_join_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		AST s1ast = null;
		AST s2ast = null;
		
				ExprContext exprCtxt = app.newExprContext();
				CExpr where = null;
				SSQLWinSourceDecl source1 = null;
				SSQLWinSourceDecl source2 = null;
				
			
		
			AST __t214 = _t;
			s = (_t == ASTNULL) ? null : _t;
			match(_t,164);
			_t = _t.getFirstChild();
			s1ast = (_t == ASTNULL) ? null : _t;
			source1=win_source_decl(_t, app);
			_t = _retTree;
			s2ast = (_t == ASTNULL) ? null : _t;
			source2=win_source_decl(_t, app);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				// Each stream's fields are registered under that stream's own name before WHERE is
				// parsed, so the condition can refer to either side.
				exprCtxt.addFieldReferences(source1.stream.getName(), source1.stream);
					exprCtxt.addFieldReferences(source2.stream.getName(), source2.stream); 
			}
			TargetList target=target_list(_t);
			_t = _retTree;
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 145:
			{
				AST __t216 = _t;
				AST tmp133_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t, exprCtxt, null);
				_t = _retTree;
				_t = __t216;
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
			if ( 0==inputState.guessing ) {
				try {
									// The expression's location covers both source declarations.
									ret = new SSQLTjoinExpression
									(app, exprCtxt, source1, source2, where, target,
											Location.superSet(LocUtil.wrap(s1ast), LocUtil.wrap(s2ast))).setLocationFrom(s);
								}
								catch (SSQLException e) {
									// An SSQLException is rethrown unchanged and keeps its own
									// location. Any other StreamBaseException is wrapped with the
									// location of the select node.
									throw e;
								}
								catch (StreamBaseException e) {
									throw new SSQLException(e, s);
								}
							
			}
			_t = __t214;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  select_with_pattern(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret = null;
		
		AST select_with_pattern_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		AST pattern = null;
		AST size = null;
		Object wth = null;
		AST iv_wth = null;
		AST t = null;
		
				ExprContext ctxt = app.newExprContext();
				TargetList target = null;
				CExpr where = null;
			
		
			AST __t220 = _t;
			s = (_t == ASTNULL) ? null : _t;
			match(_t,162);
			_t = _t.getFirstChild();
			AST __t221 = _t;
			pattern = (_t == ASTNULL) ? null : _t;
			match(_t,123);
			_t = _t.getFirstChild();
			Template template=pattern_template(_t, app.getTemplateParseContext());
			_t = _retTree;
			AST tmp134_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,148);
			_t = _t.getNextSibling();
			size = (_t == ASTNULL) ? null : _t;
			number(_t);
			_t = _retTree;
					{
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType() ) {
					// Either a bare identifier, or a 116 token followed by an identifier. In the
					// second form, wth holds the 116 node and iv_wth holds the identifier.
					case 18:
					{
						wth = _t;
						match(_t,18);
						_t = _t.getNextSibling();
						break;
					}
					case 116:
					{
						t = (_t == ASTNULL) ? null : _t;
						match(_t,116);
						_t = _t.getNextSibling();
						iv_wth = (_t == ASTNULL) ? null : _t;
						match(_t,18);
						_t = _t.getNextSibling();
						if ( 0==inputState.guessing ) {
							wth = t;
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
					}
			_t = __t221;
			_t = _t.getNextSibling();
			// The template must set up ctxt before WHERE is parsed, because WHERE resolves names
			// through ctxt.
			if ( 0==inputState.guessing ) {
				template.setupExprContext(ctxt);
			}
			target=target_list(_t);
			_t = _retTree;
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 145:
			{
				AST __t248 = _t;
				AST tmp135_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t, ctxt, null);
				_t = _retTree;
				_t = __t248;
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
			// Here the cursor advances past the select node before the expression is built, so a
			// constructor failure is reported at the pattern node, not the select node.
			_t = __t220;
			_t = _t.getNextSibling();
			if ( 0==inputState.guessing ) {
				
						try {
							ret = new SSQLPatternExpression(ctxt, template,
								size, (AST) wth, iv_wth, target, where);
							ret.setLocation(pattern);
						} catch (StreamBaseException e) {
							// The StreamBaseException is rethrown as an SSQLException located at
							// the pattern node.
							ExprUtil.throwWithLocation(new SSQLException(e), pattern);
						}
					
			}
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  arrow_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST arrow_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST arrow = null;
		
				SSQLExpression ret = null;
				Stream stream = null;
			
		
			AST __t107 = _t;
			arrow = (_t == ASTNULL) ? null : _t;
			match(_t,151);
			_t = _t.getFirstChild();
			SSQLExpression source=stream_expression(_t, app);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				
						// The anonymous stream and its schema must exist before stream_consumer is
						// parsed, since the consumer is built against this stream.
						stream = app.createAnonymousStream("arrow", LocUtil.fromAST(arrow));
						try {
							stream.setSchema(source.getOutputSchema());
						} catch (TypecheckException e) {
							// A schema mismatch from the source is reported at the arrow node as
							// an SSQLException.
							throw new SSQLException(e, arrow);
						}
					
			}
			SSQLStreamConsumer consumer=stream_consumer(_t, app, stream);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				ret = new SSQLArrowExpr(source, stream, consumer).setLocationFrom(arrow);
			}
			_t = __t107;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  union_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST union_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST u = null;
		
				SSQLExpression ret = null;
				SSQLStream left = null;
				SSQLStream right = null;
			
		
			AST __t145 = _t;
			u = (_t == ASTNULL) ? null : _t;
			match(_t,141);
			_t = _t.getFirstChild();
			// Both sides are parsed without an alias.
			left=stream_or_subquery_no_alias(_t, app, null);
			_t = _retTree;
			right=stream_or_subquery_no_alias(_t, app, null);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				
						try {
							ret = new SSQLUnionExpression(left, right).setLocationFrom(u);
						} catch (StreamBaseException e) {
							throw new SSQLException(e, u);
						}
					
			}
			_t = __t145;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLExpression  merge_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST merge_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST m = null;
		AST me = null;
		
				SSQLExpression ret = null;
				List exprs = new ArrayList();
				// With no GROUP BY, the merge receives the shared immutable empty list, so it must
				// not be modified.
				List groupEntries = Collections.EMPTY_LIST;
				SSQLStream stream = null;
			
		
			AST __t150 = _t;
			m = (_t == ASTNULL) ? null : _t;
			match(_t,113);
			_t = _t.getFirstChild();
			{
			// Zero or more streams are collected while the next node's type is in _tokenSet_4. The
			// loop stops at the first node outside that set.
			_loop152:
			do {
				if (_t == null) _t = ASTNULL;
				if ( _tokenSet_4.member(_t.getType())) {
					stream=stream_or_subquery_no_alias(_t, app, null);
					_t = _retTree;
					if ( 0==inputState.guessing ) {
						exprs.add(stream);
					}
				}
				else {
					break _loop152;
				}
				
			} while (true);
			}
			AST tmp136_AST_in = (_t == ASTNULL) ? null : _t;
			match(_t,144);
			_t = _t.getNextSibling();
			me = (_t == ASTNULL) ? null : _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			case 98:
			{
				groupEntries=groupby_ident_list(_t);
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
			if ( 0==inputState.guessing ) {
				
						try {
							// The merge is built from the collected streams, the identifier that
							// follows token 144, and the group-by names.
							ret = new SSQLMergeExpression(exprs, LocUtil.wrap(me), groupEntries);
							ret.setLocationFrom(m);
						} catch (StreamBaseException e) {
							throw new SSQLException(e, m);
						}
					
			}
			_t = __t150;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLLockExpression  lock_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST lock_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST lock = null;
		
				SSQLLockExpression ret = null;
				ExprContext exprCtxt = app.newExprContext();
				SSQLStream stream = null;
				LockSet lockset = null;
			
		
			AST __t308 = _t;
			lock = (_t == ASTNULL) ? null : _t;
			match(_t,109);
			_t = _t.getFirstChild();
			lockset=lockset(_t, app);
			_t = _retTree;
			stream=source_stream_or_subquery(_t, app);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				// The locked stream's fields are registered before the key loop, because each key
				// expression is resolved against exprCtxt.
				exprCtxt.addFieldReferences(stream);
						try {
							// ret has to exist before the keys are parsed, because each key is
							// added to it. When guessing, ret stays null, and addKey is skipped as
							// well.
							ret = new SSQLLockExpression(stream, lockset);
							ret.setLocationFrom(lock);
						} catch (StreamBaseException e) {
							throw new SSQLException(e, lock);
						}
					
			}
			{
			_loop311:
			do {
				if (_t == null) _t = ASTNULL;
				// Zero or more key expressions follow, as long as the next node's type is in
				// _tokenSet_3.
				if ( _tokenSet_3.member(_t.getType())) {
					CExpr key=simple_expr(_t, exprCtxt, null);
					_t = _retTree;
					if ( 0==inputState.guessing ) {
						ret.addKey(key);
					}
				}
				else {
					break _loop311;
				}
				
			} while (true);
			}
			_t = __t308;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	public final SSQLUnlockExpression  unlock_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST unlock_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST unlock = null;
		
				SSQLUnlockExpression ret = null;
				ExprContext exprCtxt = app.newExprContext();
				SSQLStream stream = null;
				LockSet lockset = null;
			
		
			AST __t315 = _t;
			unlock = (_t == ASTNULL) ? null : _t;
			match(_t,142);
			_t = _t.getFirstChild();
			lockset=lockset(_t, app);
			_t = _retTree;
			stream=source_stream_or_subquery(_t, app);
			_t = _retTree;
			if ( 0==inputState.guessing ) {
				// Same ordering as lock_expression: register the stream's fields, create ret, then
				// add each key to it.
				exprCtxt.addFieldReferences(stream);
						try {
							ret = new SSQLUnlockExpression(stream, lockset);
							ret.setLocationFrom(unlock);
						} catch (StreamBaseException e) {
							throw new SSQLException(e, unlock);
						}
					
			}
			{
			_loop318:
			do {
				if (_t == null) _t = ASTNULL;
				// Zero or more key expressions, gathered under the same token set used for lock
				// keys.
				if ( _tokenSet_3.member(_t.getType())) {
					CExpr key=simple_expr(_t, exprCtxt, null);
					_t = _retTree;
					if ( 0==inputState.guessing ) {
						ret.addKey(key);
					}
				}
				else {
					break _loop318;
				}
				
			} while (true);
			}
			_t = __t315;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	
	}
