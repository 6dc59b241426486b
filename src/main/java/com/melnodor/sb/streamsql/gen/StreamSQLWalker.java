/*
 * Converts a parsed StreamSQL syntax tree into statement, stream, table, window, schema and
 * expression objects, and registers many of them with an SSQLApplication as they are read.
 * application loops over the top-level statement nodes and statement picks one rule per statement
 * kind. Those rules lean on shared rules for schemas, sources, target lists, window specs, and the
 * expr family that builds unbound expressions. Schemas, constants, functions, variables, imports
 * and annotations change app immediately, while most other rules return objects for app.add.
 * Semantic failures surface as SSQLException or ExprException, and application gathers them per
 * statement instead of stopping at the first.
 */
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
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.streamsql.SSQLApply;
import com.melnodor.sb.streamsql.SSQLApplyJDBCStatement;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Util;
import java.text.MessageFormat;
import java.util.List;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.streamsql.SSQLAbstractInsertStatement;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLElement;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateParameters;
import com.melnodor.sb.util.LocatedItem;
import java.util.HashMap;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.streamsql.SSQLUpdateSetList;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLPatternExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLTjoinExpression;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import java.util.Collections;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLGatherExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectForeach;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLVjoinExpression;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.pattern.ThenTemplate;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import java.util.Iterator;
import java.util.LinkedList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import java.util.Arrays;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.ir.ParentSchemaIr;

/**
 * Tree walker over the parser's AST. Each rule takes its starting node, returns its value, and
 * leaves the next node to read in _retTree.
 *
 * Walks parsed StreamSQL statement trees and turns them into SSQL statement objects, calling into
 * app as it goes.
 *
 * Each rule method reads the tree from node _t and leaves the next unread node in _retTree, which
 * the caller must copy back into _t. Results are built only when inputState.guessing is 0, so
 * speculative matching consumes nodes but constructs nothing.
 *
 * Tree walker for StreamSQL syntax trees.
 *
 * Tree walker that turns parsed StreamSQL syntax into schema, expression,
 * index and limit objects.
 *
 * Tree walker that turns StreamSQL ASTs into StreamSQL application objects.
 *
 * Walks the StreamSQL syntax tree. Each rule takes the subtree to read in _t and leaves the node
 * after it in _retTree for the caller. When inputState.guessing is non-zero, semantic actions are
 * skipped, so results stay null and semantic errors are not raised.
 *
 * Tree walker that turns a parsed StreamSQL tree into expression, name and stream objects. Each
 * rule reads from _t and leaves the next unread sibling in _retTree for its caller. Semantic
 * actions run only when inputState.guessing is 0, so during a syntactic predicate every rule
 * returns null.
 *
 * Walks an already-built StreamSQL tree and turns its nodes into unbound expressions and schema
 * IR. Each rule takes the node to start at and leaves the next unread node in _retTree, which the
 * caller must read back into _t after every call.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes
{

/**
 * Fills the inherited tokenNames with _tokenNames, whose index is the node type, so the inherited
 * parser can name tokens such as IDENTIFIER instead of printing the number 18 when it reports a
 * mismatch.
 */
