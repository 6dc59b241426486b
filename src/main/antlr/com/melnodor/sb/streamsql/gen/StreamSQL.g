header {
package com.melnodor.sb.streamsql.gen;

import antlr.collections.AST;
import com.melnodor.sb.expr.LineAST;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Util;
}

/**
 * Parser for StreamSQL and the expression language. It builds the LineAST trees that
 * StreamSQLWalker reads: binary operators are roots with two operands, a selector (call, member,
 * element) follows its base as siblings, and imaginary nodes (UNARY, QUALIFIER, ...) root the
 * constructs that the walker reads as one subtree. The token types must keep the numbers of
 * StreamSQLWalker._tokenNames, hence the complete tokens section below.
 */
class StreamSQLParser extends Parser;
options {
	k = 2;
	buildAST = true;
	exportVocab = StreamSQLParser;
	defaultErrorHandler = false;
}

tokens {
	DOUBLE;
	UNARY;
	FUNCTIONCALL;
	CAPTURENULL;
	STAR;
	AS_STAR;
	NO_FIX;
	PREFIX;
	SUFFIX;
	QUALIFIER;
	GENERAL_INFIX;
	LITERAL_LIST;
	SCHEMA_DEFINITION;
	TIMES;
	IDENTIFIER;
	DOT;
	"as";
	COMMA;
	AT;
	"define";
	LPAREN;
	RPAREN;
	SEMICOLON;
	"or";
	"and";
	NE;
	EQ;
	EQ1;
	EQ3;
	LANGLE;
	LE;
	RANGLE;
	GE;
	"between";
	PLUS;
	MINUS;
	DIV;
	MOD;
	LBRACKET;
	RBRACKET;
	"not";
	INTEGER;
	LONG;
	STRING_LITERAL;
	"true";
	"false";
	"null";
	"if";
	"then";
	"else";
	"function";
	"cacheable";
	LCURLY;
	RCURLY;
	DOLLARCURLY;
	"extends";
	SL_COMMENT;
	ML_COMMENT;
	WS;
	THEN_ARROW;
	CLIKE_AND;
	CLIKE_OR;
	CLIKE_NOT;
	DIGIT;
	HEX_DIGIT;
	HEX_INTEGER_LITERAL;
	BIN_INTEGER_LITERAL;
	OCT_INTEGER_LITERAL;
	DEC_INTEGER_LITERAL;
	LITERAL_SUFFIX;
	LITERAL_CONTENTS;
	NEWLINE_IN_STRING;
	ESCAPED_CHAR;
	ALPHA;
	EXPONENT;
	"advance";
	"always";
	"apply";
	"asc";
	"bsort";
	"by";
	"create";
	"constant";
	"declare";
	"default";
	"delete";
	"desc";
	"duplicate";
	"error";
	"every";
	"except";
	"foreach";
	"from";
	"gather";
	"group";
	"having";
	"heartbeat";
	"implements";
	"import";
	"index";
	"input";
	"insert";
	"into";
	"join";
	"limit";
	"lock";
	"lockset";
	"key";
	"materialized";
	"merge";
	"metronome";
	"offset";
	"on";
	"order";
	"outer";
	"output";
	"parallel";
	"parameters";
	"partition";
	"pattern";
	"primary";
	"secondary";
	"predicate";
	"private";
	"public";
	"replace";
	"returning";
	"schema";
	"select";
	"set";
	"size";
	"slack";
	"stream";
	"table";
	"timeout";
	"truncate";
	"tuples";
	"union";
	"unlock";
	"update";
	"using";
	"where";
	"window";
	"with";
	"within";
	"valid";
	"vjoin";
	ARROW;
	APPLY_JDBC;
	TABLE_DEFINITION;
	COLUMN;
	COLUMN_LIST;
	DOTSTAR;
	INSTANCES;
	ID;
	TARGET_LIST;
	PARAM_DEF;
	PARTIAL;
	SELECT_WITH_PATTERN;
	SELECT_WITH_TABLE;
	SELECT_WITH_TUPLE_JOIN;
	SOURCE;
	SOURCE_WITH_WINDOW_DECL;
	FUNCTIONCALL_STAR;
	TIME;
	OPEN;
	CLOSE;
	EMIT;
	TABLE_SCHEMA;
}

