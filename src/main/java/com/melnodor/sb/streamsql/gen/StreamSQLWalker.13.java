package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Walks an already-built StreamSQL tree and turns its nodes into unbound expressions and schema
 * IR. Each rule takes the node to start at and leaves the next unread node in _retTree, which the
 * caller must read back into _t after every call.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

    // 'as' expression
	public final SBExpr  as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		// ASTNULL marks an exhausted sibling list; the incoming node is kept as null in that case,
		// so locations derived from it handle a missing node.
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
		// Going back to the "as" node and stepping to its next sibling ends the walk of this
		// subtree. Any child after the qualified name is skipped rather than rejected.
		_t = __t2;
		_t = _t.getNextSibling();
        // Tree-building actions run only when not guessing. During a syntactic-predicate guess the
        // tree is matched but ret stays null.
        if (inputState.guessing==0) {
            ret = e.unconditionallyCreateTargetedExpr(target);
        }
		_retTree = _t;
		return ret;
	}
	
	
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
			// A null child is swapped for ASTNULL so getType() can be called. Its type is in no
			// token set, so the loop ends, which allows an empty list.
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
				// In this rule the selector token, its operands and the closing token are siblings
				// in turn, not children of the selector node.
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
								// The arguments are copied so that adding the callee and the
								// closing paren to the location list leaves the argument list
								// untouched. With no arguments the call spans just from the callee
								// to the RPAREN.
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
					// No location is passed here, unlike the call, star and member cases.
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
				// Each further "as" target overwrites the previous one, so only the last target is
				// applied. With no "as" the expression is returned unchanged.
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
		// Counts parsed statements so that a body with none throws NoViableAltException, while
		// later non-matching tokens end the loop normally.
		int _cnt24=0;
		_loop24:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_tokenSet_5.member(_t.getType()))) {
				{
				// Only an AT node starts a definition; every other token the entry set accepts is
				// read as an ordinary expression.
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
				// Any number of semicolons, including none, may follow each statement.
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
	
	public final SBExpr  def_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST def_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// The location covers the whole "@define(...)" from its AT node. At least one "as"
		// expression is required; further ones must each be preceded by a comma.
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
			// An optional PREFIX before the star becomes the stream name, and an optional SUFFIX
			// after it becomes the database name; either may stay null.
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
			// These tokens may follow the star without being consumed, and NULL_TREE_LOOKAHEAD
			// lets the star end the sibling list. Any other token makes the star target invalid.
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
	
	public final ParentSchemasIr  parent_schemas_list(AST _t,
		Location outerLoc
	) throws RecognitionException , ExprException {
		ParentSchemasIr ret;
		
		AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
AST id = null;
// The result is created before any child is walked, so it is returned non-null even while
// guessing; it just stays empty then.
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
			// Each entry is either an inline schema definition, which is named by the schema it
			// defines, or a bare identifier that names an existing schema. At least one entry must
			// follow "extends", otherwise NoViableAltException is thrown.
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
	 * Matches only the "extends" keyword node and moves to its sibling; the node is expected to
	 * have no children to walk.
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
	 * The position of each name is its token type, so this array must stay in step with
	 * StreamSQLWalkerTokenTypes. For example, index 20 holds "as", the token the rules above match
	 * as 20.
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
	 * Each long holds 64 token types, bit n of word n/64 standing for type n. A node whose type
	 * has its bit set is a member of the set.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 0L, 7009430798336L, 25266178L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 310717585682776496L, 1082130432L, 34L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 310717585682776496L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	private static final long[] mk_tokenSet_4() {
		long[] data = { 262144L, 598211637542912L, 120271691796L, 0L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	private static final long[] mk_tokenSet_5() {
		long[] data = { 310717585686970800L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
	
}
