/*
 * Evaluates Black-Scholes option prices, Greeks and implied volatility for a result type named by
 * a string. The public seven-argument compute turns an interval into an absolute exercise date
 * anchored at now. The eight-argument compute then truncates both dates to local midnight, counts
 * whole days, converts them to years at 365 per year and dispatches to one private formula. Every
 * formula gets d1 from SafeD1, which substitutes fixed sentinels when volatility or time is zero,
 * and uses NormalCDF and NormalDF for the normal distribution. The implied volatility solvers
 * reprice repeatedly, bounded by an iteration cap and accuracy read once from system properties at
 * class load.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.GregorianCalendar;

/**
 * Black-Scholes formula functions.
 */
public class BlackScholes
{

    /**
     * Iteration cap for both implied volatility solvers, default 100. It is read once when the
     * class loads, so later property changes have no effect.
     */
    private static final int MAX_ITERATIONS = Util.getIntSystemProperty("streambase.function.blackscholes.max-iterations", 100);
    /**
     * Absolute price tolerance, default 0.0001: a solver stops once the target price and the model
     * price differ by less than this.
     */
    private static final double ACCURACY = Util.getDoubleSystemProperty("streambase.function.blackscholes.accuracy", 0.0001);
    
	/**
	 * Accepted callType strings, matched case-sensitively with equals in the dispatcher.
	 */
	private static final String CALL = "Call";
	private static final String PUT = "Put";
	private static final String IMPLIED_VOLATILITY_CALL = "ImpliedVolatilityCall";
	private static final String IMPLIED_VOLATILITY_PUT = "ImpliedVolatilityPut";
	private static final String DELTA_CALL = "DeltaCall";
	private static final String DELTA_PUT = "DeltaPut";
	private static final String GAMMA = "Gamma";
	private static final String GAMMA_CALL = "GammaCall";
	private static final String GAMMA_PUT = "GammaPut";
	private static final String VEGA = "Vega";
	private static final String VEGA_CALL = "VegaCall";
	private static final String VEGA_PUT = "VegaPut";	
	private static final String THETA_CALL = "ThetaCall";
	private static final String THETA_PUT = "ThetaPut";
	private static final String RHO_CALL = "RhoCall";
	private static final String RHO_PUT = "RhoPut";

    public static final String NAME = "black_scholes";

    /**
     * Computes the Black-Scholes value selected by callType
     * @param callType - which value to compute (Call, Put, DeltaCall, ...)
     * @param spotPriceValue  - spot price
     * @param strikeValue  - strike price
     * @param dividendYieldValue  - yield
     * @param riskFreeRateValue  - interest
     * @param volatilityValue - volatility (option price for the implied volatility types)
     * @param oneDayOrExerciseDate - exercise date, or an interval from now until the exercise date
     *  
     * @return - the computed value
     */

	public static double compute(String callType, double spotPriceValue,
			double strikeValue, double dividendYieldValue, double riskFreeRateValue,
	           double volatilityValue, long oneDayOrExerciseDate) throws EvalException {
		
		// type 1 is an interval timestamp
		if (com.melnodor.sb.runtime.TimestampOps.Timestamp_getType
				(oneDayOrExerciseDate) == 1L) {
			// Now is read once and serves both as the deal date and as the base of the exercise
			// date, so the two agree within one call.
			long dealDate = com.melnodor.sb.runtime.TimestampOps.Timestamp_now_default();
			
			// Exercise date is now plus the interval's milliseconds, rebuilt with now's timestamp
			// type; an interval of 3 days lands 3 calendar days later, giving days = 3 below.
			long exerciseDate = TimestampOps.Timestamp_msecs(com.melnodor.sb.runtime.TimestampOps.Timestamp_getType(dealDate),
					TimestampOps.Timestamp_toMsecs(dealDate) +
					com.melnodor.sb.runtime.TimestampOps.Timestamp_toMsecs(oneDayOrExerciseDate));
			return compute(callType, spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, exerciseDate, dealDate);
		}

		// Any timestamp not of the interval type is taken as an absolute exercise date and priced
		// against the current time.
		return compute(callType, spotPriceValue, strikeValue, dividendYieldValue,
				riskFreeRateValue, volatilityValue, oneDayOrExerciseDate,
								com.melnodor.sb.runtime.TimestampOps.Timestamp_now_default());
	}
	
