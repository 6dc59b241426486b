/*
 * Records a node's start and end position when it is built from a token, and copies that position
 * when it is built from another LineAST. setFilename walks a finished tree and fills in file names
 * that the tokens lacked. getTreeLocation merges the positions of all positioned descendants into
 * one TextLocation.
 */
package com.melnodor.sb.expr;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.util.TextLocation;

/**
 * The AST node of the StreamSQL and expression parsers: a CommonAST that remembers where its token
 * stood in the text, so that the walker can locate what it builds from the tree.
 */
public class LineAST extends CommonAST {

    private static final long serialVersionUID = 1L;

    private String filename;
    /** 0 when the node has no position of its own (an imaginary node). */
    private int line, column, endLine, endColumn;

    public LineAST() {
    }

    @Override
    public void initialize(Token tok) {
        super.initialize(tok);
        filename = tok.getFilename();
        line = tok.getLine();
        column = tok.getColumn();
        String text = tok.getText();
        endLine = line;
        // The end is on the start line, one past the token text, so text "abc" at column 5 ends at
        // column 8; a null text gives a zero-width span.
        endColumn = column + (text == null ? 0 : text.length());
    }

    @Override
    public void initialize(AST t) {
        super.initialize(t);
        // A node of another AST class carries no position, so this node's position is left as it
        // was.
        if (t instanceof LineAST) {
            setLocationFrom((LineAST) t);
        }
    }

    /**
     * Names the file of every node of the trees starting at root and its siblings that has no
     * file yet (antlr's tokens do not carry the lexer's file name).
     */
    public static void setFilename(AST root, String filename) {
        // Iterates over siblings and recurses into each node's first child, so one call covers the
        // whole forest; file names that are already set are kept.
        for (AST n = root; n != null; n = n.getNextSibling()) {
            if (n instanceof LineAST && ((LineAST) n).filename == null) {
                ((LineAST) n).filename = filename;
            }
            setFilename(n.getFirstChild(), filename);
        }
    }

    /** Gives this node the position of another node's own token. */
    public void setLocationFrom(LineAST other) {
        filename = other.filename;
        line = other.line;
        column = other.column;
        endLine = other.endLine;
        endColumn = other.endColumn;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    /**
     * The location spanned by this node and all its descendants, or null if none of them has a
     * position.
     */
    public TextLocation getTreeLocation() {
        int[] span = { 0, 0, 0, 0 };
        String[] file = { null };
        collect(this, span, file);
        // span[0] stays 0 only when no node in the tree had a positive line.
        if (span[0] == 0) {
            return null;
        }
        if (span[0] == span[2] && span[3] - span[1] <= 1) {
            return new TextLocation(file[0], span[0], span[1]);
        }
        return new TextLocation(file[0], span[0], span[1], span[2], span[3]);
    }

    private static void collect(AST node, int[] span, String[] file) {
        if (node instanceof LineAST) {
            LineAST n = (LineAST) node;
            if (n.line > 0) {
                // Keeps the earliest start, by line and then by column, together with that node's
                // file, so the result's file is the file of the first token.
                if (span[0] == 0 || n.line < span[0] || (n.line == span[0] && n.column < span[1])) {
                    span[0] = n.line;
                    span[1] = n.column;
                    file[0] = n.filename;
                }
                // The latest end is tracked separately from the start; because span[2] starts at
                // 0, the first positioned node always sets it.
                if (n.endLine > span[2] || (n.endLine == span[2] && n.endColumn > span[3])) {
                    span[2] = n.endLine;
                    span[3] = n.endColumn;
                }
            }
        }
        for (AST c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            collect(c, span, file);
        }
    }
}
