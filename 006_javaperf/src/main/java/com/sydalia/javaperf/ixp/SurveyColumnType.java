/*
 * Defines a closed set of survey result columns as shared constants, each with an id, a display
 * name and a numeric index. The constants are gathered in a fixed read-only list that supports
 * lookup by list position or by name. Ordering, equality and hashing all use the index field, so
 * two instances with the same index compare as equal and sort together.
 */
package com.sydalia.javaperf.ixp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**Represents a column in the survey result.*/
public final class SurveyColumnType
implements Serializable, Comparable {

	/**
	 * Pins the serialization version number instead of letting the runtime derive one from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	// ========================================================================
	// PUBLIC VALUE OBJECT SPECIFICATION
	// ========================================================================
		
	/** Instance representing the name column*/
	public final static SurveyColumnType NAME = new SurveyColumnType("NAME", "Name", 1);
	/** Instance representing the invocation count column*/
	public final static SurveyColumnType INVOCATION_COUNT = new SurveyColumnType("INVOCATION_COUNT", "InvocationCount", 2);
	/** Instance representing the response time column*/
	public final static SurveyColumnType RESPONSE_TIME = new SurveyColumnType("RESPONSE_TIME", "ResponseTime", 3);
	/** Instance representing the work time column*/
	public final static SurveyColumnType WORK_TIME = new SurveyColumnType("WORK_TIME", "WorkTime", 4);
	/** Instance representing the changed by column*/
	public final static SurveyColumnType LAST_CHANGED_BY = new SurveyColumnType("LAST_CHANGED_BY", "LastChangedBy", 5);
	/** Instance representing the callee sequence column*/
	public final static SurveyColumnType CALLEE_SEQUENCE = new SurveyColumnType("CALLEE_SEQUENCE", "CalleeSequence", 6);
	/** Instance representing the invocation type column*/
	public final static SurveyColumnType INVOCATION_TYPE = new SurveyColumnType("INVOCATION_TYPE", "InvocationType", 7);
	/** Instance representing the instrumentation type column*/
	public final static SurveyColumnType INSTRUMENTATION_TYPE = new SurveyColumnType("INSTRUMENTATION_TYPE", "InstrumentationType", 8);
	/** Instance representing the instrumentation enabled column*/
	public final static SurveyColumnType INSTRUMENTATION_ENABLED = new SurveyColumnType("INSTRUMENTATION_ENABLED", "InstrumentationEnabled", 9);
        /** Instance representing the mean response time column*/
        public final static SurveyColumnType MEAN_RESPONSE_TIME = new SurveyColumnType("MEAN_RESPONSE_TIME", "MeanResponseTime", 10);

	/**
	 * Static fields initialize in textual order, so this list must be declared after every
	 * constant above; declaring it earlier would fill it with nulls. Its order also sets the
	 * positions that findByIndex reads.
	 */
	private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[] {
															NAME,
															INVOCATION_COUNT,
															RESPONSE_TIME,
															WORK_TIME,
															LAST_CHANGED_BY,
															CALLEE_SEQUENCE,
															INVOCATION_TYPE,
															INSTRUMENTATION_TYPE,
															INSTRUMENTATION_ENABLED,
                                                                                                                        MEAN_RESPONSE_TIME
												}));
	
	public static List getValues() {
		return values;
	}
	
	/**
	 * Looks up by zero-based list position, not by the index field. Position 0 gives NAME, whose
	 * index is 1, and position 9 gives MEAN_RESPONSE_TIME. A negative or too-large position
	 * returns null.
	 */
	public static SurveyColumnType findByIndex(int index) {
		if (index >= 0 && index < values.size()) {
			return (SurveyColumnType)values.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Matches the name field, not id, using case-sensitive equals. "InvocationCount" finds
	 * INVOCATION_COUNT, but "INVOCATION_COUNT" returns null. A null argument also returns null,
	 * because equals(null) is false for every candidate.
	 */
	public static SurveyColumnType findByName(String name) {
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			SurveyColumnType candidate = (SurveyColumnType)iterator.next();
			if (candidate != null && candidate.name.equals(name)) {
				return candidate;
			}
		}
		return null;
	}

	
	
	// ========================================================================
	// PUBLIC PROPERTIES
	// ========================================================================
	
    /** Identity*/
	final public String id;
	/** Name*/
	final public String name;
	/** Index*/
	final public int index;

	// ========================================================================
	// CONSTRUCTORS
	// ========================================================================

	private SurveyColumnType(String id, String name, int index) {
		this.id = id;
		this.name = name;
		this.index = index;
	}

	// ========================================================================
	// PUBLIC METHODS
	// ========================================================================

	public int compareTo(Object that) {
		int answer;
		if (that == this) {
			answer = 0;
		} else if (that == null) {
			answer = 1;
		} else if (that instanceof SurveyColumnType) {
			// The subtraction cannot overflow because every index lies between 1 and 10. For
			// example, RESPONSE_TIME against NAME gives 3 - 1 = 2, so RESPONSE_TIME sorts after
			// NAME.
			answer = index - ((SurveyColumnType)that).index;			
		} else {
			// Objects of other types are ordered by class name, and null sorts before every
			// instance.
			answer = getClass().getName().compareTo(that.getClass().getName());
		}
		return answer;
	}

	public boolean equals(Object that) {
		if (that instanceof SurveyColumnType) {
			return equals((SurveyColumnType)that);
		} else {
			// Any other type falls back to Object identity, which is false here because that
			// object is not a SurveyColumnType.
			return super.equals(that);
		}
	}

	public boolean equals(SurveyColumnType that) {
		boolean answer;
		if (that == this) {
			answer = true;
		} else if (that == null) {
			answer = false;
		} else {
			// Only the index decides equality, matching hashCode and compareTo. A separate
			// instance with the same index, such as a deserialized copy, therefore equals its
			// constant.
			answer = (index == that.index);
		}
		return answer;
	}

	public int hashCode() {
		return index;
	}

	public String toString() {
		// Returns the display name, such as "ResponseTime", not the id.
		return name;
	}
}