	//the incoming date must be 13-digit (in msecs), the Calendar.setTimeInMillis() function only
	//takes in msecs 
	private static long getBeginningOfDay(final long t) {
		// The calendar uses the JVM default time zone, so midnight here is local midnight and the
		// day count depends on that zone.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));
		// Zeroing hour, minute, second and millisecond truncates to midnight, so two times on the
		// same day count as zero days apart.
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static double compute(String callType, double spotPriceValue,
            					 double strikeValue, double dividendYieldValue, double riskFreeRateValue,
            					 double volatilityValue, long exerciseDate, long dealDate) throws EvalException {

		// Only calendar days matter for the option's time, not the time of day of either date.
		long exerciseDateStart = getBeginningOfDay(exerciseDate);
		long dealDateStart = getBeginningOfDay(dealDate);
		
		// Adding two hours before floor division absorbs a one-hour daylight-saving shift: a
		// 23-hour span becomes 25 h and floors to 1 day, a 25-hour span becomes 27 h and also
		// floors to 1, and 0 ms stays 0.
		long ms = exerciseDateStart - dealDateStart;
		//exerciseDateStart - dealDateStart may not be integer mult. of days; this steps brings to handle day-light savings diff of 1 hr
		long days = Math.floorDiv(ms + 2*3600*1000, 24*3600*1000);
		
		// A deal date after the exercise date gives negative days and an error; the same day gives
		// time 0, which SafeD1 and the zero-time branches handle.
		if (days < 0) {
			throw new EvalException("exercise date earlier than current date");
		}
		
		// 365 days per year assumed
		double years = (double) days / 365.0;
		
		// Each type string selects one formula; for the implied volatility types volatilityValue
		// carries the target option price. Any unmatched callType reaches the final error.
		if (CALL.equals(callType)) {
			return BlackScholesCall(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (PUT.equals(callType)) {
			return BlackScholesPut(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (IMPLIED_VOLATILITY_CALL.equals(callType)) {
			return BlackScholesImpliedVolatilityCall(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (IMPLIED_VOLATILITY_PUT.equals(callType)) {
			return BlackScholesImpliedVolatilityPut(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (DELTA_CALL.equals(callType)) {
			return BlackScholesDeltaCall(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (DELTA_PUT.equals(callType)) {
			return BlackScholesDeltaPut(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (GAMMA.equals(callType) || GAMMA_CALL.equals(callType) || GAMMA_PUT.equals(callType)) {
			// The code uses the call formula for all three Gamma names, and likewise for all three
			// Vega names below, since Black-Scholes gamma and vega are equal for calls and puts.
			return BlackScholesCallGamma(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (VEGA.equals(callType) || VEGA_CALL.equals(callType) || VEGA_PUT.equals(callType)) {
			return BlackScholesCallVega(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (THETA_CALL.equals(callType)) {
			return BlackScholesThetaCall(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (THETA_PUT.equals(callType)) {
			return BlackScholesThetaPut(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (RHO_CALL.equals(callType)) {
			return BlackScholesRhoCall(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else if (RHO_PUT.equals(callType)) {
			return BlackScholesRhoPut(spotPriceValue, strikeValue,
					dividendYieldValue, riskFreeRateValue, volatilityValue, years);
		} else {
			throw new EvalException(Msg.format("Invalid call type {0}", callType));
		}

	}

	// The normal density of the function.
	private static double NormalDF(double y) {
		// Standard normal density, exp(-y²/2)/√(2π).
		return (Math.exp(-0.5 * y * y) / Math.sqrt(2.0 * Math.PI));		
	}
	
	// Returns the cumulative normal distribution function.
	private static final double p[] = { 220.2068679123761, 221.2135961699311, 112.0792914978709, 33.912866078383, 6.37396220353165, 
		0.7003830644436881, 0.03526249659989109 };
	/**
	 * p holds seven numerator and q eight denominator coefficients of the rational function
	 * NormalCDF evaluates in Horner form on |z|.
	 */
	private static final double q[] = { 440.4137358247522, 793.8265125199484, 637.3336333788311, 296.5642487796737, 86.78073220294608,
		16.0641775792069, 1.755667163182642 , 0.08838834764831845 };
	/**
	 * Below this |z| the rational form is used; at or above it the continued fraction.
	 */
	private static final double cutoff = 7.071;
	private static final double root2pi = Math.sqrt(2 * Math.PI);
	/**
	 * Sentinel for d1: NormalCDF of ±100 lies beyond ±37 and gives exactly 1 or 0.
	 */
	private static final double vHigh = 100; // value used when sigma or time approaches 0
	/**
	 * Stands in for an unbounded gamma or theta term at the strike.
	 */
	private static final double vvHigh = 1e30; // value used when sigma and T approaches 0
		
	/**
	 * The approximations compute the upper tail P(Z > |z|); for negative z that equals the CDF,
	 * and for non-negative z the CDF is one minus it.
	 */
	private static double NormalCDF(double z) {
		double probability, zabs, expntl, pdf;
		zabs = Math.abs(z);
		// Beyond ±37 the result is returned exactly, without evaluating exp.
		if (z > 37.0) { probability = 1.0; return probability; }
		if (z < -37.0) { probability = 0.0; return probability; }
		expntl = Math.exp(-0.5 * zabs * zabs);
		pdf = expntl / root2pi;
		if (zabs < cutoff) {
			probability = expntl * (((((((p[6] * zabs + p[5]) * zabs + p[4]) * zabs + p[3]) *
					zabs + p[2]) * zabs + 
					p[1]) * zabs + p[0]) / 
					(((((((q[7] * zabs + q[6]) * zabs + q[5]) * zabs + q[4]) * zabs + q[3]) * 
							zabs + q[2]) * zabs + q[1]) * zabs + q[0]));
		 } else {
			 // Continued-fraction tail for large |z|: density divided by a nested fraction in
			 // zabs.
			 probability = pdf / (zabs + 1.0 / (zabs + 2.0 / (zabs + 3.0 / (zabs + 4.0 / (zabs + 0.65)))));
		 }
		 if (z < 0.0) {
			 return probability;
		 }
		 // For z = 0, expntl = 1 and the ratio is p[0]/q[0] = 0.5, so the result is 1 − 0.5 = 0.5.
		 probability = 1.0 - probability;
		 return probability;
	 }
		 
	// Returns a safe value of d1 taking into account sigma or time approaching 0;
	 private static double SafeD1(double S, double X, double Q, double R, double sigma, double time) {
		double safed1 = 0.0;
		// With zero volatility or time the d1 formula divides by zero. Instead the forward
		// S·e^((R−Q+σ²/2)t) is compared with the strike: above gives +100, below −100, equal 0.
		// For example, time 0, S = 105 and X = 100 give +100.
		if (sigma == 0.0 || time == 0.0) {
			double S0;
			S0 = S * Math.exp((R - Q + 0.5*sigma*sigma)*time);
			if (S0 > X) {
				safed1 = vHigh; // vHigh = 100.0
			} else if (S0 < X) {
				safed1 = -vHigh;
			} else if (S0 == X) {
				safed1 = 0.0;
			}
		} else {
			// A zero strike would make log(S/X) infinite, so it is treated as deep in the money
			// with +100.
			if (X == 0.0) {
				safed1 = vHigh;
			} else {
				// d1 = (ln(S/X) + (R − Q + σ²/2)t) / (σ√t).
				safed1 = (Math.log(S/X) + (R - Q + sigma*sigma/2.0)*time)/(sigma*Math.sqrt(time));
			}
		}
		return safed1;
	}

	// The implied volatility of a call option, found by Newton iteration
    private static double BlackScholesImpliedVolatilityCall(double S, double X, double Q, double R, double Vol_price,
    		double time) throws EvalException {

    	double sigma_low = 0.0001, price, temp, sigma, vega, diff, d1, t_sqrt, i;
	 
    	// checking if the volatility goes lower than cutoff; if that's the case nothing can be obtained; return 0
    	price = BlackScholesCall(S, X, Q, R, sigma_low, time);
    	// If the price at the lowest volatility of 0.0001 already exceeds the target, no
    	// volatility can reach it and 0 is returned.
    	if (price > Vol_price) {
    		return 0.0;
    	}
    	// Just precompute this wherever possible
      	t_sqrt = Math.sqrt(time);
    	// Vega is S·√t·e^(−Qt)·φ(d1); the part that does not depend on sigma is computed once
    	// outside the loop.
    	temp = S*t_sqrt*Math.exp(-Q*time);
    
    	// initial guess;
    	sigma = 0.5;
    	i = 0;
    
    	// Newton iteration from 0.5: each pass reprices at sigma and returns once within ACCURACY,
    	// otherwise adds (target − price)/vega. For example, a target above the model price gives
    	// positive diff and raises sigma. After MAX_ITERATIONS passes it throws.
    	while (i < MAX_ITERATIONS) {
    		price = BlackScholesCall(S, X, Q, R, sigma, time);    	 
    		diff = Vol_price - price; 
    		if (Math.abs(diff) < ACCURACY) {
    			return sigma;
    		}
    		d1 = SafeD1(S,X,Q,R,sigma,time);
    		vega = temp * NormalDF(d1);  
    		sigma = sigma + diff/vega;
    		i = i + 1;
    	}
    	throw new EvalException("Implied Volatility can't be obtained");	
    }
    
	// The implied volatility of a put option, found by Newton iteration
	private static double BlackScholesImpliedVolatilityPut(double S, double X, double Q, double R, double Vol_price,
			double time) throws EvalException {
		double sigma_low = 0.0001, diff, d1, price, temp, sigma, vega, i;

	    // checking if the volatility goes lower than cutoff; if that's the case nothing can be obtained; return 0
	    price = BlackScholesPut(S, X, Q, R, sigma_low, time);
	    // Same zero-return check as the call solver, using the put price at 0.0001.
	    if (price > Vol_price) {
	    	return 0.0;
	    }
	   
	    // Just precompute this wherever possible
		double t_sqrt = Math.sqrt(time);
		temp = S*t_sqrt*Math.exp(-Q*time);
	
		// initial guess;
		sigma = 0.5;
		i = 0;
	
		// Same Newton scheme as the call solver but repricing puts; put and call vega are equal,
		// so the same temp·φ(d1) step applies.
		while (i < MAX_ITERATIONS) {
		    price = BlackScholesPut(S,X,Q,R,sigma,time);    	 
			diff = Vol_price - price;
			// if the difference is less than ACCURACY, then stop it
			if (Math.abs(diff) < ACCURACY) {
			    return sigma;
			}
			d1 = SafeD1(S, X, Q, R, sigma, time);
		    vega = temp * NormalDF(d1);  
		    sigma = sigma + diff/vega;
		    i = i + 1;
		}
		throw new EvalException("Implied Volatility can't be obtained");	
	}

	// Returns the Delta of a call option
	private static double BlackScholesDeltaCall(double S, double X, double Q, double R, double sigma, double time) {  
		double d1 = SafeD1(S, X, Q, R, sigma, time); 
		// e^(−Qt)·N(d1), between 0 and e^(−Qt); at time 0 in the money the sentinel d1 makes it
		// exactly 1.
		double blackScholesDeltaCall = Math.exp(-Q*time) * NormalCDF(d1);  
		return blackScholesDeltaCall;
	}
	
	// Returns the Delta of a put option
	private static double BlackScholesDeltaPut(double S, double X, double Q, double R, double sigma, double time) {
		double  d1 = SafeD1(S, X, Q, R, sigma, time);  
		// e^(−Qt)·(N(d1) − 1), between −e^(−Qt) and 0.
		double blackScholesDeltaPut = Math.exp(-Q*time) * (NormalCDF(d1) - 1.0);  
		return blackScholesDeltaPut;
	}
	  
	// Gamma Call/Put
	private static double BlackScholesCallGamma(double S, double X, double Q, double R, double sigma, double time) {
		double d1, BlackScholesCallGamma;  
		d1 = SafeD1(S,X,Q,R,sigma,time);  
		// With zero sigma or time, d1 is ±100 away from the strike, giving gamma 0, or 0 at the
		// strike, giving 1e30.
		if (sigma == 0.0 || time == 0.0) {
			if (d1 == vHigh || -d1 == vHigh) {
				BlackScholesCallGamma = 0.0;
		    } else {
			    BlackScholesCallGamma = vvHigh; // vvHigh = 1e30
		    }  
		} else {	
			// e^(−Qt)·φ(d1) / (S·σ·√t).
			BlackScholesCallGamma = Math.exp(-Q*time) * NormalDF(d1) / (S * sigma * Math.sqrt(time));
		}
		return BlackScholesCallGamma;   
	}
	  
	 // theta Call
	private static double BlackScholesThetaCall(double S, double X, double Q, double R, double sigma, double time) {
		double a, b, c, d1, d2;
	
	    d1 = SafeD1(S, X, Q, R, sigma, time);
	    d2 = d1 - sigma * Math.sqrt(time);
	
	    // Only time 0 is special-cased: the first term is 0 away from the strike or with zero
	    // volatility, and −1e30 at the strike. With zero sigma but positive time, the formula
	    // below already yields 0.
	    if (time == 0.0) {
	    	if (d1 == vHigh || -d1 == vHigh || sigma == 0.0) {
	    		a = 0.0;
	    	} else {
	    		a = -vvHigh; // vvHigh = 1e30
	    	}
	    } else {
	    	a = -S * Math.exp(-Q * time) * NormalDF(d1) * sigma / (2.0 * Math.sqrt(time));
	    }

	    // Dividend and rate terms; theta comes out in units per year, since time is in years.
	    b = Q * S * Math.exp(-Q*time) * NormalCDF(d1);
	    c = R * X * Math.exp(-R*time) * NormalCDF(d2);
	    double blackScholesThetaCall = a + b - c;
	    return blackScholesThetaCall;
	 }
	 
	// theta Put
	private static double BlackScholesThetaPut(double S, double X, double Q, double R, double sigma, double time) {
		double a, b, c, d1, d2;  
		d1 = SafeD1(S, X, Q, R, sigma, time);
		d2 = d1 - sigma * Math.sqrt(time);
	  
		if (time == 0.0) {
			if (d1 == vHigh || -d1 == vHigh || sigma == 0.0) {
				a = 0.0;
			} else {
				a = -vvHigh; // vvHigh = 1e30
			}
		} else {
			a = -S * Math.exp(-Q * time) * NormalDF(d1) * sigma / (2.0 * Math.sqrt(time));
		}

		// Uses N(−d1) and N(−d2) and flips the signs of the dividend and rate terms relative to
		// the call.
		b = Q * S * Math.exp(-Q*time) * NormalCDF(-d1);   
		c = R * X * Math.exp(-R*time) * NormalCDF(-d2);   
		double blackScholesThetaPut = a - b + c;  
		return blackScholesThetaPut;
	}
	
	// Vega Call
	private static double BlackScholesCallVega(double S, double X, double Q, double R, double sigma, double time) {
		double d1;  
		d1 = SafeD1(S, X, Q, R, sigma, time);  

		// S·√t·e^(−Qt)·φ(d1), per unit of volatility; at time 0 the √t factor makes it 0 whatever
		// the sentinel.
		double blackScholesCallVega = S * Math.sqrt(time) * Math.exp(-Q*time) * NormalDF(d1);
		return blackScholesCallVega;
	}
	
	// Rho Call
	private static double BlackScholesRhoCall(double S, double X, double Q, double R, double sigma, double time) {
		double d1, d2;
		d1 = SafeD1(S,X,Q,R,sigma,time);
		d2 = d1 - sigma * Math.sqrt(time);
		// X·t·e^(−Rt)·N(d2), per unit of interest rate.
		double blackScholesRhoCall = X * time * Math.exp(-R*time) * NormalCDF(d2);
		return blackScholesRhoCall;
	}

	
	// Rho Put
	private static double BlackScholesRhoPut(double S, double X, double Q, double R, double sigma, double time) {
		double d1, d2;
		d1 = SafeD1(S, X, Q, R, sigma, time);
		d2 = d1 - sigma * Math.sqrt(time);
		// −X·t·e^(−Rt)·N(−d2), never positive.
		double blackScholesRhoPut = -X * time * Math.exp(-R*time) * NormalCDF(-d2);
		return blackScholesRhoPut;
	}  


	  // The Black-Scholes Call option price
	  private static double BlackScholesCall(double S, double X, double Q, double R, double sigma, double time) {
	    double d1, d2;
	    d1 = SafeD1(S,X,Q,R,sigma,time);
	    d2 = d1 - sigma*Math.sqrt(time);
	    // S·e^(−Qt)·N(d1) − X·e^(−Rt)·N(d2). At time 0 with S = 105 and X = 100, d1 = d2 = 100 and
	    // the price is 5.
	    double blackScholesCall = S * Math.exp(-Q*time) * NormalCDF(d1) - X * Math.exp(-R*time) * NormalCDF(d2);
	    return blackScholesCall;
	  }

	  // The Black-Scholes Put option price
	  private static double BlackScholesPut(double S, double X, double Q, double R, double sigma, double time) {
	    double d1, d2;
	    d1 = SafeD1(S, X, Q, R, sigma, time);
	    d2 = d1 - sigma * Math.sqrt(time);
	    // X·e^(−Rt)·N(−d2) − S·e^(−Qt)·N(−d1). At time 0 with S = 95 and X = 100, d1 = d2 = −100
	    // and the price is 5.
	    double blackScholesPut = X * Math.exp(-R*time) * NormalCDF(-d2) - S * Math.exp(-Q*time) * NormalCDF(-d1);
	    return blackScholesPut;
	  }

}