{
	/** Every node of the tree is a LineAST, so the walker can read locations off any node. */
	private void useLineAST() {
		astFactory.setASTNodeClass(LineAST.class.getName());
	}

	/**
	 * Whether the next token is an identifier used as an infix operator: one that is fair game for
	 * infix use and is followed by an operand (so "OPEN ON a CLOSE ON b" keeps CLOSE a word).
	 */
	private boolean infixAhead() throws TokenStreamException {
		if (LA(1) != IDENTIFIER || !SSQLUtil.fairGameForInfix(LT(1).getText())) {
			return false;
		}
		switch (LA(2)) {
		case DOUBLE: case TIMES: case IDENTIFIER: case AT: case LPAREN: case PLUS: case MINUS:
		case LBRACKET: case LITERAL_not: case INTEGER: case LONG: case STRING_LITERAL:
		case LITERAL_true: case LITERAL_false: case LITERAL_null: case LITERAL_if:
		case LITERAL_function: case DOLLARCURLY: case CLIKE_NOT: case LITERAL_replace:
			return true;
		default:
			return false;
		}
	}

	/** Whether the next token is the identifier w (a word that is not a keyword, such as "time"). */
	private boolean isWord(String w) throws TokenStreamException {
		return LA(1) == IDENTIFIER && LT(1).getText().equalsIgnoreCase(w);
	}

	/**
	 * Makes an imaginary node located at the given node, or at the next token when there is none
	 * (an empty list still has a place).
	 */
	private AST imaginary(int type, String text, AST from) throws TokenStreamException {
		LineAST node = new LineAST();
		if (from instanceof LineAST) {
			node.setLocationFrom((LineAST) from);
		} else {
			node.initialize(LT(1));
		}
		node.initialize(type, text);
		return node;
	}
}

// ---------------------------------------------------------------- entry rules

/** A comma separated list of expressions, each with an optional "as" target. */
expr_list
	{ useLineAST(); }
	: ( target ( COMMA! target )* )? EOF!
	;

/** A single expression with an optional "as" target, then the end of input. */
standalone_expr
	{ useLineAST(); }
	: target EOF!
	;

/** A single (possibly qualified) target name, then the end of input. */
standalone_name
	{ useLineAST(); }
	: qualified_name EOF!
	;

/** A field type; the EOF node stays in the tree, where the walker expects it. */
toplevel_field_type
	{ useLineAST(); }
	: field_type EOF
	;

// ---------------------------------------------------------------- expressions

target
	: expr ( "as"^ qualified_name )?
	;

