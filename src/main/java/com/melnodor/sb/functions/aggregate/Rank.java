/*
 * Keeps a sorted map from each accumulated double to the number of times it was seen, and turns it
 * into a list of ranks with one entry per accumulated value, in ascending value order. The
 * registered "rank" operator does not build this class directly: it hands the call to CallJava,
 * with this class's name placed before the user's argument. Calls to init clear the map,
 * accumulate adds one value, and calculate reads ranks without changing the map.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Aggregate window that returns the ranks of the accumulated values in ascending order.
 * Tied values all receive the average of the ranks they span.
 */
public class Rank extends AggregateWindow
{
    public static final String NAME = "rank"; //$NON-NLS-1$

    private static final AggregateExpr NAME_EXPR = CValue.literal(Rank.class.getName());

    public static final COp Op = new COp()
    {
        @Override
        protected String getFunctionName()
        {
            return NAME;
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, final AggregateExpr[] args) throws ExprException
        {
            // Only args[0] is forwarded; score below only accepts a single argument, so nothing
            // else is dropped.
            return CallJava.INSTANCE.instantiate(loc, ctxt, new AggregateExpr[] { NAME_EXPR, args[0] });
        }

        @Override
        public long score(final TypedExpr[] args, final boolean canCoerceAll)
        {
            // Only a single double argument scores 0. Every other signature scores Long.MAX_VALUE.
            if ((args.length == 1) && CType.DOUBLE.equals(args[0].getType()))
            {
                return 0; // exact match
            }
            return Long.MAX_VALUE;
        }
    };

    private static final long serialVersionUID = 1L;

    private final TreeMap<Double, Integer> nums = new TreeMap<Double, Integer>();

    public void init()
    {
        nums.clear();
    }

    @CustomFunctionResolver("getAccumulateResolver") //$NON-NLS-1$
    public void accumulate(double num)
    {
        // put returns the previous count for an already-seen value, which is then overwritten with
        // one more; for example, a second 3.0 finds 1 and stores 2.
        final Integer oldVal = nums.put(num, Integer.valueOf(1));
        if (oldVal != null)
        {
            nums.put(num, Integer.valueOf(oldVal.intValue() + 1));
        }
    }

    public static CompleteDataType getAccumulateResolver(final CompleteDataType type)
    {
        assert CompleteDataType.forDouble().equals(type):type;
        // Declares that accumulating a double yields a list of doubles, which is calculate's
        // return type.
        return CompleteDataType.forDoubleList();
    }

    public List<Double> calculate()
    {
        return calculateRank(nums);
    }

    public static List<Double> calculateRank(TreeMap<Double, Integer> series)
    {
        final List<Double> ret = new LinkedList<Double>();
        // Kept as a double so the average rank below is computed in floating point.
        double rank = 1;
        for (Map.Entry<Double, Integer> entry : series.entrySet())
        {
            final int count = entry.getValue().intValue();
            if (count == 1)
            {
                ret.add(rank);
                rank++;
            }
            else
            {
                // Average of the ranks rank through rank+count-1; for example, rank 2 with count 3
                // gives (4+3-1)/2 = 3.0 three times, and rank then becomes 5.
                final double avgRank = ((2 * rank) + count - 1) / 2.0;
                for (int n = 0; n < count; n++)
                {
                    ret.add(avgRank);
                    rank++;
                }
            }
        }
        return ret;
    }

}
