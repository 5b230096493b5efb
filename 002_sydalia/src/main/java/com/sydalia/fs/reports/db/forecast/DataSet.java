/*
 * Keeps an ordered list of DataPoints. Each point stored through add is a fresh copy, so later
 * changes to the caller's point do not reach the set. A range constructor builds zero-valued
 * points keyed by consecutive x values. join folds another set into these points by matching x,
 * using a max, weighted-sum or plain-sum rule. compare and the toString variants format contents
 * and error figures as text.
 */
package com.sydalia.fs.reports.db.forecast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DataSet {
	
	protected ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
	
	public DataSet() {
	}
	
	public DataSet(DataSet dataSet) {
		this();
		addAll(dataSet.dataPoints);
	}
	
	/**
	 * Makes one point with value 0 for each x from start_index to end_index inclusive; for
	 * example, (0,23) gives 24 points and start greater than end gives an empty set.
	 */
	public DataSet(int start_index, int end_index) {
		this();
		DataPoint dp;
		for (int i = start_index; i <= end_index; i++ ){
			dp = new DataPoint (0);
			dp.setIndependentValue(i);
			this.add(dp);
		}
	}

	/**
	 * The stored copy is a different object from the argument.
	 */
	public boolean add(DataPoint dataPoint) {
		return dataPoints.add(new DataPoint(dataPoint));
	}

	public boolean addAll(Collection < DataPoint > c) {
		Iterator <DataPoint> it = c.iterator();
		while (it.hasNext())
			add (it.next ());
		return true;
	}
	
	
    /** this - is the destination data set (H-days average)
     *  
     * @param hour_data - is the certain day dataSet
     * @param counter_aggregation - "m" keeps the maximum, "a" weights values by their count sum,
     *                              anything else sums the values
     */
    public void join(DataSet hour_data, String counter_aggregation) {
        // An empty source set leaves this set unchanged.
        if(hour_data.size() < 1)
            return;
        double value, key, countSum;
        Iterator<DataPoint> it_h = hour_data.iterator();
        Iterator<DataPoint> it_d;
        DataPoint dp;
        DataPoint d_it;
        while (it_h.hasNext()) {
            d_it = it_h.next();
            value = d_it.getDependentValue();
            key = d_it.getIndependentValue();
            countSum = d_it.getCountSum();
            it_d = dataPoints.iterator();

            // Every destination point whose x equals the source key is updated. Source points with
            // no matching x are dropped.
            while (it_d.hasNext()) {
                dp = it_d.next();
                if (dp.getIndependentValue() == key) {
                  if(counter_aggregation.equals("m")) {
                    if (value > dp.getDependentValue())
                      dp.setDependentValue(value);
                    continue;
                  }
                  
                  // In "a" mode the value is weighted by its count sum when that sum is non-zero.
                  // For example, a destination value of 10 and a source value of 2 with count sum
                  // 5 give 20.
                  if(counter_aggregation.equals("a")) {
                    if(countSum != 0)
                      value *= countSum;
                  }
                  dp.setDependentValue(dp.getDependentValue() + value);
                }
            }
        }
    }
    
	public void clear() {
		dataPoints.clear();
	}
	public boolean isEmpty() {
		return dataPoints.isEmpty();
	}
	
	public boolean contains(DataPoint dataPoint) {
		return dataPoints.contains(dataPoint);
	}
	
	public boolean remove(DataPoint dataPoint) {
		return dataPoints.remove(dataPoint);
	}
	
	public int size() {
		return dataPoints.size();
	}
	
	public Iterator<DataPoint> iterator() {
		return dataPoints.iterator();
	}
	
	public String toString() {
	    String lineSeparator = "\n";
	    String result = "( " + lineSeparator;
	      Iterator <DataPoint> it = dataPoints.iterator();
	      while (it. hasNext ()) {
	        DataPoint dp = it. next ();
	        result += "Value: " + (float)dp.getDependentValue() + " HourGroup: " + dp.getHourGroup() + " countSum: " + dp.getCountSum() +lineSeparator;
	      }
	      result += ")";
	      return result;
	}
	
	public String toString1() {
	    String lineSeparator = "\n";
	    String result = "( " + lineSeparator;
	    Iterator <DataPoint> it = dataPoints.iterator();
	      while (it. hasNext ()) {
	        DataPoint dp = it. next ();
	        result += "" + (float)dp.getIndependentValue() + "," + (float)dp.getDependentValue() + lineSeparator;
	      }
	      result += ")";
	      return result;
	}
	
	public String toString2() {
	    String lineSeparator = "\n";
	    String result = "( " + lineSeparator;
	    Iterator <DataPoint> it;
	    DataPoint dp;
	    // Prints values ordered by x for whole-number x from 0 to 499; points with any other x are
	    // left out.
	    for (int i = 0; i < 500; i++) {
	    	it = dataPoints.iterator();
	    	while (it. hasNext ()) {
	    		dp = it. next ();
	    		if (dp.getIndependentValue() == (0d + i)) {
	    result += "" + dp.getDependentValue()+ lineSeparator;
	    		}
	    	}
	    }
	    result += ")";
	    return result;
	}
	
	/**
	 * Pairs points by position and stops at the end of the shorter set. With no pairs, n stays 0
	 * and the average comes out as NaN.
	 */
	public String compare(DataSet other){
		StringBuffer result=new StringBuffer();
		double max_err=0.,err, sum_err=0., sum_sq_err=0.;
		DataPoint p1, p2;
		int n=0;
		Iterator<DataPoint> source=iterator();
		Iterator<DataPoint> other_it=other.iterator();
		while(source.hasNext() && other_it.hasNext()){
			p1=source.next();
			p2=other_it.next();
			err=p1.getDependentValue()-p2.getDependentValue();
			err=Math.abs(err);
			if(err>max_err)max_err=err;
			sum_err+=err;
			sum_sq_err+=err*err;
			n++;
			
			result.append("\n "+n+","+p1.getDependentValue()+","+p2.getDependentValue());
		}
		result.append("\nMax err = "+max_err+"\nAverage Err = "+(sum_err/n)+"\n SQE="+sum_sq_err);
		
		return result.toString();
	}
	
	/**
	 * Each point is copied, so the clone shares no DataPoint objects with this set.
	 */
	public Object clone() {
		DataSet result=  new DataSet();
		DataPoint dp, res_dp;
	    Iterator <DataPoint> it = iterator();
	    while (it. hasNext ()) {
	        dp = it. next ();
	        res_dp = new DataPoint(dp);
	        result.add(res_dp);
	    }
	    return result;		
	}

	public DataPoint get (int position) {
		return dataPoints.get(position);
	}
	
	/**
	 * Returns the live list, so changes to it or to its points alter this set.
	 */
	public ArrayList <DataPoint> getDataPoints () {
		return dataPoints;
	}

}
