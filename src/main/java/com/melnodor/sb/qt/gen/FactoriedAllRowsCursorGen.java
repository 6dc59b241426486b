/*
 * Cursor factory that creates all-rows cursors on one index of a table consumer, scanning in a
 * fixed direction. No setup call is needed after creation, and uniqueString builds its key once
 * and then reuses it.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/**
 * Generate an AllRows cursor for a query table consumer.
 */
public class FactoriedAllRowsCursorGen extends FactoriedCursorGen {
	private final Direction direction;
	private String hash;

	public FactoriedAllRowsCursorGen(TableConsumerGen table, int indexOrdinal,
			Direction direction, QueryScope queryScope) {
		super(table, indexOrdinal, queryScope);
		this.direction = direction;
		this.hash = null;
	}

	@Override
	public Expr newInstanceImpl(TableConsumerGen table, IStmtContainer block,
			int indexOrdinal, QueryScope queryScope) {
		return table.createAllRowsCursor(indexOrdinal, direction, queryScope);
	}

	@Override
	public void callSetupMethod(GenerationContext genCtxt, Expr cursor) {
	}

	@Override
	public String uniqueString() {
		// The key is built on first use and cached. Generators with equal direction, index and
		// table string produce the same key.
		if (this.hash == null) {
			this.hash = "DIRECTION: " + this.direction + ", INDEX: "
					+ this.index + ", TABLE:" + this.table.toString();
		}
		return this.hash;
	}
}
