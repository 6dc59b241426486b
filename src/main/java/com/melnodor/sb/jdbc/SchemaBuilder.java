/*
 * Derives a Schema from a SELECT statement's result metadata, running the lookup on a background
 * thread via JDBCRunner.background so that a slow prepare can time out. makeSchemaFromSelect wraps
 * the lookup in a local JDBCRunnable whose schema field is read once background returns.
 * makeSchemaFromDB maps each column's JDBC type to a DataType and records the raw type codes in
 * columnTypes, which getColumnTypes exposes. columnTypes is replaced on every build, so it
 * reflects the most recent schema and is null before the first one.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaBuilder {
	private static final Logger _LOGGER = LoggerFactory.getLogger(SchemaBuilder.class);
	/**
	 * Raw java.sql.Types codes of the last built schema; column i (1-based in JDBC) is stored at
	 * index i-1.
	 */
	private int[] columnTypes;
	
	public SchemaBuilder() {
	}
	
	/**
	 * Blocks the caller for at most timeout milliseconds. A timeout raises TypecheckException with
	 * prepareTimeoutMsg, or the default text when that is null. Other failures are wrapped with
	 * prepareErrMsg. selectSQL is used for the first prepare and in error text, while preparedSQL
	 * drives both fallbacks.
	 */
	public Schema makeSchemaFromSelect(final String selectSQL, final String preparedSQL, final LocatedItem location, 
			final Connection conn, final long timeout, 
			final String prepareTimeoutMsg, final String prepareErrMsg)
	throws TypecheckException, SQLException {
		
		// try to do the getMetadata in a background thread so it can time out
		class Preparer implements JDBCRunnable {
			Schema schema = null;
			ResultSetMetaData meta;
			
			public void run() throws SQLException, TypecheckException {
				try {
					try (PreparedStatement typecheckStatement = conn.prepareStatement(selectSQL)) {
						try {
							// A driver may throw here or return null when it cannot describe a
							// statement before execution; both cases lead to the fallback below.
							meta = typecheckStatement.getMetaData();
						} catch (SQLException se1) {
							meta = null;
						}
						
						if (meta == null) {
							// no metadata from the prepared statement - fall back to an always-false wrapper query, then the full SQL
							_LOGGER.debug("getMetadata failed: falling back to always-false query");
							// Wrapping the query in a derived table with 1=0 yields its result
							// columns without fetching any rows.
							try (PreparedStatement alwaysFalseStatement = conn.prepareStatement("select * from ("+ preparedSQL +") dt where 1=0")) {
								meta = alwaysFalseStatement.executeQuery().getMetaData();
								// The metadata is read before its statement closes.
								schema = makeSchemaFromDB(meta);
							} catch (SQLException se2) {
								_LOGGER.debug("always-false query failed: executing query and retrieving result metadata");
								// Last resort: executes the full query only to read its metadata;
								// a failure here escapes to the outer catch.
								try (PreparedStatement theWholeSQLStatement = conn.prepareStatement(preparedSQL)) {
									meta = theWholeSQLStatement.executeQuery().getMetaData();
									schema = makeSchemaFromDB(meta);
								}				
							}
						} else {
							schema = makeSchemaFromDB(meta);
						}
					}
				} catch (SQLException sqe) {
					// In MessageFormat, doubled single quotes produce literal quotes around the
					// SQL.
					String msg = MessageFormat.format("Invalid SQL expression ''{0}'': {1}", selectSQL, sqe.getMessage());
					throw new TypecheckException(location, msg, sqe);
				}
			}
		}
	
		Preparer p = new Preparer();
		JDBCRunner.background(timeout, prepareTimeoutMsg, prepareErrMsg, p);
	
		// Reached only when the runnable finished normally; a timeout or failure has already
		// thrown inside background.
		return p.schema;
	}
	
	private Schema makeSchemaFromDB(ResultSetMetaData meta) throws SQLException, TypecheckException  {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		int columnCount = meta.getColumnCount();
		columnTypes = new int[columnCount];
		
		for (int i = 1; i < columnCount + 1; i++) {
			
			String name = meta.getColumnName(i);
			String label = meta.getColumnLabel(i);
			// The label wins when it differs from the name, e.g. "select a as b" has name "a" and
			// label "b", giving "b".
			if (name==null || name.length()==0 || (!name.equals(label) && label!=null)) name = label;			
			// Fallback names are 1-based, e.g. an unnamed third column becomes "column3".
			if (name==null || name.length()==0 || !Util.isValidIdentifier(name)) name = "column"+i;
						
			columnTypes[i - 1] = meta.getColumnType(i);
	
			DataType type = getDataTypeFromColumnType(columnTypes[i - 1], meta.getColumnTypeName(i));
			int prec = meta.getPrecision(i);
			int sca = meta.getScale(i);
			
			// Oracle reports integral numeric columns as DOUBLE; narrow them by precision
			if (meta.getClass().getName().startsWith("oracle.jdbc.driver")) {
				// Precision 19 with scale 0 becomes LONG and precision 10 with scale 0 becomes
				// INT; any other precision stays DOUBLE.
				if (prec==19 && sca==0 && type == DataType.DOUBLE) {
					 type = DataType.LONG;
				}
				else if (prec==10 && sca==0 && type == DataType.DOUBLE) {
					 type = DataType.INT;
				}
			}
			// likewise for Sybase
			else if (meta.getClass().getName().startsWith("com.sybase")) {
				if (prec==19 && sca==0 && type == DataType.DOUBLE) {
					type = DataType.LONG;			}
			}
	
			// getDataTypeFromColumnType returns null for any JDBC type it does not list, e.g.
			// Types.ARRAY, which aborts the whole schema.
			if (type == null) {
				throw new TypecheckException(MessageFormat.format("No StreamBase type corresponding to DB type {0} name {1}", columnTypes[i - 1], meta.getColumnTypeName(i)));
			}
	
			fields.add(Schema.createField(type, name));
		}
		
		return new Schema("jdbcschema", fields, ByteOrder.nativeOrder());
	}
	
	/**
	 * The type name "timestamp" is checked first, ignoring case, so it overrides whatever numeric
	 * code the driver reports.
	 */
	private static DataType getDataTypeFromColumnType(int columnType, String dbTypeName) {
		if  ("timestamp".equalsIgnoreCase(dbTypeName))
			return DataType.TIMESTAMP;
		switch (columnType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return DataType.BOOL;

		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataType.INT;
			
		case Types.BIGINT:
			return DataType.LONG;
			
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DataType.DOUBLE;

		case Types.CHAR:
		case Types.VARCHAR:
		case Types.CLOB:
		case Types.LONGVARCHAR:
			return DataType.STRING;

		// DATE and TIME values are widened into TIMESTAMP.
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
			// No Time data type to map to
			return DataType.TIMESTAMP;

		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return DataType.BLOB;
		}
		
		return null;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

}