/** a.b.c becomes #(QUALIFIER a #(QUALIFIER b c)); the last part is a name or a star. */
qualified_name
	: IDENTIFIER DOT! qualified_name
		{ ## = #(imaginary(QUALIFIER, "QUALIFIER", ##), ##); }
	| base_name
	;

/** A name, or a star pattern with an optional prefix and suffix (pre_*_post). */
base_name
	: prefixed_star
	| IDENTIFIER
	| bare_star
	;

expr
	: or_expr
	;

or_expr
	: and_expr ( options { warnWhenFollowAmbig = false; } : ( "or"^ | o:CLIKE_OR^ { #o.setType(LITERAL_or); } ) and_expr )*
	;

and_expr
	: infix_expr ( options { warnWhenFollowAmbig = false; } : ( "and"^ | a:CLIKE_AND^ { #a.setType(LITERAL_and); } ) infix_expr )*
	;

/** Any identifier that is fair game for infix use, such as "in", acts as a binary operator. */
infix_expr
	: ne_expr
		( options { warnWhenFollowAmbig = false; } : { infixAhead() }?
		  i:IDENTIFIER^ { #i.setType(GENERAL_INFIX); } ne_expr )*
	;

ne_expr
	: eq_expr ( options { warnWhenFollowAmbig = false; } : NE^ eq_expr )*
	;

eq_expr
	: rel_expr ( options { warnWhenFollowAmbig = false; } : ( EQ^ | e:EQ1^ { #e.setType(EQ); } | EQ3^ ) rel_expr )*
	;

rel_expr
	: add_expr
		( options { warnWhenFollowAmbig = false; } : ( LANGLE^ | LE^ | RANGLE^ | GE^ ) add_expr
		| "between"^ add_expr "and"! add_expr
		)*
	;

add_expr
	: mul_expr ( options { warnWhenFollowAmbig = false; } : ( PLUS^ | MINUS^ ) mul_expr )*
	;

mul_expr
	: unary_expr ( options { warnWhenFollowAmbig = false; } : ( TIMES^ | DIV^ | MOD^ ) unary_expr )*
	;

unary_expr
	: ( PLUS | MINUS | "not" | n:CLIKE_NOT { #n.setType(LITERAL_not); } ) unary_expr
		{ ## = #(imaginary(UNARY, "UNARY", ##), ##); }
	| postfix_expr
	;

/** A primary expression followed by its selectors, all as siblings. */
postfix_expr
	: primary_expr
		( options { warnWhenFollowAmbig = false; } : c:LPAREN { #c.setType(FUNCTIONCALL); } ( call_arg ( COMMA! call_arg )* )? RPAREN
		| DOT ( IDENTIFIER | x:"index" { #x.setType(IDENTIFIER); } | s:TIMES { #s.setType(STAR); } )
		| LBRACKET expr RBRACKET
		)*
	;

call_arg
	: expr ( "as"^ qualified_name )?
	;

primary_expr
	: constant
	| IDENTIFIER
	| r:"replace" { #r.setType(IDENTIFIER); }
	| i:"input" { #i.setType(IDENTIFIER); }
	| k:"slack" { #k.setType(IDENTIFIER); }
	| t:TIMES { #t.setType(STAR); }
	| LPAREN! expr RPAREN!
	| l:LBRACKET^ { #l.setType(LITERAL_LIST); } ( expr ( COMMA! expr )* )? RBRACKET!
	| AT! IDENTIFIER LPAREN! RPAREN!
		{ ## = #(imaginary(CAPTURENULL, "CAPTURENULL", ##), ##); }
	| DOLLARCURLY IDENTIFIER RCURLY!
	| if_expr
	| function_literal
	;

constant
	: INTEGER | LONG | DOUBLE | STRING_LITERAL | "true" | "false" | "null"
	;

if_expr
	: "if"^ expr "then"! expr "else"! expr
	;

/** function [@cacheable] [name] (schema) [-> type] { body } */
function_literal
	: "function"^ ( AT "cacheable" )?
		( schema_def | IDENTIFIER schema_ir )
		( return_arrow field_type )?
		LCURLY ( function_body )? RCURLY
	;

return_arrow
	: "then"
	| a:THEN_ARROW { #a.setType(LITERAL_then); }
	;

function_body
	: body_entry ( SEMICOLON ( body_entry )? )*
	;

body_entry
	: def_expr
	| expr
	;

/** @define(e as x, ...): all tokens stay, as siblings. */
def_expr
	: AT "define" LPAREN as_expr ( COMMA as_expr )* RPAREN
	;

as_expr
	: expr "as"^ qualified_name
	;

// ---------------------------------------------------------------- schemas and types

schema_ir
	: schema_def
	| IDENTIFIER
	;

/** [extends parent, ...] ( name type, ... ), rooted at SCHEMA_DEFINITION. */
schema_def
	: ( "extends" schema_parent ( COMMA! schema_parent )* )?
		LPAREN ( schema_field ( COMMA! schema_field )* )? RPAREN
		{ ## = #(imaginary(SCHEMA_DEFINITION, "SCHEMA_DEFINITION", ##), ##); }
	;

schema_parent
	: schema_def
	| IDENTIFIER
	;

schema_field
	: IDENTIFIER field_type
	;

/** @capture, (schema) [-> type], or name [( type | size )] [-> type]. */
field_type
	: AT IDENTIFIER
	| schema_def ( return_arrow field_type )?
	| IDENTIFIER ( LPAREN ( field_type | INTEGER ) RPAREN )? ( return_arrow field_type )?
	;

// ================================================================ StreamSQL statements

/** A document: statements, each followed by its ";" as a sibling. */
application
	{ useLineAST(); }
	: ( statement )* EOF!
	;

statement
	: ( options { generateAmbigWarnings = false; }
	  : ( create_input_stream_expression ( ARROW | "into" ) ) => stream_statement
	  | create_statement
	  | declare_statement
	  | ( "update" IDENTIFIER "from" ) => update_variable
	  | ( table_modify_statement "returning" ) => stream_statement
	  | table_modify_statement
	  | import_statement
	  | implements_statement
	  | using_statement
	  | apply_statement
	  | stream_statement
	  )
	  ( error_into )?
	  SEMICOLON
	;

/** ERROR INTO stream, as siblings after the statement. */
error_into
	: "error" "into" IDENTIFIER
	;

/** UPDATE variable FROM (SELECT ...): flat. */
update_variable
	: "update" IDENTIFIER "from" LPAREN stream_select_expression RPAREN
	;

/** DECLARE name type DEFAULT expr [UPDATE FROM (SELECT ...)] */
declare_statement
	: "declare"^ IDENTIFIER field_type "default" expr
		( "update" "from" LPAREN stream_select_expression RPAREN )?
	;

/**
 * A stream expression sent somewhere: "e INTO s [WHERE c INTO t]..." roots at INTO,
 * "e => CREATE [scope] [OUTPUT] STREAM s ..." at the arrow.
 */
stream_statement!
	: e:stream_expression
		( i:"into" t:into_targets { ## = #(#i, #e, #t); }
		| a:ARROW c:arrow_create { ## = #(#a, #e, #c); }
		)
	;

into_targets
	: IDENTIFIER ( where_into )*
	;

/** WHERE c INTO t: #(INTO #(WHERE c) t) */
where_into
	: where_clause "into"^ IDENTIFIER
	;

arrow_create
	: "create"^ ( "private" | "public" )? ( "output" )? "stream" IDENTIFIER
		( predicate_clause )? ( with_parameters )?
	;

predicate_clause
	: "predicate"^ expr
	;

with_parameters
	: "with" "parameters" parameter_list
	;

/** ( name = value, ... ): rooted at the parenthesis. */
parameter_list
	: LPAREN^ ( parameter ( COMMA! parameter )* )? RPAREN!
	;

parameter
	: ( IDENTIFIER | STRING_LITERAL | "schema" ) EQ1^ ( scalar_value | schema_ir )
	;

scalar_value
	: DOUBLE | INTEGER | LONG | STRING_LITERAL | "true" | "false"
	;

module_reference
	: IDENTIFIER | STRING_LITERAL
	;

/** IMPORT * FROM module [AS [prefix]*[suffix]] | IMPORT name FROM module [AS alias] */
import_statement
	: "import"^
		( TIMES "from" module_reference ( "as" star_name )?
		| IDENTIFIER "from" module_reference ( "as" IDENTIFIER )?
		)
	;

/** [prefix]*[suffix]: the parts of a star pattern as siblings. */
star_name
	: prefixed_star
	| bare_star
	;

prefixed_star
	: p:IDENTIFIER { #p.setType(PREFIX); } s:TIMES { #s.setType(STAR); }
		( options { greedy = true; } : x:IDENTIFIER { #x.setType(SUFFIX); } )?
	;

bare_star
	: t:TIMES { #t.setType(STAR); } ( options { greedy = true; } : y:IDENTIFIER { #y.setType(SUFFIX); } )?
	;

implements_statement
	: "implements"^ module_reference
	;

using_statement
	: "using" IDENTIFIER
	;

// ---------------------------------------------------------------- APPLY

/**
 * APPLY [PARALLEL [[name]] [n [BY key]]] [USING style [n]] kind reference [AS alias]
 * [(name = value, ...)] [INSTANCES ref AS name [(...)], ...] [ID "id"] [FROM in = s [USING f
 * [ON e]], ...] [INTO out = s, ...]; with kind JDBC: APPLY [PARALLEL ...] JDBC source "sql"
 * [schema] [SELECT targets] FROM stream INTO stream, rooted at APPLY_JDBC.
 */
apply_statement
	: ( "apply" ( parallel_clause )? { isWord("jdbc") }? ) => apply_jdbc
	| "apply"^ ( parallel_clause )? ( apply_using )? IDENTIFIER
		( options { generateAmbigWarnings = false; } : module_reference )?
		( "as" IDENTIFIER )? ( parameter_list )?
		( options { generateAmbigWarnings = false; } : instance_list | id_clause )?
		( apply_from )? ( apply_into )?
	;

apply_jdbc
	: "apply" ( parallel_clause )? IDENTIFIER! IDENTIFIER STRING_LITERAL ( schema_ir )?
		( "select" target_list )? apply_jdbc_from apply_jdbc_into
		{ ## = #(imaginary(APPLY_JDBC, "APPLY_JDBC", ##), ##); }
	;

apply_jdbc_from
	: "from"^ stream_operand
	;

apply_jdbc_into
	: "into"^ IDENTIFIER
	;

parallel_clause
	: "parallel"^ ( parallel_name )? ( INTEGER ( "by" expr )? )?
	;

parallel_name
	: LBRACKET^ IDENTIFIER RBRACKET!
	;

apply_using
	: "using"^ IDENTIFIER ( INTEGER )?
	;

/** INSTANCES ref AS name [(...)], ...: flat, commas kept. */
instance_list
	: { isWord("instances") }? i:IDENTIFIER { #i.setType(INSTANCES); }
		instance_item ( COMMA instance_item )*
	;

instance_item
	: module_reference "as"
		( options { generateAmbigWarnings = false; } : IDENTIFIER | STRING_LITERAL ) ( parameter_list )?
	;

id_clause
	: { isWord("id") }? i:IDENTIFIER { #i.setType(ID); } STRING_LITERAL
	;

apply_from
	: "from"^ apply_from_pair ( COMMA apply_from_pair )*
	;

apply_from_pair
	: IDENTIFIER ( EQ1 IDENTIFIER ( "using" IDENTIFIER ( "on" expr )? )? )?
	;

apply_into
	: "into"^ apply_into_pair ( COMMA apply_into_pair )*
	;

apply_into_pair
	: IDENTIFIER ( EQ1 IDENTIFIER )?
	;

// ---------------------------------------------------------------- CREATE

create_statement
	: "create"^
		( ( "private" | "public" )? ( "input" | "output" )?
		  ( "stream" IDENTIFIER ( schema_ir )? ( predicate_clause )? ( with_parameters )?
		      ( "as" stream_expression )?
		  | ( IDENTIFIER )?
		    ( "materialized" "window" IDENTIFIER "as" win_source_decl
		    | "table" IDENTIFIER ( table_definition )? ( with_parameters )?
		    )
		  )
		| t:"table"! "schema"! { astFactory.addASTChild(currentAST, imaginary(TABLE_SCHEMA, "TABLE_SCHEMA", #t)); }
		  IDENTIFIER table_definition
		| "lockset" IDENTIFIER schema_ir
		| "index" IDENTIFIER "on" IDENTIFIER ( "using" IDENTIFIER )?
		    LPAREN! IDENTIFIER ( COMMA! IDENTIFIER )* RPAREN!
		| "metronome" IDENTIFIER LPAREN! IDENTIFIER COMMA! expr RPAREN! ( with_parameters )?
		| "parameters" ( LPAREN! parameter_def ( COMMA! parameter_def )* RPAREN!
		               | parameter_def ( COMMA! parameter_def )* )
		| "constant" IDENTIFIER ( EQ1! )? expr
		| "schema" IDENTIFIER schema_ir
		| function_literal
		| "window" IDENTIFIER ( LPAREN! window_spec RPAREN! | window_spec )
		| "error" ( "input" | "output" ) "stream" IDENTIFIER
		)
	;

/** name [DEFAULT value], rooted at PARAM_DEF. */
parameter_def
	: IDENTIFIER ( parameter_default )?
		{ ## = #(imaginary(PARAM_DEF, "PARAM_DEF", ##), ##); }
	;

parameter_default
	: "default"^ scalar_value
	;

/** A named schema with keys after it, or ( columns and keys ) rooted at TABLE_DEFINITION. */
table_definition
	: IDENTIFIER ( table_constraint )*
	| LPAREN! table_element ( COMMA! table_element )* RPAREN! ( table_constraint )*
		{ ## = #(imaginary(TABLE_DEFINITION, "TABLE_DEFINITION", ##), ##); }
	;

table_element
	: table_constraint
	| column_def
	;

/** name type [PRIMARY KEY [USING type]], rooted at COLUMN. */
column_def
	: IDENTIFIER field_type ( column_constraint )?
		{ ## = #(imaginary(COLUMN, "COLUMN", ##), ##); }
	;

column_constraint
	: "primary"^ "key" ( using_clause )?
	;

using_clause
	: "using"^ IDENTIFIER
	;

/** (PRIMARY | SECONDARY) KEY (expr, ...) [USING type]: flat. */
table_constraint
	: ( "primary" | "secondary" ) "key" LPAREN! expr ( COMMA! expr )* RPAREN! ( using_clause )?
	;

// ---------------------------------------------------------------- windows

window_specs
	: window_spec ( COMMA window_spec )*
	;

/**
 * [SIZE n [ADVANCE m]] [TIME | TUPLES | ON field | PREDICATE OPEN/CLOSE/EMIT ON e | window]
 * [PARTITION BY f, ...] [VALID ALWAYS | VALID EVERY e | VALID ON e] [OFFSET e] [TIMEOUT n]
 */
window_spec
	: ( "size" expr ( "advance" expr )? )?
	  ( { isWord("time") }? t:IDENTIFIER { #t.setType(TIME); } ( partial_spec )?
	  | "tuples" ( partial_spec )?
	  | "on" IDENTIFIER ( partial_spec )?
	  | "predicate" ( open_close_emit )+
	  | IDENTIFIER
	  )?
	  ( "partition" "by"! IDENTIFIER ( options { warnWhenFollowAmbig = false; } : COMMA! IDENTIFIER )* )?
	  ( "valid" ( "always" | "every" expr | "on" expr ) )?
	  ( "offset" expr )?
	  ( "timeout" number )?
	;

partial_spec
	: { isWord("partial") }? p:IDENTIFIER { #p.setType(PARTIAL); } ( "true" | "false" )?
	;

open_close_emit
	: ( { isWord("open") }? o:IDENTIFIER { #o.setType(OPEN); }
	  | { isWord("close") }? c:IDENTIFIER { #c.setType(CLOSE); }
	  | { isWord("emit") }? e:IDENTIFIER { #e.setType(EMIT); }
	  )
	  "on" expr
	;

// ---------------------------------------------------------------- stream expressions

/**
 * A SELECT, MERGE, UNION of streams and (parenthesized) subqueries, LOCK, UNLOCK, GATHER,
 * HEARTBEAT, BSORT, VJOIN, CREATE INPUT STREAM or a table modification RETURNING values, each
 * optionally followed by "=> SELECT targets [WHERE e]" consumers.
 */
stream_expression
	: stream_expression_base
		( options { greedy = true; } : ARROW^ stream_consumer )*
	;

stream_expression_base
	: ( stream_operand "union" ) => stream_operand ( "union"^ stream_operand )+
	| select_expression
	| merge_expression
	| lock_expression
	| unlock_expression
	| gather_expression
	| heartbeat_expression
	| bsort_expression
	| returning_expression
	| create_input_stream_expression
	| vjoin_expression
	;

/** CREATE [scope] INPUT STREAM name schema, used as the source of "=>" or INTO. */
create_input_stream_expression
	: "create"^ ( "private" | "public" )? "input" "stream" IDENTIFIER schema_ir
	;

/**
 * VJOIN left, right ON rfield BETWEEN lfield1 low AND lfield2 high SELECT targets
 * [WHERE predicate] [SIZE n]: #(VJOIN left right rfield lfield1 low lfield2 high targets
 * ["and" predicate] [n]).
 */
vjoin_expression
	: "vjoin"^ source COMMA! source "on"! IDENTIFIER "between"! IDENTIFIER number "and"! IDENTIFIER number
		"select"! target_list ( vjoin_predicate )? ( "size"! number )?
	;

/** WHERE predicate, as the "and" node and the predicate that the walker reads. */
vjoin_predicate!
	: w:"where" e:expr { ## = #(null, imaginary(LITERAL_and, "and", #w), #e); }
	;

/** A table modification RETURNING targets: #(RETURNING modification targets). */
returning_expression
	: table_modify_statement "returning"^ target_list
	;

/** SELECT targets [WHERE e] after "=>": #(SELECT targets [where]). */
stream_consumer
	: "select"^ target_list ( where_clause )?
	;

/** LOCK lockset FROM source ON key, ... */
lock_expression
	: "lock"^ IDENTIFIER "from"! source "on"! expr ( COMMA! expr )*
	;

/** UNLOCK lockset FROM source ON key, ... */
unlock_expression
	: "unlock"^ IDENTIFIER "from"! source "on"! expr ( COMMA! expr )*
	;

/** GATHER [TIMEOUT n ON field] FROM source, ... [SELECT targets] USING key, ... */
gather_expression
	: "gather"^ ( gather_timeout )? gather_from ( "select"! target_list )? gather_using
	;

gather_timeout
	: "timeout"^ number "on" IDENTIFIER
	;

gather_from
	: "from"^ source ( COMMA! source )*
	;

gather_using
	: "using"^ IDENTIFIER ( COMMA! IDENTIFIER )*
	;

/** HEARTBEAT (stream expression) ON field EVERY interval [SLACK e] */
heartbeat_expression
	: "heartbeat"^ LPAREN! stream_expression RPAREN! "on" IDENTIFIER "every" expr ( "slack" expr )?
	;

/** BSORT stream BY comparator SLACK n [TUPLES] [GROUP BY e, ...] */
bsort_expression
	: "bsort"^ stream_operand "by"! expr "slack"! number ( "tuples" )? ( group_clause )?
	;

number
	: INTEGER | LONG | DOUBLE
	;

/** a, a AS alias, NOT t, t THEN t (or "->"), t AND t, t OR t, (t): the walker's templates. */
pattern_template
	: pattern_and ( "or"^ pattern_and )*
	;

pattern_and
	: pattern_then ( "and"^ pattern_then )*
	;

pattern_then
	: pattern_not ( ( "then"^ | a:THEN_ARROW^ { #a.setType(LITERAL_then); } ) pattern_not )*
	;

pattern_not
	: "not"^ pattern_not
	| IDENTIFIER ( "as"^ IDENTIFIER )?
	| LPAREN! pattern_template RPAREN!
	;

/** PATTERN template WITHIN n [unit | ON field] */
pattern_clause
	: "pattern"^ pattern_template "within" number
		( options { greedy = true; } : IDENTIFIER | "on" IDENTIFIER )?
	;

stream_operand
	: IDENTIFIER
	| LPAREN! ( ( IDENTIFIER RPAREN ) => IDENTIFIER | stream_expression ) RPAREN!
	;

/** MERGE s, t, ... USING field [GROUP BY f, ...] */
merge_expression
	: "merge"^ stream_operand ( COMMA! stream_operand )* "using" IDENTIFIER ( group_ident_clause )?
	;

group_ident_clause
	: "group"^ "by"! IDENTIFIER ( COMMA! IDENTIFIER )*
	;

/** A SELECT on a single source: the source comes first in the tree, then the clauses. */
stream_select_expression
	: select_expression
	;

/**
 * SELECT [FOREACH e AS x] targets FROM source [, source | [OUTER] JOIN source] [WHERE e]
 * [GROUP BY e, ...] [HAVING e] [ORDER BY f, ...] [LIMIT e], or SELECT targets FROM PATTERN ...
 * [WHERE e]. With one source the tree is #(SELECT source [group] [foreach] targets [where]
 * [having]); with two windowed sources #(SELECT_WITH_TUPLE_JOIN source source targets [where]);
 * with a table #(SELECT_WITH_TABLE [outer] source source [group] [foreach] targets [where]
 * [order] [limit]); with a pattern #(SELECT_WITH_PATTERN #(PATTERN ...) targets [where]).
 */
select_expression!
	{ AST outer = null, second = null; }
	: s:"select" ( f:foreach_clause )? tl:target_list "from"
	  ( pt:pattern_clause ( pw:where_clause )?
		{ ## = #(imaginary(SELECT_WITH_PATTERN, "SELECT_WITH_PATTERN", #s), #pt, #tl, #pw); }
	  | src:source
	    ( ( COMMA | ( o:"outer" { outer = #o; } )? "join" ) t:source { second = #t; } )?
	    ( w:where_clause )? ( g:group_clause )? ( h:having_clause )? ( ob:order_clause )? ( l:limit_clause )?
		{ if (second == null) {
			## = #(#s, #src, #g, #f, #tl, #w, #h, #ob, #l);
		  } else if (#src.getType() == SOURCE_WITH_WINDOW_DECL || second.getType() == SOURCE_WITH_WINDOW_DECL) {
			## = #(imaginary(SELECT_WITH_TUPLE_JOIN, "SELECT_WITH_TUPLE_JOIN", #s), #src, second, #tl, #w);
		  } else {
			## = #(imaginary(SELECT_WITH_TABLE, "SELECT_WITH_TABLE", #s), outer, #src, second, #g, #f, #tl, #w, #h, #ob, #l);
		  } }
	  )
	;

foreach_clause
	: "foreach"^ expr "as" IDENTIFIER
	;

/** The entries of a target list, rooted at TARGET_LIST. */
target_list
	: ( target_list_entry ( COMMA! target_list_entry )* )?
		{ ## = #(imaginary(TARGET_LIST, "TARGET_LIST", ##), ##); }
	;

/** "replace e as name" replaces a field; "replace(...)" without that form calls the function. */
target_list_entry
	options { generateAmbigWarnings = false; }
	: ( "replace" expr "as" ) => "replace" target
	| target
	| "declare" target
	| "except" qualified_name
	| "set" target
	;

/**
 * stream [AS alias] [[window spec, ...]] or (subquery) [AS alias]: rooted at SOURCE, or at
 * SOURCE_WITH_WINDOW_DECL with a window declaration named after the alias or the stream.
 */
source!
	{ AST asNode = null; }
	: ( n:IDENTIFIER | LPAREN e:stream_expression RPAREN )
	  ( a:"as" alias:IDENTIFIER )?
	  ( LBRACKET ws:window_specs RBRACKET )?
		{ AST from = #n != null ? #n : #e;
		  asNode = #a != null ? #a : imaginary(LITERAL_as, "as", from);
		  if (#ws == null) {
			## = #(imaginary(SOURCE, "SOURCE", from), #alias, asNode, from);
		  } else {
			AST name = imaginary(IDENTIFIER, #alias != null ? #alias.getText() : #n != null ? #n.getText() : "subquery", from);
			## = #(imaginary(SOURCE_WITH_WINDOW_DECL, "SOURCE_WITH_WINDOW_DECL", from), #alias, asNode, from, name, #ws);
		  } }
	;

where_clause
	: "where"^ expr
	;

group_clause
	: "group"^ "by"! expr ( COMMA! expr )*
	;

having_clause
	: "having"^ expr
	;

order_clause
	: "order"^ "by"! order_element ( COMMA! order_element )*
	;

/** field[.field] [ASC | DESC], rooted at the first name. */
order_element
	: IDENTIFIER^ ( DOT! IDENTIFIER )? ( "asc" | "desc" )?
	;

limit_clause
	: "limit"^ expr
	;

/** stream [[window spec, ...]] for a materialized window. */
win_source_decl
	: source
	;

// ---------------------------------------------------------------- table modifications

table_modify_statement
	: insert_statement
	| replace_statement
	| delete_statement
	| update_statement
	| truncate_statement
	;

/** INSERT INTO table [(col, ...)] SELECT ... [ON DUPLICATE KEY UPDATE col = e, ...] */
insert_statement
	: "insert"^ "into"! IDENTIFIER ( column_list )? select_expression ( duplicate_clause )?
	;

replace_statement
	: "replace"^ "into"! IDENTIFIER ( column_list )? select_expression
	;

column_list
	: LPAREN! IDENTIFIER ( COMMA! IDENTIFIER )* RPAREN!
		{ ## = #(imaginary(COLUMN_LIST, "COLUMN_LIST", ##), ##); }
	;

duplicate_clause
	: "on"! "duplicate"^ "key"! "update"! set_entry ( COMMA! set_entry )*
	;

set_entry
	: IDENTIFIER EQ1^ expr
	;

/** DELETE FROM table USING source WHERE e [ORDER BY ...] [LIMIT e] */
delete_statement
	: "delete"^ "from"! IDENTIFIER "using" source where_clause ( order_clause )? ( limit_clause )?
	;

/** UPDATE table USING source SET col = e, ... WHERE e */
update_statement
	: "update"^ IDENTIFIER "using" source set_clause where_clause
	;

set_clause
	: "set"^ set_entry ( COMMA! set_entry )*
	;

/** TRUNCATE [TABLE] table USING source */
truncate_statement
	: "truncate"^ ( "table"! )? IDENTIFIER "using" source
	;

// ================================================================ lexer

/**
 * Lexer for StreamSQL and the expression language. Keywords are case-insensitive; string
 * literals keep their quotes, #"quoted" identifiers come out unquoted.
 */
class StreamSQLLexer extends Lexer;
options {
	k = 3;
	exportVocab = StreamSQLParser;
	testLiterals = false;
	caseSensitiveLiterals = false;
	charVocabulary = '\u0003'..'\uFFFE';
}

WS
	: ( ' ' | '\t' | '\f' | NEWLINE_IN_STRING )+
		{ $setType(Token.SKIP); }
	;

LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LCURLY : '{' ;
RCURLY : '}' ;
DOLLARCURLY : "${" ;
COMMA : ',' ;
SEMICOLON : ';' ;
AT : '@' ;
PLUS : '+' ;
TIMES : '*' ;
MOD : '%' ;

/** "-", "->" (THEN_ARROW) or a "--" comment. */
MINUS
	: '-' ( '>' { $setType(THEN_ARROW); }
	      | '-' ( ~( '\n' | '\r' ) )* { $setType(Token.SKIP); }
	      )?
	;

/** "/" or a comment. */
DIV
	: '/' ( '/' ( ~( '\n' | '\r' ) )* { $setType(Token.SKIP); }
	      | '*' ( options { greedy = false; } :
	              NEWLINE_IN_STRING
	            | ~( '\n' | '\r' )
	            )* "*/" { $setType(Token.SKIP); }
	      )?
	;

/** "=" (EQ1), "==" (EQ), "===" (EQ3) or "=>" (ARROW). */
EQ1
	: '=' ( '=' { $setType(EQ); } ( '=' { $setType(EQ3); } )?
	      | '>' { $setType(ARROW); }
	      )?
	;

LANGLE
	: '<' ( '=' { $setType(LE); } | '>' { $setType(NE); } )?
	;

RANGLE
	: '>' ( '=' { $setType(GE); } )?
	;

/** "!" or "!=". */
CLIKE_NOT
	: '!' ( '=' { $setType(NE); } )?
	;

CLIKE_AND : "&&" ;
CLIKE_OR : "||" ;

DOT
	: '.' ( ( DIGIT )+ ( EXPONENT )? { $setType(DOUBLE); } )?
	;

protected DIGIT : '0'..'9' ;
protected HEX_DIGIT : '0'..'9' | 'a'..'f' | 'A'..'F' ;
protected ALPHA : 'a'..'z' | 'A'..'Z' | '_' ;
protected EXPONENT : ( 'e' | 'E' ) ( '+' | '-' )? ( DIGIT )+ ;

/**
 * Numbers: decimal, 0x hex, 0b binary and 0-led octal integers, doubles with a fraction or an
 * exponent; an L suffix makes a LONG, a D suffix a DOUBLE.
 */
INTEGER
	: ( ( '0' ( 'x' | 'X' ) ) => '0' ( 'x' | 'X' ) ( HEX_DIGIT )+ ( LITERAL_SUFFIX { _ttype = LONG; } )?
	  | ( '0' ( 'b' | 'B' ) ) => '0' ( 'b' | 'B' ) ( '0' | '1' )+ ( LITERAL_SUFFIX { _ttype = LONG; } )?
	  | ( DIGIT )+
	    ( ( '.' DIGIT ) => '.' ( DIGIT )+ ( EXPONENT )? { _ttype = DOUBLE; }
	    | ( '.' ~( '0'..'9' | 'a'..'z' | 'A'..'Z' | '_' | '.' ) ) => '.' { _ttype = DOUBLE; }
	    | EXPONENT { _ttype = DOUBLE; }
	    )?
	    ( { _ttype != DOUBLE }? LITERAL_SUFFIX { _ttype = LONG; }
	    | ( 'd' | 'D' ) { _ttype = DOUBLE; }
	    )?
	  )
	;

/** The L of a long literal. */
protected LITERAL_SUFFIX
	: ( 'l' | 'L' )
	;

/** A name (a keyword when the literals table knows it), or a #"quoted" name, never a keyword. */
IDENTIFIER
	: ALPHA ( ALPHA | DIGIT )* { _ttype = testLiteralsTable(_ttype); }
	| '#'! STRING_LITERAL { _ttype = IDENTIFIER; String quoted = $getText; $setText(Util.unquote(quoted)); }
	;

/** "..." or '...', with backslash escapes; the token text keeps the quotes (see Util.unquote). */
STRING_LITERAL
	: ( '"' ( ESCAPED_CHAR | NEWLINE_IN_STRING | ~( '"' | '\\' | '\n' | '\r' ) )* '"'
	  | '\'' ( ESCAPED_CHAR | NEWLINE_IN_STRING | ~( '\'' | '\\' | '\n' | '\r' ) )* '\''
	  )
	;

/** A line break, counted for the line numbers of the tokens after it. */
protected NEWLINE_IN_STRING
	: ( '\r' ( options { greedy = true; } : '\n' )? | '\n' ) { newline(); }
	;

protected ESCAPED_CHAR
	: '\\' ( 'u' HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT | ~'u' )
	;
