package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.util.List;

/**
 * Each rule method reads the tree from node _t and leaves the next unread node in _retTree, which
 * the caller must copy back into _t. Results are built only when inputState.guessing is 0, so
 * speculative matching consumes nodes but constructs nothing.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes
 {

	public final SSQLExpression stream_expression(AST _t, SSQLApplication app) throws RecognitionException, SSQLException, TypecheckException {
		AST stream_expression_AST_in = (_t == ASTNULL) ? null : _t;
		SSQLExpression ret = null;
		
		// A null node is swapped for ASTNULL so getType() works at the end of a sibling list; an
		// unmatched type reaches the default branch and raises NoViableAltException.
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

	public final SSQLCreateTable  create_table_statement(AST _t,
		SSQLApplication app,AST tableType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateTable  ret = null;
		
		AST create_table_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		TableSchema  tableScm = null;
		SSQLParameterList paramList=null;
		
		// The name is held in a one-element array so table_definition can read and replace it;
		// slot 0 is read only after that call.
		LocatedString[] tableSchemaName = new LocatedString[1]; 
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			tableSchemaName[0] = LocUtil.wrap(name);
		}
		{
		// The table definition is optional; when it is absent, tableScm stays null and is passed
		// to SSQLTableDefinition as null.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 16:
		case 18:
		case 153:
		{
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
		// The parameter list is also optional; paramList stays null when the node has type 3.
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
			// With no tableType, no storage method is set on the definition.
			if (tableType!=null) {
			def.setStorageMethod(LocUtil.wrap(tableType));
			}
			ret=new SSQLCreateTable( LocUtil.wrap(name), def);
		}
		_retTree = _t;
		return ret;
	}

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
		// This node only has to be present; its value is not used.
		match(_t,20);
		_t = _t.getNextSibling();
		sourceDecl=win_source_decl(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// Only the name's text is passed here, so its location is not kept in the definition.
			SSQLMaterializedWindowDefinition def = new SSQLMaterializedWindowDefinition(name.getText(), sourceDecl);
			if (storageType != null) {
			def.setStorageType(storageType);
			}
			ret=new SSQLCreateMaterializedWindow( app, def);
		}
		_retTree = _t;
		return ret;
	}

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
			// The field's location covers both the outer location of this node and the type's
			// location.
			ret = new SchemaFieldIr(Location.superSet(LocUtil.fromAST(outerLoc, schema_field_AST_in), ftype));
			ret.name().set(fname);
			ret.name().setLocation(LocUtil.fromAST(fname));
			ret.fieldType().set(ftype);
			ret.fieldType().setLocation(ftype);
		}
		_retTree = _t;
		return ret;
	}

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
			// Star and list forms are rejected before binding, because bindSingle produces a
			// single expression.
			if (unbound.isStarExpr()) {
			throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.", unbound.getLocation());
			}
			if (unbound.isList()) {
			throw new ExprException("Wildcard rules are only appropriate in contexts that expect lists of expressions.", unbound.getLocation());
			}
			agg = unbound.bindSingle(ctxt);
			if (!agg.isSimpleExpr()) {
			throw new ExprException("Not a valid simple expression", agg.getLocation());
			}
			// This cast relies on the isSimpleExpr check above having passed.
			ret = (CExpr) agg;
		}
		_retTree = _t;
		return ret;
	}

	public final SSQLAbstractSelect  stream_select_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret = null;
		
		AST stream_select_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST select = null;
		SSQLWinSourceDecl sourceDecl = null;
		
		// The subtree root is saved here and restored after its children are read, so the caller
		// resumes at the root's next sibling however far the children went.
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
				// Identifier forms are used as written.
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
				// The string form is unquoted before use.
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
				// A schema value is stored as its serialized XML text and keeps the location of
				// the parameter name.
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
			// The pair is added only after its value has been read, so a failure leaves no
			// half-built pair in paramList.
			paramList.add(pair);
		}
		_t = __t126;
		_t = _t.getNextSibling();
		_retTree = _t;
	}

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
			// An undefined table raises SSQLException at the name's location. The result always
			// carries AppQueryTable.NO_ALIAS.
			AppQueryTable tab = app.getTable(tableName);
			if (tab == null) {
			throw new SSQLException(Msg.format("Table {0} is not defined.", new Object[]{tableName.getText()}), tableName);
			}
			ret = new SSQLTable(tab, AppQueryTable.NO_ALIAS, LocUtil.fromAST(tableName));
		}
		_retTree = _t;
		return ret;
	}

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
					// The ON expression is parsed without an outer location and passed on unbound;
					// it stays null when that clause is absent.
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
			  // With one name N, two becomes N and one becomes null. With names A then B, one is A
			  // and two is B, so two is always the outer name.
			  if(Util.isEmpty(two)) {
			  	two = one; one = null;
			  }
			  //*** Record the OUTER name of this mapping.
			  outers.add( two );
			
			  // id3 is null when there is no dispatch clause, and it is wrapped unchanged.
			  dispatchFunc = LocUtil.wrap(id3);
			  
			  SSQLUtil.applyFromPairHelper(app, mdd, dispatchFunc, two, one, onExpr, allowTables);
		}
		_retTree = _t;
	}

	public final void apply_from_list(AST _t,
		SSQLApplication app, ModuleDispatchDescriptor mdd, List<LocatedString> outers, boolean allowTables
	) throws RecognitionException, SSQLException, TypecheckException {
		
		AST apply_from_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		
		apply_from_pair(_t,app,mdd,outers,allowTables);
		_t = _retTree;
		{
		// The first pair is required. Each following node of type 21 must be followed by another
		// pair, and outers collects the outer names in order. Duplicates are not checked here.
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
			  // The outer name is recorded before the lookup, so outers already holds it when the
			  // lookup fails.
			  outers.add( two );
			 
			  
			  Item oi = app.getItem(two);
			  // The target must resolve to a Stream, or to a Relation when allowTables is set. A
			  // TypecheckException from addPort is rethrown as SSQLException, because this method
			  // does not declare the former.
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
			  	// With allowTables set and an outer name of out1, the message reads: Unknown
			  	// stream or table "out1".
			  	throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", (allowTables ? "or table " : ""), two),two);
			  }
		}
		_retTree = _t;
	}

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

}
