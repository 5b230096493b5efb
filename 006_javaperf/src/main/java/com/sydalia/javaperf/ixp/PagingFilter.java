package com.sydalia.javaperf.ixp;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.ixp.interfaces.ISurveyQueryResult;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides a capability to retrieve data from a list of data that is "pre-sorted"
 * and return a limited number of results back to the caller.
 */
public class PagingFilter {

   private Trace trace = Trace.getInstance( PagingFilter.class );

   private int resultStartIndex;

   private int maxResultsToReturn;

   /**
    * Default Constructor.
    */
   public PagingFilter() {
   }

   /**
    * Constructs a PagingFilter and sets the start index and max number of results to return.
    * 
    * @param resultStartIndex the start index
    * @param maxResultsToReturn the maximum number of results to return
    * @throws ParameterException if the parameters are invalid
    */
   public PagingFilter( int resultStartIndex, int maxResultsToReturn ) throws ParameterException {
      this();
      setResultStartIndex( resultStartIndex );
      setMaxResultsToReturn( maxResultsToReturn );
   }

   /**
    * Sets the maximum number of result items to return. Used in conjunction with the
    * resultStartIndex to restrict the results returned from a query.
    * 
    * @param maxResultsToReturn the maximum number of results to return
    * @throws ParameterException if the maxResultsToReturn is not zero or greater.
    */
   public void setMaxResultsToReturn( int maxResultsToReturn ) throws ParameterException {
      if ( maxResultsToReturn >= 0 ) {
         this.maxResultsToReturn = maxResultsToReturn;
      } else {
         throw new ParameterException( "The maxResultsToReturn nust be zero or greater" );
      }
   }

   /**
    * Gets the maximum number of result items to return. Used in conjunction with the
    * resultStartIndex to restrict the results returned from a query.
    * 
    * @return the maximum number of results to return
    */
   public int getMaxResultsToReturn() {
      return maxResultsToReturn;
   }

   /**
    * Sets the requested starting index for the results. Used in conjunction with the
    * maxResultsToReturn to restrict the results returned from a query.
    * 
    * @param resultStartIndex the start index
    * @throws ParameterException if the resultStartIndex is not greater than zero
    */
   public void setResultStartIndex( int resultStartIndex ) throws ParameterException {
      // The start index counts from 1; zero and negative values are rejected. The default
      // constructor leaves it at 0 until set.
      if ( resultStartIndex > 0 )
         this.resultStartIndex = resultStartIndex;
      else {
         throw new ParameterException( "The start index must be greater than zero" );
      }
   }

   /**
    * Gets the requested starting index for the results. Used in conjunction with the
    * maxResultsToReturn to restrict the results returned from a query.
    * 
    * @return the start index
    */
   public int getResultStartIndex() {
      return resultStartIndex;
   }

   /**
    * Applies the paging filter to the input result data provided
    * 
    * @param result the data to filter
    */
   public void applyFilter( ISurveyQueryResult result ) {
      // Paging counts leaf entries across the whole tree, not the top-level rows.
      List indexList = PagingFilter.indexChildren( result.getResults() );

      // Example: 10 leaves with start 11 gives an empty page whose total count is still reported
      // as 10.
      if ( getResultStartIndex() > indexList.size() || getMaxResultsToReturn() == 0 ) {
         // Special case, the starting index was greater than the size of all results,
         // or no results were requested.
         // Set the various values to indicate as much but set the entry results empty.
         int totalCount = indexList.size();
         List resultList = new ArrayList();
         result.setResults( resultList );
         result.setStartResultIndex( getResultStartIndex() );
         result.setTotalResultCount( totalCount );
      } else {
         // Restrict the top-level results to the roots of the requested leaf range,
         // then trim the child lists along the start and end chains.
         int totalCount = indexList.size();
         // Converts the 1-based start to a 0-based position. Example: start 3, max 5, 6 leaves
         // gives start=2 and end=6, which is clamped to 5.
         int start = getResultStartIndex() - 1;
         // Max is at least 1 here, so end never lands before start.
         int end = start + getMaxResultsToReturn() - 1;
         if ( end >= totalCount ) {
            end = totalCount - 1;
         }

         ISurveyData startData = (ISurveyData) indexList.get( start );
         ISurveyData endData = (ISurveyData) indexList.get( end );

         ISurveyData startParent = findMyParent( startData );
         ISurveyData endParent = findMyParent( endData );

         int startParentIndex = result.getResults().indexOf( startParent );
         // The +1 turns the index into an exclusive bound for subList; a missing end parent gives
         // 0.
         int endParentIndex = result.getResults().indexOf( endParent ) + 1;

         if ( startParentIndex > -1 && endParentIndex >= startParentIndex ) {
            // subList is a view over the original list, not a copy.
            List manyResults = result.getResults().subList( startParentIndex, endParentIndex );
            result.setResults( manyResults );
         } else {
            trace.log( TraceLevel.INFO, "Either the start parent or endparent was NOT found in the list" );
            trace.log( TraceLevel.INFO, "   StartData = " + startData );
            trace.log( TraceLevel.INFO, "   startParent = " + startParent );
            trace.log( TraceLevel.INFO, "   startParentIndex = " + startParentIndex );
            trace.log( TraceLevel.INFO, "   EndData = " + endData );
            trace.log( TraceLevel.INFO, "   endParent = " + endParent );
            trace.log( TraceLevel.INFO, "   endParentIndex = " + endParentIndex );
         }

         // Trimming happens after the top-level cut. Each parent on the start chain keeps children
         // from the start leaf onward, and each parent on the end chain keeps children up to and
         // including the end leaf.
         leftShiftLists( startData );
         rightShiftLists( endData );

         result.setStartResultIndex( getResultStartIndex() );
         result.setTotalResultCount( totalCount );
      }
   }

