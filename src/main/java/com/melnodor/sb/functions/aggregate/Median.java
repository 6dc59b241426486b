package com.melnodor.sb.functions.aggregate;

/**
 * Median of the values accumulated since the last {@link #init()}.
 * Returns NaN when no values have been accumulated.
 */
public class Median implements ISimpleWindow
{
    public static final String NAME = "median"; //$NON-NLS-1$

    private static final long serialVersionUID = -2920205064050927105L;

    //values accumulated since the last init; the array grows as needed and is partially reordered by select
    private double[] values = new double[10];
    private int count;

    private void swap(int i1, int i2)
    {
        assert i1 < count: i1 + ":" + count; //$NON-NLS-1$
        assert i2 < count: i2 + ":" + count; //$NON-NLS-1$
        if (i1 == i2)
        {
            return;
        }
        double temp = values[i1];
        values[i1] = values[i2];
        values[i2] = temp;
    }


    /**
     * @return the new pivot index
     */
    private int partition(int left, int right, int pivotIndex)
    {
        // Lomuto partition over [left, right]. Afterwards every value left of the returned index
        // is less than the pivot, and every value right of it is greater or equal. Equal values
        // end up on the right.
        double pivotValue = values[pivotIndex];
        swap(pivotIndex, right);       // Move pivot to end
        int storeIndex = left;
        for(int i = left; i < right; i++)
        {
            if(values[i] < pivotValue)
            {
                swap(storeIndex, i);
                storeIndex++;
            }
        }
        swap(right, storeIndex); // Move pivot to its final place
        return storeIndex;
    }

    /**
     * Quickselect within the given range, using the element at k as the pivot.
     * @param k index to select
     * @param left inclusive start index
     * @param right inclusive end index
     * @return the k'th value in the list
     */
    private double select(int k, int left, int right)
    {
        // k always stays inside [left, right]. Each pass moves right to at most pivot-1 or left to
        // at least pivot+1 around k, so the range shrinks until the pivot lands exactly at k.
        for (;;)
        {
            int pivotNewIndex = partition(left, right, k);
            int pivotDist = pivotNewIndex - k;
            if (pivotDist == 0)
            {
                return values[k];
            }
            if (pivotDist > 0)
            {
                right = pivotNewIndex - 1;
            }
            else
            {
                assert pivotDist < 0;
                left = pivotNewIndex + 1;
            }
         }
     }

    /* (non-Javadoc)
     * @see com.melnodor.sb.functions.aggregate.ISimpleWindow#calculate()
     */
    @Override
    public double calculate()
    {
        if (count == 0)
        {
            return Double.NaN;
        }
        else if (count % 2 == 0)
        {
            // With an even count the median is the mean of the two middle values. For example,
            // count 4 gives k=2, which averages the values at indices 1 and 2.
            int k = count/2;
            double v1 = select(k-1, 0, count-1);
            // after selecting k-1, all values from k on are >= v1, so the next one is the minimum of that range
            double v2 = select(k, k, count-1);
            return (v1 + v2)/2;
        }
        else
        {
            return select(count/2, 0, count-1);
        }
    }

    public void incr(double value)
    {
        // The capacity doubles when full (10, 20, 40, ...). Only the first count entries are
        // copied and meaningful.
        if (count == values.length)
        {
            double nv[] = new double[values.length * 2];
            System.arraycopy(values, 0, nv, 0, count);
            values = nv;
        }
        values[count++] = value;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.functions.aggregate.ISimpleWindow#init()
     */
    @Override
    public void init()
    {
        //don't shrink the values
        count = 0;
    }

}
