/*
 * Generates code that builds an OrRuntimeCursor over an array of sub-cursors and then sets each
 * one up. Each CursorGenWrapper holds one sub-cursor generator and the number of consecutive array
 * slots it fills. newInstance and callSetupMethod walk the map's values in the same order, so a
 * given slot refers to the same generator in both. A wrapper whose count is 1 gets one direct
 * statement, and a larger count gets a generated for loop over its slot range. Both methods throw
 * when the counts don't sum to cursorsCount.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.OrRuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.UnionRuntimeCursor;

import java.util.Map;

/**
 * Creates an {@link OrRuntimeCursor}.
 * 
 */
public class OrCursorGen implements TableCursorGen {
	private final TableConsumerGen table;
	private final Map<String, CursorGenWrapper> cursors;
	/**
	 * The total array size, which must equal the sum of every wrapper's count.
	 */
	private final int cursorsCount;
	/**
	 * Built on the first uniqueString call and cached after that.
	 */
	private String uniqueString;

	/**
	 * count is the number of consecutive slots filled from one generator; incrCount adds to it.
	 */
	public static class CursorGenWrapper {
		private final TableCursorGen cursor;
		private int count;
		
		
		public CursorGenWrapper(TableCursorGen cursor, int initialCount) {
			this.cursor = cursor;
			this.count = initialCount;
		}

		public TableCursorGen getCursor() {
			return cursor;
		}

		public int getCount() {
			return count;
		}
		
		public void incrCount(int num) {
			count += num;
		}
	}

	public OrCursorGen(TableConsumerGen table,
			Map<String, CursorGenWrapper> cursors, int cursorsCount) {
		this.table = table;
		this.cursors = cursors;
		this.cursorsCount = cursorsCount;
	}

	@Override
	public Type getReturnType() {
		return table.getRowDataClass().getType();
	}

	@Override
	public Expr newInstance(IStmtContainer block) {
		VarDecl instanceDecl = new VarDecl(RuntimeCursor[].class, null,
				new NewArray(RuntimeCursor.class, CG.literal(cursorsCount)));
		block.add(instanceDecl);
		int idx = 0;
		GenerationContext genCtxt = new GenerationContext(block, null);
		for (CursorGenWrapper cursor : cursors.values()) {
			if (cursor.getCount() == 1) {
				block.add(instanceDecl.arrayElement(CG.literal(idx))
						.assign(cursor.getCursor().newInstance(block)));
			} else {
				// The loop bounds are idx and idx plus count; for example, a wrapper of count 3
				// after one of count 1 loops from 1 to 4.
				genCtxt = genCtxt.startForCounter(CG.literal(idx),
						CG.literal(cursor.getCount() + idx));
				genCtxt.add(instanceDecl.arrayElement(genCtxt.getForCounter())
						.assign(cursor.getCursor().newInstance(block)));
				genCtxt = genCtxt.endFor();
			}
			idx += cursor.getCount();
		}
		// A mismatch between the summed counts and the array size fails at generation time rather
		// than producing a short or overfilled array.
		if (idx != cursorsCount) {
			throw new StreamBaseRuntimeException("Expected " + cursorsCount
					+ " but got " + idx);
		}
		return new New(OrRuntimeCursor.class, new Expr[] { instanceDecl });
	}

	@Override
	public void callSetupMethod(GenerationContext genCtxt, Expr thisCursor) {
		// The cursor is cast to UnionRuntimeCursor to reach getCursor(index), and the slot
		// positions follow the same walk as newInstance.
		VarDecl castCursor = new VarDecl(UnionRuntimeCursor.class, null,
				thisCursor.cast(UnionRuntimeCursor.class));
		genCtxt.add(castCursor);
		int idx = 0;
		for (CursorGenWrapper cursor : cursors.values()) {
			if (cursor.getCount() == 1) {
				cursor.getCursor()
						.callSetupMethod(genCtxt,
								castCursor.call("getCursor", CG.literal(idx)));
			} else {
				genCtxt = genCtxt.startForCounter(CG.literal(idx),
						CG.literal(cursor.getCount() + idx));
				cursor.getCursor().callSetupMethod(genCtxt,
						castCursor.call("getCursor", genCtxt.getForCounter()));
				genCtxt = genCtxt.endFor();
			}
			idx += cursor.getCount();
		}
		if (idx != cursorsCount) {
			throw new StreamBaseRuntimeException("Expected " + cursorsCount
					+ " but got " + idx);
		}
	}

	@Override
	public String uniqueString() {
		// The key is built from the table and, for each wrapper in map order, its sub-cursor's
		// unique string and count. Generators with the same sub-cursors, order and counts
		// therefore get equal strings.
		if (uniqueString == null) {
			StringBuilder hashBuilder = new StringBuilder();
			hashBuilder.append("TABLE").append(table.toString());
			for (CursorGenWrapper cursor : cursors.values()) {
				hashBuilder.append(", ")
				.append(cursor.getCursor().uniqueString()).append(" | COUNT: ")
				.append(cursor.getCount());
			}
			uniqueString = hashBuilder.toString();
		}
		return uniqueString;
	}
}
