/*
 * Parses StreamSQL text with the generated lexer and parser and compares the resulting trees,
 * printed in toStringList form, with expected strings. parse() reads a list of expressions and
 * tree() prints it, while the statement test calls application() instead. Other checks cover the
 * token type of chosen nodes, the location a LineAST carries, the line and column of parse errors,
 * and whether parser and walker share one token vocabulary.
 */
package com.melnodor.sb.streamsql.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.expr.LineAST;

import java.io.StringReader;

import org.junit.Test;

/**
 * The trees the parser builds for expressions are those the walker reads.
 */
public class StreamSQLParserTest {

    private static AST parse(String text) throws RecognitionException, TokenStreamException {
        StreamSQLParser p = new StreamSQLParser(new StreamSQLLexer(new StringReader(text)));
        // getAST gives the first expression with the rest as its siblings, so toStringList prints
        // every item of a comma list in a row, as the count(*) case shows.
        p.expr_list();
        return p.getAST();
    }

    private static String tree(String text) throws Exception {
        return parse(text).toStringList().trim();
    }

    @Test
    public void precedenceAndGrouping() throws Exception {
        assertEquals("( + a ( * b c ) )", tree("a + b * c"));
        // Subtraction groups to the left: a - b - c is (a - b) - c.
        assertEquals("( - ( - a b ) c )", tree("a - b - c"));
        // and binds tighter than OR, and = tighter than and; node text keeps the spelling used in
        // the input.
        assertEquals("( OR a ( and b ( = c d ) ) )", tree("a OR b and c = d"));
        assertEquals(StreamSQLParserTokenTypes.EQ, parse("c = d").getType());
        assertEquals("( || ( && a b ) ( UNARY ! c ) )", tree("a && b || !c"));
        // The node keeps the text || but takes the token type of the keyword or.
        assertEquals(StreamSQLParserTokenTypes.LITERAL_or, parse("a || b").getType());
        assertEquals("( * ( + a b ) c )", tree("(a + b) * c"));
        // A minus before a literal stays a UNARY node and does not become a negative literal.
        assertEquals("( UNARY - 5 )", tree("-5"));
        assertEquals("( in x ( [ 1 2 ) )", tree("x in [1, 2]"));
    }

    @Test
    public void ifBetweenListsCallsAndTargets() throws Exception {
        assertEquals("( if a b ( + c 1 ) )", tree("if a then b else c + 1"));
        assertEquals("( and ( between x 1 2 ) y )", tree("x between 1 and 2 and y"));
        // An empty list still yields a list node.
        assertEquals(StreamSQLParserTokenTypes.LITERAL_LIST, parse("[]").getType());
        // selectors follow their base as siblings
        assertEquals("f ( x ( as y z ) ) . g [ 0 ]", tree("f(x, y as z).g[0]"));
        assertEquals("( as count ( * ) n ) ( as x ( QUALIFIER a ( QUALIFIER b c ) ) )",
            tree("count(*) as n, x as a.b.c"));
        assertEquals("( CAPTURENULL t )", tree("@t()"));
        // The list root's first child is its first element; the loop below walks the following
        // siblings.
        AST a = parse("[1, 2L, 3.5, 'it\\'s', #\"select\", true]").getFirstChild();
        int[] types = { StreamSQLParserTokenTypes.INTEGER, StreamSQLParserTokenTypes.LONG,
            StreamSQLParserTokenTypes.DOUBLE, StreamSQLParserTokenTypes.STRING_LITERAL,
            StreamSQLParserTokenTypes.IDENTIFIER, StreamSQLParserTokenTypes.LITERAL_true };
        for (int type : types) {
            // The node text is the failure message, so a mismatch names the element that failed.
            assertEquals(a.getText(), type, a.getType());
            a = a.getNextSibling();
        }
        // string literals keep their quotes, #"..." names lose them
        assertEquals("'it\\'s'", parse("'it\\'s'").getText());
        assertEquals("select", parse("#\"select\"").getText());
    }

    @Test
    public void locationsAndSyntaxErrors() throws Exception {
        LineAST plus = (LineAST) parse("a +\n  bb");
        // The location covers both operands across the line break, not only the + token.
        assertEquals("location of the whole operation",
            new com.melnodor.sb.util.TextLocation(null, 1, 1, 2, 5), plus.getTreeLocation());
        try {
            parse("a +\n  * )");
            fail();
        } catch (RecognitionException e) {
            assertEquals(2, e.getLine());
            assertEquals(5, e.getColumn());
        }
        try {
            parse("x = \"open");
            fail();
        } catch (TokenStreamRecognitionException e) {
            // The unterminated string fails in the lexer, and ANTLR wraps that
            // RecognitionException in recog.
            assertEquals(1, e.recog.getLine());
        }
    }

    @Test
    public void statementsAreSiblingsEachEndingWithItsSemicolon() throws Exception {
        StreamSQLParser p = new StreamSQLParser(new StreamSQLLexer(new StringReader(
            "CREATE INPUT STREAM i (a int);\n"
            + "SELECT a, b * 2 AS c FROM i [SIZE 2 TUPLES] WHERE a > 1 INTO o ERROR INTO e;\n"
            + "SELECT * FROM i AS x, t ORDER BY a DESC => CREATE STREAM q;")));
        p.application();
        // Each statement is followed by its ';' as a sibling. INTO wraps the SELECT and its
        // target, with ERROR INTO e as further siblings, and => joins the SELECT to the CREATE
        // STREAM it feeds.
        assertEquals("( CREATE INPUT STREAM i ( SCHEMA_DEFINITION ( a int ) ) ) ; "
            + "( INTO ( SELECT ( SOURCE_WITH_WINDOW_DECL as i i SIZE 2 TUPLES ) "
            + "( TARGET_LIST a ( AS ( * b 2 ) c ) ) ( WHERE ( > a 1 ) ) ) o ) ERROR INTO e ; "
            + "( => ( SELECT_WITH_TABLE ( SOURCE x AS i ) ( SOURCE as t ) ( TARGET_LIST * ) "
            + "( ORDER ( a DESC ) ) ) ( CREATE STREAM q ) ) ;",
            p.getAST().toStringList().trim());
    }

    /** The token numbers are those of the walker, which reads many of them as bare numbers. */
    @Test
    public void vocabularyMatchesWalker() {
        // Comparing the arrays as lists makes a failure print both vocabularies.
        assertEquals(java.util.Arrays.asList(StreamSQLWalker._tokenNames),
            java.util.Arrays.asList(StreamSQLParser._tokenNames));
    }
}
