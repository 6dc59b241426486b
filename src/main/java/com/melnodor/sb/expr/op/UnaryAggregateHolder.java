/*
 * Registers unary aggregate functions once, in the single `HOLDER` instance, as a list of
 * bindings. Each binding pairs an op with a direct name and an optional list-wrapper name.
 * `addDirectlyToTable` copies each op into a table under its direct name. `addListWrappersToTable`
 * adds a `CAggregateOpToListOpAdapter` under the wrapper name, but only for bindings that have
 * one. Class-based registrations create one `CClassOp` per type signature, so a single name can
 * yield several bindings. Every binding is built with the purity flag set to true.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.type.CDoubleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.Avg;
import com.melnodor.sb.functions.aggregate.AvgList;
import com.melnodor.sb.functions.aggregate.Count;
import com.melnodor.sb.functions.aggregate.CountDistinct;
import com.melnodor.sb.functions.aggregate.CountList;
import com.melnodor.sb.functions.aggregate.CountLong;
import com.melnodor.sb.functions.aggregate.FirstNonNullVal;
import com.melnodor.sb.functions.aggregate.FirstVal;
import com.melnodor.sb.functions.aggregate.Lag;
import com.melnodor.sb.functions.aggregate.LastNonNullVal;
import com.melnodor.sb.functions.aggregate.LastVal;
import com.melnodor.sb.functions.aggregate.Median;
import com.melnodor.sb.functions.aggregate.Product;
import com.melnodor.sb.functions.aggregate.SimpleWindow;
import com.melnodor.sb.functions.aggregate.StandardDeviation;
import com.melnodor.sb.functions.aggregate.StandardDeviationP;
import com.melnodor.sb.functions.aggregate.Sum;
import com.melnodor.sb.functions.aggregate.SumList;
import com.melnodor.sb.functions.aggregate.Variance;
import com.melnodor.sb.functions.aggregate.VarianceP;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the unary aggregate functions, each bound under its direct name and
 * optionally under a name for a wrapper that applies it to list elements.
 */
public class UnaryAggregateHolder {
	/**
	 * One immutable binding; a null `wrappedName` means the aggregate gets no list form.
	 */
	private static class OpHolder {
		private final String directName, wrappedName;
		private final COp op;
		private final boolean isPurelyFunctional;
		private OpHolder(String direct, String wrapped, COp cop, boolean isPure) {
			directName = direct;
			wrappedName = wrapped;
			op = cop;
			isPurelyFunctional = isPure;
		}
	}
	
    /**
     * Filled only by the constructor, in registration order; both table methods iterate in that
     * order.
     */
    private final List<OpHolder> bindings = new ArrayList<OpHolder>();
  
    private UnaryAggregateHolder() {
		// Registrations with a null wrapper name, such as these value and count aggregates, appear
		// only under their direct names.
		add("firstval", null, FirstVal.class, COpTable.UNARY_ANY_TYPES);
		add("firstnonnullval", null, FirstNonNullVal.class, COpTable.UNARY_ANY_TYPES);
		add("lastval", null, LastVal.class, COpTable.UNARY_ANY_TYPES);
		add("lastnonnullval", null, LastNonNullVal.class, COpTable.UNARY_ANY_TYPES);
		add("lag", null, Lag.class, COpTable.UNARY_ANY_TYPES);
		add("count", null, Count.class, COpTable.UNARY_ANY_TYPES);
		add("countlong", null, CountLong.class, COpTable.UNARY_ANY_TYPES);

		// The direct name is taken from the op itself, while the list form gets a separate name
		// such as "andallelements".
		add(CAggAndOrOp.AND.getFunctionName(), "andallelements", CAggAndOrOp.AND);
		add(CAggAndOrOp.OR.getFunctionName(), "orallelements", CAggAndOrOp.OR);

		add("count_distinct", "count_distinct_elements", CountDistinct.COUNT_DISTINCT_OPS);

		add(CAggMinMaxOp.MAX.getFunctionName(),"maxelement", CAggMinMaxOp.MAX);
		add(CAggMinMaxOp.MIN.getFunctionName(), "minelement", CAggMinMaxOp.MIN);
		
		// The forms without a wrapper name reuse the direct name for the list wrapper, so
		// "product" is registered both as an aggregate and as a list function.
		add("product", Product.class, COpTable.UNARY_NUMERIC_TYPES);
		add("variancep", VarianceP.class, COpTable.UNARY_NUMERIC_TYPES);
		add("variance", Variance.class, COpTable.UNARY_NUMERIC_TYPES);
		add("sum", Sum.class, COpTable.UNARY_STDDEV_TYPES);
		add("sum_list", SumList.class, COpTable.UNARY_LIST_TYPES);
		add("avg", Avg.class, COpTable.UNARY_STDDEV_TYPES);
		add("avg_list", AvgList.class, COpTable.UNARY_LIST_TYPES);
		add("count_list", CountList.class, COpTable.UNARY_ANY_LIST_TYPES);
		add("stdev", StandardDeviation.class, COpTable.UNARY_STDDEV_TYPES );
		add("stdevp", StandardDeviationP.class, COpTable.UNARY_STDDEV_TYPES);
		
		// This one has simple win cfgs:
		add("median", new SimpleWindow("median", Median.class, (CType[]) Util.asArray(new CDoubleType[] {CType.DOUBLE})));
	}
   
    
    /**
     * Created during class initialisation, so the bindings are complete before any table method
     * can run.
     */
    static final UnaryAggregateHolder HOLDER = new UnaryAggregateHolder();
  
	void addDirectlyToTable(COpTable<String> aggTable) {
		for (OpHolder h : bindings) {
			// Called once per binding, so a name registered for several type signatures is added
			// to the table several times.
			aggTable.add(h.directName, h.op); 
		}
	}
	void addListWrappersToTable(COpTable<String> aggTable) {
		for (OpHolder h : bindings) {
			if (h.wrappedName != null)
			aggTable.add(h.wrappedName,
					new CAggregateOpToListOpAdapter(h.wrappedName, 
							h.op, h.isPurelyFunctional));
		}
	}
	private void add(String direct, COp op) {
		add(direct, direct, op);
	}
	private void add(String direct, String wrapped, COp op) {
		bindings.add(new OpHolder(direct, wrapped, op, true));
	}
	private void add(String direct, Class<? extends AggregateExpr> clazz, CType[][] allTypes) {
		add(direct, direct, clazz, allTypes);
	}
	private void add(String direct, String wrapped, Class<? extends AggregateExpr> clazz, CType[][] allTypes) {
		for (CType[] types : allTypes) {
			// Unary aggregates take exactly one argument type per signature; each signature yields
			// its own `CClassOp` under the same names.
			assert types.length == 1;
			COp op = new CClassOp(direct, clazz, types);
			add(direct, wrapped, op);
		}
	}
	
}
