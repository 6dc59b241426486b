package com.melnodor.sb.jdbc;

import com.melnodor.sb.operator.TypecheckException;

import java.sql.SQLException;

/**
 * A JDBC action run in the background by {@link JDBCRunner}, so that the caller can time out.
 */
public interface JDBCRunnable {

	/**
	 * Performs the action on the background thread.
	 */
	public void run() throws SQLException, TypecheckException;
}
