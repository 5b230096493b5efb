package com.sydalia.javaperf.ixp;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.ixp.interfaces.ISurveyQueryResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Filter that filters an ISurveyQueryResult by sorting.
 */
public class SortFilter {
    /** True if ascending, false if descending
     */
    private boolean sortAscending;
    /** Column to sort on
     */
    private SurveyColumnType columnToSortBy;

    /** Multiplied against the result to get the direction. 1 equals ascending, -1 equals descending.
     */
    private int nameSortScalar = 1;

    /** Creates a SortFilter
     */
    public SortFilter() {
    }

    /** Creates a SortFilter
     */
    public SortFilter(SurveyColumnType column, boolean isAscending) {
        // Sets the direction through setSortAscending so that nameSortScalar is initialised
        // together with the flag.
        this();
        setColumnToSortBy(column);
        setSortAscending(isAscending);
    }
    
    public void setColumnToSortBy(SurveyColumnType columnToSortBy) {
        this.columnToSortBy = columnToSortBy;
    }
    
    public SurveyColumnType getColumnToSortBy() {
        return this.columnToSortBy;
    }
    
    /**
     * Keeps nameSortScalar in step with the flag: 1 for ascending, -1 for descending. Set the
     * direction only through this method, or the name tie-break will use the wrong sign.
     */
    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
        if (this.sortAscending) {
            nameSortScalar = 1;
        } else {
            nameSortScalar = -1;
        }
    }
    
    public boolean isSortAscending() {
        return this.sortAscending;
    }
    
    /**
     * A null queryResult is ignored. A null result list is ignored by sortSurveryDataList.
     */
    public void applyFilter(final ISurveyQueryResult queryResult) {
        // Only process the filter if the results are not null
        if (queryResult != null) {
            // The list returned by getResults() is sorted in place. No copy is made, so callers
            // holding that list see the new order.
            final List surveyDataList = queryResult.getResults();
            final SurveyColumnType columnToSortBy = getColumnToSortBy();

            // Perform sorting logic based on the sort column
            if (columnToSortBy == SurveyColumnType.CALLEE_SEQUENCE) {
                // Each branch creates a new inner comparator. The comparator reads nameSortScalar
                // when compare runs, not when it is created. If no branch matches, including a
                // null column or INVOCATION_TYPE or INSTRUMENTATION_ENABLED, the list is left in
                // its current order.
                sortSurveryDataList(surveyDataList, new CalleeSequenceComparator());
            } else if (columnToSortBy == SurveyColumnType.INVOCATION_COUNT) {
                sortSurveryDataList(surveyDataList, new InvocationCountComparator());
            } else if (columnToSortBy == SurveyColumnType.LAST_CHANGED_BY) {
                sortSurveryDataList(surveyDataList, new ChangedByComparator());
            } else if (columnToSortBy == SurveyColumnType.NAME) {
                sortSurveryDataList(surveyDataList, new NameComparator());
            } else if (columnToSortBy == SurveyColumnType.RESPONSE_TIME) {
                sortSurveryDataList(surveyDataList, new ResponseTimeComparator());
            } else if (columnToSortBy == SurveyColumnType.WORK_TIME) {
                sortSurveryDataList(surveyDataList, new WorkTimeComparator());
            } else if (columnToSortBy == SurveyColumnType.INSTRUMENTATION_TYPE) {
                sortSurveryDataList(surveyDataList, new InstrumentationTypeComparator());
            } else if (columnToSortBy == SurveyColumnType.MEAN_RESPONSE_TIME) {
                sortSurveryDataList(surveyDataList, new MeanResponseTimeComparator());
            }
        } 
        
    }

    /**
     * String representation of the sort filter
     * @return A String version of this sort filter
     */
    public String toString() {
        // Prints the column's display name, for example "ResponseTime", not its id.
        return new StringBuffer().append(getClass().getName()).append("{ column=").append(getColumnToSortBy().name).append("; isAscending=").append(isSortAscending()).append(" }").toString();
    }
    /**
     * Selective sort of a survey data list according to the provided
     * Comparator, plus any user preferences. Performs a recursive calls
     * on child nodes as well for nested sort.
     */
    private void sortSurveryDataList(final List surveyDataList, final Comparator comparator) {
        // Only perform the sort if the provided arguments are not null
        if ((surveyDataList != null) && (comparator != null)) {
            // Perform the sort
            Collections.sort(surveyDataList, comparator);
            // Perform any sort direction modifications
            if (!isSortAscending()) {
                // Before the reversal, the name tie-breaks were already negated by nameSortScalar.
                // The reversal flips them back, so rows with equal keys stay in ascending name
                // order even in a descending sort. Only the primary key ends up descending.
                Collections.reverse(surveyDataList);
            }
            // Perform a recursive call on each child. If a sort is performed
            // at the top level table, then the rows in the result are sorted.
            Iterator iter = surveyDataList.iterator();
            // Each level is sorted with the same comparator and direction, so every level of the
            // tree follows the chosen column. Recursion stops at a node whose getChildren()
            // returns null.
            while (iter.hasNext()) {
                ISurveyData surveyData = (ISurveyData)iter.next();
                sortSurveryDataList(surveyData.getChildren(), comparator);
            }
        }
    }
    
    /** Compares callee sequence
     */
    private class CalleeSequenceComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            int seqa = ((ISurveyData)a).getCalleeSequence();
            int seqb = ((ISurveyData)b).getCalleeSequence();
            // This is a plain int difference, so only its sign matters. Equal sequences fall back
            // to the display name, and the scalar pre-compensates for the reversal done in
            // sortSurveryDataList.
            int answer = seqa - seqb;
            if (answer == 0) {
                // For example, if the display names compare as "a" < "b" (-1) in a descending
                // sort, the scalar gives 1 here. The reversal then puts "a" before "b".
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            }
            return answer;
        }
    }

    /** Compares changed by
     */
    private class ChangedByComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            String bya = ((ISurveyData)a).getLastChangedBy();
            String byb = ((ISurveyData)b).getLastChangedBy();
            // A null author sorts before any non-null author, and two nulls are equal; see
            // compareStrings.
            int answer = compareStrings(bya, byb);
            if (answer == 0) {
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            }
            return answer;
        }
    }

    /** Compares invocation count
     */
    private class InvocationCountComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            long cnta = ((ISurveyData)a).getCumulativeInvocationCount();
            long cntb = ((ISurveyData)b).getCumulativeInvocationCount();
            // Only the sign of the difference is used. Any positive difference maps to 1 and any
            // negative difference stays -1, so the result is always -1, 1 or a name tie-break.
            long diff = cnta - cntb;
            int answer = -1;
            if (diff == 0) {
                // Equal counts are ordered by display name, with the direction-compensating scalar
                // applied.
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            } else if (diff > 0) {
                answer = 1;
            }
            return answer;
        }
    }

    /** Compares names
     */
    private class NameComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            String namea = ((ISurveyData)a).getDisplayName();
            String nameb = ((ISurveyData)b).getDisplayName();
            // This comparator applies no scalar. The direction comes only from the list reversal,
            // and it serves as the raw tie-breaker for the other comparators.
            return compareStrings(namea, nameb);
        }
    }

    /** Compares instrumentation type
     */
    private class InstrumentationTypeComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            String namea = ((ISurveyData)a).getInstrumentationType();
            String nameb = ((ISurveyData)b).getInstrumentationType();
            // Null types order first. Equal types, including two nulls, fall back to the display
            // name.
            int answer = compareStrings(namea, nameb);
            if (answer == 0) {
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            }
            return answer;
        }
    }

    /** Performs String comparison
     */
    private int compareStrings(String s1, String s2) {
        // Null is treated as smaller than any string and equal to another null. Non-null strings
        // use String.compareTo, which is case-sensitive and compares by character value.
        int answer = 0;
        if ((s1 == null) && (s2 == null)) {
            answer = 0;
        } else if (s2 == null) {
            answer = 1;
        } else if (s1 == null) {
            answer = -1;
        } else {
            answer = s1.compareTo(s2);
        }
        return answer;
    }

    /** Compares response time
     */
    private class ResponseTimeComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            long cnta = ((ISurveyData)a).getCumulativeResponseTime();
            long cntb = ((ISurveyData)b).getCumulativeResponseTime();
            // The sign of this difference decides the order. Zero falls through to the name
            // tie-break, exactly as in the invocation count comparator.
            long diff = cnta - cntb;
            int answer = -1;
            if (diff == 0) {
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            } else if (diff > 0) {
                answer = 1;
            }
            return answer;
        }
    }

    /** Compares mean response time
     */
    private class MeanResponseTimeComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            long cnta = ((ISurveyData)a).getMeanResponseTime();
            long cntb = ((ISurveyData)b).getMeanResponseTime();
            // Mean response times are compared the same way: the sign decides, and a tie goes to
            // the name.
            long diff = cnta - cntb;
            int answer = -1;
            if (diff == 0) {
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            } else if (diff > 0) {
                answer = 1;
            }
            return answer;
        }
    }

    /** Compares work time
     */
    private class WorkTimeComparator implements Comparator {
        /** This will act like Comparable.compareTo() */
        public final int compare(Object a, Object b) {
            long cnta = ((ISurveyData)a).getCumulativeWorkTime();
            long cntb = ((ISurveyData)b).getCumulativeWorkTime();
            // Work times are compared the same way: the sign decides, and a tie goes to the name.
            long diff = cnta - cntb;
            int answer = -1;
            if (diff == 0) {
                answer = (nameSortScalar * (new NameComparator().compare(a, b)));
            } else if (diff > 0) {
                answer = 1;
            }
            return answer;
        }
    }
}
