package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryMetaData {

	// Metadata names
	public static final String QUALIFIER = "metadata";
	public static final String ROW_MODIFY_COUNT_FIELD_ALIAS = "rowModificationCount";
	public static final String ROW_MODIFY_COUNT_FIELD = "_SB_rowModificationCount";
	public static final CType ROW_MODIFY_COUNT_TYPE = CType.LONG;
	public static final String TABLE_MODIFY_COUNT_FIELD = "tableModificationCount";
	public static final CType TABLE_MODIFY_COUNT_TYPE = CType.LONG;
	public static final String ROW_NUMBER_FIELD = "rowNumber";
	public static final CType ROW_NUMBER_TYPE = CType.LONG;
	
	// Fields used in WHERE
	public static final String[] WHERE_CLAUSE_FIELDS = new String [] {
		ROW_MODIFY_COUNT_FIELD_ALIAS,
		TABLE_MODIFY_COUNT_FIELD
	};

	// Fields used in SELECT 
	public static final String[] OUTPUT_EXPRESSION_FIELDS = new String[] {
		ROW_MODIFY_COUNT_FIELD_ALIAS,
		TABLE_MODIFY_COUNT_FIELD,
		ROW_NUMBER_FIELD
	};
	
	public static CounterGen newRowNumber(ClassDecl containingClass) {
		final Expr thisExpr = new This(containingClass.getType());
		// The row number counter is reached through this of the containing class.
		return new CounterGen(containingClass, QueryMetaData.ROW_NUMBER_FIELD, 1L) {
			@Override
			protected Expr thisExpr() {
				return thisExpr;
			}
        };
	}
	
	public static CounterGen newTableModifyCount(ClassDecl containingClass, final QueryTableGen qt) {
		return new CounterGen(containingClass, "maxModifyCount", 0L) {
			@Override
			protected Expr thisExpr() {
				// The counter is reached through the table's containing module, cast to the
				// module's type, rather than through this.
				return qt.getTableField().call("getContainingModule").cast(qt.getGenerationContext().getContainingModule().getType());
			}
		};
	}
	
	/**
	 * Where a metadata value comes from.
	 */
	public enum Source {
		TABLE,
		OBJECT
	}
	
	/**
	 * A metadata entry together with its optional counter or expression.
	 */
	public static class Entry {
		public final MetaDataEntry entry;
		public final CounterGen counter;
		public final CExpr expr;
		
		public Entry(MetaDataEntry entry, CounterGen counter, CExpr expr) {
			this.entry = entry;
			this.counter = counter;
			this.expr = expr;
		}
		
		/**
		 * The counter takes precedence, then the expression, then the entry's own update
		 * expression.
		 */
		public CExpr getUpdateExpression(final TableConsumerGen tc) {
			if (counter != null) {
				return counter.cExpr();
			} else if (expr != null) {
				return expr;
			} else {
				return entry.getUpdateExpression(tc);
			}
		}
		
	}
	
	/**
	 * Defines the metadata fields for the given operations, taking table values
	 * from the field values passed in.
	 * 
	 * @param genCtxt
	 * @param operations
	 * @param fieldValues
	 * @param tc
	 * @param metaData
	 */
	public static void defineMetaData(final GenerationContext genCtxt, final int operations, final CValue[] fieldValues, final TableConsumerGen tc, List<Entry> metaData) {
		// Zero operations defines nothing. In that case metaData may be null.
		if (operations == 0) {
			return;
		}
		assert metaData != null;

		final Relation rel = tc.getRelation();
		final PlannableTable table = tc.getPlannableTable();
		final TupleItem metaDataTupleItem = rel.getMetaDataTupleItem(operations);
		final Schema schema = table.getHiddenSchema();
		for (final Entry entry: metaData) {
			// Entries not applicable to these operations are skipped.
			if (!entry.entry.hasOperation(operations)){
				// TODO Why is this written for each cursor pass? OPT
				//TODO Check for compile time vs runtime usage through annotations?
				continue;
			}
			switch (entry.entry.getSource()) {
			case TABLE:
				// When bit 0 of operations is clear, the value is read from fieldValues. If
				// fieldValues is null, the field is left undefined. When bit 0 is set, the value
				// comes from the update expression.
				if ((operations & 1) == 0) {
					if (fieldValues != null) {
						// TODO Is it better to write schema with metadata ixfn Fields, Where, Output?
						// Decide order for data class.
						// Can we have a "merged" CTupleItem ? Just saves a fill().
						// Can we have ti which just maps to the table's ti values instead of a full index lookup?
	
						int index = schema.getFieldIndex(entry.entry.getName());
						// The lookup tries the name first, then the alias. If neither is in the
						// hidden schema, it throws IllegalStateException.
						if (index == -1) {
							index = schema.getFieldIndex(entry.entry.getAlias());
							if (index == -1)
								throw new IllegalStateException(Msg.format(
										"Unable to find field: {0} on table: {1} for operations: {2}", entry.entry.getAlias(),table.getName(), operations));
						}
						genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), fieldValues[index]);
					}
				} else {
					genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), entry.getUpdateExpression(tc).calculate(genCtxt));
				}
				break;
			case OBJECT:
				if (entry.counter != null) {
					// The counter's value is brought in as an external long.
					genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), CType.LONG.fromExternalExpression(genCtxt, entry.counter.expr()));
				} else if (entry.expr != null ){
					genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), entry.expr.calculate(genCtxt));
				}
				break;
			}
		}
	}
	
	
	public static List<Entry> setupMetaDataBindings(TableConsumerGen qt, ClassDecl containingModule, QueryTypecheckInfo qti) {
		List<Entry> metaData = new ArrayList<>();
		for (MetaDataEntry entry : qt.getRelation().getApplicableMetaData(7)) {
			CounterGen counter = null;
			CExpr expr = null;
			if (entry.getSource() == Source.OBJECT) {
				// Both modify counts share TableModifyCountExpr. rowNumber takes the typechecker's
				// counter instead, which cursors then find through the metadata entry.
				if (TABLE_MODIFY_COUNT_FIELD.equals(entry.getName()) ||
						ROW_MODIFY_COUNT_FIELD.equals(entry.getName())) {
					expr = new MetaDataEntry.TableModifyCountExpr(qt);
				} else if (ROW_NUMBER_FIELD.equals(entry.getName())) {
					counter = qti.getCounter("rowNumber");
					assert counter != null;
				}
			}
			metaData.add(new Entry(entry ,counter ,expr));
		}
		return metaData;
	}

	/**
	 * Returns input with field refs rewritten from metadata to table field refs.
	 * Used by query and aggregation tables to producde updtae etc expressions
	 * @param qt
	 * @param operations
	 * @param input
	 * @return
	 */
	public static AggregateExpr rewriteToTable(AppQueryTable qt, int operations, AggregateExpr input) {
		TupleItem mdTi = qt.getMetaDataTupleItem(operations);
		final Map<String, String> fieldNameMap = new HashMap<> ();
		for (MetaDataEntry entry: qt.getApplicableMetaData(operations)) {
			// Only aliases that differ from their names need mapping. References are also moved
			// from the metadata tuple to the table tuple.
			if (!entry.getName().equals(entry.getAlias())) {
				fieldNameMap.put(entry.getAlias(), entry.getName());
			}
		}
		return input.rewrite(mdTi.getTupleHandle(), qt.getTupleHandle(), fieldNameMap);
	}
	
	public static void addFieldReferences(Relation qt, ExprContext exprCtxt, int operations) throws ExprException {
		if (operations != 0) {
			exprCtxt.addFieldReferences(QUALIFIER, qt.getMetaDataTupleItem(operations));
		}
	}
	
	public static NamedSimpleExprBinding getMetaDataForUpdate(TableConsumerGen tc, int operations) {
		final List<TargetedSimpleExpr> allValues = new ArrayList<>();
		TupleItem ti = tc.getPlannableTable().getMetaDataTupleItem(operations);
		for (MetaDataEntry entry : tc.getPlannableTable().getApplicableMetaData(operations)) {
			// Only entries whose source is the table contribute update values.
			if (entry.getSource() == Source.TABLE) {
				allValues.add(entry.getUpdateExpression(tc));
			}
		}
		return new NamedSimpleExprBinding(ti,allValues);
	}
	
	@Override
	public String toString() {
		return "QueryMetaData [] ->" + super.toString();
	}

}
