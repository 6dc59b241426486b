package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.Arrays;

/**
 * Tree walker that turns a parsed StreamSQL tree into expression, name and stream objects. Each
 * rule reads from _t and leaves the next unread sibling in _retTree for its caller. Semantic
 * actions run only when inputState.guessing is 0, so during a syntactic predicate every rule
 * returns null.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

    public final AsTarget  qualified_name(AST _t,
			         
			        Location outerLoc
			        ) throws RecognitionException, ExprException             {
		AsTarget ret = null;
		
		AST qualified_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST qname = null;
		LocUtil.fromAST(outerLoc, qualified_name_AST_in);
		AsTarget rest = null;
		
		// ASTNULL stands in for a missing node so getType() can be called; it then falls to the
		// default case and raises NoViableAltException.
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
		// A qualified name is a 13 node holding an identifier followed by the rest of the name,
		// walked recursively. For a.b.c this builds QualifiedAsTarget(a, QualifiedAsTarget(b, c)),
		// ending at base_name.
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
	
	public final Stream stream(AST _t,
				       SSQLApplication app
				       ) throws RecognitionException, SSQLException      {
		Stream ret = null;
		
		AST stream_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		
		// A stream reference is a single identifier node. It is resolved and validated by the
		// application, and that may throw SSQLException.
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		  ret = app.getValidatedStream(name);
		}
		
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStream subquery(AST _t,
				    SSQLApplication app
				    ) throws RecognitionException, TypecheckException, SSQLException               {
		SSQLStream ret = null;
		
		AST subquery_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		SSQLExpression expr;
		
		expr=stream_expression(_t,app);
		_t = _retTree;
		
		if (0 == inputState.guessing) {
		  // The stream expression is wrapped as a subquery with no second argument.
		  ret = new SSQLStreamSubQuery(expr, null);
		}
		
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr  infix_operator_expr(AST _t,
				        Location outerLoc
				        ) throws RecognitionException, ExprException              {
		SBExpr ret = null;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// type starts as the bare token type; only case 14 replaces it with one that also carries
		// the token text. p is overwritten by every case, and the default case throws, so
		// Double.MAX_VALUE never reaches UnboundOp.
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
			// Same pattern in every case: descend into the operator node for its two operands,
			// then return to the node and move to its sibling.
			_t = __t936;
			_t = _t.getNextSibling();
			
			if (0 == inputState.guessing) {
			  type = new ExprToken(infix_operator_expr_AST_in.getType(), infix_operator_expr_AST_in.getText());
			  // Each binary operator passes a fixed weight as the last UnboundOp argument. These
			  // run from 30.0 to 80.0, for example 30.0 for 27 and 40.0 for 28, and some tokens
			  // share a value (55.0 for 30 and 32; 60.0 for 33 to 36). if_expr uses 20.0 and unary
			  // operators use 100.0.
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
		// A capture-null node has exactly one identifier child; that identifier's text and
		// location become the UnboundCaptureNull.
		match(_t,7);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t960;
		_t = _t.getNextSibling();
		
		if (0 == inputState.guessing) {
		  ret = new UnboundCaptureNull(LocUtil.wrap(outerLoc, idx));
		}
		
		_retTree = _t;
		return ret;
	}
	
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
		// IF node with three child expressions in order: condition, then-branch, else-branch.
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
		    // Built with the bare token 51 and weight 20.0, which is lower than any binary
		    // operator weight.
		    expr = new UnboundOp(new ExprToken(51),
		                         Arrays.asList(one, two, three), 
		                         loc,
		                         null,
		                         20.0);
		}
		
		_retTree = _t;
		return expr;
	}
	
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
			boolean synPredMatched936 = false;
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==45))) {
				AST __t936 = _t;
				synPredMatched936 = true;
				// Trial match: raising guessing suppresses all actions while the operand is tested
				// for an integer literal, and _t is put back afterwards so nothing is consumed.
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
				  // The minus sign is joined to the literal text, so "-" and "5" become one
				  // constant "-5" rather than a negation op around 5. Because ret is then
				  // non-null, the UnboundOp step below is skipped.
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
			// ret is already set only for the folded negative literal; every other operator is
			// wrapped here with weight 100.0.
			if (ret == null) {
			   ret = new UnboundOp(type, Arrays.asList(r), loc, null, 100.0);
			}
		}
		// Return to the unary node and step past it, so the caller resumes after the whole subtree
		// and not inside it.
		_t = __t932;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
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
			  // A bare star has no qualifier, hence the null first argument.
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
			  // Any parameter reference that reaches this rule is reported as undefined. While
			  // guessing, it is consumed without error and ret stays null.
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
		// One case per literal token type; each parse uses the token's text and location. Null,
		// true and false are literal tokens too.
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
		    
		    // Note the operand order: the first comparison is (expr1, expr0) and the second is
		    // (expr0, expr2). The same expr0 object is referenced by both, and all three ops share
		    // one Sugar and the weight 60.0.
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
		    
		    expr = new UnboundOp(new ExprToken(28),
		                      Arrays.asList(expr0lt1, expr1lt2), 
		                      loc,
		                      sugar, 
		                      60.0);
		    
		    // The string form is rebuilt from the operands and the BETWEEN node's own text, not
		    // from the AND/comparison tree built above.
		    expr.setStringRep("(" + expr0 + " " + betweenAST + " " + expr1 + " AND " + expr2 + ")");
		}
		
		_retTree = _t;
		return expr;
	}
	
	/**
	 * Token types that may start a general expression after a unary minus. A literal 45 is tested
	 * first by the predicate above.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
}
