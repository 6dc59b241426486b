/*
 * Deletes every row from the tables named on a node. truncateTable selects either every concrete
 * table ("--all") or a comma-separated list, then truncates each one and carries on past failures.
 * truncateOneTable resolves the module and deletes cluster-wide while holding that module's
 * parallel-root lock. The returned list holds only failure lines, so an empty list means every
 * table was truncated.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class TruncateTable {

	public static List<String> truncateTable (StreamBaseNode node, String tableString) throws Exception {
		List<String> result = new ArrayList<String> ();
		String tables[] = null;
		if ("--all".equalsIgnoreCase(tableString)) {
			tables = node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
					7, CaptureTransformStrategy.FLATTEN);
		} else {
			tables = Util.split(",",tableString).toArray(new String[0]);
		}	
		
		for (int i=0; i< tables.length; i++) {
			try {
				truncateOneTable(node, tables[i]);
			} catch (Exception e) {
				// Any exception, not only a missing table, is reported with this "not found"
				// message.
				result.add(Msg.format("Table {0} not found", tables[i]));
				continue;
			}
		}
		return result;
	}

	/** Delete all rows from one table. */
	private static void truncateOneTable(StreamBaseNode node, String tablePath) throws StreamBaseException {
		// The last path component is the table name; the rest names the module.
		Path path = new Path(tablePath);
        String tableName = path.getLastComponent();
        Path modulePath = path.getAllButLastComponent();
        
        com.melnodor.sb.runtime.Module mod;
        if (modulePath.getNumComponents() < 1) {
            mod = node.getContainerManager().getModule(new Path("default"));
        } else {
            mod = node.getContainerManager().getModule(modulePath);
        }
		RuntimeTable table = null;
		Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
        	// Looked up with the RAW capture strategy, and the deletion below runs before the lock
        	// is released in finally.
        	table = mod.getTable(tableName, CaptureTransformStrategy.RAW);
        	if (table == null) {
        		throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));
        	}
			table.deleteAll(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
        } finally {
        	l.unlock();
        }

	}

}
