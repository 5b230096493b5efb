package com.sydalia.insight.shared.stc;

/**
 * The execution counters of an action in a time slice: complete, active and stale executions with
 * their durations (in seconds), and the longest one.
 */
class ActionCounters {
	/**
	 * Fields are package-private with no accessors, so only classes of this package read or change
	 * them.
	 */
	double allDuration;
	double completeDuration;
	double completeDurationInTimeslice;
	long completeExecutions;
	double activeDuration;
	long activeExecutions;
	double staleDuration;
	long staleExecutions;
	double longestDuration;

	long activeExecutionsOfCompletedTrans;
	long staleExecutionsOfCompletedTrans;
	long activeExecutionsForAvgGraph;
	double activeDurationForAvgGraph;

	boolean bReportedAsActive;
	boolean hasRealCompleteExecutions;
}
