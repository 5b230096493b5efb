/*
 * Fits a truncated Fourier series to a set of (x, y) points and evaluates it at new x values.
 * `init` must run first: it sets C0 to the mean of y and, for each harmonic k = 1..order, sets CS
 * and CC to 2/n times the sums of y·sin(kx) and y·cos(kx). It then records the training errors
 * through `calc_SAE`. `forecast` evaluates C0 plus every flagged harmonic at each input x and
 * returns new points.
 */
package com.sydalia.fs.reports.db.forecast;

import java.util.Arrays;
import java.util.Iterator;

public class FourieModel implements ForecastingModel{
	
	/**
	 * Number of harmonics; the constructor sizes CS and CC to it.
	 */
	private int order = 0;
	/**
	 * Sum of absolute training residuals; maxe holds the largest one, and both are filled by
	 * calc_SAE during init.
	 */
	private double sae = 0;
	private double maxe = 0;
	private boolean initialized = false;
	
	
	double C0 = 0.0;
	/**
	 * CS[k] and CC[k] hold the sine and cosine coefficients of harmonic k+1.
	 */
	double[] CS = null;
	double[] CC = null;
	/**
	 * Flags which harmonics are evaluated; init sets every flag true, and it stays null until
	 * init, so forecast needs init first.
	 */
	boolean[] alloc_interval = null;
	
	public FourieModel() {
		this( 10 );
	}
	
	/**
	 * An order of zero leaves empty coefficient arrays, so the fitted model is just the mean C0.
	 */
	public FourieModel( int fourie_order ) {
		order = fourie_order;
		CC = new double[order];
		CS = new double[order];
	}
	
	public void init(DataSet dataSet) {
		int n = dataSet.size();
	    double[] y = new double[n];
	    double[] x = new double[n];
	    
	    // Reads exactly size() points in iteration order; x takes the independent value and y the
	    // dependent one.
	    Iterator it = dataSet.iterator();
	    int i = 0;
	    while ( i < n ) {
	      DataPoint dp = (DataPoint)it.next();
	      y[i] = dp.getDependentValue();
	      x[i] = dp.getIndependentValue();
	      i++;
	    }

	    
	    // C0 is reset here, so a second init call does not add the new sum onto the old mean.
	    C0 = 0.0;
	    for ( i = 0; i < n; i++ ) {
	    	C0 += y[i];
	    }
	    // With n of zero this is 0.0/0, so C0 becomes NaN.
	    C0 = C0/((double)n);
	    System.out.println( "C0=" + C0 );
	    
	    alloc_interval = new boolean[order];
	    Arrays.fill(alloc_interval, true);
	    
	    for ( i = 0; i < order; i++ ) {
	    	if ( alloc_interval[i] ) {
	    		CS[i] = 0.0;
	    		CC[i] = 0.0;
	    		for ( int j = 0; j < n; j++ ) {
	    			// Index i maps to frequency i+1, so CS[0] pairs with sin(x).
	    			CS[i] += y[j] * Math.sin( (i+1)*x[j] );
	    			CC[i] += y[j] * Math.cos( (i+1)*x[j] );
	    		}
	    		// The 2/n scaling recovers amplitudes: for y = 3·sin(x) sampled evenly over one
	    		// full period, the sum is 3·n/2 and CS[0] becomes 3.
	    		CS[i] = (CS[i]*2.0)/n;
	    		CC[i] = (CC[i]*2.0)/n;
	    	}
	    	
	    }
		
	    // calc_SAE also sets maxe as a side effect.
	    sae = calc_SAE( x, y );
	    
	    
	    // getSAE and getMAXE throw until this flag is set.
	    initialized = true;
	}

	
	public double getSAE()
	{
		if ( !initialized )
			throw new RuntimeException( "Model not initialized yet." );
		return sae;
	}
	
	
	public double getMAXE()
	{
      if ( !initialized )
        throw new RuntimeException( "Model not initialized yet." );
	  return maxe;
	}
	
	
	/**
	 * Only the x values of the input are used; y is read but ignored, and the result is a new
	 * DataSet.
	 */
	public DataSet forecast(DataSet dataSet) {
		DataSet result = new DataSet();
		
	    int i;
	    int n = dataSet.size();
	    double[] y = new double[n];
	    double[] x = new double[n];
	    
	    Iterator it = dataSet.iterator();
	    i = 0;
	    while ( i < n ) {
	      DataPoint dp = (DataPoint)it.next();
	      y[i] = dp.getDependentValue();
	      x[i] = dp.getIndependentValue();
	      i++;
	    }
	    
	    double[] yt = new double[y.length];
	    
	    for ( i = 0; i < y.length; i++ ) {
	      yt[i] = C0;
	      for ( int j = 0; j < order; j++ ) {
	    	  if ( alloc_interval[j] ) {
	    		  double sinComp = CS[j] * Math.sin( (j+1)*x[i] );
	    		  double cosComp = CC[j] * Math.cos( (j+1)*x[i] );
	    		  yt[i] += sinComp + cosComp;
	    	  }
	      }
	      // Each result point carries the predicted value, with the input x copied onto it.
	      DataPoint dp = new DataPoint( yt[i] );
	      dp.setIndependentValue( x[i] );
	      result.add( dp );
	    }
    
	    return result;
	}
  
    
    public String getForecastType() {
    	return "Single variable Fourie Transformation";
    }

    
    public String toString() {
    	String description = "Single variable Fourie Transformation model";
    	if ( !initialized )
    		return description + " (uninitialized)";
    	description += " with an equation of: y = " + C0;
    	for ( int i = 1; i < CS.length; i++ ) {
    		description += " + " + CS[i] + "*sin(" + i + "*" + "x" + ") + " + CC[i] + "*cos(" + i + "*" + "x" + ")"; 
    	}
    	return description;
    }
    

    /**
     * Evaluates the fitted series at each training x and adds |prediction − y| into sae.
     */
    private double calc_SAE( double[] x, double[] y ) {
    	int i;
	    double[] yt = new double[y.length];
	    
	    maxe = 0;
    	
	    for ( i = 0; i < y.length; i++ ) {
		      yt[i] = C0;
		      for ( int j = 0; j < order; j++ ) {
		    	  if ( alloc_interval[j] ) {
		    		  double sinComp = CS[j] * Math.sin( (j+1)*x[i] );
		    		  double cosComp = CC[j] * Math.cos( (j+1)*x[i] );
		    		  yt[i] += sinComp + cosComp;
		    	  }
		      }
		      double delta = Math.abs(yt[i] - y[i]);
		      sae += delta;
		      // maxe keeps the largest residual; for residuals 0.5, 2 and 1 it ends at 2.
		      maxe = ( maxe < delta ) ? delta : maxe;
		}
	    
		return sae;
	}
}
