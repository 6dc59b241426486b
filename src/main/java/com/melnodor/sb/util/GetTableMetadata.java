/*
 * Builds a text report of approximate memory use for tables on a node. execute picks the table
 * paths, which are every concrete table, those matching "regex=" patterns, or a comma-separated
 * list. For each path, getOneTable holds the module's parallel-root lock while it runs the
 * predicate query and streams the rows into a ReadTableRowConsumer. It then adds that consumer's
 * counters to running totals and appends one line per table. A final summary line follows. When
 * shareTables is set, one identity map spans all tables, so a string backing array first seen in
 * an earlier table counts as shared in later ones.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTableMetadata {

	private StreamBaseNode node;

	private String tableString;
	private String predicate;
	/**
	 * Stays null unless shareTables is set; when null, each table gets its own fresh map, so
	 * sharing is only detected within that table.
	 */
	private IdentityHashMap<char[], String> sharedTableStringIdentity = null;
	/**
	 * Holds one line per table, or a "Problem with table" line for a table that failed, followed
	 * by the summary line.
	 */
	private List<String> result = new ArrayList<String>();
	private int sharedStringsTotal = 0;
	/**
	 * sharedBytesTotal sums backing arrays seen again, while serverBytesTotal sums the table bytes
	 * that exclude them; the summary reports their sum as total data.
	 */
	private long sharedBytesTotal = 0;
	private long serverBytesTotal = 0;
	private int emptyTables = 0;

	private static final Logger logger = LoggerFactory.getLogger(GetTableMetadata.class);
	private static final String REGX_NAME = "regex=";
	/**
	 * Added once for every non-null string value, in both the row total and the reported row size.
	 */
	private static final int STRING_OBJECT_SIZE = 24;
	
	public GetTableMetadata(StreamBaseNode node, String tableString, String predicate, boolean shareTables) throws Exception {
		this.node = node;
		this.tableString = tableString;
		this.predicate = predicate;
		if (shareTables) {
			this.sharedTableStringIdentity = new IdentityHashMap<char[], String>();
		}
	}
	
	public void execute () throws Exception {
		String tables[] = null;
		// Matched case-insensitively; lists every concrete table in the "default" container.
		if ("--all".equalsIgnoreCase(tableString)) {
			tables = node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
					7, CaptureTransformStrategy.FLATTEN);
		} else if (tableString.startsWith(REGX_NAME)) {
			// The remainder is split on commas into patterns that must match the whole table name,
			// because matches() is used: "regex=foo.*" selects "foo1" but not "xfoo".
			tableString = tableString.substring(REGX_NAME.length());
			String[] regList = Util.split(",",tableString).toArray(new String[0]);
			Pattern[] regex = new Pattern[regList.length];
			//compile the strings to save repeated work
			for (int i=0; i< regList.length; i++) {
				regex[i] = Pattern.compile(regList[i]);
			}
			String[] all = node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
					7, CaptureTransformStrategy.FLATTEN);
			//Now for each table get matching regex if any
			List<String> matchedTables = new ArrayList<String>();
			for (String t: all) {
				for (int i=0; i< regex.length; i++) {
					if (regex[i].matcher(t).matches()) {
						matchedTables.add(t);
					}
				}
			}
			tables = matchedTables.toArray(new String[0]);
			
		} else {
			tables = Util.split(",",tableString).toArray(new String[0]);
		}
		
		// A failure is logged and recorded as a line, so the remaining tables are still measured.
		for (int i=0; i< tables.length; i++) {
			try {
				getOneTable(tables[i]);
			} catch (Exception e) {
				logger.debug("GetTableMetadata", e);
				result.add(Msg.format("Problem with table \"{0}\": {1}", tables[i], e.getMessage()));
			}
		}

		// Example: 1000 unshared bytes and 200 shared bytes give "approximately 1000 bytes, total
		// table data 1200 bytes".
		String out = Msg.format("Total table memory usage approximately {0} bytes, total table data {1} bytes. {2} empty tables.", serverBytesTotal, serverBytesTotal+sharedBytesTotal, emptyTables);
		logger.debug(out);
		result.add(out);
	}

	private void getOneTable(String tablePath) throws Exception {
		// The last component is the table name; a bare name with no module part resolves against
		// the "default" module.
		Path path = new Path(tablePath);
		String tableName = path.getLastComponent();
		Path modulePath = path.getAllButLastComponent();

		com.melnodor.sb.runtime.Module mod;
		if (modulePath.getNumComponents() < 1) {
			mod = node.getContainerManager().getModule(new Path("default"));
		} else {
			mod = node.getContainerManager().getModule(modulePath);
		}
		Integer fieldCount;
		ReadTableRowConsumer consumer;
		// The lock covers the lookup, the schema read and the whole query, and the finally block
		// releases it even when the table is missing.
		Lock l = mod.getParallelRoot().getLock();
		l.lock();
		try {
			RuntimeTable table = mod.getTable(tableName, CaptureTransformStrategy.FLATTEN);
			if (table == null) {
				throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));
			}
			fieldCount = table.getVisibleSchema().getFieldCount();
			consumer = new ReadTableRowConsumer(table.getVisibleSchema(), sharedTableStringIdentity != null ? sharedTableStringIdentity:new IdentityHashMap<char[], String>());
			// The predicate is prepared with an empty argument schema, so the argument tuple needs
			// no values filled in before execute.
			PreparedQuery pq = new PreparedQueryFactory(table).prepare(predicate, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
			CompiledTuple t = pq.createArgumentTuple();
			pq.execute(t, consumer);
		} finally {
			l.unlock();
		}

		// A table counts as empty when its accumulated unshared byte total is zero.
		if (consumer.getTotalByes() == 0L) {
			emptyTables++;
		}

		sharedStringsTotal += consumer.getSharedStringCount();
		sharedBytesTotal += consumer.getSharedByes();
		serverBytesTotal += consumer.getTotalByes();


		// The "#" number pattern prints plain digits with no grouping, for example 12345 rather
		// than 12,345.
		String out = Msg.format("\"{0}\", FieldCount={1,number,#}, RowCount={2,number,#}, ApproximateBytes={3,number,#}, SharedStrings={4,number,#}, SharedBytes={5,number,#}, RowMin={6,number,#}, RowMax={7,number,#}, RowAvg={8,number,#}",
							tablePath, 
							fieldCount,
							consumer.getCount(),
							consumer.getTotalByes(),
							consumer.getSharedStringCount(),
							consumer.getSharedByes(),
							consumer.getMin(), consumer.getMax(), consumer.getAve());

		logger.debug(out);
		result.add(out);
	}

	/**
	 * Runs execute on every call and returns the same list, so a second call appends another full
	 * set of lines and keeps growing the totals.
	 */
	public List<String> getResults() throws Exception {
		this.execute();
		return result;
	}

	/**
	 * Estimates each row's size from its tuple length, corrected for string values found in
	 * string, list and nested tuple fields, and records count, min, max and totals across all
	 * consumed rows.
	 */
	public static class ReadTableRowConsumer implements RowConsumer {

		private int count = 0;
		private int max = 0;
		private int min = Integer.MAX_VALUE;
		private long tableTotalBytes = 0;
		private int sharedStrings = 0;
		private long sharedBytes = 0;
		/**
		 * Reset for each row; it counts only backing arrays not seen before and feeds the table
		 * total, unlike the per-row reporting adjustment.
		 */
		private int rowAdjustment;

		private final int fieldCount;
		private final Schema.Field[] fieldTypes;
		private final IdentityHashMap<char[], String> sharedTableStringIdentity;
		/**
		 * Only the first declared field of String is used, read by reflection to get each string's
		 * backing array.
		 */
		private final java.lang.reflect.Field stringObjectfields[];



		public ReadTableRowConsumer(Schema schema, IdentityHashMap<char[], String> sharedTableStringIdentity) {
			fieldCount = schema.getFieldCount();
			fieldTypes = schema.getFields();
			this.sharedTableStringIdentity = sharedTableStringIdentity;

			//access the string char[] field using reflection. 
			stringObjectfields = new String().getClass().getDeclaredFields();
			try {
				stringObjectfields[0].setAccessible(true);
			} catch (RuntimeException e) {
				// java.lang is not open to this module: sizes fall back to two bytes a char
				logger.debug("GetTableMetadata", e);
			}
		}

		@Override
		public void consume(Tuple row) throws StreamBaseException {
			count++;
			// The reporting adjustment counts every string's array and drives min and max.
			// rowAdjustment leaves out arrays already in the map and drives the table total, so a
			// row whose strings are all shared adds less to the total than its reported size.
			int s = row.getTupleLength();
			rowAdjustment = 0;
			int reportingAdjustment = 0;

			for (int i = 0; i < fieldCount; i++) {
				if (fieldTypes[i].getDataType() == DataType.STRING) {
					reportingAdjustment += getStringAdjustment(row.getField(i));
				} else if (fieldTypes[i].getDataType() == DataType.LIST) {
					reportingAdjustment += getListAdjustment(row.getField(i));
				} else if (fieldTypes[i].getDataType() == DataType.TUPLE) {
					reportingAdjustment += getTupleAdjustment(row.getField(i));
				}
			}
			if (s + reportingAdjustment > max) {
				max = s + reportingAdjustment;
			}
			if (s + reportingAdjustment < min) {
				min = s + reportingAdjustment;
			}
			tableTotalBytes += s + rowAdjustment;

		}

		/**
		 * The word-rounded string length is subtracted, then STRING_OBJECT_SIZE and the array
		 * estimate roundToLong(12 + 2 × chars) are added. For example, a 5-character string gives
		 * -roundToWord(5) + 24 + roundToLong(22).
		 */
		private int getStringAdjustment (Object o) {
			if (o == null) {
				return 0;
			}
			String s =  (String) o;
			Object charObject = null;
			try {
				// If reflection fails, the exception is logged and valueArray stays null; the size
				// then falls back to s.length()*2, and the string is never counted as shared.
				charObject = stringObjectfields[0].get(s);
			} catch (Exception e) {
				logger.debug("GetTableMetadata", e);
			}
			char[] valueArray = (char[]) charObject;
			rowAdjustment -= BitOps.roundToWord(s.length());
			int reportingAdjustment = BitOps.roundToWord(s.length()) * -1;
			rowAdjustment += STRING_OBJECT_SIZE; //For string object
			reportingAdjustment += STRING_OBJECT_SIZE;
			int charObjectSize = BitOps.roundToLong(12+(valueArray != null ? valueArray.length*2 : s.length()*2)); //For char[]  object 
			reportingAdjustment += charObjectSize;
			// Keys are compared by identity, so only the same array instance counts as shared;
			// equal strings with separate arrays are each charged in full.
			if (valueArray != null && sharedTableStringIdentity.containsKey(valueArray)) {
				sharedStrings++;
				sharedBytes += charObjectSize;
			} else {
				sharedTableStringIdentity.put(valueArray, null);
				rowAdjustment += charObjectSize;
			}
			return reportingAdjustment;
		}

		private int getListAdjustment (Object object) {
			if (object == null) {
				return 0;
			}
			// Elements that are not strings, tuples or lists add nothing; nested lists and tuples
			// are walked recursively.
			List l = (List) object;
			int reportingAdjustment = 0;
			for (Object o: l) {
				if (o instanceof String) {
					reportingAdjustment += getStringAdjustment(o);
				} else if (o instanceof Tuple) {
					reportingAdjustment += getTupleAdjustment(o);
				} else if (o instanceof List) {
					reportingAdjustment += getListAdjustment(o);
				}
			}
			return reportingAdjustment;
		}


		private int getTupleAdjustment (Object o) {
			if (o == null) {
				return 0;
			}
			Tuple t = (Tuple) o;
			int reportingAdjustment = 0;
			// Walks the nested tuple's own schema, so its nesting depth is followed without the
			// outer schema.
			for (Schema.Field f: t.getSchema().getFields()) {
				if (f.getDataType() == DataType.STRING) {
					reportingAdjustment += getStringAdjustment(t.getField(f));
				} else if (f.getDataType() == DataType.LIST) {
					reportingAdjustment += getListAdjustment(t.getField(f));
				} else if (f.getDataType() == DataType.TUPLE) {
					reportingAdjustment += getTupleAdjustment(t.getField(f));
				}
			}
			return reportingAdjustment;
		}

		public Integer getCount() {
			return count;
		}

		public Integer getMin() {
			// MAX_VALUE stays only when no row was consumed, and is reported as 0.
			return min == Integer.MAX_VALUE ? 0: min;
		}

		public Integer getMax() {
			return max;
		}

		public Long getTotalByes() {
			return tableTotalBytes;
		}

		public Integer getSharedStringCount() {
			return sharedStrings;
		}

		public Long getSharedByes() {
			return sharedBytes;
		}

		public Long getAve() {
			// Shared bytes are included, so for example 1000 + 200 bytes over 4 rows gives 300;
			// zero rows gives 0.
			return count == 0 ? 0L: (tableTotalBytes + sharedBytes)/count;
		}
	}

}
