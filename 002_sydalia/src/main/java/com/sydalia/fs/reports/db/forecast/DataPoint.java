/*
 * Holds one sample: an independent x value, a dependent y value, an hour group and a count sum.
 * DataSet.join uses the count sum as a weight in its "a" mode. The copy constructor copies all
 * four fields, and DataSet relies on it to store its own copies.
 */
package com.sydalia.fs.reports.db.forecast;

public class DataPoint {
	
	private double m_dependentValue;
	
	private double independentValue;
	
	private int hour_group = 0;
	
	private double m_countSum = 0;
	
	public DataPoint(double dependentValue) {
		m_dependentValue = dependentValue;
	}
	
	public DataPoint(DataPoint dataPoint) {
		m_dependentValue = dataPoint.m_dependentValue;
		independentValue = dataPoint.independentValue;
		hour_group = dataPoint.hour_group;
		m_countSum = dataPoint.m_countSum;
	}
	
	public void setDependentValue(double dependentValue) {
		m_dependentValue = dependentValue;
	}
	
	public double getDependentValue() {
		return m_dependentValue;
	}
	
	public void setHourGroup(int hg) {
		hour_group = hg;
	}
	
	public int getHourGroup() {
		return hour_group;
	}
	
	public void setCountSum(double countSum) {
		m_countSum = countSum;
	}
	
	public double getCountSum() {
		return m_countSum;
	}
	

	public void setIndependentValue(double independentValue) {
		this.independentValue = independentValue;
	}

	public double getIndependentValue() {
		return independentValue;
	}
	
	/**
	 * Compares only the two values; hour group and count sum are ignored.
	 */
	public boolean equals(DataPoint dp) {
		if (m_dependentValue != dp.m_dependentValue) {
			return false;
		} else {
			return (independentValue == dp.independentValue);
		}	
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(independentValue);
		sb.append(",");
		sb.append(m_dependentValue);
		sb.append(")");
		return sb.toString();
	}
	
}
