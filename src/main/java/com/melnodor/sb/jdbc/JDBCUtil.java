/*
 * Static helpers that turn StreamBase strings and timestamps into SQL literals, and read SQL TIME
 * and BLOB values back as StreamBase intervals and byte views.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.TimestampOps;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Conversions between StreamBase values and JDBC values, called by the code generated for JDBC
 * operators.
 */
public class JDBCUtil {

	private JDBCUtil() {
	}

	/**
	 * @return the string as an SQL string literal: in single quotes, with each single quote doubled
	 */
	public static String quotedString(String s) {
		// s must not be null; for example, O'Brien becomes 'O''Brien'.
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * @return the timestamp as an SQL timestamp literal, e.g. '2024-01-31 12:00:00.0'
	 */
	public static String quotedTimestamp(Timestamp t) {
		return "'" + new java.sql.Timestamp(t.toMsecs()) + "'";
	}

	/**
	 * @return the time of day of an SQL TIME value as an interval (encoded as by TimestampOps), or
	 *         the null timestamp for null
	 */
	public static long intervalFromTime(Time time) {
		if (time == null) {
			return TimestampOps.NULL_TIMESTAMP;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		// The fields are read in the JVM's default time zone and the date part is dropped; for
		// example, 12:34:56.789 gives ((12*60+34)*60+56)*1000+789 = 45296789 ms.
		long ms = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
				+ c.get(Calendar.MILLISECOND);
		return TimestampOps.Timestamp_msecs(Timestamp.INTERVAL, ms);
	}

	/**
	 * @return the bytes of the blob, or null for an SQL NULL
	 */
	public static ByteArrayView blobToBytes(Blob blob) throws SQLException {
		if (blob == null) {
			return null;
		}
		// JDBC blob positions start at 1; the length check keeps the int cast from wrapping, since
		// a Java array holds at most Integer.MAX_VALUE bytes.
		long length = blob.length();
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Blob of " + length + " bytes is too large");
		}
		return ByteArrayView.makeView(blob.getBytes(1, (int) length));
	}
}
