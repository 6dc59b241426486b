package com.melnodor.sb.functions;

/**
 * compound_interest: computes the compound interest number given
 * the principal value, the mature value that the principal value 
 * grows to, and the number of periods.  This uses a Newton 
 * approximation to solve the reverse formula.
 * 
 */
public class CompoundInterest
{
	// since numeric and everything else explodes at the extremes, we
	// limit the number of iterations before giving up
	private static final int MAX_INTERATIONS = 1000;
	
	// NB: Not sure how to characterize this appropriately
	private static final double ACCURACY = .0001;
	
	
	public static final String NAME = "compound_interest";

	public static double compute(double principalValue, 
			double matureValue, double numberOfPeriods)
	{
		return compute(principalValue, matureValue, numberOfPeriods, Double.NaN); 
	}
	
	
	public static double compute(double principalValue, double matureValue, 
			double numberOfPeriods, double guess)
	{
		// Probes with a 0.001% rate. If the principal already grows past the mature value, the
		// rate is reported as 0.
		double rate = (1 + .00001); 
		double value;
		
		// Even the smallest growth rate already exceeds the mature value.
		value = (principalValue * Math.pow(rate , numberOfPeriods));
		
		if (value > matureValue)
			return 0;
		
		// The guess is a rate, not a growth factor; with no guess, the search starts at 1%.
		if (!Double.isNaN(guess))
			rate = guess + 1;
		else
			rate = 1.01;

		for (int i=0; i<MAX_INTERATIONS; i++)
		{
			value = (principalValue  * Math.pow(rate , numberOfPeriods));
			final double diff = matureValue 
					- value;
			// Accuracy is measured on the value, not the rate, so precision depends on the size of
			// the amounts.
			if (Math.abs(diff ) < ACCURACY)
				return rate - 1; // found computed rate
			// derivative is principal * periods * rate**(periods-1)
			final double firstDerivative = (principalValue *numberOfPeriods * Math.pow(rate, numberOfPeriods -1));
			
			// Newton step. For principal 100, mature 121 and 2 periods: from 1.01, value 102.01,
			// diff 18.99, derivative 202, giving rate 1.104; this converges to 1.10, a result of
			// 0.10.
			rate += diff / firstDerivative; 
		}
		
		// This is taking too long; punt and return not-a-number
		return Double.NaN;
	}
}