   /**
    * Indexes the list of child entry results
    * 
    * @param results the result data to filter
    * @return the <tt>List</tt> of indexed child entries indicating the underlying results.
    */
   public static List indexChildren( List results ) {
      List list = new ArrayList();
      indexChildren( list, results );
      return list;
   }

   /**
    * Gets the string representation of this object, which includes its classname, and important
    * instance values.
    * 
    * @return the classname and important instance values enclosed in curly brackets
    */
   public String toString() {
      StringBuffer result = new StringBuffer( getClass().getName() );
      result.append( "{ startIndex=" ).append( getResultStartIndex() ).append( "; maxResults=" ).append(
               getMaxResultsToReturn() ).append( " }" );

      return result.toString();
   }

   /**
    * Helper method to find the parent (root) of the given child
    * 
    * @param child the input child item
    * @return the root parent
    */
   private ISurveyData findMyParent( ISurveyData child ) {
      // Recurses up to the root, the entry with no parent; the child must not be null.
      if ( child.getParent() != null ) {
         return findMyParent( child.getParent() );
      }
      return child;
   }

   /**
    * Helper method to index the actual "leaf" entries of the child entries.
    * 
    * @param list the list to index into
    * @param data the data to index
    */
   private static void indexChildren( List list, ISurveyData data ) {
      // Depth-first, so leaves appear in display order; a node whose hasChildren is false counts
      // as a leaf itself.
      if ( data.hasChildren() ) {
         indexChildren( list, data.getChildren() );
      } else {
         list.add( data );
      }
   }

   /**
    * Helper method to index the child
    * 
    * @param list the list to index into
    * @param children the children to index
    */
   private static void indexChildren( List list, List children ) {
      for ( Iterator iter = children.iterator(); iter.hasNext(); ) {
         ISurveyData data = (ISurveyData) iter.next();
         indexChildren( list, data );
      }
   }

   /**
    * Left Shift lists from the indicated ISurveyData entry up to the top level entry of the hiearchy
    * 
    * @param starting the ISurveyData item to shift the lists
    */
   private void leftShiftLists( ISurveyData starting ) {
      if ( starting != null && starting.getParent() != null ) {
         List childList = starting.getParent().getChildren();
         if ( childList != null && childList.size() > 0 ) {
            int myIndex = childList.indexOf( starting );
            if ( myIndex > -1 ) {
               // Only the part of the path nearest the start leaf is kept; the recursion then
               // repeats the cut on each ancestor.
               starting.getParent().setChildren( childList.subList( myIndex, childList.size() ) );
            }
         }
         leftShiftLists( starting.getParent() );
      }
   }

   /**
    * Right Shift lists from the indicated ISurveyData entry up to the top level entry of the hiearchy
    * 
    * @param starting the ISurveyData item to shift the lists
    */
   private void rightShiftLists( ISurveyData starting ) {
      if ( starting != null && starting.getParent() != null ) {
         List childList = starting.getParent().getChildren();
         if ( childList != null && childList.size() > 0 ) {
            int myIndex = childList.indexOf( starting );
            if ( myIndex > -1 ) {
               // myIndex + 1 keeps the end leaf itself, since the subList end is exclusive.
               starting.getParent().setChildren( childList.subList( 0, myIndex + 1 ) );
            }
         }
         rightShiftLists( starting.getParent() );
      }
   }
}
