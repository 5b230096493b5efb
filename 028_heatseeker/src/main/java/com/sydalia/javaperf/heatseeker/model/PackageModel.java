/*
 * Holds one node of a package tree: its name, its parent, its child packages and class models, and
 * the timing, invocation and bytecode-size figures that callers set on it. Children are appended
 * through package-private adders, so only code in this package builds the tree. Equality and
 * hashing use the package name alone. getValue turns selected figures into boxed values keyed by a
 * numeric column id.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.heatseeker.console.DataObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class PackageModel extends DataObject {
	
	private static final long serialVersionUID = 1L;

	public PackageModel(SliceModel surveyModel, String packageName, PackageModel parentPackageModel) {
		this.surveyModel = surveyModel;
		this.packageName = packageName;
		this.parentPackageModel = parentPackageModel;
	}
	
	public int hashCode() {
		return packageName.hashCode();
	}
	
	/**
	 * Sends any PackageModel to the typed overload; any other type falls back to the inherited
	 * equals.
	 */
	public boolean equals(Object that) {
		if (that instanceof PackageModel) {
			return equals((PackageModel)that);
		} else {
			return super.equals(that);
		}
	}

	/**
	 * Compares names only, so two nodes with the same name but different parents or figures count
	 * as equal; this agrees with hashCode, which also uses only the name.
	 */
	public boolean equals(PackageModel that) {
		if (that == this) {
			return true;
		} else if (that == null) {
			return false;
		} else {
			return equals(packageName, that.packageName);
		}
	}

	/**
	 * Tolerates null: two null names are equal, and a null name never equals a non-null one.
	 */
	private static boolean equals(Object lhs, Object rhs) {
		return lhs == rhs || (lhs != null && lhs.equals(rhs));
	}

	public PackageModel getParentPackageModel() {
		return parentPackageModel;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the backing list itself, so the caller sees later additions, and any change the
	 * caller makes alters this node.
	 */
	public List getClassModels() {
		return classModels;
	}
	
	/**
	 * Appends without a duplicate check, so adding the same class model twice lists it twice.
	 */
	void addClassModel(ClassModel classModel) {
		classModels.add(classModel);
	}

	public List getPackageModels() {
		return packageModels;
	}
	
	void addPackageModel(PackageModel packageModel) {
		packageModels.add(packageModel);
	}

	public long getInvocationCount() {
		return invocationCount;
	}

	public void setInvocationCount(long invocationCount) {
		this.invocationCount = invocationCount;
	}
	
	public long getExecutionTime() {
		return executionTime;
	}
	
	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}
	
	public long getInternalTime() {
		return internalTime;
	}
	
	public void setInternalTime(long internalTime) {
		this.internalTime = internalTime;
	}
	

	public long getDataCollectionTime() { return dataCollectionTime; }
	
	public void setDataCollectionTime(long dataCollectionTime) { this.dataCollectionTime = dataCollectionTime; }

	// Accessors for the data collection count, held in its own field.
	public long getDataCollectionCount() { return dataCollectionCount; }
	
	public void setDataCollectionCount(long dataCollectionTime) { this.dataCollectionCount = dataCollectionTime; }
	
	public double getMaxAverageResponseTime() {
		return maxAverageResponseTime;
	}
	
	public void setMaxAverageResponseTime(double maxAverageResponseTime) {
		this.maxAverageResponseTime = maxAverageResponseTime;
	}
	
	// The following getters and setters are for the ByteCode Bloat Statistics Calculations

	public int getByteCodeLengthBeforeInstrumentation () {
		return byteCodeLengthBeforeInstrumentation;
	}
	
	public void setByteCodeLengthBeforeInstrumentation(int byteCodeLength) {
		this.byteCodeLengthBeforeInstrumentation = byteCodeLength;
	}
	
	public int getByteCodeLengthAfterInstrumentation () {
		return byteCodeLengthAfterInstrumentation;
	}
	
	public void setByteCodeLengthAfterInstrumentation (int byteCodeLength)
	{
		this.byteCodeLengthAfterInstrumentation = byteCodeLength;
	}

	public int getByteCodeLengthOfMetricsClass () {
		return byteCodeLengthOfMetricsClass;
	}
	
	public void setByteCodeLengthOfMetricsClass (int byteCodeLength)
	{
		this.byteCodeLengthOfMetricsClass = byteCodeLength;
	}

	public int getTotalByteCodeLengthAfterInstrumentation () {
		return totalByteCodeLengthAfterInstrumentation;
	}
	
	public void setTotalByteCodeLengthAfterInstrumentation (int byteCodeLength)
	{
		this.totalByteCodeLengthAfterInstrumentation = byteCodeLength;
	}
	
	public double getByteCodeBloat () {
		return byteCodeBloat;
	}
	
	public void setByteCodeBloat (double bloat)
	{
		this.byteCodeBloat = bloat;
	}
	
	
	/**
	 * Maps a column id to a value. The name is returned as is, and the lengths and counts come
	 * back boxed as Long. Bloat and maximum average response time are rounded to three decimals
	 * with HALF_DOWN, so 1.23456 becomes 1.235. Every other id, including any for internal time or
	 * the metrics-class length, yields null. A NaN or infinite double makes the BigDecimal
	 * constructor throw NumberFormatException.
	 */
	public Object getValue(int id) {
		switch(id) {
			case 0: {return getPackageName();}
			case 5: {return new Long(getByteCodeLengthBeforeInstrumentation()); }	
			case 6: {return new Long(getByteCodeLengthAfterInstrumentation()); }	
			case 8: {return new Long(getTotalByteCodeLengthAfterInstrumentation()); }
			case 9: {return new BigDecimal(getByteCodeBloat()).setScale(3, BigDecimal.ROUND_HALF_DOWN);}
			case 10: {return new Long(getInvocationCount());}
			case 13: {return new Long(getExecutionTime());}
			case 18: {return new BigDecimal(getMaxAverageResponseTime()).setScale(3, BigDecimal.ROUND_HALF_DOWN);}
			case 37: {return new Long(getDataCollectionTime()); }
			case 40: {return new Long(getDataCollectionCount()); }
			default: {return null;}
		}
	}


	private SliceModel surveyModel;
	private String packageName;
	private PackageModel parentPackageModel;
	/**
	 * Both child lists start empty and non-null, so their getters never return null.
	 */
	private List classModels = new ArrayList();
	private List packageModels = new ArrayList();
	private long invocationCount;
	private long executionTime;
	private long internalTime;
	private long dataCollectionTime;
	private long dataCollectionCount;
    private double maxAverageResponseTime;
	
	/**
	 * These int lengths are widened to Long when read through getValue.
	 */
	private int byteCodeLengthBeforeInstrumentation;
	private int byteCodeLengthAfterInstrumentation;
	private int byteCodeLengthOfMetricsClass;
	private int totalByteCodeLengthAfterInstrumentation;
	private double byteCodeBloat;

}
