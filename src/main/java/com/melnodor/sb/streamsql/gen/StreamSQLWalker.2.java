package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLApply;
import com.melnodor.sb.streamsql.SSQLApplyJDBCStatement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree walker over the parser's AST. Each rule takes its starting node, returns its value, and
 * leaves the next node to read in _retTree.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

	public final SSQLStatement apply_statement(AST _t, SSQLApplication app) throws RecognitionException,
			SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST apply_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST applyAst = null;
		
		AST multNameAst = null;
		
		AST aliasAst = null;
		
		ret = null;
		
		SSQLParameterList params = null;
		List<SSQLParameterPair> paramList = null;
		
		List<LocatedString> fromOuter = new ArrayList<LocatedString>();
		List<LocatedString> intoOuter = new ArrayList<LocatedString>();
		
		SSQLParallelClause parallel = null;
		String parallelName = null;
		
		LocatedString aliasText = null;
		LocatedString name = null;
		
		ModuleDispatchDescriptor mdd = null;
		
		AST instanceAst = null;
		AST kindAst = null;
		
		
		AST __t622 = _t;
		applyAst = _t==ASTNULL ? null :(AST)_t;
		match(_t,81);
		_t = _t.getFirstChild();
		// optional parallel clause
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 120:
			{
				parallel = parallel_clause(_t);
				_t = _retTree;
				break;
			}
			case 18:
			case 144:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		// optional multiplicity style with an optional instance number
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 18:
			{
				break;
			}
			case 144:
			{
				AST __t640 = _t;
				match(_t,144);
				_t = _t.getFirstChild();
				multNameAst = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				{
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case 45:
					{
						instanceAst=(AST)_t;
						match(_t,45);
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
				_t = __t640;
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		// Semantic actions run only when no syntactic predicate is guessing. mdd therefore stays
		// null during a guess, and the sub-rules that receive it below must tolerate that.
		if ( inputState.guessing==0 ) {
			
						int parallelCount = 1;
						LocatedString parallelKey = null;
						LocatedString multString = LocUtil.wrap(multNameAst);
						if (!Util.fitsEnum(MultiplicityIr.MultiplicityType.class, multString))
						{						
							throw new SSQLException(MessageFormat.format(
									"Unknown multiplicity type: {0}", multString), multString);
						};
						// SINGLE is the fallback when no style was written, because fitsEnum has
						// already rejected unknown names.
						MultiplicityIr.MultiplicityType mulType = Util.extractEnum(MultiplicityIr.MultiplicityType.class, multString, MultiplicityIr.MultiplicityType.SINGLE);
						
						if (parallel != null)
						{
				    		parallelCount = parallel.getDataParallelCount();
				    		parallelKey = parallel.getDataParallelKey();
							// A parallel count above one forces CONCRETE and rules out an explicit
							// multiplicity style. A count of one leaves the parsed style
							// unchanged.
							if (parallelCount > 1)
							{
								mulType = MultiplicityIr.MultiplicityType.CONCRETE;
								if (multNameAst != null)
								{
									throw new SSQLException("Specifiying a multiplicity style is incompatible with implied multiplicity from parallel clause", 
											LocUtil.wrap(multNameAst));
								}
							}
						}
						
						if (instanceAst != null)
						{
							if (mulType != MultiplicityIr.MultiplicityType.CONCRETE)
							{
								throw new SSQLException("Found instance number for non-multiple module", LocUtil.wrap(instanceAst));
							}
							// An explicit instance number replaces any parallel count. parseInt
							// throws NumberFormatException on text outside the int range.
							parallelCount = Integer.parseInt(instanceAst.getText());
						} else if (multNameAst != null && mulType == MultiplicityIr.MultiplicityType.CONCRETE) {
							throw new SSQLException("Missing instance number for multiple module", LocUtil.wrap(multNameAst));
						}
						
			    		// The descriptor is built before the FROM and INTO lists are walked,
			    		// because instance_list, id_clause and both list rules add to it.
			    		mdd = new ModuleDispatchDescriptor(
								(parallel != null),
			    				parallelCount,
			    				parallelKey,
			    				LocUtil.wrap(applyAst),
			    				Loc.wrap(mulType, LocUtil.coalesce(multString)));
						
		}
		// the kind of the applied component, followed by its name
		kindAst = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		{
			if (_t==null) _t=ASTNULL;
			// a module is named by a module reference, anything else by a string literal
			if ((_t.getType()==18 || _t.getType()==47) && kindAst.getText().equalsIgnoreCase("module")) {
				name=module_reference(_t, app);
				_t = _retTree;
			}
			else if (_t.getType()==47) {
				AST tmp113_AST_in = (AST)_t;
				match(_t,47);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					name = LocUtil.wrap(tmp113_AST_in);
				}
			}
			else {
				throw new NoViableAltException(_t);
			}
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 20:
			{
				match(_t,20);
				_t = _t.getNextSibling();
				aliasAst = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					aliasText = LocUtil.wrap(aliasAst);
				}
				break;
			}
			case 3:
			case 24:
			case 96:
			case 106:
			case 157:
			case 158:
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
			
			// Outside guessing the list starts empty, so a statement with no parameters still
			// yields an empty parameter list.
			paramList = new ArrayList<SSQLParameterPair>();
			
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 24:
			{
				{
					AST __t630 = _t;
					match(_t,24);
					_t = _t.getFirstChild();
					{
						_loop632:
						do {
							if (_t==null) _t=ASTNULL;
							if ((_t.getType()==31)) {
								apply_parameter(_t, app, paramList);
								_t = _retTree;
							}
							else {
								break _loop632;
							}
							
						} while (true);
					}
					_t = __t630;
					_t = _t.getNextSibling();
				}
				break;
			}
			case 3:
			case 96:
			case 106:
			{
				break;
			}
			// Instance and id clauses are alternatives to a WITH-style parameter block, so at most
			// one of the three is walked.
			case 157:
			{
				instance_list(_t, app, mdd);
				_t = _retTree;
				break;
			}
			case 158:
			{
				id_clause(_t, app, mdd);
				_t = _retTree;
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
			case 96:
			{
				AST __t635 = _t;
				match(_t,96);
				_t = _t.getFirstChild();
				// The last argument tells the list rule whether the applied kind is a module,
				// compared case-insensitively as in the name test above.
				apply_from_list(_t, app, mdd, fromOuter, kindAst.getText().equalsIgnoreCase("module"));
				_t = _retTree;
				_t = __t635;
				_t = _t.getNextSibling();
				break;
			}
			case 3:
			case 106:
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
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 106:
			{
				AST __t638 = _t;
				match(_t,106);
				_t = _t.getFirstChild();
				apply_into_list(_t, app, mdd, intoOuter, kindAst.getText().equalsIgnoreCase("module"));
				_t = _retTree;
				_t = __t638;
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
		if ( inputState.guessing==0 ) {
			
							params = new SSQLParameterList(paramList, LocUtil.fromAST(applyAst));
							ret = SSQLApply.createStatement(app, applyAst,
									mdd, 
									kindAst.getText(), 
									name, aliasText, params,
									fromOuter,
									intoOuter).setLocationFrom(applyAst);
							
		}
		// Rewind to the statement root and step to its sibling, so the caller resumes after the
		// whole subtree, not inside it.
		_t = __t622;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStatement apply_jdbc_statement(AST _t, SSQLApplication app) throws RecognitionException,
			SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST apply_jdbc_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST applyAst = null;
		AST dataSourceAst = null;
		AST sqlAst = null;
		AST intoAst = null;
		
		ret = null;
		
		SSQLParallelClause parallel = null;
		
		String dataSource = null;
		String sql = null;
		SSQLStream inStream = null;
		String into = null;
		Schema schema = null;
		
		ModuleDispatchDescriptor mdd = null;
		
		TargetList tl = null;
		
		
		AST __t651 = _t;
		AST tmp26_AST_in = (AST)_t;
		match(_t,152);
		_t = _t.getFirstChild();
		// Unlike apply_statement, the node carrying the location is the first child of the outer
		// node, not the outer node itself.
		applyAst = _t;
		match(_t,81);
		_t = _t.getNextSibling();
		// optional parallel clause
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 18:
			{
				break;
			}
			case 120:
			{
				parallel = parallel_clause(_t);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		dataSourceAst = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			dataSource = dataSourceAst.getText();
		}
		sqlAst = _t;
		match(_t,47);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// The SQL text is stored without its surrounding quotes.
			sql = Util.unquote(sqlAst.getText());
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 96:
			case 132:
			{
				break;
			}
			case 16:
			case 18:
			{
				schema=schema(_t, app, null);
				_t = _retTree;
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
			case 96:
			{
				break;
			}
			case 132:
			{
				match(_t,132);
				_t = _t.getNextSibling();
				tl=target_list(_t);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		{
			// FROM and INTO are mandatory here: there is no switch, so match throws when either is
			// absent.
			AST __t652 = _t;
			match(_t,96);
			_t = _t.getFirstChild();
			inStream=stream_or_subquery_no_alias(_t, app, null);
			_t = _retTree;
			_t = __t652;
			_t = _t.getNextSibling();
		}
		{
			AST __t658 = _t;
			match(_t,106);
			_t = _t.getFirstChild();
			intoAst = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				into = intoAst.getText();
			}
			_t = __t658;
			_t = _t.getNextSibling();
		}
		_t = __t651;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// Without a parallel clause there is one instance with no key and no multiplicity.
			// Otherwise the clause supplies the whole descriptor.
			if (parallel == null)
			{
				mdd = new ModuleDispatchDescriptor(false, 1, null, LocUtil.wrap(applyAst), null);
			} else
			{
				mdd = parallel.getDispatchDescriptor();
			}
			
			// The input stream's name is passed as both the outer and the inner name of the pair.
			SSQLUtil.applyFromPairHelper(app, mdd, null, inStream.getLocatedName(),
					inStream.getLocatedName(), null, false);
			try
			{
				// A TypecheckException from addPort is rethrown as SSQLException, even though this
				// method also declares TypecheckException.
				mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(LocUtil.wrap(intoAst), LocUtil.wrap(intoAst)));
			} catch (TypecheckException e)
			{
				throw new SSQLException(e);
			}
			
			ret = new SSQLApplyJDBCStatement(applyAst, mdd, dataSource, sql, inStream, into, schema, tl).setLocationFrom(applyAst);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStatement arrow_create_stream_statement(AST _t, SSQLApplication app) throws RecognitionException,
			SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST arrow_create_stream_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST firstScopeAst = null;
		AST localScopeAst = null;
		AST connectionStream = null;
		AST outputStreamName = null;
		AST predicateAst = null;
		
		ret = null;
		StreamPredicate pred = null;
		
		SSQLParameterList paramList = null;
		
		
		AST __t660 = _t;
		AST tmp30_AST_in = (AST)_t;
		match(_t,151);
		_t = _t.getFirstChild();
		SSQLExpression expr=stream_expression(_t, app);
		_t = _retTree;
		{
			AST __t661 = _t;
			AST tmp31_AST_in = (AST)_t;
			match(_t,85);
			_t = _t.getFirstChild();
			// optional scope
			{
				// Local and first scope are mutually exclusive. When neither is present,
				// parseScope receives two nulls.
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 119:
				case 136:
				{
					break;
				}
				case 127:
				{
					localScopeAst=(AST)_t;
					match(_t,127);
					_t = _t.getNextSibling();
					break;
				}
				case 128:
				{
					firstScopeAst=(AST)_t;
					match(_t,128);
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
				case 119:
				{
					connectionStream=(AST)_t;
					match(_t,119);
					_t = _t.getNextSibling();
					break;
				}
				case 136:
				{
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
			outputStreamName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			// optional stream predicate
			{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 3:
				case 147:
				{
					break;
				}
				case 126:
				{
					predicateAst=(AST)_t;
					match(_t,126);
					_t = _t.getNextSibling();
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
			}
			// parameters are only allowed for a connection stream
			{
				if (_t==null) _t=ASTNULL;
				// A parameter list without a connection stream is rejected, because anything but
				// the end of the children fails here.
				if (_t.getType()==147 && connectionStream != null) {
					paramList=create_parameter_list(_t, app, "connection");
					_t = _retTree;
				}
				else if (_t.getType()!=3) {
					throw new NoViableAltException(_t);
				}
			}
			_t = __t661;
			_t = _t.getNextSibling();
		}
		_t = __t660;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
							if (predicateAst != null)
							{
								// The predicate is built from the child of the predicate node, not
								// from the node itself.
								pred = app.newStreamPredicate(predicateAst.getFirstChild());
							}
							ret = expr.createStatement(app,
									outputStreamName,
									(connectionStream != null),
									pred,
									SSQLUtil.parseScope(firstScopeAst, localScopeAst),
									paramList);
							
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLTableModifyStatement table_modify_statement(AST _t, SSQLApplication app)
			throws RecognitionException, SSQLException, TypecheckException {
		SSQLTableModifyStatement ret;
		
		AST table_modify_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		ret = null;
		
		{
			// Dispatches on the root token. The chosen rule has already advanced _retTree, which
			// is copied back into _t.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 139:
			{
				ret=truncate_statement(_t, app);
				_t = _retTree;
				break;
			}
			case 89:
			{
				ret=delete_statement(_t, app);
				_t = _retTree;
				break;
			}
			case 105:
			{
				ret=insert_statement(_t, app);
				_t = _retTree;
				break;
			}
			case 143:
			{
				ret=update_statement(_t, app);
				_t = _retTree;
				break;
			}
			case 129:
			{
				ret=replace_statement(_t, app);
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
}
