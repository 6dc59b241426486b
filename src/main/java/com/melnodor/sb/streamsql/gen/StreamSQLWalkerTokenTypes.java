package com.melnodor.sb.streamsql.gen;

/**
 * Token types of the tree walker: the walker reads the trees of StreamSQLParser, so it shares the
 * parser's vocabulary (generated from StreamSQL.g) number for number.
 */
public interface StreamSQLWalkerTokenTypes extends StreamSQLParserTokenTypes {
}
