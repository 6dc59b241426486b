package com.melnodor.sb.util;

/**
 * A location in a text file: a start line and column and an end line and
 * column (1-based; the end column lies just past the text). A point location
 * has the same start and end.
 */
public class TextLocation extends Location {

    private static final long serialVersionUID = 1L;

    private final int line;
    private final int column;
    private final int endLine;
    private final int endColumn;

    public TextLocation(String fileName, int line, int column) {
        this(fileName, line, column, line, column);
    }

    public TextLocation(String fileName, int line, int column, int endLine, int endColumn) {
        super(fileName);
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    @Override
    public int getLineNumber() {
        return line;
    }

    @Override
    public int getColumnNumber() {
        return column;
    }

    public int getEndLineNumber() {
        return endLine;
    }

    public int getEndColumnNumber() {
        return endColumn;
    }

    /**
     * Places a child location that counts lines and columns from the start of
     * the text found here: its line 1 starts at this location's column.
     */
    @Override
    public Location refineLocation(Location child) {
        if (child == null || child == NOWHERE)
            return this;
        if (child.getFileName() != null || !(child instanceof TextLocation))
            return super.refineLocation(child);
        TextLocation c = (TextLocation) child;
        return new TextLocation(getFileName(),
                                shiftLine(c.getLineNumber()), shiftColumn(c.getLineNumber(), c.getColumnNumber()),
                                shiftLine(c.getEndLineNumber()), shiftColumn(c.getEndLineNumber(), c.getEndColumnNumber()));
    }

    private int shiftLine(int l) {
        return line + Math.max(l, 1) - 1;
    }

    private int shiftColumn(int l, int c) {
        return l <= 1 ? column + Math.max(c, 1) - 1 : c;
    }

    static int compare(int l1, int c1, int l2, int c2) {
        return l1 != l2 ? Integer.compare(l1, l2) : Integer.compare(c1, c2);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((TextLocation) o).endLine == endLine && ((TextLocation) o).endColumn == endColumn;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + endLine * 7 + endColumn;
    }
}