public StreamSQLWalker() {
	tokenNames = _tokenNames;
}

	/**
	 * Walks the sibling list of top-level statement nodes, adding each built statement to app in
	 * document order, until a node that cannot start a statement appears. A failing statement does
	 * not stop the walk: its exception is recorded, the walk skips ahead to that statement's
	 * semicolon and carries on. One run therefore reports every bad statement, and the recorded
	 * errors are thrown only after the loop ends.
	 */
	public final void application(AST _t,
		SSQLApplication app
	) throws RecognitionException, StreamBaseException {
		
		AST application_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST s = null;
		
		SSQLStatement stmt = null;
		// Holds failures from both statement() and app.add(), in document order; the list is
		// thrown only once the whole sibling list has been walked.
		ArrayList<StreamBaseException> errors = new ArrayList<>();
		
		while (true) {
			// ANTLR's ASTNULL sentinel takes the place of a missing node so that getType is always
			// safe; the membership test below then decides whether another statement starts.
			if (_t==null) _t=ASTNULL;
			// _tokenSet_0 is the set of node types that may start a statement; any other node,
			// including the end of the list, leaves through the return path below.
			if ((_tokenSet_0.member(_t.getType()))) {
				try {
					stmt=statement(_t,app);
					_t = _retTree;
				}
				catch (StreamBaseException ex) {
					// Inside a syntactic predicate the error must escape so that the predicate
					// counts as failed; collecting it there would make a failed trial look like a
					// match.
					if (inputState.guessing!=0) {
						throw ex;
					}
					errors.add(ex);
					Msg.debug(ex);
					// recover by skipping to the end of the failed statement
					while (_t != null && _t.getType() != 26) {
						// Node type 26 is the semicolon that closes each statement (see
						// _tokenNames); the walk stops on it, or at null when none follows, so
						// recovery ends at the close of the failed statement.
						_t = _t.getNextSibling();
					}
				}
				if ( inputState.guessing==0 ) {
					// After a failure stmt is still null, because the previous success cleared it
					// in the finally block; that null is what routes recovery to the sibling step
					// further down.
					if (stmt != null) {
						try {
							// A statement that builds but cannot be registered is recorded the
							// same way as a build failure, and the finally block clears stmt so
							// the next pass cannot add it a second time.
							app.add(stmt);
						}
						catch (StreamBaseException ex) {
							Msg.debug(ex);
							errors.add(ex);
						}
						finally {
							stmt = null;
						}
						// A successful statement() already consumed its own semicolon, so _t is
						// already at the next statement and no extra step is taken.
						continue;
					}
					// Reached when stmt is null, normally after recovery left _t on the failed
					// statement's semicolon; one step moves to the next statement. Example: for A;
					// B; where A fails, recovery stops on A's semicolon and this line moves on to
					// B.
					_t = _t.getNextSibling();
				}
				continue;
			}
			if ( inputState.guessing==0 ) {
				// One error is rethrown as it is, keeping its own type and location; two or more
				// are wrapped in one SSQLException carrying the list. Example: three failing
				// statements give one SSQLException whose causes are the three errors in document
				// order.
				if (!errors.isEmpty()) {
					if (errors.size() == 1)
					    throw errors.get(0);
					throw new SSQLException("Multiple errors while typechecking document ", errors);
				}
			}
			// The loop ends only through this return, so _retTree is the first node that is not a
			// statement.
			_retTree = _t;
			return;
		}
	}

	/**
	 * Chooses a rule from the statement's root node type, for example 85 (create), 87 (declare),
	 * 106 (into) or 81 (apply), then accepts an optional ERROR INTO clause and requires the
	 * closing semicolon (26). UPDATE (143) can start either a variable update or a table update,
	 * and a trial match settles which one it is. Other roots go to the table-modify rules in
	 * _tokenSet_1 or fail with NoViableAltException. Returns the statement, or null while
	 * guessing.
	 */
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
			// Trial match for UPDATE name FROM: inputState.guessing is raised so nothing is built
			// while update, an identifier (18) and from (96) are matched as siblings, and a
			// RecognitionException marks the trial as failed. A table UPDATE keeps its table and
			// clauses among the update node's children, so the sibling after it is not an
			// identifier and the trial fails, which sends it to table_modify_statement.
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
				// _t goes back to the UPDATE node whatever the outcome, because the trial consumed
				// nodes that the chosen rule must read again.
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
		if (_t==null) _t=ASTNULL;
		// Only a semicolon or an error clause may follow the body. error_into receives the
		// statement just built and attaches the named error stream to it; while guessing result is
		// null, but error_into builds nothing then, so the null is never used.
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
		// Consuming the semicolon here is what leaves _retTree on the next statement for
		// application.
		match(_t,26);
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
		
	/**
	 * Walks the sibling sequence update, variable name, from, (, select, ), where tokens 24 and 25
	 * are the parentheses. Builds an SSQLUpdateVariable from the name text and the select
	 * expression. This rule passes the name on as text and does not look it up.
	 */
	public final SSQLStatement  update_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST update_variable_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST update = null;
		AST name = null;
		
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
		if ( inputState.guessing==0 ) {
			result = new SSQLUpdateVariable(name.getText(), updateExpression);
			// The statement is located at the UPDATE keyword node, so later errors point there.
			result.setLocationFrom(update);
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles a create node (85) whose first child picks the kind of item. Streams, tables and
	 * materialized windows go to io_creation_item, while lockset, index, metronome, parameters,
	 * constant, schema, table schema, function, window and error stream each have a branch here.
	 * Schema, table schema, constant and function declarations take effect at once by registering
	 * with app and yield SSQLStatement.NoOp. The other branches return a statement object for
	 * app.add.
	 */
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
		// The create node is kept so that, whatever a branch reads, the walk can resume at the
		// create node's next sibling.
		AST tmp_AST = _t;
		
		create = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,85);
		// The item lives among the create node's children, so the walk descends before
		// dispatching.
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// These node types (identifier, input, materialized, output, private, public, stream,
		// table) begin the stream, table and materialized-window forms, including their optional
		// scope and input or output modifiers.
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
		// CREATE LOCKSET name schema: the schema is bound with app as the provider and no name,
		// and the lock set is built from the name text and that schema.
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
		// CREATE METRONOME name field expr [WITH ...]: metName is kept as a node so the metronome
		// can take its location, the field is passed as text, and the interval expression stays
		// unbound.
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
				// The string list names the parameters the caller allows in the WITH clause; for a
				// metronome only dropdelayed is given.
				paramList=create_parameter_list(_t,app,"dropdelayed");
				_t = _retTree;
				break;
			}
			// Type 3 is NULL_TREE_LOOKAHEAD, the type of ASTNULL, so this case means no more
			// children: the WITH clause is absent.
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
		// CREATE PARAMETERS: create_parameters rejects a second parameters block for the same app
		// before walking the definitions.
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
		// CREATE CONSTANT name expr: create_constant registers the value right away and returns a
		// NoOp.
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
		// CREATE SCHEMA name (...): the IR receives the name, and the bound schema is then rebuilt
		// under that name and registered with app as a named schema, located at the name node.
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
			if ( inputState.guessing==0 ) {
				try
				{
				    schema = SchemaUtil.createSchema(schemaName.getText(), schema);
				    app.addNamedSchema(schema, LocUtil.wrap(schemaName));
				}
				catch (StreamBaseException sbe)
				{
				    // Any StreamBaseException from rebuilding or registering is re-raised at the
				    // create node's location rather than at the name.
				    throw new SSQLException(sbe, LocUtil.fromAST(create));
				}
				
				result = new SSQLStatement.NoOp();
			}
			break;
		}
		// CREATE TABLE SCHEMA (172, TABLE_SCHEMA): create_table_schema registers the definition
		// and returns a NoOp.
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
		// CREATE FUNCTION: the function node is read by the expression rule function_creation, so
		// this branch does not match 54 itself; fn keeps the node for error locations.
		case 54:
		{
			AST fn = null;
			fn = (_t == ASTNULL) ? null : _t;
			expr=function_creation(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				LocatedString name = expr.getName();
				// A function literal may be anonymous inside expressions, but here it is
				// registered under its name, so a missing name is an error at the function node.
				if (name == null)
				    throw new SSQLException("Functions created using CREATE FUNCTION must have a name",
				                             LocUtil.fromAST(fn));
				// The literal is bound in a fresh context and added through the same addConstant
				// call that CREATE CONSTANT uses.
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
		// CREATE WINDOW name spec: window_spec builds the window named by the identifier, keeping
		// its source location.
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
		// CREATE ERROR INPUT|OUTPUT STREAM: handled by create_error_item, which starts at the
		// error node itself.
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
		// Branches that already set a location keep it and the rest get the create node's
		// location; the guard skips this while guessing, when result is still null.
		if ( inputState.guessing==0 ) {
			if(!result.hasLocation()) { result.setLocationFrom(create); }
		}
		// Restoring the saved node and stepping to its sibling skips any children the branch left
		// unread and lands on the node after create, which statement expects to be the semicolon
		// or an error clause.
		_t = tmp_AST;
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
	
	/**
	 * Walks declare (87) with children name, type, default (88) expression and an optional update
	 * (143) from ( select ). The variable is registered in the module's dynamic-variable tuple as
	 * soon as its default is read, before the update clause is walked. The returned
	 * SSQLDeclareVariable carries the field, the default, the optional update expression and the
	 * declare location.
	 */
	public final SSQLStatement  declare_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement result = null;
		
		AST declare_variable_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST declare = null;
		
		SSQLExpression updateExpression = null;
		// A fresh context with no stream fields added, so the default value cannot refer to stream
		// fields.
		ExprContext ctxt = app.newExprContext();
		
		AST tmp_AST = _t;
		
		declare = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,87);
		_t = _t.getFirstChild();
		// schema_field returns IR only; binding to a real field happens below, where app resolves
		// named types.
		SchemaFieldIr variable=schema_field(_t,null);
		_t = _retTree;
		AST tmp25_AST_in = (AST)_t;
		match(_t,88);
		_t = _t.getNextSibling();
		// simple_expr rejects star, list and aggregate forms, so the default must be one plain
		// expression.
		CExpr defaultValue=simple_expr(_t,ctxt,null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			try
			{
			    // The field is bound against the module's dynamic-variable handle and registered
			    // with the module's storage method; failures are rewrapped as SSQLException with
			    // no location of their own.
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
		// Type 3 (no more children) means no update clause; 143 starts UPDATE FROM ( select ), the
		// same shape that update_variable reads.
		switch ( _t.getType()) {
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
			// createSchemaField is called a second time here, building the statement's field from
			// the same IR.
			result = new SSQLDeclareVariable(variable.createSchemaField(app), defaultValue, updateExpression, LocUtil.fromAST(declare));
		}
		// Returning to the declare node and taking its sibling skips any children left unread.
		_t = tmp_AST;
		_t = _t.getNextSibling();
		_retTree = _t;
		return result;
	}
	
	/**
	 * Walks into (106) with children: a stream expression, a target stream name, then zero or more
	 * nested into nodes, each holding a WHERE and another stream name. The first target becomes an
	 * SSQLIntoStatement. Every nested pair adds a WHERE-guarded extra target to the expression
	 * through SSQLWhereAddable.addWhereInto. Example: a nested WHERE x > 0 with stream t gives one
	 * statement with one extra target t.
	 */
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
		if ( inputState.guessing==0 ) {
			{
			    // A name with no declared stream is an error at the name node.
			    Stream stream = app.getStream(streamName.getText());
			    
			    if (stream == null)
			        throw new SSQLException(Msg.format("Undeclared stream {0}",streamName.getText()), streamName);
			    
			    // Explicit input streams cannot be INTO targets; the same two checks are repeated
			    // for each extra target below.
			    if (stream.isExplicitInputStream())
			        throw new SSQLException(Msg.format("Stream {0} is an input stream",streamName.getText()), streamName);
			        
			    result = new SSQLIntoStatement(expr, stream, LocUtil.fromAST(streamName)).setLocationFrom(into);
			}
		}
		{
		_loop22:
		do {
			if (_t==null) _t=ASTNULL;
			// Each further into (106) sibling is one extra WHERE-target pair; the loop stops at
			// the first sibling of another type.
			if ((_t.getType()==106)) {
				AST __t23 = _t;
				AST node = _t==ASTNULL ? null :_t;
				match(_t,106);
				_t = _t.getFirstChild();
				if ( inputState.guessing==0 ) {
					{
					// Only expressions that implement SSQLWhereAddable accept extra pairs, and
					// their own where context binds the predicate, so it sees the same fields as
					// the expression.
					if (!(expr instanceof SSQLWhereAddable)) 
					    throw new SSQLException(Msg.format("Statement cannot have an additional where clause"), expr);
					whereAdd = (SSQLWhereAddable) expr;
					// ctxt is fetched again for every pair from the same expression, so every
					// predicate binds in that expression's where context.
					ctxt = whereAdd.getWhereContext();
					}
				}
				AST __t24 = _t;
				whereToken = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t,ctxt,null);
				_t = _retTree;
				// __t24 is the where node; returning to it and stepping to its sibling skips
				// whatever simple_expr left among its children and lands on the target name.
				_t = __t24;
				_t = _t.getNextSibling();
				otherStreamN = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					otherStream = app.getStream(otherStreamN.getText());
					if (otherStream == null)
					    throw new SSQLException(Msg.format("Undeclared stream {0}",otherStreamN.getText()), otherStreamN);
					if (otherStream.isExplicitInputStream())
					    throw new SSQLException(Msg.format("Stream {0} is an input stream",otherStreamN.getText()), otherStreamN);    
				}
				_t = __t23;
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					// The pair is added only after the target stream passes both checks, so a bad
					// name never reaches the expression.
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
	
	/**
	 * Lookahead sets of node types built once at class load from the mk_tokenSet arrays:
	 * _tokenSet_0 decides in application whether another top-level statement starts, and
	 * _tokenSet_1 picks table modifications in statement.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());



	/**
	 * Walks an apply (81) node: an optional parallel clause, an optional using multiplicity with
	 * instance count, the component kind identifier and its name, an optional AS alias, then
	 * parameters or an INSTANCES or ID clause, then optional FROM and INTO lists. The
	 * ModuleDispatchDescriptor is built before FROM and INTO because those lists add ports to it,
	 * and instance_list and id_clause write into it too. SSQLApply.createStatement receives
	 * everything at the end.
	 */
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
		
		// Collect the outer names of every FROM and INTO mapping in source order; apply_from_pair
		// and apply_into_pair append to them.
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
				// parallel_clause reads the parallel node with its optional name, count and key;
				// when it is absent only an identifier (18) or using (144) may follow.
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
				// USING name [count]: the name must be a MultiplicityType constant and the
				// optional integer (45) is the instance count.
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
		// All multiplicity rules are checked as the descriptor is built, before the kind and name
		// are read, so errors from here come first.
		if ( inputState.guessing==0 ) {
			
						int parallelCount = 1;
						LocatedString parallelKey = null;
						// When no USING clause was given multNameAst is null; extractEnum below is
						// given SINGLE to fall back on.
						LocatedString multString = LocUtil.wrap(multNameAst);
						// A name outside MultiplicityType is reported at the name node.
						if (!Util.fitsEnum(MultiplicityIr.MultiplicityType.class, multString))
						{						
							throw new SSQLException(MessageFormat.format(
									"Unknown multiplicity type: {0}", multString), multString);
						};
						MultiplicityIr.MultiplicityType mulType = Util.extractEnum(MultiplicityIr.MultiplicityType.class, multString, MultiplicityIr.MultiplicityType.SINGLE);
						
						// A parallel count above one implies CONCRETE multiplicity and cannot be
						// combined with an explicit USING style. Example: PARALLEL 4 gives
						// CONCRETE with parallelCount 4, while PARALLEL 1 only copies count 1 and
						// the key and leaves the multiplicity as it was.
						if (parallel != null)
						{
				    		parallelCount = parallel.getDataParallelCount();
				    		parallelKey = parallel.getDataParallelKey();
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
						
						// An instance number is accepted only for CONCRETE and replaces the
						// parallel count, and a USING style that resolves to CONCRETE without a
						// number is rejected. Example: a CONCRETE style name with 3 gives
						// parallelCount 3.
						if (instanceAst != null)
						{
							if (mulType != MultiplicityIr.MultiplicityType.CONCRETE)
							{
								throw new SSQLException("Found instance number for non-multiple module", LocUtil.wrap(instanceAst));
							}
							parallelCount = Integer.parseInt(instanceAst.getText());
						} else if (multNameAst != null && mulType == MultiplicityIr.MultiplicityType.CONCRETE) {
							throw new SSQLException("Missing instance number for multiple module", LocUtil.wrap(multNameAst));
						}
						
			    		// The descriptor stores whether a parallel clause appeared, the count, the
			    		// optional key, the apply location, and the multiplicity with the USING
			    		// location. While guessing it stays null; the FROM, INTO, INSTANCES and ID
			    		// rules touch it only outside guessing.
			    		mdd = new ModuleDispatchDescriptor(
								(parallel != null),
			    				parallelCount,
			    				parallelKey,
			    				LocUtil.wrap(applyAst),
			    				Loc.wrap(mulType, LocUtil.coalesce(multString)));
						
		}
		// the kind of the applied component, followed by its name
		kindAst = _t;
		// The kind is the identifier after the multiplicity; its text is compared with "module"
		// ignoring case, which decides the name form and whether tables may serve as FROM and INTO
		// targets.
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
			// AS alias (20): only the alias identifier's text and location are kept.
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
		// The parameter list starts empty for every apply, so an apply without parentheses still
		// hands an empty list to SSQLParameterList.
		if ( inputState.guessing==0 ) {
			
			paramList = new ArrayList<SSQLParameterPair>();
			
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// A parenthesized group (24) of EQ1 (31) pairs: each apply_parameter call appends one
			// name-value pair, and an empty group is allowed.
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
			case 157:
			{
				// INSTANCES and ID clauses take the place of a parameter group and write straight
				// into the descriptor rather than into paramList.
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
				// The from (96) node's children are comma-separated mappings; tables are allowed
				// as inputs only when the kind is module.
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
				// Same for into (106): outputs may be tables only for modules, otherwise each
				// outer name must be a stream.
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
			
							// The parameter list takes the apply node's location, and SSQLApply
							// builds the statement from the kind text, name, alias, descriptor and
							// outer names, then locates it at the apply node.
							params = new SSQLParameterList(paramList, LocUtil.fromAST(applyAst));
							ret = SSQLApply.createStatement(app, applyAst,
									mdd, 
									kindAst.getText(), 
									name, aliasText, params,
									fromOuter,
									intoOuter).setLocationFrom(applyAst);
							
		}
		// Resume after the apply node, skipping any children not read above.
		_t = __t622;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks an APPLY_JDBC (152) node: the apply node, an optional parallel clause, a data-source
	 * identifier, an SQL string literal, an optional schema, an optional select (132) target list,
	 * a from (96) source and an into (106) stream name. The source is registered on the descriptor
	 * as an input mapping and the into name as an output stream port, then everything goes into
	 * SSQLApplyJDBCStatement.
	 */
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
		// The apply node is a child here; it is kept as applyAst for locations and handed to the
		// statement.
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
			// Util.unquote removes the literal's quoting, so the statement receives the SQL text
			// itself.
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
			// An inline schema (16) or schema name (18) here is bound with app as provider and
			// passed to the statement; from (96) or select (132) means no schema was given.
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
			// The select token followed by a TARGET_LIST gives the optional target list.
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
			AST __t652 = _t;
			match(_t,96);
			_t = _t.getFirstChild();
			// The FROM source is a stream name or a subquery, without alias.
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
			// Without a parallel clause a single-instance, non-parallel descriptor is made here;
			// with one, the clause supplies its own descriptor.
			if (parallel == null)
			{
				mdd = new ModuleDispatchDescriptor(false, 1, null, LocUtil.wrap(applyAst), null);
			} else
			{
				mdd = parallel.getDispatchDescriptor();
			}
			
			// The source's own name serves as both names of the input mapping, with no dispatch
			// function, no ON expression and tables not allowed.
			SSQLUtil.applyFromPairHelper(app, mdd, null, inStream.getLocatedName(),
					inStream.getLocatedName(), null, false);
			try
			{
				// The INTO identifier is both names of the single output port; a
				// TypecheckException becomes an SSQLException.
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
	
	/**
	 * Walks an ARROW (151) node used as a statement: a stream expression, then a create (85) node
	 * with optional public or private scope, an optional output (119), stream (136) and the new
	 * stream's name, an optional predicate and, only for output streams, a WITH parameter list.
	 * The expression builds the statement itself through createStatement, which is told whether
	 * the target is an output stream.
	 */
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
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 119:
				case 136:
				{
					break;
				}
				case 127:
				{
					// Private (127) and public (128) are stored separately and later merged by
					// SSQLUtil.parseScope, which takes public first.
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
					// The output (119) marker makes the new stream a connection stream, which is
					// what allows a WITH clause below.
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
					// Only the predicate node is kept here; its first child is turned into a
					// StreamPredicate after the walk.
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
								// app builds the predicate from the predicate node's first child.
								pred = app.newStreamPredicate(predicateAst.getFirstChild());
							}
							// Scope is parsed from the public and private nodes, either of which
							// may be null.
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
	
	/**
	 * Dispatches a table modification on its root node: truncate (139), delete (89), insert (105),
	 * update (143) or replace (129). Each branch returns its statement, or null while guessing.
	 */
	public final SSQLTableModifyStatement table_modify_statement(AST _t, SSQLApplication app)
			throws RecognitionException, SSQLException, TypecheckException {
		SSQLTableModifyStatement ret;
		
		AST table_modify_statement_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		ret = null;
		
		{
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



	/**
	 * Walks an import (102) node in one of two forms. IMPORT * FROM module [AS prefix * suffix]
	 * imports every item, and IMPORT name FROM module [AS alias] imports one. The module is
	 * resolved through the app's parse context, then importEverything or importOneThing changes
	 * app, and each failure is reported with the module reference text. The result is a NoOp
	 * located at the import node.
	 */
	public final SSQLStatement  import_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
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
		// TIMES (17), the star, selects the import-everything form.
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
			m = (_t == ASTNULL) ? null : (AST)_t;
			mref=module_reference(_t,app);
			_t = _retTree;
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// AS followed by an optional PREFIX (11), a required STAR (8) and an optional SUFFIX
			// (12); the prefix and suffix nodes are passed to importEverything.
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
		// An identifier (18) names the single item to import, and its optional AS gives the local
		// alias node.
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
		_t = __t118;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
				App todo = null;
				try
				{
					// Resolving the reference may parse the imported file; any failure is
					// re-raised with the reference text and the original message.
					todo = app.getAppParseContext().resolveModuleForImport(mref, app.getModuleParseContext(), null);
				}
				catch (StreamBaseException e)
				{
					// m is set only in the * form and i2 only in the single-item form; both are
					// passed, and only the one from the form used is non-null.
					final Location importLocation = Location.superSet(LocUtil.fromAST(m), LocUtil.fromAST(i2));
					throw new SSQLException(MessageFormat.format("Error parsing imported file \"{0}\": {1}", mref, e.getMessage()), e, importLocation);
				}
				try
				{
					if (everything) {
						app.importEverything(todo, LocUtil.wrap(s), LocUtil.wrap(s2), mref, false);
					}
					else {
						// For a single item, i is the name node and as the alias node, which is
						// null when no AS was given.
						app.importOneThing(todo, LocUtil.wrap(i), LocUtil.wrap(as), mref);
					}
				} catch (StreamBaseException e)
				{
					final Location importLocation = Location.superSet(LocUtil.fromAST(m), LocUtil.fromAST(i2));
					throw new SSQLException(MessageFormat.format("Error importing item from file \"{0}\": {1}", mref, e.getMessage()),  e, importLocation);
				}
				// Importing has already changed app, so the statement returned is a NoOp located
				// at the import node.
				ret = new SSQLStatement.NoOp();
				ret.setLocationFrom(import_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks implements (101) with a module reference child, resolves the interface module through
	 * the app's parse context and records on app that this app implements it. Resolution errors
	 * are reported at the reference, and errors from implementsInterface keep their own message
	 * and location. Returns a NoOp located at the implements node.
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
					throw new SSQLException(e.getMessage(), e, e.getLocation());
				}
				ret = new SSQLStatement.NoOp();
				ret.setLocationFrom(implements_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks a top-level using (144) followed by an identifier, which must name an
	 * App.AppAnnotation constant; the annotation is added to app right away. Returns a NoOp
	 * located at the identifier.
	 */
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
			
				// The two-argument extractEnum result is checked for null just below, which is how
				// an unknown annotation name is detected.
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
	 * Reads error (92), into (106) and a stream name, and hands the stream found under that name
	 * to op as its error stream, with the name node's location. statement calls it after the
	 * statement body.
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
	 * Walks insert (105): the target table, an optional column list, the select that supplies
	 * rows, and an optional ON DUPLICATE (91) clause with a set list. SSQLUtil.replaceOrInsert
	 * builds the statement with isReplace false before the ON DUPLICATE clause is read. That
	 * clause is then attached to the already built statement through onDuplicateUpdate.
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
		// Column names in COLUMN_LIST order; empty when no list was given.
		ArrayList<String> fields = new ArrayList<String>();
		// Two fresh contexts are created up front and handed to replaceOrInsert before the set
		// list is read; updateCtxt is the one the ON DUPLICATE set list later binds in.
		final ExprContext returningCtxt = app.newExprContext();
		final ExprContext updateCtxt = app.newExprContext();
		
		
		AST __t215 = _t;
		insertTag = _t==ASTNULL ? null :(AST)_t;
		match(_t,105);
		_t = _t.getFirstChild();
		// table() fails at once if the table is not defined.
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
					// A column list must hold at least one name; an empty one fails here.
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
		// The rows come from a plain or windowed select (132) or from a select with table (163).
		SSQLAbstractSelect input=general_select_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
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
			// update_set_list binds each assignment in updateCtxt and checks the assigned names
			// against the table.
			List<TargetedSimpleExpr> setList = update_set_list(_t,updateTag,into,updateCtxt);
			_t = _retTree;
			_t = __t223;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
					// preserveInputs is applied to the set list before it is attached as the ON
					// DUPLICATE update.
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
	 * Same walk as insert_statement for replace (129), without the ON DUPLICATE clause;
	 * replaceOrInsert is called with isReplace true.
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
	
	/**
	 * Walks delete (89): table, using (144) source, where (145), and optional order (117) and
	 * limit (108). The WHERE sees the table's fields under the table name, the source stream's
	 * fields, and whatever QueryMetaData adds with option 2. The LIMIT is bound in its own context
	 * holding only the stream's fields.
	 */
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
		// NONE stays in place when no ORDER BY is given.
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
		if ( inputState.guessing==0 ) {
			
					// Field references are added only outside guessing; during a trial the context
					// stays empty, and nothing is bound then either.
					ctxt.addFieldReferences(table.getTable(), table.getSchema(), table.getName());
					ctxt.addFieldReferences(stream);
					QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
				
		}
		CExpr where;
		
		AST __t184 = _t;
		AST tmp257_AST_in = (AST)_t;
		// The where clause is required for delete: a missing where node fails the match.
		match(_t,145);
		_t = _t.getFirstChild();
		where=simple_expr(_t,ctxt,null);
		_t = _retTree;
		_t = __t184;
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 117:
		{
			// order_by_clause only builds field names and directions from the nodes.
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
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 108:
		{
			// limit_clause makes its own context with only the stream's fields, so the LIMIT
			// cannot refer to table columns.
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
			
				// The statement keeps ctxt, the context the WHERE was bound in.
				ret = new SSQLDeleteStatement(table, stream, ctxt, where, order, limit);
				ret.setLocationFrom(delete_statement_AST_in);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks update (143) used as a table statement: table, using source, set (133) list and a
	 * required where. The set list and the WHERE bind in one context that holds the table fields
	 * under the table name, the stream fields, and QueryMetaData's additions with option 2.
	 */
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
		if ( inputState.guessing==0 ) {
			
					ctxt.addFieldReferences(table.getTable(), table.getSchema(), table.getName());
					ctxt.addFieldReferences(stream);
					QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
				
		}
		
		AST __t209 = _t;
		set = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,133);
		_t = _t.getFirstChild();
		// The set node goes along as location, and update_set_list checks the assigned names
		// against the table.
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
	
	/**
	 * Walks truncate (139): a table and a using source. Unlike delete and update, the context
	 * receives only the stream's fields and QueryMetaData's additions, not the table's own fields
	 * under its name.
	 */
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
	 * Reads a module reference as either a bare identifier or a string literal and returns its
	 * text with its location. A string literal has its quoting removed, so a quoted x and an
	 * identifier x give the same text.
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



	/**
	 * Reads the modifiers and body of a created stream, table or materialized window. An optional
	 * private or public scope comes first, then an optional input or output marker. After that
	 * comes [storage] MATERIALIZED WINDOW, [storage] TABLE, or STREAM name [schema] [predicate]
	 * [WITH ...] [AS expr]. Modifiers are remembered as nodes and checked only once the item is
	 * known, because each item treats them differently.
	 */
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
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		// Private scope is stored as scopeNoTrLoc and public as scopeLoc; parseScope later
		// receives them in the order public, private.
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
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		// input (104) sets extTableLoc and output (119) sets finalLoc; they share one switch, so
		// at most one of the two appears.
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
		// An identifier, materialized (112) or table (137) starts the storage forms; a leading
		// identifier is the storage type passed down.
		case 18:
		case 112:
		case 137:
		{
			{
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
				if ( inputState.guessing==0 ) {
					
					// CREATE WINDOW can only be used to create an output TABLE.
					if (extTableLoc != null) {
					// Materialized windows cannot be created as inputs; the error names the window
					// and points at the input marker.
					throw new SSQLException(Msg.format(
					  "Materialized window {0} cannot be an input table",
					  new Object [] { createMW.getName() }), extTableLoc);
					}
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
					
					if (extTableLoc != null) {
					// input makes an input table and output an output table, and the table also
					// receives the parsed scope.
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
			// STREAM name: the schema, predicate, WITH list and AS clause that follow are each
			// optional, and the combination is checked below.
			match(_t,136);
			_t = _t.getNextSibling();
			n = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			if ( _t==null ) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			case 18:
			{
				// The schema is an inline definition (16) or a name (18); it is absent when AS,
				// predicate, WITH or the end of children follows.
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
				// The allowed parameter names are connection and connectionWhere; the list is read
				// only when input or output was given.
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
				// An input stream needs a schema and may not have an AS clause, and app may supply
				// an override schema for its name.
				if (extTableLoc != null) {
				  if (schema == null)  {
				    // This error is raised without a location.
				    throw new SSQLException("CREATE INPUT STREAM must provide a schema");
				  }
				  if (expr != null) throw new SSQLException(
				    "CREATE INPUT STREAM must not provide an AS clause", expr.getLocation());
				  LocatedString sName = LocUtil.wrap(n);
				  schema = app.getSchemaOverride(sName, schema);
				  SSQLCreateInputStream cis = new SSQLCreateInputStream(sName, schema,
				    SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc));
				  cis.setLocationFrom(n);
				  // The input stream builds its statement through createStatement, as the ARROW
				  // form does, passing the name node, false for the connection flag, predicate,
				  // the scope and the connection parameters.
				  ret = cis.createStatement(app, n, false, predicate,
				     SSQLUtil.parseScope(scopeLoc, scopeNoTrLoc), connectionParameterList);
				} else {
				boolean final_ = finalLoc != null;
				// For other streams the predicate is built from the predicate node's first child,
				// and the output marker becomes the final flag.
				if (predT != null) {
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
	
	/**
	 * Walks error (92), then input (104) or output (119), then stream (136) and a name, and builds
	 * an SSQLCreateErrorStream whose flag is true for input. It starts at the error node itself,
	 * which create_statement reaches as the first child of create.
	 */
	public final SSQLStatement  create_error_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST  create_error_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST n = null;
		
		AST extTableLoc = null;
		AST finalLoc = null;
		SSQLStatement ret = null;
		
		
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
			
			// The switch above rejects anything but input or output, so one of the two markers is
			// set whenever this line is reached.
			assert finalLoc != null || extTableLoc != null;
			ret = new SSQLCreateErrorStream(n, extTableLoc != null);
			
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Reads a schema, inline or by name, as IR through schema_ir, then binds it into a Schema with
	 * the given provider; a TypecheckException from binding becomes an SSQLException. The name
	 * argument is applied to inline definitions only.
	 */
	public final Schema  schema(AST _t,
		SchemaUtil.SchemaProvider app, String name
	) throws RecognitionException, SSQLException, ExprException {
		
		AST  schema_AST_in = (_t == ASTNULL) ? null : _t;
		SchemaIr ir = null;
		Schema ret = null;
		
		ir=schema_ir(_t,null,name);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			try {
			  ret = ir.createSchema(app);
			} catch (TypecheckException ex) {
			  throw new SSQLException(ex);
			}
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Reads one window definition and returns an SSQLCreateWindow. The order is: optional SIZE
	 * expr [ADVANCE expr]; then a window type (identifier, ON field, PREDICATE with
	 * OPEN/CLOSE/EMIT clauses, TUPLES, TIME, or none); then optional PARTITION fields, VALID
	 * clause, OFFSET expr and TIMEOUT number. A window with no type becomes a TUPLE window without
	 * location and must then have VALID ALWAYS or VALID EVERY. Size, advance and the other values
	 * stay unbound expressions here.
	 */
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
		
		
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		// SIZE (134) reads the size expression and an optional ADVANCE (79) expression.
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
				
				// Without ADVANCE the advance equals the size. Example: SIZE 10 alone gives size
				// 10 and advance 10.
				if (advanceValue == null) {
				  advanceValue = sizeValue;
				}
				// SIZE clears validRequired, but if no window type follows, the fallback below
				// sets it again, so SIZE alone still needs VALID.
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
		// A bare identifier builds a window from that identifier rather than from window_name, and
		// the size and advance read above are not passed to it.
		case 18:
		{
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
				window = new SSQLCreateWindow(app, LocUtil.wrap(id));
				window.setLocationFrom(id);
				validRequired = false;
				
			}
			break;
		}
		// ON (116) field: a VALUE window keyed on that field, built with size, advance and the
		// partial flag; the field is also recorded as the by-value field.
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
		// PREDICATE: a predicate window with no size, advance or partial setting, followed by one
		// or more OPEN, CLOSE or EMIT clauses (169 to 171).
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
			int _cnt681=0;
			_loop681:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType() >= 169 && _t.getType() <= 171))) {
					open_close_emit(_t,window);
					_t = _retTree;
				}
				else {
					// The first node that is not OPEN, CLOSE or EMIT ends the list, but at least
					// one such clause must be present.
					if ( _cnt681>=1 ) { break _loop681; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt681++;
			} while (true);
			}
			break;
		}
		// TUPLES (140) and TIME (168) build TUPLE and TIME windows from size, advance and partial
		// flag; wantsPartial stays null when no PARTIAL clause was given.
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
		if ( inputState.guessing==0 ) {
			// No window type was given: a TUPLE window without size or location is created and
			// VALID becomes required again.
			if (window == null) {
			window = new SSQLCreateWindow(app, window_name, Loc.wrap(WindowTypes.TUPLE, Location.NOWHERE), null, null, null);
			validRequired = true;
			}
		}
		{
		if ( _t==null ) _t=ASTNULL;
		switch ( _t.getType()) {
		// PARTITION (122) takes one or more field identifiers, each added to the window in order.
		case 122:
		{
			match(_t,122);
			_t = _t.getNextSibling();
			{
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
		// VALID (149) is followed by ALWAYS (80), EVERY (93) expr or ON (116) expr; only the first
		// two count toward the VALID requirement checked below.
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
				emit = _t==ASTNULL ? null : _t;
				emitExpr=expr(_t,null);
				_t = _retTree;
				
				if ( inputState.guessing==0 ) {
				  // EVERY sets an emit interval, which predicate windows do not take; they emit
				  // through EMIT expressions instead.
				  if (Loc.equalsValue(window.getType(), WindowTypes.PREDICATE)) {
				    throw new SSQLException("PREDICATE windows emit on expressions rather than intervals",
				      LocUtil.fromAST(every));
				  }
				  window.setEmitInterval(emitExpr);
				  validWasSet = true;
				}
				
				break;
			}
			// VALID ON expr sets the emit predicate, at most once per window, but does not count
			// as a VALID clause. Example: a window with no type and only VALID ON x fails with the
			// infinite-window error.
			case 116:
			{
				match(_t,116);
				_t = _t.getNextSibling();
				emitExpr=expr(_t,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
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
		if ( inputState.guessing==0 ) {
			
			// The requirement is checked before OFFSET and TIMEOUT are read, so those clauses
			// never satisfy it.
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
				
				try {
				// setOffset may reject the offset; the failure is reported at the offset
				// expression.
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
			timeout = _t==ASTNULL ? null : _t;
			// TIMEOUT takes a numeric literal; the node is kept so setTimeout receives its text
			// with its location.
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



	/**
	 * Walks index (103), the index name, on (116), the table, an optional USING method and one or
	 * more field identifiers. Returns an SSQLCreateIndex carrying the method text, or null when
	 * USING was absent.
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
		// The table must already be defined; table() reports it otherwise.
		SSQLTable table = table(_t, app);
		_t = _retTree;
		// optional index method name
		{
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
		int _cnt592=0;
		_loop592:
		do {
			if (_t==null) _t=ASTNULL;
			// The field loop needs at least one identifier, and fields are kept in source order.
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
	 * Dispatches on the node type to build one unbound expression: a literal (4, 45 to 50), unary
	 * (5), capture null (7), star, identifier or parameter (8, 18, 58), binary operator, list
	 * literal (15), AS (20), BETWEEN (37), IF (51) or function literal (54). Any call, member or
	 * star access, and index selectors that follow as siblings are then applied to the result from
	 * left to right. Returns null while guessing.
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
		_loop_selectors:
		do {
			if (_t==null) _t=ASTNULL;
			// Each selector wraps the current result. Example: the siblings f, FUNCTIONCALL, 1,
			// RPAREN, DOT, x give a member reference x on the call of f with argument 1.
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
	 * Reads with (147), parameters (121) and a parenthesized group of EQ1 pairs, and returns an
	 * SSQLParameterList located at the parameters node. validParams lists the names the caller
	 * allows and is handed to SSQLParameterList together with the pairs.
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
		
		AST __t582 = _t;
		AST tmp71_AST_in = (AST)_t;
		match(_t,24);
		_t = _t.getFirstChild();
		
		{
		_loop584:
		do {
			if (_t==null) _t=ASTNULL;
			// The group may be empty; every EQ1 (31) child is one pair.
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
	
	/**
	 * Reads one or more PARAM_DEF (160) nodes for CREATE PARAMETERS, each with a name identifier
	 * and an optional default (88) value. Returns an SSQLCreateParameters located at the last
	 * definition. A second CREATE PARAMETERS in the same app is rejected before any definition is
	 * read.
	 */
	public final SSQLStatement create_parameters(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		AST create_parameters_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST last = null;
		AST name = null;
		
		ret = null;
		
		// hasParameterDefinitions is checked before the walk; the error points at the node passed
		// in, which is the first definition.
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
				last = (_t==ASTNULL) ? null : (AST)_t;
				match(_t,160);
				_t = _t.getFirstChild();
				name = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					
					// Each pair is added as soon as its name is read, and the optional value is
					// then set on that same object by scalar_parameter_value.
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
			
					
					// last ends on the final PARAM_DEF node, so both the list and the statement
					// are located there.
					params = new SSQLParameterList(paramList,LocUtil.fromAST( last ));
					ret = new SSQLCreateParameters(params).setLocationFrom(last);
					
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads the constant's name and expression, binds the expression in a fresh context, registers
	 * it with app as a constant and returns a NoOp. Registration failures are reported at the name
	 * node, which is where this rule starts.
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
		expression=expr(_t, null);
		_t = _retTree;
		if (inputState.guessing==0) {
				
				CExpr bound = (CExpr) expression.bindSingle(app.newExprContext());
				try {
					app.addConstant(LocUtil.wrap(name), bound, null);
				} catch (StreamBaseException e) {
					throw new SSQLException(e, LocUtil.fromAST(create_constant_AST_in));
				}
				ret = new SSQLStatement.NoOp();
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads the table schema's name and definition and registers them with app through
	 * addTableSchema; a TypecheckException keeps its message and location. Returns a NoOp created
	 * before the walk.
	 */
	public final SSQLStatement create_table_schema(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;;
		
		AST create_table_schema_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST tableName = null;
		
		ret = new SSQLStatement.NoOp();
		TableSchema tableDef = null;
		// One-element array, so table_definition can hand back the name of a referenced table
		// schema; it starts null here.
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
	
	/**
	 * Reads a function literal: an optional cacheable marker, the parameter schema (inline, or a
	 * name followed by an inline or named schema), an optional return type, then braces around an
	 * optional body. Builds an UnboundFunctionLiteral whose name is null in the inline-schema
	 * form. Example: a function node whose first child is a schema definition gives an unnamed
	 * literal.
	 */
	public final SBExpr function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST function_creation_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		ret = null;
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
		// AT (22) followed by cacheable (55) marks the function cacheable.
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
		// With a leading identifier the function is named, and the schema after it may itself be a
		// reference by name.
		case 18:
		{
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
		// Token 52 introduces the return type; LCURLY (56) means none was given.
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
		// RCURLY (57) right after LCURLY means an empty body, which leaves body null.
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
			// The location joins the function node with outerLoc, and the name is wrapped with
			// outerLoc and may be null.
			ret = new UnboundFunctionLiteral(loc, LocUtil.wrap(outerLoc, name), scm, retType, body, isCacheable);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a TableSchema from one of three forms: an inline schema (16) with table constraints,
	 * the name of an existing named schema or table schema (18) with constraints, or a
	 * TABLE_DEFINITION (153) mixing COLUMN entries and constraints. Keys are numbered from 0 in
	 * source order, and the primary key must be number 0. A new table needs at least one key,
	 * while a referenced table schema brings its own keys and may not gain more.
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
		// Maps field names to fields so column constraints can find their column; a later field
		// with the same name replaces the earlier entry.
		HashMap<String, Schema.Field> fieldMap = new HashMap<String, Schema.Field>();
		List<TableIndex> keys = new ArrayList<TableIndex>();
		TableIndex key=null;
		// keyNum is both the count of keys so far and the index of the next key, so 0 means no
		// primary key yet.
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
											// The inline schema is bound once here to collect
											// fields, and each constraint below binds it again
											// under the seeded table schema name.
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
										// A named schema supplies fields only, so constraints must
										// follow to provide keys.
										if (anItem instanceof NamedSchemaItem) {
											Schema s = ((NamedSchemaItem)anItem).getSchema();
											for (Schema.Field f: s.getFields()) {
												fields.add(f);
												fieldMap.put(f.getName(), f);
											}
											tableSchema = new SchemaIr(anItem.getLocation(), s);
										} else if (anItem instanceof TableSchemaItem) {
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
					// In the column form a constraint sees only the columns defined before it.
					// Example: a PRIMARY KEY constraint on a placed before column a is checked
					// against a schema without a.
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
					
										// Each column is bound at once, so later constraints and
										// its own column constraint work with the real field.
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
						// A column-level PRIMARY KEY (124) covers this one field and is accepted
						// only while keyNum is 0.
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
				// In the column form the overall location is the union of the key locations.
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
			
					if (ret == null) {
						// No keys at all is an error for the inline and column forms and for a
						// named schema. Example: an inline schema with no constraint fails with "A
						// primary key is required."
						if (keys.isEmpty()) {
							throw new SSQLException("A primary key is required.", table_definition_AST_in);
						}
						
						// typeTree is null outside the column form; the row schema is built from
						// the collected fields.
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



	/**
	 * Dispatches a stream-valued expression on its root node: merge, plain or table select, union,
	 * arrow, vjoin, returning, lock, unlock, gather, create input stream, heartbeat, bsort, tuple
	 * join or pattern select. Each rule returns an SSQLExpression, or null while guessing.
	 */
	public final SSQLExpression stream_expression(AST _t, SSQLApplication app) throws RecognitionException, SSQLException, TypecheckException {
		AST stream_expression_AST_in = (_t == ASTNULL) ? null : _t;
		SSQLExpression ret = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 113:
		{
			ret=merge_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 132:
		case 163:
		{
			ret=general_select_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 141:
		{
			ret=union_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 151:
		{
			ret=arrow_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 150:
		{
			ret=vjoin_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 130:
		{
			ret=table_modify_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 109:
		{
			ret=lock_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 142:
		{
			ret=unlock_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 97:
		{
			ret=gather_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 85:
		{
			ret=create_input_stream_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 100:
		{
			ret=heartbeat_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 83:
		{
			ret=bsort_expression(_t, app);
			_t = _retTree;
			break;
		}
		case 164:
		{
			ret=select_with_tuple_join(_t, app);
			_t = _retTree;
			break;
		}
		case 162:
		{
			ret=select_with_pattern(_t, app);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads a table name, an optional definition and an optional WITH list (replicated and
	 * connection allowed), and returns an SSQLCreateTable. tableType is the storage identifier
	 * node from io_creation_item, or null.
	 */
	public final SSQLCreateTable  create_table_statement(AST _t,
		SSQLApplication app,AST tableType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateTable  ret = null;
		
		AST create_table_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		TableSchema  tableScm = null;
		SSQLParameterList paramList=null;
		
		LocatedString[] tableSchemaName = new LocatedString[1]; 
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// The table's own name is seeded as the schema name so an inline schema's constraints
			// bind under it; a referenced table schema replaces it.
			tableSchemaName[0] = LocUtil.wrap(name);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 16:
		case 18:
		case 153:
		{
			// The definition is optional; without one tableScm stays null and SSQLTableDefinition
			// receives null.
			tableScm=table_definition(_t,app,tableSchemaName);
			_t = _retTree;
			break;
		}
		case 3:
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
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 147:
		{
			paramList=create_parameter_list(_t,app,"replicated", "connection");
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
			SSQLTableDefinition def = new SSQLTableDefinition(tableScm, tableSchemaName[0], paramList);
			if (tableType!=null) {
			def.setStorageMethod(LocUtil.wrap(tableType));
			}
			ret=new SSQLCreateTable( LocUtil.wrap(name), def);
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads the window name, as (20) and a window source declaration, and builds an
	 * SSQLCreateMaterializedWindow from a definition carrying the name text, the source and the
	 * optional storage node.
	 */
	public final SSQLCreateMaterializedWindow  create_materialized_window_statement(AST _t,
		SSQLApplication app,AST storageType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateMaterializedWindow ret = null;
		
		AST create_materialized_window_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		SSQLWinSourceDecl sourceDecl = null;
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp25_AST_in = (AST)_t;
		match(_t,20);
		_t = _t.getNextSibling();
		sourceDecl=win_source_decl(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			SSQLMaterializedWindowDefinition def = new SSQLMaterializedWindowDefinition(name.getText(), sourceDecl);
			if (storageType != null) {
			def.setStorageType(storageType);
			}
			ret=new SSQLCreateMaterializedWindow( app, def);
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads a field name identifier followed by its type and builds a SchemaFieldIr. Name and type
	 * each keep their own location, and the field's location is the union of its start node
	 * (joined with outerLoc) and the type.
	 */
	public final SchemaFieldIr  schema_field(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldIr ret = null;
		
		AST schema_field_AST_in = (_t == ASTNULL) ? null : _t;
		AST fname = null;
		SchemaFieldTypeIr ftype = null;
		
		fname = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		ftype=field_type(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = new SchemaFieldIr(Location.superSet(LocUtil.fromAST(outerLoc, schema_field_AST_in), ftype));
			ret.name().set(fname);
			ret.name().setLocation(LocUtil.fromAST(fname));
			ret.fieldType().set(ftype);
			ret.fieldType().setLocation(ftype);
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Builds an expression with expr and binds it in ctxt, accepting only a single simple
	 * expression. Star expressions, list rules and aggregates are rejected with an ExprException
	 * at the expression's location. Returns null while guessing, when nothing is bound.
	 */
	public final CExpr  simple_expr(AST _t,
		ExprContext ctxt, Location outerLoc
	) throws RecognitionException, ExprException {
		CExpr ret = null;
		
		AST simple_expr_AST_in = (_t == ASTNULL) ? null : _t;
		SBExpr unbound = null;
		AggregateExpr agg = null;
		
		unbound=expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			if (unbound.isStarExpr()) {
			throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.", unbound.getLocation());
			}
			if (unbound.isList()) {
			throw new ExprException("Wildcard rules are only appropriate in contexts that expect lists of expressions.", unbound.getLocation());
			}
			// bindSingle returns an AggregateExpr, and only one that reports isSimpleExpr is cast
			// to CExpr.
			agg = unbound.bindSingle(ctxt);
			if (!agg.isSimpleExpr()) {
			throw new ExprException("Not a valid simple expression", agg.getLocation());
			}
			ret = (CExpr) agg;
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads select (132): a source declaration, then the body. If the source declared windows the
	 * body goes to select_with_window, otherwise to select_without_window with just the source
	 * stream. Both bodies start with foreach (95), group (98) or TARGET_LIST (159).
	 */
	public final SSQLAbstractSelect  stream_select_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret = null;
		
		AST stream_select_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST select = null;
		SSQLWinSourceDecl sourceDecl = null;
		
		AST __t762 = _t;
		select = _t==ASTNULL ? null :(AST)_t;
		match(_t,132);
		_t = _t.getFirstChild();
		sourceDecl=win_source_decl(_t,app);
		_t = _retTree;
		
		{
		if (_t==null) _t=ASTNULL;
		// the windowed form applies only when the source declares windows
		if (((_t.getType()==95 || _t.getType()==98 || _t.getType()==159)) && (!Util.isEmpty(sourceDecl.getWindows()))) {
			ret=select_with_window(_t,app,select,sourceDecl);
			_t = _retTree;
		}
		else if ((_t.getType()==95 || _t.getType()==98 || _t.getType()==159)) {
			ret=select_without_window(_t,app,select,sourceDecl.stream);
			_t = _retTree;
		}
		else {
			throw new NoViableAltException(_t);
		}
		}
		_t = __t762;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads either SOURCE (165), a stream or subquery, or SOURCE_WITH_WINDOW_DECL (166), a stream
	 * or subquery followed by a window base name and window specs. Returns an SSQLWinSourceDecl;
	 * the plain form is built with app.
	 */
	public final SSQLWinSourceDecl  win_source_decl(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLWinSourceDecl ret = null;
		
		AST win_source_decl_AST_in = (_t == ASTNULL) ? null : _t;
		AST windowDeclName = null;
		SSQLStream stream = null;
		List<SSQLCreateWindow> createWindow = null;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 165:
		{
			AST __t42 = _t;
			AST tmp14_AST_in = (AST)_t;
			match(_t,165);
			_t = _t.getFirstChild();
			stream=stream_or_subquery(_t,app);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new SSQLWinSourceDecl(stream,app);
			}
			_t = __t42;
			_t = _t.getNextSibling();
			break;
		}
		case 166:
		{
			AST __t43 = _t;
			AST tmp15_AST_in = (AST)_t;
			match(_t,166);
			_t = _t.getFirstChild();
			stream=stream_or_subquery(_t,app);
			_t = _retTree;
			windowDeclName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			// window_specs names each window after the base name with a numeric suffix, skipping
			// suffixes already taken in app.
			createWindow=window_specs(_t,app,LocUtil.wrap(windowDeclName));
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new SSQLWinSourceDecl(stream, createWindow);
			}
			_t = __t43;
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
		return ret;
	}

	/**
	 * Reads one EQ1 (31) pair and appends an SSQLParameterPair to paramList. The name is an
	 * identifier, a string literal with its quoting removed, or the schema keyword (131). The
	 * value is a scalar literal or a schema, and nothing is appended while guessing.
	 */
	public final void apply_parameter(AST _t,
		SSQLApplication app,List<SSQLParameterPair> paramList
	) throws RecognitionException, SSQLException, ExprException {
		
		AST apply_parameter_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		AST s = null;
		
		String param = null;
		SSQLParameterPair pair = null;
		Location loc = null;
		Schema schema = null;
		String value = null;
		
		AST __t126 = _t;
		AST tmp16_AST_in = (AST)_t;
		match(_t,31);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				param = id.getText(); loc = LocUtil.fromAST(id);
			}
			break;
		}
		case 47:
		{
			s = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				param = Util.unquote(s.getText()); loc = LocUtil.fromAST(s);
			}
			break;
		}
		case 131:
		{
			id = _t;
			match(_t,131);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				param = id.getText(); loc = LocUtil.fromAST(id);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( inputState.guessing==0 ) {
			pair = new SSQLParameterPair(param, loc);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 4:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		{
			scalar_parameter_value(_t,pair);
			_t = _retTree;
			break;
		}
		case 16:
		case 18:
		{
			schema=schema(_t,app,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				// A schema value is bound with app and stored as its serialized XML text at the
				// name's location. Example: an inline schema with one int field is stored as that
				// schema's XML.
				value = Xml.serialize(schema.as_xml());pair.setValue(value, pair.getLocation());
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
			paramList.add(pair);
		}
		_t = __t126;
		_t = _t.getNextSibling();
		_retTree = _t;
	}

	/**
	 * Reads a table name identifier, looks it up in app and wraps it as an SSQLTable with no
	 * alias; an undefined name is reported at the name.
	 */
	public final SSQLTable  table(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		SSQLTable ret = null;
		
		AST table_AST_in = (_t == ASTNULL) ? null : _t;
		AST tableName = null;
		
		tableName = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			AppQueryTable tab = app.getTable(tableName);
			if (tab == null) {
			throw new SSQLException(Msg.format("Table {0} is not defined.", new Object[]{tableName.getText()}), tableName);
			}
			ret = new SSQLTable(tab, AppQueryTable.NO_ALIAS, LocUtil.fromAST(tableName));
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads one FROM mapping: a single name, or first = outer with an optional USING dispatch
	 * function and an optional ON expression. With a single name that name is the outer name and
	 * the other slot is null. Example: FROM s records outer s with null; FROM a = s records outer
	 * s with a. The outer name is appended to outers, and applyFromPairHelper registers the input
	 * on the descriptor.
	 */
	public final void apply_from_pair(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd, List<LocatedString> outers, boolean allowTables
	) throws RecognitionException, TypecheckException, SSQLException {
		
		AST apply_from_pair_AST_in = (_t == ASTNULL) ? null : _t;
		AST id1 = null;
		AST id2 = null;
		AST id3 = null;
		
		LocatedString one, two;
		LocatedString dispatchFunc = null;
		SBExpr onExpr = null;
		
		id1 = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 31:
		{
			AST tmp28_AST_in = (AST)_t;
			match(_t,31);
			_t = _t.getNextSibling();
			id2 = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType() ) {
			case 144:
			{
				AST tmp29_AST_in = (AST)_t;
				match(_t,144);
				_t = _t.getNextSibling();
				id3 = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType() ) {
				case 116:
				{
					AST tmp30_AST_in = (AST)_t;
					match(_t,116);
					_t = _t.getNextSibling();
					onExpr=expr(_t,null);
					_t = _retTree;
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
		if ( inputState.guessing==0 ) {
			one = LocUtil.wrap(id1); two = LocUtil.wrap(id2);
			  // Util.isEmpty on the second name decides the form; with no = part the single name
			  // moves into the outer slot.
			  if(Util.isEmpty(two)) {
			  	two = one; one = null;
			  }
			  //*** Record the OUTER name of this mapping.
			  outers.add( two );
			
			  dispatchFunc = LocUtil.wrap(id3);
			  
			  // The dispatch function name and the ON expression are null unless USING was given,
			  // since ON can only follow USING.
			  SSQLUtil.applyFromPairHelper(app, mdd, dispatchFunc, two, one, onExpr, allowTables);
		}
		_retTree = _t;
	}

	/**
	 * Reads one FROM mapping and then any number of COMMA (21) separated further mappings, all
	 * sharing the descriptor, the outers list and the tables flag.
	 */
	public final void apply_from_list(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd, List<LocatedString> outers, boolean allowTables
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST apply_from_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		
		apply_from_pair(_t,app,mdd,outers,allowTables);
		_t = _retTree;
		{
		_loop522:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				AST tmp32_AST_in = (AST)_t;
				match(_t,21);
				_t = _t.getNextSibling();
				apply_from_pair(_t,app,mdd,outers,allowTables);
				_t = _retTree;
			}
			else {
				break _loop522;
			}
			
		} while (true);
		}
		_retTree = _t;
	}

	/**
	 * Reads one INTO mapping: a single name, or first = outer. The outer name must be a stream, or
	 * a Relation when tables are allowed, and it is added to the descriptor as an output stream or
	 * output table port together with the other name, which is null in the single-name form.
	 */
	public final void apply_into_pair(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd, List<LocatedString> outers, boolean allowTables
	) throws RecognitionException, SSQLException {
		
		AST apply_into_pair_AST_in = (_t == ASTNULL) ? null : _t;
		AST id1 = null;
		AST id2 = null;
		
		LocatedString one, two;
		
		id1 = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 31:
		{
			AST tmp33_AST_in = (AST)_t;
			match(_t,31);
			_t = _t.getNextSibling();
			id2 = _t;
			match(_t,18);
			_t = _t.getNextSibling();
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
		if ( inputState.guessing==0 ) {
			one = LocUtil.wrap(id1); two = LocUtil.wrap(id2);
			  if(Util.isEmpty(two)) {
			  	two = one; one = null;
			  }
			  outers.add( two );
			 
			  
			  // The outer name is looked up among all app items, and the item's kind decides the
			  // port type.
			  Item oi = app.getItem(two);
			  if (oi instanceof Stream) {
			  	try {
			  		mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(two,one));
			  	}
			  	catch(TypecheckException e){throw new SSQLException(e);}
			  }
			  else if (oi instanceof Relation && allowTables) {
			  	try {
			  		mdd.addPort(new ModuleDispatchDescriptor.BasicOutputTableDispatch(two,one));
			  	}
			  	catch(TypecheckException e){throw new SSQLException(e);}
			  }
			  else {
			  	// Example: for a name x on a non-module apply the message reads Unknown stream
			  	// "x"; on a module apply it reads Unknown stream or table "x".
			  	throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", (allowTables ? "or table " : ""), two),two);
			  }
		}
		_retTree = _t;
	}

	/**
	 * Comma-separated INTO mappings, read the same way apply_from_list reads FROM mappings.
	 */
	public final void apply_into_list(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd, List<LocatedString> outers, boolean allowTables
	) throws RecognitionException, SSQLException {
		
		AST apply_into_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		
		apply_into_pair(_t,app,mdd,outers,allowTables);
		_t = _retTree;
		{
		_loop513:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				AST tmp35_AST_in = (AST)_t;
				match(_t,21);
				_t = _t.getNextSibling();
				apply_into_pair(_t,app,mdd,outers,allowTables);
				_t = _retTree;
			}
			else {
				break _loop513;
			}
			
		} while (true);
		}
		_retTree = _t;
	}



	/**
	 * Node types that may start a target-list entry, tested by target_list.
	 */
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

	/**
	 * Reads one INSTANCES entry: a module reference, AS, an instance name as identifier or string
	 * literal, and an optional parenthesized parameter group. The pairs are copied into Params by
	 * name and value, and the instance is added to the descriptor as a concrete instance; a
	 * TypecheckException becomes an SSQLException.
	 */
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
		if ( inputState.guessing==0 ) {
			if (namePart != null) {
			name = LocUtil.wrap(namePart);
			} else {
			// A quoted instance name has its quoting removed.
			name = Util.unquote(LocUtil.wrap(qstring));
			}
			for (SSQLParameterPair p : paramList) {
			par.addParam(p.getName(), p.getValue());
			}
			try {
			mdd.addConcreteInstance(name, uri, par);
			} catch (TypecheckException tce) {
			throw new SSQLException(tce);
			}
		}
		_retTree = _t;
	}
	
	/**
	 * Reads instances (157) followed by one entry and any COMMA-separated further entries, each
	 * added to the same descriptor.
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
	 * Reads a parallel (120) node: an optional LBRACKET (42) holding a name identifier, then an
	 * optional INTEGER count with an optional BY (84) key expression. The key is stored as the
	 * expression's string form with the key's location, and nothing is bound. Example: count 4
	 * with key x gives a data-parallel count of 4 and key "x".
	 */
	public final SSQLParallelClause  parallel_clause(AST _t) throws RecognitionException, SSQLException, TypecheckException {
		SSQLParallelClause ret;
		
		AST parallel_clause_AST_in = (_t == ASTNULL) ? null : _t;
		AST parallelLoc = null;
		AST sigName = null;
		AST num = null;
		AST key = null;
		// The clause object exists even while guessing; only its setters are skipped then.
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
				// ExprUtil.parseInt reads the count and uses the literal's location for errors.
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
	
	/**
	 * Reads id (158) and a string literal, and sets the literal, unquoted, as the descriptor's
	 * extension point id.
	 */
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
	 * Reads one literal value and stores it on p as text with the literal's location. Numbers keep
	 * their source text, string literals lose their quoting, and true and false are stored as the
	 * words "true" and "false". Example: an INTEGER literal 10 is stored as "10". Nothing is set
	 * while guessing.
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
	 * Reads a TARGET_LIST (159) node into a new TargetList located at that node. Each child that
	 * starts an entry (_tokenSet_2) adds one include, declare, except, replace or set item, and an
	 * empty list is allowed.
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
	 * Reads a stream reference or an inline stream expression. An identifier is looked up and
	 * validated by stream() and wrapped as an SSQLStreamRef with the given alias, while the listed
	 * expression node types become an SSQLStreamSubQuery with the alias. alias may be null.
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
	 * Reads one OPEN, CLOSE or EMIT clause of a predicate window: the keyword, on (116), and an
	 * expression that is set on the window. Each of the three may be given only once per window,
	 * and a repeat is reported at its keyword.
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
	 * in source order. The index advances only when a window is actually added, and skips the
	 * names that windows of earlier statements took.
	 */
	public final List<SSQLCreateWindow>  window_specs(AST _t,
		SSQLApplication app, LocatedString window_name
	) throws RecognitionException, SSQLException, TypecheckException {
		List<SSQLCreateWindow> windows;
		
		AST window_specs_AST_in = (_t == ASTNULL) ? null : _t;
		windows = new ArrayList<SSQLCreateWindow>();
		SSQLCreateWindow window = null;
		// Boxed counter appended to window_name as text; it starts at 0 on each call.
		Integer i = 0;
		
		
		// an index that an earlier window over the same name took is skipped
		while (app.getWindow(window_name + i.toString()) != null) i++;
		// The first window takes the lowest free suffix. Example: with w0 already taken in app,
		// the first spec becomes w1.
		window = window_spec(_t,app,LocatedString.concat(window_name,i.toString()));
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			windows.add(window);
			// The counter moves on only after a window is added, and the while loop before the
			// next spec skips any further taken suffixes.
			i++;
		}
		{
		{
		if (_t==null) _t=ASTNULL;
		loop217:
		do {
			if (_t==null) _t=ASTNULL;
			// Each further spec is introduced by a COMMA (21) sibling.
			if ((_t.getType()==21)) {
				AST tmp43_AST_in = (_t == ASTNULL) ? null : _t;
				match(_t,21);
				_t = _t.getNextSibling();
				while (app.getWindow(window_name + i.toString()) != null) i++;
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
	 * Reads partial (161) with an optional true (48) or false (49) and returns the setting,
	 * located at the node that decided it. The result is FALSE only for an explicit false and TRUE
	 * otherwise; it is null while guessing.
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
			// A bare PARTIAL means TRUE, located at the partial keyword.
			partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(partLoc));
			}
		}
		_retTree = _t;
		return partial;
	}
	
	/**
	 * Matches one numeric literal, DOUBLE (4), INTEGER (45) or LONG (46), and builds nothing;
	 * callers keep the node before the call so they can use its text.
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
	
	/**
	 * Chooses between a select (132), walked by stream_select_expression, and a select with table
	 * (163).
	 */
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
	 * Reads EQ1 assignment entries in order, binding each in ectxt, then has
	 * SSQLUpdateSetList.checkSetList validate the whole list against the table. An empty list
	 * reaches the check as it is.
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
	 * Reads a SOURCE (165) node wrapping a stream or subquery and returns its SSQLStream.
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
	 * Reads order (117) with one or more order elements and builds an OrderDefinition in source
	 * order; table and opts are passed to each element.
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
			// The elements are copied into the array that the OrderDefinition constructor takes.
			res=(OrderDefinition.OrderElement[]) elts.toArray(new OrderDefinition.OrderElement[0]);
			ret = new OrderDefinition(res);
		}
		}
		_retTree = _t;
		return ret;
	}



	/**
	 * Reads limit (108) and binds its expression in a new context that holds only the stream's
	 * fields.
	 */
	public final CExpr limit_clause(AST _t, SSQLApplication app, SSQLStream stream)
			throws antlr.RecognitionException, TypecheckException {
		CExpr ret;

		AST limit_clause_AST_in = (_t == ASTNULL) ? null : _t;

		ret = null;

		ExprContext ctxt = app.newExprContext();
		ctxt.addFieldReferences(stream);

		AST __t101 = _t;
		AST tmp24_AST = _t;
		match(_t, 108);
		_t = _t.getFirstChild();
		ret = simple_expr(_t, ctxt, null);
		_t = _retTree;
		_t = __t101;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads one EQ1 (31) node holding a field name and a value, binds the value in ctxt and names
	 * it after the field. Example: a = x + 1 gives the simple expression x + 1 targeted at a.
	 */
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
			ret = r.createNamedSimpleExpr(LocUtil.wrap(fieldName));
		}
		_t = __t105;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads a schema as IR: an inline definition (16), which receives name, or a bare identifier,
	 * which becomes a lookup entry. Binding happens later through createSchema.
	 */
	public final SchemaIr schema_ir(AST _t, Location outerLoc, String name)
			throws antlr.RecognitionException, ExprException {
		SchemaIr ret;

		AST schema_ir_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		ret = null;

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
				// The IR keeps only the referenced name and the lookup flag, and the name argument
				// is not applied in this branch.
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
	 * Reads a field type into a SchemaFieldTypeIr located at its first node. AT name gives a
	 * capture type. An inline schema gives a tuple, or a function over that schema when a return
	 * type follows. A type name may carry a parenthesized element type or integer and a return
	 * type. Built-in names are compared after lowercasing, and unknown names become tuple or
	 * function references to a schema of that name.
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
		// AT (22) name gives a CAPTURE type whose capture name is the identifier with its
		// location.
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
				// Token 52 after an inline schema makes a function type whose argument schema is
				// that schema.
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
				// A parenthesized suffix holds either a nested type, used for list elements, or an
				// INTEGER, which is kept only to reject it on types other than string.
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
					String tname = id.getText().toLowerCase();
					ret.dataType().setLocation(LocUtil.fromAST(id));

					// string rejects a nested type; an integer suffix is accepted and not stored.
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
						// Every other name rejects both kinds of suffix.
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
							// A name that matches no built-in type refers to a schema: a tuple
							// reference without return type, a function with one.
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

						// A built-in scalar name followed by a return type is rejected, because
						// functions need a schema as input. Example: int followed by a return type
						// fails here.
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

	/**
	 * Reads an index type identifier and converts it to IndexType with extractEnum; BTREE is what
	 * is returned while guessing.
	 */
	public final IndexType index_type(AST _t) throws antlr.RecognitionException,
			SSQLException {
		IndexType ret;

		AST index_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST i = null;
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

	/**
	 * Reads a column-level primary (124) key (111) constraint with an optional USING index type,
	 * and builds an index over the single field f. index must be 0, so a column primary key is
	 * accepted only when no key was declared before it.
	 */
	public final TableIndex column_constraint(AST _t, HashMap fields,
			Schema.Field f, int index) throws antlr.RecognitionException,
			SSQLException {
		TableIndex ret;

		AST column_constraint_AST_in = (_t == ASTNULL) ? null : _t;
		AST indexNode = null;
		ret = null;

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
			// The USING node is a parent whose child is the type, so the walk continues at its
			// sibling.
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
			// The index is built with number 0, the one-field schema, the type and true.
			ret = new IndexImpl(0, new Schema(null, indexFields), indexType,
					true, LocUtil.wrap(column_constraint_AST_in));
		}
		_t = __t152;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads primary (124) or secondary (125), key (111), one or more key expressions and an
	 * optional USING index type, and builds an index with TableSchema.makeIndex. Each key
	 * expression is kept as its string form with its location.
	 */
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
			// A primary key must be index 0 and a secondary key may not be. Example: a primary key
			// declared second (index 1) fails, and a secondary key declared first (index 0) fails
			// with "Primary key must be declared first."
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
			_loop156: do {
				if (_t == null)
					_t = ASTNULL;
				// _tokenSet_3 is the set of node types that start an expression; the loop stops at
				// the first other node.
				if (!(_tokenSet_3.member(_t.getType())))
					break _loop156;

				expr = expr(_t, null);
				_t = _retTree;
				if (inputState.guessing == 0) {
					String itemExpr = expr.getStringRep();
					indexItems.add(LocatedString.wrap(itemExpr, expr));
				}
				_cnt156++;
			} while (true);
			// At least one key expression is required.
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
			// makeIndex resolves the key expressions against schema using a fresh context.
			ret = TableSchema.makeIndex(schema, indexItems, indexType, index,
					true, app.newExprContext());
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads a SCHEMA_DEFINITION (16): an optional extends (59) list of parent schemas, then
	 * parentheses around zero or more field definitions. The IR is located at the definition node
	 * joined with outerLoc, and fields are added in source order.
	 */
	public final SchemaIr schema_def(AST _t, Location outerLoc, String name)
			throws antlr.RecognitionException, ExprException {
		SchemaIr schemaIr;

		AST def_AST_in = (_t == ASTNULL) ? null : _t;
		AST def = null;

		schemaIr = new SchemaIr(LocUtil.fromAST(outerLoc, def_AST_in));
		// name is set only when given; parent and nested schemas are walked with null.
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
				// Fields are read while the next node is an IDENTIFIER, and the closing
				// parenthesis must follow.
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

	/**
	 * Reads an identifier and returns the app item of that name, reporting an unknown name at the
	 * node.
	 */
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
			ret = app.getItem(id.getText());
			if (ret == null) {
				throw new SSQLException(Msg.format("Unknown item {0}",
						new Object[] { id.getText() }), id);
			}
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Reads a complete field type, which must be followed by EOF (1), and binds it with the
	 * provider into a CompleteDataType; binding errors become SSQLException.
	 */
	public final CompleteDataType toplevel_field_type(AST _t,
			SchemaUtil.SchemaProvider app) throws antlr.RecognitionException,
			SSQLException, ExprException {
		CompleteDataType ret;

		AST toplevel_field_type_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;

		SchemaFieldTypeIr ir = null;

		ir = field_type(_t, null);
		_t = _retTree;
		AST tmp1_AST = _t;
		match(_t, 1);
		_t = _t.getNextSibling();
		if (inputState.guessing == 0) {
			try {
				ret = ir.createCompleteDataType(app);
			} catch (TypecheckException ex) {
				throw new SSQLException(ex);
			}
		}
		_retTree = _t;
		return ret;
	}

	/**
	 * Node types that start an expression, used by the loops over expression lists.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());



/**
 * Node types that start a merge input, tested by merge_expression.
 */
public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());

	/**
	 * Reads SELECT_WITH_TABLE (163): an optional outer (118), two source declarations, an optional
	 * GROUP BY, a FOREACH that is rejected, a target list, and optional WHERE, ORDER BY and LIMIT.
	 * One source must be a table and the other a stream, in either order. Builds an
	 * SSQLSelectWithTable from both.
	 */
	public final SSQLAbstractSelect  select_with_table(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST select_with_table_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		AST at = null;
		AST iv_name = null;
		
				SSQLAbstractSelect ret = null;
				boolean outer = false;
				// Targets bind in the aggregate context, while WHERE and GROUP BY bind in
				// exprCtxt; both contexts see the stream and table fields.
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
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType() ) {
					case 118:
					{
						AST tmp128_AST_in = (_t == ASTNULL) ? null : _t;
						match(_t,118);
						_t = _t.getNextSibling();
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
				// The order of the two sources only decides which is which; anything other than
				// one stream and one table is rejected at the select node.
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
				exprCtxt.addFieldReferences(stream);
				exprCtxt.addFieldReferences(table);
				QueryMetaData.addFieldReferences(table.getTable(), exprCtxt, 2);
				aggCtxt.addFieldReferences(stream);
				aggCtxt.addFieldReferences(table);
				QueryMetaData.addFieldReferences(table.getTable(), aggCtxt, 2);
				// Stream fields are marked constant in the aggregate context.
				aggCtxt.markFieldReferencesConstant(stream);
			}
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType() ) {
			// GROUP BY entries are bound in exprCtxt and then registered with the aggregate
			// context.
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
			// table_target_list checks the targets' aggregation; passing groupBy != null makes
			// aggregation mandatory.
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
				// ORDER BY uses option 2, as delete does.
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
				// LIMIT binds against the stream only.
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
			_t = __t290;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	/**
	 * Reads create (85) as an expression: optional private or public, input (104), stream (136), a
	 * name and a schema. app may override the schema for that name, and the result is an
	 * SSQLCreateInputStream located at the create node.
	 */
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
			// g holds private and n public; parseScope receives n first, matching the public,
			// private order used elsewhere.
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
						schema = app.getSchemaOverride(sName, schema);
						ret = new SSQLCreateInputStream(sName, schema,
							SSQLUtil.parseScope((AST) n, (AST) g)).setLocationFrom(create);
					
			}
			_t = __t84;
			_t = _t.getNextSibling();
			_retTree = _t;
			return ret;
	}
	
	/**
	 * Reads SELECT_WITH_TUPLE_JOIN (164): two window source declarations, a target list and an
	 * optional WHERE. Each source's fields are added under its stream's name, and an
	 * SSQLTjoinExpression is built with a location spanning both sources.
	 */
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
									ret = new SSQLTjoinExpression
									(app, exprCtxt, source1, source2, where, target,
											Location.superSet(LocUtil.wrap(s1ast), LocUtil.wrap(s2ast))).setLocationFrom(s);
								}
								catch (SSQLException e) {
									// SSQLException passes through unchanged, and any other
									// StreamBaseException is wrapped at the select node.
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
	
	/**
	 * Reads SELECT_WITH_PATTERN (162): a pattern (123) node holding a template, within (148) and a
	 * number, then either an identifier or ON (116) identifier; after it come a target list and an
	 * optional WHERE. The template prepares the context that the WHERE binds in. Errors from
	 * building SSQLPatternExpression receive the pattern node's location.
	 */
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
					case 18:
					{
						wth = _t;
						match(_t,18);
						_t = _t.getNextSibling();
						break;
					}
					// In the ON form wth is the on node and iv_wth the identifier; in the bare
					// form wth is the identifier and iv_wth stays null.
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
			if ( 0==inputState.guessing ) {
				// The context is prepared only after the pattern node is finished, so the template
				// is complete before the WHERE is bound.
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
			_t = __t220;
			_t = _t.getNextSibling();
			if ( 0==inputState.guessing ) {
				
						try {
							ret = new SSQLPatternExpression(ctxt, template,
								size, (AST) wth, iv_wth, target, where);
							ret.setLocation(pattern);
						} catch (StreamBaseException e) {
							ExprUtil.throwWithLocation(new SSQLException(e), pattern);
						}
					
			}
			_retTree = _t;
			return ret;
	}
	
	/**
	 * Reads ARROW (151) as an expression: a source expression, then a stream consumer. An
	 * anonymous stream takes the source's output schema, the consumer reads from that stream, and
	 * the three are joined into an SSQLArrowExpr.
	 */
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
				
						// The stream is created before the consumer is walked because the
						// consumer's context needs its fields.
						stream = app.createAnonymousStream("arrow", LocUtil.fromAST(arrow));
						try {
							stream.setSchema(source.getOutputSchema());
						} catch (TypecheckException e) {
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
	
	/**
	 * Reads union (141) with exactly two inputs, each a stream name or a subquery without alias.
	 */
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
	
	/**
	 * Reads merge (113): inputs while they belong to _tokenSet_4, then using (144) and a name,
	 * then an optional GROUP BY of identifiers. The loop has no minimum, and SSQLMergeExpression
	 * receives the inputs as read.
	 */
	public final SSQLExpression  merge_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST merge_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST m = null;
		AST me = null;
		
				SSQLExpression ret = null;
				List exprs = new ArrayList();
				// EMPTY_LIST stays in place when no GROUP BY is given.
				List groupEntries = Collections.EMPTY_LIST;
				SSQLStream stream = null;
			
		
			AST __t150 = _t;
			m = (_t == ASTNULL) ? null : _t;
			match(_t,113);
			_t = _t.getFirstChild();
			{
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
	
	/**
	 * Reads lock (109): a lockset name, a source and zero or more key expressions bound against
	 * the source stream. The keys are added to the built expression one by one.
	 */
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
				exprCtxt.addFieldReferences(stream);
						try {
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
				// ret is non-null here outside guessing, because a failed construction throws
				// above.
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
	
	/**
	 * Same shape as lock_expression for unlock (142), building an SSQLUnlockExpression.
	 */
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



    /**
     * Reads returning (130): a table modification statement and a target list. The targets bind in
     * the modification's own context, preserveInputs adjusts them, and makeExpression turns the
     * modification into an expression.
     */
    public final SSQLExpression table_modify_expression(AST _t, SSQLApplication app) throws RecognitionException,
                                    SSQLException, TypecheckException {
        SSQLExpression ret;

        AST table_modify_expression_AST_in = _t == ASTNULL ? null : _t;
        SSQLTableModifyStatement mod = null;
        ret = null;

        AST __t115 = _t;
        AST tmp22_AST_in = _t;
        match(_t, 130);
        _t = _t.getFirstChild();
        mod = table_modify_statement(_t, app);
        _t = _retTree;
        TargetList target = target_list(_t);
        _t = _retTree;
        if (0 == inputState.guessing) {
            ExprContext ctxt = mod.getExprContext();
            List<TargetedExpr> newItems = target.bindExprs(ctxt, null);
            try {
                newItems = mod.preserveInputs(newItems);
            } catch (SSQLException x) {
                // a field clash between target list and modification body is reported by name
                Throwable cause = x.getCause();
                // A SchemaValidationException cause is reported as one field name used both in the
                // target list and in the modification body.
                if (cause instanceof SchemaValidationException) {
                    SchemaValidationException sve = (SchemaValidationException) cause;
                    throw new SSQLException(Msg.format("Duplicate field name {0} is used in target list and body of table modification.", new Object[]{sve.getField()}), (Throwable) x);
                }
                throw x;
            }
            ret = mod.makeExpression(newItems);
        }
        _t = __t115;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    /**
     * Reads vjoin (150): left and right sources, a right field, a left field with low mark, a left
     * field with high mark, a target list, an optional and (28) predicate, and an optional size
     * number. When both sources share a tuple handle, the right side's fields are bound through a
     * separate TupleHandle so the two sets of names do not collide.
     */
    public final SSQLExpression vjoin_expression(AST _t, SSQLApplication app) throws RecognitionException,
                                    SSQLException, TypecheckException {
        SSQLExpression ret;

        AST vjoin_expression_AST_in = _t == ASTNULL ? null : _t;
        AST vjoin = null;
        AST rightField = null;
        AST leftField1 = null;
        AST lowMark = null;
        AST leftField2 = null;
        AST highMark = null;
        AST sizeExpr = null;
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream leftStream = null;
        SSQLStream rightStream = null;
        CExpr pred = null;
        TupleHandle rightStandIn = null;
        AST __t147 = _t;
        vjoin = _t == ASTNULL ? null : _t;
        match(_t, 150);
        _t = _t.getFirstChild();
        {
            leftStream = source_stream_or_subquery(_t, app);
            _t = _retTree;
            rightStream = source_stream_or_subquery(_t, app);
            _t = _retTree;
            if (0 == inputState.guessing) {
                exprCtxt.addFieldReferences(leftStream);
                // both inputs may share one tuple handle; the right side is then
                // bound through a separate stand-in handle
                if (leftStream.getTupleHandle().equals(rightStream.getTupleHandle())) {
                    // Example: joining a stream with itself gives both sources the same handle, so
                    // the right side gets a new handle named SSQLRightStandIn carrying the right
                    // stream's schema and name.
                    rightStandIn = new TupleHandle("SSQLRightStandIn");
                    exprCtxt.addFieldReferences(rightStandIn,
                                                rightStream.getSchema(),
                                                rightStream.getName());
                } else {
                    exprCtxt.addFieldReferences(rightStream);
                }
            }
        }
        {
            rightField = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            leftField1 = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            {
                lowMark = _t == ASTNULL ? null : _t;
                number(_t);
                _t = _retTree;
            }
            leftField2 = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            {
                highMark = _t == ASTNULL ? null : _t;
                number(_t);
                _t = _retTree;
            }
        }
        TargetList target = target_list(_t);
        _t = _retTree;
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 28: {
                    AST tmp25_AST_in = _t;
                    match(_t, 28);
                    _t = _t.getNextSibling();
                    pred = simple_expr(_t, exprCtxt, null);
                    _t = _retTree;
                    break;
                }
                case 3:
                case 4:
                case 45:
                case 46:
                {
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3: {
                    break;
                }
                case 4:
                case 45:
                case 46:
                {
                    {
                        sizeExpr = _t == ASTNULL ? null : _t;
                        number(_t);
                        _t = _retTree;
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        if (0 == inputState.guessing) {
            try {
                // SSQLException is given the vjoin node's location; another StreamBaseException is
                // wrapped at the vjoin node when it has no location and wrapped as it is
                // otherwise.
                ret = new SSQLVjoinExpression(exprCtxt, leftStream, rightStream, rightField, leftField1, leftField2, lowMark,
                                              highMark, pred, sizeExpr, target, rightStandIn).setLocationFrom(vjoin);
            } catch (SSQLException e) {
                ExprUtil.throwWithLocation(e, vjoin);
            } catch (StreamBaseException e) {
                if (null == e.getLocation()) {
                    throw new SSQLException(e, vjoin);
                }
                throw new SSQLException(e);
            }
        }
        _t = __t147;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    /**
     * Reads bsort (83): a source, a comparator expression bound against it, a numeric literal kept
     * as orderType, an optional node of type 140 that clears asc, and an optional GROUP BY of
     * expressions.
     */
    public final SSQLExpression bsort_expression(AST _t,
                                                    SSQLApplication app
                                                    ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST bsort_expression_AST_in = _t == ASTNULL ? null : _t;
        AST bsort = null;
        AST isize = null;
        AST lsize = null;
        AST dsize = null;
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream stream = null;
        boolean asc = true;
        ArrayList groups = new ArrayList();
        AST orderType = null;

        AST __t155 = _t;
        bsort = _t == ASTNULL ? null : _t;
        match(_t, 83);
        _t = _t.getFirstChild();
        {
            stream = stream_or_subquery_no_alias(_t, app, null);
            _t = _retTree;
            if (0 == inputState.guessing) {
                exprCtxt.addFieldReferences(stream);
            }
            CExpr comparator = simple_expr(_t, exprCtxt, null);
            _t = _retTree;
            {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 4:
                {
                    AST tmp27_AST_in = (AST) _t;
                    match(_t, 4);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp27_AST_in;
                    }
                    break;
                }
                case 45:
                {
                    AST tmp28_AST_in = (AST) _t;
                    match(_t, 45);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp28_AST_in;
                    }
                    break;
                }
                case 46:
                {
                    AST tmp29_AST_in = (AST) _t;
                    match(_t, 46);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp29_AST_in;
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
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                case 98:
                {
                    break;
                }
                case 140:
                {
                    AST tmp30_AST_in = (AST) _t;
                    match(_t, 140);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        asc = false;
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
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 98:
                {
                    groups =groupby_expr_list(_t,exprCtxt);
                    _t = _retTree;
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            if (0 == inputState.guessing) {
                ret = new SSQLBSortExpression(stream, comparator, orderType, asc, groups);
                ret.setLocationFrom(bsort);
            }
        }
        _t = __t155;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    /**
     * Reads gather (97): an optional timeout (138) group with a number, on and an identifier; from
     * (96) with one or more SOURCE inputs; an optional target list; and using (144) with a
     * variable identifier. Every input's fields go into one context, and when no target list is
     * given the empty TargetList made up front is used.
     */
    public final SSQLExpression gather_expression(AST _t,
                                                     SSQLApplication app
                                                     ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST gather_expression_AST_in = _t == ASTNULL ? null : _t;
        AST gather = null;
        AST timeout = null;
        AST timeoutVar = null;
        AST var = null;
        Location gatherLoc = LocUtil.fromAST(null, gather_expression_AST_in);
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream stream = null;
        ArrayList streams = new ArrayList();
        TargetList target = new TargetList(gatherLoc);

        boolean bTimeout = false;

        AST __t158 = _t;
        gather = _t == ASTNULL ? null : _t;
        match(_t, 97);
        _t = _t.getFirstChild();
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 138:
                {
                    AST tmp31_AST_in = (AST) _t;
                    match(_t, 138);
                    _t = _t.getFirstChild();
                    {
                        timeout = _t == ASTNULL ? null : _t;
                        number(_t);
                        _t = _retTree;
                    }
                    AST tmp33_AST_in = (AST) _t;
                    match(_t, 116);
                    _t = _t.getNextSibling();
                    timeoutVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    // The walk returns to the timeout node's sibling, skipping anything left in
                    // the group.
                    _t = tmp31_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        bTimeout = true;
                    }
                    break;
                }
                case 96:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            AST __t160 = _t;
            match(_t, 96);
            _t = _t.getFirstChild();
            int n = 0;

            {
                _loop162:
                do {
                    if (_t == null) _t = ASTNULL;
                    if ((_t.getType() == 165)) {
                        stream=source_stream_or_subquery(_t,app);
                        _t = _retTree;
                        if (0 == inputState.guessing) {
                            streams.add(stream);
                            exprCtxt.addFieldReferences(stream);
                        }
                        n++;
                    } else {
                        break _loop162;
                    }

                } while (true);
            }
            // at least one input stream is required
            if (n < 1) {
                throw new NoViableAltException(_t);
            }
            _t = __t160;
            _t = _t.getNextSibling();

            {
                if (_t == null) _t = ASTNULL;
                switch (_t.getType()) {
                    case 159:
                    {
                        target=target_list(_t);
                        _t = _retTree;
                        break;
                    }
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
            AST __t163 = _t;
            match(_t, 144);
            _t = _t.getFirstChild();
            {
                var = _t;
                match(_t, 18);
                _t = _t.getNextSibling();
            }
            _t = __t163;
            _t = _t.getNextSibling();
            if (0 == inputState.guessing) {
                ret = new SSQLGatherExpression(exprCtxt, target, streams, var, timeout, timeoutVar);
                ret.setLocation(gather);
            }
        _t = __t158;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    /**
     * Reads heartbeat (100): an input expression, on (116) and a timestamp field, every (93) and a
     * period expression, and an optional slack (135) expression. Builds an SSQLHeartbeatExpression
     * with app.
     */
    public final SSQLExpression heartbeat_expression(AST _t,
                                                     SSQLApplication app
                                                     ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST heartbeat_expression_AST_in = _t == ASTNULL ? null : _t;
        AST hb = null;
        AST tsField = null;
        ret = null;
        SBExpr slack = null;
        AST __t168 = _t;
        hb = _t == ASTNULL ? null : _t;
        match(_t, 100);
        _t = _t.getFirstChild();
        {
            SSQLExpression input = stream_expression(_t, app);
            _t = _retTree;
            AST tmp36_AST_in = (AST) _t;
            match(_t, 116);
            _t = _t.getNextSibling();
            tsField = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            AST tmp37_AST_in = (AST) _t;
            match(_t, 93);
            _t = _t.getNextSibling();
            SBExpr period = expr(_t, null);
            _t = _retTree;
            {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 135: {
                    AST tmp38_AST_in = (AST) _t;
                    match(_t, 135);
                    _t = _t.getNextSibling();
                    slack = expr(_t, null);
                    _t = _retTree;
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
            }
            if (0 == inputState.guessing) {
                ret = new SSQLHeartbeatExpression(app, input, tsField, period, slack);
                ret.setLocation(hb);
            }
        }
        _t = __t168;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    /**
     * Reads the body of a select whose source declared windows: an optional GROUP BY, a FOREACH
     * that is rejected, a target list, and optional WHERE and HAVING. The expression is built
     * right after GROUP BY, and target list, WHERE and HAVING are then set on it in that order.
     * HAVING binds in a separate context prepared by the expression.
     */
    public final SSQLSelectWithWindowExpr select_with_window(AST _t,
                                                                   SSQLApplication app,
                                                                   AST selectAST,
                                                                   SSQLWinSourceDecl sourceDecl
                                                                  ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLSelectWithWindowExpr ret;

        AST select_with_window_AST_in = _t == ASTNULL ? null : _t;
        AST bForeach = null;
        AST forVar = null;
        ret = null;
        SSQLStream stream = sourceDecl.stream;
        // The aggregate context starts with the source stream's fields; the new expression adds
        // its own entries through setupAggregateContext.
        AggregateContext ctxt = new AggregateContext(app.newExprContext());
        Window window = null;

        List groups = Collections.EMPTY_LIST;
        CExpr expr = null;
        TupleHandle having = new TupleHandle("SSQLHaving");
        ExprContext havingContext = app.newExprContext();
        CExpr havingExpr = null;
        CExpr tempExpr = null;

        if (0 == inputState.guessing) {
            ctxt.addFieldReferences(stream);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 98:
                {
                    groups=groupby_expr_list(_t,ctxt);
                    _t = _retTree;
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
        if (0 == inputState.guessing) {
            try {
                ret = new SSQLSelectWithWindowExpr(app, sourceDecl, stream, groups);
                ret.setLocationFrom(selectAST);
            } catch (SSQLException x) {
                ExprUtil.throwWithLocation(x, selectAST);
            }
            // setupAggregateContext runs before the target list is bound, so the targets see
            // whatever it adds.
            ret.setupAggregateContext(ctxt);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 95:
                {
                    AST tmp39_AST_in = (AST) _t;
                    match(_t, 95);
                    bForeach = tmp39_AST_in;
                    _t = _t.getFirstChild();
                    tempExpr = simple_expr(_t, ctxt, null);
                    _t = _retTree;
                    AST tmp40_AST_in = (AST) _t;
                    match(_t, 20);
                    _t = _t.getNextSibling();
                    forVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    // FOREACH is parsed but rejected outside guessing, with the foreach node as
                    // location.
                    if ((0 == inputState.guessing) && (bForeach != null)) {
                        throw new SSQLException(Msg.format("FOREACH only supported on non-windowed streams"), bForeach);
                    }
                    _t = tmp39_AST_in.getNextSibling();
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
        TargetList target = target_list(_t);
        _t = _retTree;
        if (0 == inputState.guessing) {
            ret.setTargetList(target, ctxt);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                case 99:
                {
                    break;
                }
                case 145: {
                    AST tmp41_AST_in = (AST) _t;
                    match(_t, 145);
                    _t = _t.getFirstChild();
                    expr = simple_expr(_t, ctxt, null);
                    // The walk resumes after the where node rather than at _retTree, skipping
                    // anything simple_expr left among its children.
                    _t = tmp41_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        ret.setWhere(expr);
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 99:
                {
                    AST tmp42_AST_in = (AST) _t;
                    match(_t, 99);
                    _t = _t.getFirstChild();
                    if (0 == inputState.guessing) {
                        // The having context is prepared by the expression before the HAVING
                        // expression is bound in it.
                        ret.setupHavingContext(havingContext);
                    }
                    havingExpr = simple_expr(_t, havingContext, null);
                    _t = tmp42_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        ret.setHaving(havingExpr);
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        _retTree = _t;
        return ret;
    }

    /**
     * Reads the body of a select with no windows: GROUP BY and HAVING are rejected, an optional
     * FOREACH adds a per-item variable, then come a target list and an optional WHERE. With
     * FOREACH the result is SSQLSelectForeach, otherwise SSQLSelectExpr. The location is the where
     * node when a WHERE was given and the select node otherwise.
     */
    public final SSQLAbstractSelect select_without_window(AST _t,
                                                              SSQLApplication app,
                                                              AST selectAST,
                                                              SSQLStream stream ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLAbstractSelect ret;

        AST select_without_window_AST_in = _t == ASTNULL ? null : _t;
        AST bGroup = null;
        AST bForeach = null;
        AST forVar = null;
        AST bWhere = null;
        AST bHaving = null;
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        ArrayList groups = null;
        CExpr group = null;
        CExpr expr = null;
        TupleHandle having = null;

        if (0 == inputState.guessing) {
            exprCtxt.addFieldReferences(stream);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 98:
                {
                    bGroup = _t;
                    groups = groupby_expr_list(_t,exprCtxt);
                    _t = _retTree;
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
        if ((0 == inputState.guessing) && (groups != null)) {
            throw new SSQLException(
                    Msg.format("GROUP BY only supported on windowed streams"),
                    bGroup);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 95:
                {
                    AST tmp44_AST_in = (AST) _t;
                    match(_t, 95);
                    bForeach = tmp44_AST_in;
                    _t = _t.getFirstChild();
                    group = simple_expr(_t, exprCtxt, null);
                    _t = _retTree;
                    AST tmp45_AST_in = (AST) _t;
                    match(_t, 20);
                    _t = _t.getNextSibling();
                    forVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    if (0 == inputState.guessing) {
                        // The loop variable is injected into exprCtxt before the WHERE is bound,
                        // so the WHERE, and anything later bound in exprCtxt, can refer to it by
                        // forVar's name.
                        IterateOpTypechecker.injectEachItemIntoExprContext("iterate", exprCtxt, group, group.toString(), forVar.getText());
                    }
                    _t = tmp44_AST_in.getNextSibling();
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
        TargetList target = target_list(_t);
        _t = _retTree;
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                case 99:
                {
                    break;
                }
                case 145: {
                    AST tmp46_AST_in = (AST) _t;
                    match(_t, 145);
                    bWhere = tmp46_AST_in;
                    _t = _t.getFirstChild();
                    expr = simple_expr(_t, exprCtxt, null);
                    _t = tmp46_AST_in.getNextSibling();
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 99:
                {
                    AST tmp47_AST_in = (AST) _t;
                    match(_t, 99);
                    bHaving = tmp47_AST_in;
                    if (0 == inputState.guessing) {
                        throw new SSQLException(Msg.format("HAVING only supported with aggregation"), bHaving);
                    }
                    _t = tmp47_AST_in.getNextSibling();
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        if (0 == inputState.guessing) {
            // expr is the WHERE expression, or null when none was given.
            if (bForeach != null) {
                ret = (SSQLAbstractSelect) (new SSQLSelectForeach(app, stream, exprCtxt, target, group, forVar.getText(), expr)).
                        setLocationFrom((expr == null) ? selectAST : bWhere);
            } else {
                ret = (SSQLAbstractSelect) (new SSQLSelectExpr(app, stream, exprCtxt, target, expr)).
                        setLocationFrom((expr == null) ? selectAST : bWhere);
            }
        }
        _retTree = _t;
        return ret;
    }



	/**
	 * Reads group (98) with one or more expressions bound in exprCtxt and returns them in source
	 * order.
	 */
	public final ArrayList  groupby_expr_list(AST _t,
		ExprContext exprCtxt
	) throws RecognitionException, SSQLException, TypecheckException {
		ArrayList groupby;
		
		AST groupby_expr_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		groupby = new ArrayList();
		CExpr groupExpr = null;
		
		
		AST __t867 = _t;
		AST tmp142_AST_in = (AST)_t;
		match(_t,98);
		_t = _t.getFirstChild();
		{
		int _cnt869=0;
		_loop869:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				groupExpr=simple_expr(_t,exprCtxt,(Location)null);
				_t = _retTree;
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
	 * Reads an optional alias identifier, then as (20) and a stream or subquery, passing on the
	 * alias text or null.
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
	 * Reads SOURCE (165) with an optional alias, as (20) and an item name, and returns an
	 * SSQLTable for a relation or an SSQLStreamRef for a stream. The item must exist and already
	 * have a schema. A table without alias is aliased by its own name, while a stream without
	 * alias gets null. Example: a table t with no alias gets alias "t".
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
				// Lookup is by name across all app items; a missing name becomes a
				// NoSuchComponentException wrapped at the name node.
				item = app.getItem(t1.getText());
				if (item == null)
					throw new SSQLException(new NoSuchComponentException(t1.getText()), t1);
			alias = as == null ? t1.getText() : as.getText() ;
			Location loc = LocUtil.fromAST(source);
				if (item instanceof Relation) {
					AppQueryTable table = ((Relation)item).getDelegateAppQueryTable();
					if (table.getSchema() == null)
						throw new SSQLException(Msg.format("Table {0} is used before the schema is defined", new Object[]{table.getName()}), t1);
					ret = new SSQLTable(table, alias, loc);
				} else if (item instanceof Stream) {
					Stream stream = (Stream)item;
					if (stream.getSchema() == null)
						throw new SSQLException(Msg.format("Stream {0} is used before the schema is defined", new Object[]{stream.getName()}), t1);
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
	 * Binds the target list in the aggregate context and checks its mix. Entries valid both as
	 * aggregate and as simple are accepted anywhere, and entries that are neither are rejected.
	 * With mustAgg (GROUP BY present) any remaining simple entry is rejected; without it, simple
	 * entries are rejected only when some entry aggregates. Example: targets count() and x without
	 * GROUP BY fail at x.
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
	 * Reads an order element: an identifier node with an optional nested identifier child and an
	 * optional asc (82) or desc (90). The field name joins both identifiers with a dot, and the
	 * default direction is ascending. Example: a with child b and desc gives "a.b" descending.
	 */
	public final OrderDefinition.OrderElement  order_by_element(AST _t,
		SSQLTable table, int operations
	) throws RecognitionException, SSQLException {
		OrderDefinition.OrderElement ret;
		
		AST order_by_element_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST t1 = null, t2 = null;
		
		ret = null;
		Direction direction = Direction.ASCENDING;
		
		
		AST __t809 = _t;
		t1 = _t==ASTNULL ? null :(AST)_t;
		match(_t,18);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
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
	 * Reads select (132) over a given input stream: a target list and an optional WHERE, both
	 * using the stream's fields. Returns an SSQLSelectConsumer located at the select node.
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
	 * Reads group (98) with one or more plain identifiers and returns their texts in order, with
	 * nothing bound.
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
	
	/**
	 * Looks up a lock set by its identifier node; an unknown name is reported at the node.
	 */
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
			
			ret = app.getLockset(name);
			if (ret == null)
				throw new SSQLException(Msg.format("Could not find LockSet {0}", new Object[]{name.getText()}), name);
			
		}
		_retTree = _t;
		return ret ;
	}
	
	/**
	 * Builds a pattern template tree recursively. as (20) stream alias and a bare identifier give
	 * stream templates, and (28) and or (27) combine two templates, not (44) wraps one, and token
	 * 52 makes a then-template of two. Each template is located at its node joined with the
	 * context's outer location, and failed stream lookups are reported there.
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
								// The stream is found through the template context, and the alias
								// is the name the pattern uses for it.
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
								// A bare identifier uses the stream name as its own alias.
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
	 * Reads entries while the next node starts an expression and returns them in order; an empty
	 * list is allowed.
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
	
	/**
	 * Reads one target expression and appends it; nothing is appended while guessing.
	 */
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
	 * Builds an expression and turns a bare star into a targeted star, while bound expressions
	 * pass through unchanged. An unbound star that carries a name of its own is rejected, because
	 * an alias for * must itself contain *. Example: * gives an UnboundAs with a StarTarget at the
	 * star's location.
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
	 * Reads one target-list entry and applies it to tl. An expression is included; declare (87)
	 * declares, except (94) removes a qualified name, replace (129) replaces and set (133) sets.
	 * Each expression form uses the expression's own target as the field name.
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



    /**
     * Reads a base name, or a QUALIFIER (13) node holding a name and the rest of the chain, giving
     * nested QualifiedAsTarget objects. Example: a qualifier holding a and the base name b gives a
     * qualified target a over b.
     */
    public final AsTarget  qualified_name(AST _t,
			         
			        Location outerLoc
			        ) throws RecognitionException, ExprException             {
		AsTarget ret = null;
		
		AST qualified_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST qname = null;
		LocUtil.fromAST(outerLoc, qualified_name_AST_in);
		AsTarget rest = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 8:
		case 11:
		case 18:
		{
			ret=base_name(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 13:
		{
			AST __t933 = _t;
			AST tmp23_AST_in = _t;
			match(_t,13);
			_t = _t.getFirstChild();
			qname = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			rest=qualified_name(_t,outerLoc);
			_t = _retTree;
			_t = __t933;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = new QualifiedAsTarget(LocUtil.wrap(outerLoc, qname), rest);
			}
			
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads an identifier and returns app.getValidatedStream for it.
	 */
	public final Stream stream(AST _t,
				       SSQLApplication app
				       ) throws RecognitionException, SSQLException      {
		Stream ret = null;
		
		AST stream_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		  ret = app.getValidatedStream(name);
		}
		
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a stream expression and wraps it as a subquery without alias.
	 */
	public final SSQLStream subquery(AST _t,
				    SSQLApplication app
				    ) throws RecognitionException, TypecheckException, SSQLException               {
		SSQLStream ret = null;
		
		AST subquery_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		SSQLExpression expr;
		
		expr=stream_expression(_t,app);
		_t = _retTree;
		
		if (0 == inputState.guessing) {
		  ret = new SSQLStreamSubQuery(expr, null);
		}
		
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a binary operator node with two operand children and builds an UnboundOp. Each
	 * operator gets a number as UnboundOp's last argument: or 30, and 40, general infix 45, NE 50,
	 * EQ and EQ3 55, comparisons 60, PLUS and MINUS 70, TIMES, DIV and MOD 80. Example: MINUS over
	 * a and b gives an UnboundOp of MINUS with the value 70.
	 */
	public final SBExpr  infix_operator_expr(AST _t,
				        Location outerLoc
				        ) throws RecognitionException, ExprException              {
		SBExpr ret = null;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ExprToken type = new ExprToken(infix_operator_expr_AST_in.getType()); double p = Double.MAX_VALUE; SBExpr l,r;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 14:
		{
			AST __t936 = _t;
			AST tmp24_AST_in = _t;
			match(_t,14);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t936;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  // The token for a general operator also carries the node's text.
			  type = new ExprToken(infix_operator_expr_AST_in.getType(), infix_operator_expr_AST_in.getText());
			  p = 45.0;
			}
			
			break;
		}
		case 17:
		{
			AST __t937 = _t;
			AST tmp25_AST_in = _t;
			match(_t,17);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t937;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 80.0;
			}
			
			break;
		}
		case 27:
		{
			AST __t938 = _t;
			AST tmp26_AST_in = _t;
			match(_t,27);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t938;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 30.0;
			}
			
			break;
		}
		case 28:
		{
			AST __t939 = _t;
			AST tmp27_AST_in = _t;
			match(_t,28);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t939;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 40.0;
			}
			
			break;
		}
		case 29:
		{
			AST __t940 = _t;
			AST tmp28_AST_in = _t;
			match(_t,29);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t940;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 50.0;
			}
			
			break;
		}
		case 30:
		{
			AST __t941 = _t;
			AST tmp29_AST_in = _t;
			match(_t,30);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t941;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 55.0;
			}
			
			break;
		}
		case 32:
		{
			AST __t942 = _t;
			AST tmp30_AST_in = _t;
			match(_t,32);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t942;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 55.0;
			}
			
			break;
		}
		case 33:
		{
			AST __t943 = _t;
			AST tmp31_AST_in = _t;
			match(_t,33);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t943;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 60.0;
			}
			
			break;
		}
		case 34:
		{
			AST __t944 = _t;
			AST tmp32_AST_in = _t;
			match(_t,34);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t944;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 60.0;
			}
			
			break;
		}
		case 35:
		{
			AST __t945 = _t;
			AST tmp33_AST_in = _t;
			match(_t,35);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t945;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 60.0;
			}
			
			break;
		}
		case 36:
		{
			AST __t946 = _t;
			AST tmp34_AST_in = _t;
			match(_t,36);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t946;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 60.0;
			}
			
			break;
		}
		case 38:
		{
			AST __t947 = _t;
			AST tmp35_AST_in = _t;
			match(_t,38);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t947;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 70.0;
			}
			
			break;
		}
		case 39:
		{
			AST __t948 = _t;
			AST tmp36_AST_in = _t;
			match(_t,39);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t948;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 70.0;
			}
			
			break;
		}
		case 40:
		{
			AST __t949 = _t;
			AST tmp37_AST_in = _t;
			match(_t,40);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t949;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 80.0;
			}
			
			break;
		}
		case 41:
		{
			AST __t950 = _t;
			AST tmp38_AST_in = _t;
			match(_t,41);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t950;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  p = 80.0;
			}
			
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( 0==inputState.guessing ) {
			ret = new UnboundOp(type, Arrays.asList(l, r), LocUtil.fromAST(outerLoc, infix_operator_expr_AST_in),null,p);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr  capturenull_expr(AST _t,
				     Location outerLoc
				     ) throws RecognitionException, ExprException             {
		SBExpr ret = null;
		
		AST capturenull_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST idx = null;
		LocUtil.fromAST(outerLoc, capturenull_expr_AST_in);
		
		AST __t960 = _t;
		AST tmp168_AST_in = _t;
		match(_t,7);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t960;
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		  // Reads CAPTURENULL (7) with an identifier child and builds an UnboundCaptureNull on
		  // that name.
		  ret = new UnboundCaptureNull(LocUtil.wrap(outerLoc, idx));
		}
		
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads if (51) with a condition and two branches and builds a three-operand UnboundOp with
	 * the value 20.
	 */
	public final SBExpr  if_expr(AST _t,
			       Location outerLoc
			       ) throws RecognitionException, ExprException             {
		SBExpr expr = null;
		
		AST if_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ifAST = null;
		Location loc = LocUtil.fromAST(outerLoc, if_expr_AST_in);
		SBExpr one, two, three;
		
		AST __t930 = _t;
		ifAST = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,51);
		_t = _t.getFirstChild();
		one=expr(_t,outerLoc);
		_t = _retTree;
		two=expr(_t,outerLoc);
		_t = _retTree;
		three=expr(_t,outerLoc);
		_t = _retTree;
		_t = __t930;
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		    expr = new UnboundOp(new ExprToken(51),
		                         Arrays.asList(one, two, three), 
		                         loc,
		                         null,
		                         20.0);
		}
		
		_retTree = _t;
		return expr;
	}
	
	/**
	 * Reads UNARY (5): the operator is plus, minus or not, followed by its operand. A minus
	 * directly followed by an integer literal is folded into one negative literal through
	 * ExprUtil.makeIntOrLong instead of an operator; the others build an UnboundOp with the value
	 * 100.
	 */
	public final SBExpr  unary_expr(AST _t,
			           Location outerLoc
			           ) throws RecognitionException, ExprException             {
		SBExpr ret = null;
		
		AST unary_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST uplus = null;
		AST uminus = null;
		AST iival = null;
		AST unot = null;
		SBExpr r = null; ExprToken type=null;
		Location loc = LocUtil.fromAST(outerLoc, unary_expr_AST_in);
		
		
		AST __t932 = _t;
		AST tmp169_AST_in = _t;
		match(_t,5);
		// the operator is the first child, its operand the following sibling
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 38:
		{
			uplus = _t;
			match(_t,38);
			_t = _t.getNextSibling();
			r=expr(_t,outerLoc);
			_t = _retTree;
			
			if (0 == inputState.guessing) {
			  type = new ExprToken(38);
			}
			
			break;
		}
		case 39:
		{
			uminus = _t;
			match(_t,39);
			_t = _t.getNextSibling();
			{
			// The trial match checks that an INTEGER follows, then restores _t so the literal is
			// read again below.
			boolean synPredMatched936 = false;
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==45))) {
				AST __t936 = _t;
				synPredMatched936 = true;
				inputState.guessing++;
				try {
					{
					AST tmp170_AST_in = _t;
					match(_t,45);
					_t = _t.getNextSibling();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched936 = false;
				}
				_t = __t936;
				inputState.guessing--;
			}
			if ( synPredMatched936 ) {
				iival = _t;
				match(_t,45);
				_t = _t.getNextSibling();
				
				if (0 == inputState.guessing) {
				  // Example: minus followed by 5 gives a literal built from the text "-5".
				  ret = ExprUtil.makeIntOrLong(LocUtil.wrap("-"+iival.getText(), 
				                                              LocUtil.fromAST(outerLoc, iival)));
				}
				
			}
			else if ((_tokenSet_3.member(_t.getType()))) {
				r=expr(_t,outerLoc);
				_t = _retTree;
				
				if (0 == inputState.guessing) {
				  type = new ExprToken(39);
				}
				
			}
			else {
				throw new NoViableAltException(_t);
			}
			
			}
			break;
		}
		case 44:
		{
			unot = _t;
			match(_t,44);
			_t = _t.getNextSibling();
			r=expr(_t,outerLoc);
			_t = _retTree;
			
			if (0 == inputState.guessing) {
			  type = new ExprToken(44);
			}
			
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( 0 ==inputState.guessing ) {
			// ret is already set in the folded-literal case, so only the operator cases build
			// here.
			if (ret == null) {
			   ret = new UnboundOp(type, Arrays.asList(r), loc, null, 100.0);
			}
		}
		_t = __t932;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a variable-like node: STAR gives a star with no base, IDENTIFIER a field reference,
	 * and DOLLARCURLY with a name always raises an undefined-parameter error outside guessing.
	 */
	public final SBExpr  variable_expr(AST _t,
				      Location outerLoc
				      ) throws RecognitionException, ExprException             {
		SBExpr ret = null;
		
		AST variable_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST v = null;
		AST p = null;
		Location loc = LocUtil.fromAST(outerLoc, variable_expr_AST_in);
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 8:
		{
			AST tmp172_AST_in = _t;
			match(_t,8);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = new UnboundStar(null, loc);
			}
			
			break;
		}
		case 18:
		{
			v = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = new UnboundFieldReference(LocUtil.wrap(outerLoc, v));
			}
			
			break;
		}
		case 58:
		{
			AST tmp173_AST_in = _t;
			match(_t,58);
			_t = _t.getNextSibling();
			p = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  throw new ExprException(Msg.format("Reference to undefined parameter: \"{0}\"", 
			                                     new Object[]{p.getText()}), 
			                          LocUtil.fromAST(outerLoc, p));
			}
			
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads one literal node and builds the constant through ExprUtil: INTEGER, LONG, DOUBLE,
	 * string, true, false or null, each located with outerLoc.
	 */
	public final CValue  constant(AST _t,
			       Location outerLoc
			       ) throws RecognitionException, ExprException             {
		CValue ret = null;
		
		AST constant_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ival = null;
		AST lval = null;
		AST fval = null;
		AST sval = null;
		AST tt = null;
		AST tf = null;
		AST tn = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 45:
		{
			ival = _t;
			match(_t,45);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseInt(outerLoc, ival);
			}
			
			break;
		}
		case 46:
		{
			lval = _t;
			match(_t,46);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseLong(outerLoc, lval);
			}
			
			break;
		}
		case 4:
		{
			fval = _t;
			match(_t,4);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseDouble(outerLoc, fval);
			}
			
			break;
		}
		case 47:
		{
			sval = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseString(outerLoc, sval);
			}
			
			break;
		}
		case 48:
		{
			tt = _t;
			match(_t,48);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseTrue(outerLoc, tt);
			}
			
			break;
		}
		case 49:
		{
			tf = _t;
			match(_t,49);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseFalse(outerLoc, tf);
			}
			
			break;
		}
		case 50:
		{
			tn = _t;
			match(_t,50);
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  ret = ExprUtil.parseNull(outerLoc, tn);
			}
			
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads between (37) with three operands, e, low and high, and rewrites them as two LE (34)
	 * comparisons joined by and (28), all sharing one Sugar record of the source form.
	 */
	public final SBExpr  between_expr(AST _t,
			         Location outerLoc
			         ) throws RecognitionException, ExprException             {
		SBExpr expr = null;
		
		AST between_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST betweenAST = null;
		Location loc = LocUtil.fromAST(outerLoc, between_expr_AST_in);
		SBExpr expr0, expr1, expr2;
		
		AST __t928 = _t;
		betweenAST = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,37);
		_t = _t.getFirstChild();
		expr0=expr(_t,outerLoc);
		_t = _retTree;
		expr1=expr(_t,outerLoc);
		_t = _retTree;
		expr2=expr(_t,outerLoc);
		_t = _retTree;
		_t = __t928;
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		    // e BETWEEN e1 AND e2 is rewritten as two comparisons,
		    // (e1 against e) and (e against e2), joined by AND
		    Sugar sugar = 
		        new Sugar(betweenAST.getText(), 
		                  expr0, 
		                  expr1,
		                  expr2);
		    
		    // The operands are low, then e, so this comparison is low LE e.
		    SBExpr expr0lt1 =
		        new UnboundOp(new ExprToken(34), 
		                      Arrays.asList(expr1, expr0),
		                      loc,
		                      sugar, 
		                      60.0);
		    
		    SBExpr expr1lt2 =
		        new UnboundOp(new ExprToken(34), 
		                      Arrays.asList(expr0, expr2), 
		                      loc,
		                      sugar, 
		                      60.0);
		    
		    // Example: x BETWEEN 1 AND 5 becomes (1 LE x) and (x LE 5), and its string form is
		    // built as "(" + x + " " + node + " " + 1 + " AND " + 5 + ")".
		    expr = new UnboundOp(new ExprToken(28),
		                      Arrays.asList(expr0lt1, expr1lt2), 
		                      loc,
		                      sugar, 
		                      60.0);
		    
		    expr.setStringRep("(" + expr0 + " " + betweenAST + " " + expr1 + " AND " + expr2 + ")");
		}
		
		_retTree = _t;
		return expr;
	}
	



    // 'as' expression
	public final SBExpr  as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		// Reads as (20) with an expression and a qualified name, and targets the expression at
		// that name through unconditionallyCreateTargetedExpr.
		SBExpr ret;
		
		AST as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
        LocUtil.fromAST(outerLoc, as_expr_AST_in);
    
        SBExpr e = null;
        AsTarget target = null;
        ret = null;
        
		AST __t2 = _t;
		AST tmp1_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// token 20 is the "as" keyword
		match(_t,20);
		_t = _t.getFirstChild();
		e=expr(_t,outerLoc);
		_t = _retTree;
		target = qualified_name(_t, outerLoc);
		_t = _retTree;
		_t = __t2;
		_t = _t.getNextSibling();
        if (inputState.guessing==0) {
            ret = e.unconditionallyCreateTargetedExpr(target);
        }
		_retTree = _t;
		return ret;
	}
	
	
	/**
	 * Reads LITERAL_LIST (15) children while they start expressions and builds an
	 * UnboundListLiteral of them in order; an empty list is allowed.
	 */
	public final SBExpr  literal_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST literal_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
List<SBExpr> exprs = new ArrayList<SBExpr>();
        SBExpr e = null;
        ret = null;
			
		
		AST __t12 = _t;
		AST tmp2_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LITERAL_LIST);
		_t = _t.getFirstChild();
		{
		_loop14:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_tokenSet_3.member(_t.getType()))) {
				e=expr(_t,outerLoc);
				_t = _retTree;
				if (inputState.guessing==0) {
					exprs.add(e);
				}
			}
			else {
				break _loop14;
			}
			
		} while (true);
		}
		_t = __t12;
		_t = _t.getNextSibling();
		if (inputState.guessing==0) {
			ret = new UnboundListLiteral(LocUtil.fromAST(outerLoc, literal_list_AST_in), exprs);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Applies one selector to base. FUNCTIONCALL with argument expressions up to RPAREN gives a
	 * call, DOT with STAR or an identifier gives a star or member reference, and LBRACKET expr
	 * RBRACKET gives an element reference. expr calls it repeatedly for chained selectors.
	 */
	public final SBExpr  selector_expr(AST _t,
		SBExpr base, Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST selector_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;

        ret = null;
        
        SBExpr elementExpr, e = null;
        ArrayList<SBExpr> arguments = new ArrayList<SBExpr>();
        AST id = null;
        
		
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case FUNCTIONCALL:
			{
				AST tmp57_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,FUNCTIONCALL);
				_t = _t.getNextSibling();
				{
				_loop137:
				do {
					if (_t==null) {
						_t=ASTNULL;
					}
					if ((_tokenSet_3.member(_t.getType()))) {
						e=expr(_t,outerLoc);
						_t = _retTree;
						if (inputState.guessing==0) {
							arguments.add(e);
						}
					}
					else {
						break _loop137;
					}
					
				} while (true);
				}
				AST tmp58_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,RPAREN);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
								// The call's location is the union of the arguments, the base and
								// the closing parenthesis.
								List<LocatedItem> locs = new ArrayList<LocatedItem>(arguments);
								locs.add(base);
								locs.add(LocUtil.fromAST(outerLoc, tmp58_AST_in));
								ret = new UnboundFunctionCall(arguments, base, Location.superSet(locs));
				}
				break;
			}
			case DOT:
			{
				AST tmp59_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,DOT);
				_t = _t.getNextSibling();
				
						if (_t == null) _t = ASTNULL;
						switch ( _t.getType()) {
						case STAR:
						{
							AST tmp60_AST_in = (_t == ASTNULL) ? null : (AST)_t;
							match(_t,STAR);
							_t = _t.getNextSibling();
							if (inputState.guessing==0) {
										ret = new UnboundStar(base, LocUtil.fromAST(outerLoc, tmp60_AST_in));
							}
							break;
						}
						case IDENTIFIER:
						{
							AST tmp61_AST_in = (_t == ASTNULL) ? null : (AST)_t;
							match(_t,IDENTIFIER);
							_t = _t.getNextSibling();
							if (inputState.guessing==0) {
								ret = new UnboundMemberReference(base, LocUtil.wrap(tmp61_AST_in.getText(), LocUtil.fromAST(outerLoc, tmp61_AST_in)));
							}
							break;
						}
						default:
						{
							throw new NoViableAltException(_t);
						}
						}
				break;
			}
			case LBRACKET:
			{
				AST tmp62_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,LBRACKET);
				_t = _t.getNextSibling();
				elementExpr=expr(_t,outerLoc);
				_t = _retTree;
				AST tmp63_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,RBRACKET);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					ret = new UnboundElementReference(base, elementExpr);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads an expression followed by any number of AS names, of which only the last read is used.
	 * Example: e AS a AS b targets e at b.
	 */
	public final SBExpr  optional_as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr e ;
		
		AST optional_as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		LocUtil.fromAST(outerLoc, optional_as_expr_AST_in);
		SBExpr ret = null;
		SBExpr e1 = null;
		AsTarget target = null;
			
		
			e1=expr(_t,outerLoc);
			_t = _retTree;
			{
			_loop20:
			do {
				if (_t==null) _t=ASTNULL;
				// token 20 is the "as" keyword
				if ((_t.getType()==20)) {
					AST tmp118_AST_in = (_t == ASTNULL) ? null : (AST)_t;
					match(_t,20);
					_t = _t.getNextSibling();
					target = qualified_name(_t, outerLoc);
					_t = _retTree;
				}
				else {
					break _loop20;
				}
				
			} while (true);
			}
			if (inputState.guessing==0) {
				
						if (target == null) {
							ret = e1;
						} else {
							ret = e1.unconditionallyCreateTargetedExpr(target);
						}
					
			}
			e = ret;
			_retTree = _t;
			return e ;
		}
	
	/**
	 * Reads one or more body entries, each an expression or an AT define block followed by any
	 * number of semicolons, and builds an UnboundFunctionBody of the entries in order.
	 */
	public final SBExpr  body_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr e ;
		
		AST body_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		Location loc = LocUtil.fromAST(outerLoc, body_expr_AST_in);
		SBExpr child = null;
		List<SBExpr> exprList = new LinkedList<SBExpr>();
		SBExpr ret =  null;
		
		
		{
		int _cnt24=0;
		_loop24:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_tokenSet_5.member(_t.getType()))) {
				{
				if (_t == null) _t = ASTNULL;
				switch ( _t.getType()) {
				case DOUBLE:
				case UNARY:
				case CAPTURENULL:
				case STAR:
				case GENERAL_INFIX:
				case LITERAL_LIST:
				case TIMES:
				case IDENTIFIER:
				case 20:
				case 27:
				case 28:
				case NE:
				case EQ:
				case EQ3:
				case LANGLE:
				case LE:
				case RANGLE:
				case GE:
				case 37:
				case PLUS:
				case MINUS:
				case DIV:
				case MOD:
				case INTEGER:
				case LONG:
				case STRING_LITERAL:
				case 48:
				case 49:
				case 50:
				case 51:
				case 54:
				case DOLLARCURLY:
				{
					child=expr(_t,outerLoc);
					_t = _retTree;
					break;
				}
				case AT:
				{
					child=def_expr(_t,outerLoc);
					_t = _retTree;
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				if (inputState.guessing==0) {
					exprList.add(child);
				}
				{
				_loop23:
				do {
					if (_t==null) _t=ASTNULL;
					if ((_t.getType()==SEMICOLON)) {
						AST tmp121_AST_in = (_t == ASTNULL) ? null : (AST)_t;
						match(_t,SEMICOLON);
						_t = _t.getNextSibling();
					}
					else {
						break _loop23;
					}
					
				} while (true);
				}
			}
			else {
				// The body needs at least one entry; a node outside _tokenSet_5 ends it.
				if ( _cnt24>=1 ) { break _loop24; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt24++;
		} while (true);
		}
		if (inputState.guessing==0) {
			ret = new UnboundFunctionBody(loc, exprList);
		}
		e = ret;
		_retTree = _t;
		return e ;
	}
	
	/**
	 * Reads AT, define (23), LPAREN, one or more comma-separated AS expressions and RPAREN, and
	 * builds an UnboundDefExpr of them.
	 */
	public final SBExpr  def_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST def_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		Location loc = LocUtil.fromAST(outerLoc, def_expr_AST_in);
		SBExpr child = null;
		List<SBExpr> exprList = new LinkedList<SBExpr>();
		ret =  null;
		
		
		AST tmp122_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,AT);
		_t = _t.getNextSibling();
		AST tmp123_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// token 23 is the "define" keyword
		match(_t,23);
		_t = _t.getNextSibling();
		AST tmp124_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LPAREN);
		_t = _t.getNextSibling();
		child=as_expr(_t,outerLoc);
		_t = _retTree;
		if (inputState.guessing==0) {
			exprList.add(child);
		}
		{
		_loop27:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==COMMA)) {
				AST tmp125_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,COMMA);
				_t = _t.getNextSibling();
				child=as_expr(_t,outerLoc);
				_t = _retTree;
				if (inputState.guessing==0) {
					exprList.add(child);
				}
			}
			else {
				break _loop27;
			}
			
		} while (true);
		}
		AST tmp126_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,RPAREN);
		_t = _t.getNextSibling();
		if (inputState.guessing==0) {
			ret = new UnboundDefExpr(loc, exprList);
		}
		_retTree = _t;
		return ret;
	}
	
	
	/**
	 * Reads a base name. An identifier gives a NamedAsTarget checked by wrapValidIdentifier;
	 * otherwise an optional PREFIX, a STAR and an optional SUFFIX give a StarTarget, with the
	 * prefix passed as the stream name and the suffix as the db name.
	 */
	public final AsTarget  base_name(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		AsTarget ret;
		
		AST base_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
AST id_ast;
        LocatedString db_name = null, stream_name = null;
        Location loc = LocUtil.fromAST(outerLoc, base_name_AST_in);
        ret = null;
		
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType()) {
		case IDENTIFIER:
		{
			AST tmp70_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,IDENTIFIER);
			_t = _t.getNextSibling();
			if (inputState.guessing==0) {
				ret = new NamedAsTarget(LocUtil.wrapValidIdentifier(outerLoc, tmp70_AST_in));
			}
			break;
		}
		case PREFIX:
		case STAR:
		{
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case PREFIX:
			{
				AST tmp71_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,PREFIX);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					stream_name = LocUtil.wrap(outerLoc, tmp71_AST_in);
				}
				break;
			}
			case STAR:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			AST tmp72_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,STAR);
			_t = _t.getNextSibling();
			{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case SUFFIX:
			{
				AST tmp73_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,SUFFIX);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					db_name = LocUtil.wrap(outerLoc, tmp73_AST_in);
				}
				break;
			}
			case NULL_TREE_LOOKAHEAD:
			case DOUBLE:
			case UNARY:
			case CAPTURENULL:
			case STAR:
			case GENERAL_INFIX:
			case LITERAL_LIST:
			case TIMES:
			case IDENTIFIER:
			case 20:
			case 27:
			case 28:
			case NE:
			case EQ:
			case EQ3:
			case LANGLE:
			case LE:
			case RANGLE:
			case GE:
			case 37:
			case PLUS:
			case MINUS:
			case DIV:
			case MOD:
			case INTEGER:
			case LONG:
			case STRING_LITERAL:
			case 48:
			case 49:
			case 50:
			case 51:
			case 54:
			case DOLLARCURLY:
			case 87:
			case 94:
			case 129:
			case 133:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			if (inputState.guessing==0) {
				ret = new StarTarget(loc, stream_name, db_name);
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
	 * Reads extends (59) and one or more parents, each an inline schema or an identifier, and
	 * builds a ParentSchemasIr with one ParentSchemaIr per parent in order.
	 */
	public final ParentSchemasIr  parent_schemas_list(AST _t,
		Location outerLoc
	) throws RecognitionException , ExprException {
		ParentSchemasIr ret;
		
		AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
AST id = null;
ret = new ParentSchemasIr(LocUtil.wrap(parent_schemas_list_AST_in));
        SchemaIr scm = null;
        ParentSchemaIr par = null;
		
		
		inheritance(_t);
		_t = _retTree;
		{
		int _cnt226=0;
		_loop226:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if (((_t.getType() == SCHEMA_DEFINITION))&&(true)) {
				AST __t220 = _t;
				scm = schema_def(_t,outerLoc, null);
				_t = _retTree;
				if (inputState.guessing==0) {
					par = new ParentSchemaIr (
							LocUtil.wrap(__t220), LocUtil.wrap(scm.getName(), scm.getLocation()));
				} // guessing
			}
			else if ((_t.getType()==IDENTIFIER)) {
				id = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				if (inputState.guessing==0) {
					par = new ParentSchemaIr (LocUtil.wrap(id), LocUtil.wrap(id));
				}//guessing
			}
			else {
				if ( _cnt226>=1 ) { break _loop226; } else {throw new NoViableAltException(_t);}
			}
			if (inputState.guessing==0) {
				ret.add(par);
			}//guessing
			_cnt226++;
		} while (true);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Consumes the extends (59) keyword and builds nothing.
	 */
	public final void inheritance(AST _t) throws RecognitionException {
		
		AST inheritance_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		AST tmp174_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// token 59 is the "extends" keyword
		match(_t,59);
		_t = _t.getNextSibling();

		_retTree = _t;
	}
	

	/**
	 * Indexed by node type: for example entry 18 is IDENTIFIER and entry 26 is SEMICOLON, and
	 * quoted entries are keywords.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"DOUBLE",
		"UNARY",
		"FUNCTIONCALL",
		"CAPTURENULL",
		"STAR",
		"AS_STAR",
		"NO_FIX",
		"PREFIX",
		"SUFFIX",
		"QUALIFIER",
		"GENERAL_INFIX",
		"LITERAL_LIST",
		"SCHEMA_DEFINITION",
		"TIMES",
		"IDENTIFIER",
		"DOT",
		"\"as\"",
		"COMMA",
		"AT",
		"\"define\"",
		"LPAREN",
		"RPAREN",
		"SEMICOLON",
		"\"or\"",
		"\"and\"",
		"NE",
		"EQ",
		"EQ1",
		"EQ3",
		"LANGLE",
		"LE",
		"RANGLE",
		"GE",
		"\"between\"",
		"PLUS",
		"MINUS",
		"DIV",
		"MOD",
		"LBRACKET",
		"RBRACKET",
		"\"not\"",
		"INTEGER",
		"LONG",
		"STRING_LITERAL",
		"\"true\"",
		"\"false\"",
		"\"null\"",
		"\"if\"",
		"\"then\"",
		"\"else\"",
		"\"function\"",
		"\"cacheable\"",
		"LCURLY",
		"RCURLY",
		"DOLLARCURLY",
		"\"extends\"",
		"SL_COMMENT",
		"ML_COMMENT",
		"WS",
		"THEN_ARROW",
		"CLIKE_AND",
		"CLIKE_OR",
		"CLIKE_NOT",
		"DIGIT",
		"HEX_DIGIT",
		"HEX_INTEGER_LITERAL",
		"BIN_INTEGER_LITERAL",
		"OCT_INTEGER_LITERAL",
		"DEC_INTEGER_LITERAL",
		"LITERAL_SUFFIX",
		"LITERAL_CONTENTS",
		"NEWLINE_IN_STRING",
		"ESCAPED_CHAR",
		"ALPHA",
		"EXPONENT",
		"\"advance\"",
		"\"always\"",
		"\"apply\"",
		"\"asc\"",
		"\"bsort\"",
		"\"by\"",
		"\"create\"",
		"\"constant\"",
		"\"declare\"",
		"\"default\"",
		"\"delete\"",
		"\"desc\"",
		"\"duplicate\"",
		"\"error\"",
		"\"every\"",
		"\"except\"",
		"\"foreach\"",
		"\"from\"",
		"\"gather\"",
		"\"group\"",
		"\"having\"",
		"\"heartbeat\"",
		"\"implements\"",
		"\"import\"",
		"\"index\"",
		"\"input\"",
		"\"insert\"",
		"\"into\"",
		"\"join\"",
		"\"limit\"",
		"\"lock\"",
		"\"lockset\"",
		"\"key\"",
		"\"materialized\"",
		"\"merge\"",
		"\"metronome\"",
		"\"offset\"",
		"\"on\"",
		"\"order\"",
		"\"outer\"",
		"\"output\"",
		"\"parallel\"",
		"\"parameters\"",
		"\"partition\"",
		"\"pattern\"",
		"\"primary\"",
		"\"secondary\"",
		"\"predicate\"",
		"\"private\"",
		"\"public\"",
		"\"replace\"",
		"\"returning\"",
		"\"schema\"",
		"\"select\"",
		"\"set\"",
		"\"size\"",
		"\"slack\"",
		"\"stream\"",
		"\"table\"",
		"\"timeout\"",
		"\"truncate\"",
		"\"tuples\"",
		"\"union\"",
		"\"unlock\"",
		"\"update\"",
		"\"using\"",
		"\"where\"",
		"\"window\"",
		"\"with\"",
		"\"within\"",
		"\"valid\"",
		"\"vjoin\"",
		"ARROW",
		"APPLY_JDBC",
		"TABLE_DEFINITION",
		"COLUMN",
		"COLUMN_LIST",
		"DOTSTAR",
		"INSTANCES",
		"ID",
		"TARGET_LIST",
		"PARAM_DEF",
		"PARTIAL",
		"SELECT_WITH_PATTERN",
		"SELECT_WITH_TABLE",
		"SELECT_WITH_TUPLE_JOIN",
		"SOURCE",
		"SOURCE_WITH_WINDOW_DECL",
		"FUNCTIONCALL_STAR",
		"TIME",
		"OPEN",
		"CLOSE",
		"EMIT",
		"TABLE_SCHEMA"
	};
	
	/**
	 * Each long holds 64 membership bits, and bit n of word n/64 marks node type n as a member.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 0L, 7009430798336L, 25266178L, 0L, 0L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_1() {
		long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_2() {
		long[] data = { 310717585682776496L, 1082130432L, 34L, 0L, 0L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_3() {
		long[] data = { 310717585682776496L, 0L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_4() {
		long[] data = { 262144L, 598211637542912L, 120271691796L, 0L, 0L, 0L};
		return data;
	}
	private static final long[] mk_tokenSet_5() {
		long[] data = { 310717585686970800L, 0L, 0L};
		return data;
	}
	/**
	 * Node types that can start a function-body entry, tested by body_expr.
	 */
	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
}
