package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.InstrumentationType;
import com.sydalia.javaperf.ixp.IxpStaticServices;
import com.sydalia.javaperf.ixp.PagingFilter;
import com.sydalia.javaperf.ixp.TreeNodeType;
import com.sydalia.javaperf.ixp.dataviews.classtree.ClassTreeFactory;
import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.ixp.interfaces.ISurveyDataQuery;
import com.sydalia.javaperf.ixp.interfaces.ISurveyQueryResult;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is the "box" or container for the results associated w/ a Survey Query. It holds the roots of the result trees
 * (ISurveyData objects) together with paging information.
 */
public class SurveyQueryResult implements ISurveyQueryResult
{

  //fields
  private List instrumentationChanges;

  /** The list of roots of a tree. List of ISurveyData objects. */
  private List queryResults;

  /** The index into the overall list of results returned for the first element in this SurveyQueryResult */
  private int startIndex;

  /** The total number of children queried from the data repository. E.g. In a method perspective query, this is the
   * total number of callers. This may be greater then totalResultCount which is the number actually returned (to allow
   * paging). */
  private int totalCount;

  /** A map containing InvocationType data objects, the key is the InvocationType name, the value is a data item */
  private HashMap invocationTypeLists;

  /** The time stamp associated with setting the server the last "query". Each query must provide this value minus "five
   * minutes". The server will return all changes that have taken place within the last five minutes after this value */
  private long lastServerQueryTimeStamp;

  /**
   * Resolved through class$ so the same lookup works without a class literal; a missing class
   * surfaces as NoClassDefFoundError during static initialisation.
   */
  private static Trace trace = Trace.getInstance(SurveyQueryResult.class$com$precise$javaperf$ixp$service$SurveyQueryResult == null ? (class$com$precise$javaperf$ixp$service$SurveyQueryResult = class$("com.sydalia.javaperf.ixp.service.SurveyQueryResult"))
      : SurveyQueryResult.class$com$precise$javaperf$ixp$service$SurveyQueryResult);

  /** Cached class reference resolved lazily through class$ */
  static Class class$com$precise$javaperf$ixp$service$SurveyQueryResult;

  /**
   * Constructor to create a surveyqueryresult, given a list of methods/contextual data and the original query.
   * 
   * @param query the SurveyDataQuery used in creating this SurveyQueryResult
   * @param methods list of Method objects used to build the result trees
   */
  public SurveyQueryResult(ISurveyDataQuery query, List methods)
  {
    //establish the last server query time
    lastServerQueryTimeStamp = System.currentTimeMillis();

    //initialize the data elements
    queryResults = new ArrayList();
    // Keyed by invocation type name; each value is the SurveyDataInvocationType that becomes the
    // parent of every method of that type.
    invocationTypeLists = new HashMap();

    //we need to cycle through everything and return the results...
    int count = 0;

    // With a null query or method list the result stays empty, with a total count of 0 and a start
    // index of 1.
    if ((methods != null) && (query != null))
    {

      Iterator methodIter = methods.iterator();
      trace.log(TraceLevel.VERBOSE, "Method count = " + methods.size() + " query=" + query);

      while (methodIter.hasNext())
      {
        Method method = (Method) methodIter.next();
        SurveyDataMethod data = new SurveyDataMethod(query.getHostName(), query.getJvmId(), method);

        if (data != null)
        {
          // A method with no children still counts as one relationship, so three methods with 0, 2
          // and 5 children give a total count of 1 + 2 + 5 = 8.
          int children = data.getChildren().size();

          //if no children - then we "count" this as adding 1 to the list of known relationships
          if (children == 0)
          {
            count++;
          } // if
          else
          {
            //otherwise we simply add the number of children... we know
            //none of the children are a third level (i.e. we're called by ...) or those
            //would appear as children of our children)
            count += children;
          } // else

          //update the list
          updateInvocationTypeLists(data, data.getInvocationType());

          //if this root hasn't been mentioned on a list...
          if (queryResults.indexOf(data.getParent()) == -1)
          {
            // The parent here is the invocation type node set by updateInvocationTypeLists, so
            // each type root appears once, no matter how many methods share it.
            queryResults.add(data.getParent());
          } // if

        } // if

      } // while
    } // if

    //mark the start result...
    setStartResultIndex(1);
    // This is the count of relationships, not of roots, so it can exceed getResults().size().
    setTotalResultCount(count);

  }

  /**
   * Helper constructor used for cloning this object
   */
  private SurveyQueryResult()
  {
    // Starts with empty collections so clone() can fill them without a null check.
    queryResults = new ArrayList();
    invocationTypeLists = new HashMap();
  }

  /**
   * Adds the passed List of Method changes to this SurveyQueryResult
   */
  public void setInstrumentationChanges(List instrumentationChanges)
  {
    this.instrumentationChanges = instrumentationChanges;
  }

  /**
   * Returns the List of instrumentation changes included in this query result. May be null or empty
   */
  public List getInstrumentationChanges()
  {
    return instrumentationChanges;
  }

  /**
   * returns the list of possible InstrumentationType for the given host & jvm perspective
   */
  public List getInstrumentationTypes(String host, String jvmid)
  {

    return IxpStaticServices.getInstance().getKnownInstumentationTypes(host, jvmid);
  }

  /**
   * Returns the time stamp representing the last time the server was queried. Each query must provide this value minus
   * "five minutes". The server will return all changes that have taken place within the last five minutes after this
   * value
   */
  public long getLastServerQueryTimeStamp()
  {
    return lastServerQueryTimeStamp;
  }

  /**
   * Returns the TOTAL number of possible results (i.e. good for telling us we can index into the "index" of the query
   * results
   */
  public int getNumberOfResultsReturned()
  {
    // This counts the indexed children of the roots, which can differ from both the root count and
    // getTotalResultCount().
    return PagingFilter.indexChildren(queryResults).size();
  }

  /**
   * Sets the data records for this object. The list must not be null and must a list of ISurveyData objects
   */
  public void setResults(List results)
  {
    // The list is kept by reference rather than copied, so later changes made by the caller show
    // through here.
    queryResults = results;
  }

  /**
   * Returns the data records for this SurveyQueryResult.
   */
  public List getResults()
  {
    return queryResults;
  }

  /**
   * Sets the start result index so we know what "page" we're on (for paging, purposes)
   */
  public void setStartResultIndex(int index)
  {
    startIndex = index;
  }

  /**
   * Returns the index of the first element in this SurveyQueryResult within the complete result set for the query that
   * created this SurveyQueryResult
   */
  public int getStartResultIndex()
  {
    return startIndex;
  }

  /**
   * sets a total count of the number of roots the query returned (at least BEFORE paging... so, one can use this to page
   * through the results)
   */
  public void setTotalResultCount(int count)
  {
    totalCount = count;
  }

  /**
   * returns a total count of the number of roots the query returned (at least BEFORE paging... so, one can use this to
   * page through the results)
   */
  public int getTotalResultCount()
  {
    return totalCount;
  }

  /**
   * Provides a shallow clone with a deep copy of the results element
   */
  public Object clone()
  {
    SurveyQueryResult newResult = new SurveyQueryResult();
    ArrayList newResults = new ArrayList();
    Iterator iter = queryResults.iterator();
    ISurveyData data, newData;

    //copy the header stuff
    newResult.lastServerQueryTimeStamp = lastServerQueryTimeStamp;
    // The clone's map is keyed by each copied root's unique id, not by invocation type name, so
    // the type-name lookups done in updateResultsBasedOnQuery will not find entries in a clone.
    newResult.invocationTypeLists = new HashMap();

    while (iter.hasNext())
    {
      data = (ISurveyData) iter.next();

      //casting is ok because we've guaranteed that we cannot add non
      //classes which implement ISurveyData on to the "queryResults" list
      newData = (ISurveyData) data.clone();
      newResults.add(newData);
      // This shares the copied root object with newResults, so later changes to one are seen
      // through the other.
      newResult.invocationTypeLists.put(newData.getUniqueId(), newData);
    } // while

    newResult.setResults(newResults);
    newResult.setStartResultIndex(getStartResultIndex());
    newResult.setTotalResultCount(getTotalResultCount());

    return newResult;
  }

  /**
   * Recalculates the values for the root nodes ONLY for situations where a tree subtree has been asked to collapse. The
   * cumulative invocation count, response time, & work time are all reset to 0 then the values for the roots are updated
   * based on the particular values of their children. Note: this logic is only valid if we are "collapsing" a tree.
   * Attempting to use for a tree which an instrumentation type of callee will produce "double counted" results.
   */
  public void recalculateRootValues()
  {
    //get the results
    List results = getResults();
    Iterator iter = results.iterator();
    Iterator childIter;
    ISurveyData data, child;

    //Run thru the roots of the rees
    while (iter.hasNext())
    {
      data = (ISurveyData) iter.next();
      //if it has children
      if (data.hasChildren())
      {
        childIter = data.getChildren().iterator();

        //update the cumulative values based on the values of the children
        //reset, in case we got here a second time in error
        data.resetCumulativeValues();
        while (childIter.hasNext())
        {
          child = (ISurveyData) childIter.next();
          // Each root's total becomes the sum over its direct children, so children 3 and 4 give
          // 7, whatever value the root held before.
          data.addToCumulativeInvocationCount(child.getCumulativeInvocationCount());
          data.addToCumulativeResponseTime(child.getCumulativeResponseTime());
          data.addToCumulativeWorkTime(child.getCumulativeWorkTime());
        } // while

      } // if
    } // iter
  }

  /**
   * Updates the results, based on a new query. Only valid if the query type does not extend the amount of returned
   * information from the query that generated the query returned. e.g. result = modified(querythathasachildrenandtree)
   * is valid, but result = modified(endpointsquery) is NOT valid Assumes that the result object is an
   * ArrayList<ISurveyData> containing ONLY the roots (i.e. the nodes whose children you'd like to traverse/modify
   */
  public void updateResultsBasedOnQuery(ISurveyDataQuery query)
  {
    // If the query or either of its types is null, the results are left unchanged.
    if ((query != null) && (query.getRootNodeType() != null) && (query.getInstrumentationType() != null))
    {
      //If the type query
      if (query.getRootNodeType().equals(TreeNodeType.INVOCATION_TYPE)
          && query.getInstrumentationType().equals(InstrumentationType.CALLER))
      {
        //we simply need to switch the results to show the list of SurveyDataInvocationType items
        List newResults = new ArrayList();

        // This uses the type roots collected by the constructor, so it needs invocationTypeLists
        // to still be present; the METHOD/CALLEE and PACKAGE branches set it to null.
        newResults.addAll(invocationTypeLists.values());

        //now just reset the results...
        setResults(newResults);

        //Lastly we need to go thru the items and update the total child count
        int updatedCount = 0;
        Iterator level1 = getResults().iterator();
        Iterator level2;
        ISurveyData level3;
        while (level1.hasNext())
        {
          level2 = ((ISurveyData) level1.next()).getChildren().iterator();
          while (level2.hasNext())
          {
            level3 = (ISurveyData) level2.next();
            if ((level3 != null) && (level3.getChildren() != null))
            {
              // The count is the number of grandchildren under the type roots; a null middle node
              // or a null child list is skipped.
              updatedCount += level3.getChildren().size();
            } //if
          } // while
        } // while
        setTotalResultCount(updatedCount);
        recalculateRootValues();

      } //if
      else if (query.getRootNodeType().equals(TreeNodeType.INVOCATION_TYPE)
          && query.getInstrumentationType().equals(InstrumentationType.CALLEE))
      {
        //we simply need to switch the results to show the list of SurveyDataInvocationType items
        List newResults = new ArrayList();

        newResults.addAll(invocationTypeLists.values());

        //now just reset the results...
        setResults(newResults);

        //Lastly we need to go thru the items and update the total child count
        int updatedCount = 0;
        Iterator level1 = getResults().iterator();
        Iterator level2;
        ISurveyData level3;
        while (level1.hasNext())
        {
          level2 = ((ISurveyData) level1.next()).getChildren().iterator();
          while (level2.hasNext())
          {
            level3 = (ISurveyData) level2.next();
            //now remove their children
            level3.setChildren(null);

            updatedCount++;

          } // while
        } // while
        setTotalResultCount(updatedCount);
        recalculateRootValues();
      } //elseif
      else if (query.getRootNodeType().equals(TreeNodeType.METHOD)
          && query.getInstrumentationType().equals(InstrumentationType.CALLER))
      {
        ISurveyData treeRoot, treeBranch, leaf;
        SurveyDataCallerAggregator leafAggregator = null;
        SurveyDataCallerContext context = null;
        Iterator treeRoots = invocationTypeLists.values().iterator();
        Iterator treeBranches;
        Iterator treeleaves = null;
        int updatedCount = 0;
        HashMap allLeaves = new HashMap();

        while (treeRoots.hasNext())
        {
          treeRoot = (ISurveyData) treeRoots.next();
          treeBranches = treeRoot.getChildren().iterator();
          while (treeBranches.hasNext())
          {
            treeBranch = (ISurveyData) treeBranches.next();
            if (treeBranch.hasChildren())
            {
              treeleaves = treeBranch.getChildren().iterator();
              while (treeleaves.hasNext())
              {
                leaf = (ISurveyData) treeleaves.next();
                // Leaves that share a unique id under different branches merge into one
                // aggregator, so each distinct leaf becomes a root with one context per
                // occurrence.
                if (allLeaves.containsKey(leaf.getUniqueId()))
                {
                  leafAggregator = (SurveyDataCallerAggregator) allLeaves.get(leaf.getUniqueId());
                } //if
                else
                {
                  leafAggregator = new SurveyDataCallerAggregator(query.getHostName(), query.getJvmId(), (SurveyDataCallerData) leaf);
                  allLeaves.put(leaf.getUniqueId(), leafAggregator);
                } // else

                //setup the leaf items correctly..
                context = new SurveyDataCallerContext(treeBranch, ((SurveyDataCallerData) leaf).getCaller());
                context.setParent(leafAggregator);
                leafAggregator.addChild(context);
                //track the total number of items found
                updatedCount++;
              } //while
            } //if
          } // while

        } // while
        setResults(new ArrayList(allLeaves.values()));
        setTotalResultCount(updatedCount);

      } // elseif
      else if (query.getRootNodeType().equals(TreeNodeType.METHOD)
          && query.getInstrumentationType().equals(InstrumentationType.CALLEE))
      {

        List newResults = new ArrayList();
        Iterator roots;
        Iterator treeBranches;
        ISurveyData treeBranch;
        int updatedCount = 0;

        roots = getResults().iterator();
        while (roots.hasNext())
        {
          treeBranches = ((ISurveyData) roots.next()).getChildren().iterator();
          while (treeBranches.hasNext())
          {
            treeBranch = (ISurveyData) treeBranches.next();
            //now remove any children etc...
            treeBranch.setChildren(null);
            // Detached from its parent and children, each middle node becomes a standalone root.
            treeBranch.setParent(null);
            newResults.add(treeBranch);
            updatedCount++;
          } // while

        } // while

        //wipe out the list of type objects at this point to save us memory

        invocationTypeLists = null;

        //now just reset the results...
        setResults(newResults);
        setTotalResultCount(updatedCount);

      } // elseif
      else if (query.getRootNodeType().equals(TreeNodeType.PACKAGE))
      {

        List newResults = new ArrayList();
        List methodList = null;
        ClassTreeFactory factory = new ClassTreeFactory();
        Iterator allMethods;
        Method method = null;
        int updatedCount = 0;

        //get the method list
        methodList = IxpStaticServices.getInstance().getMethods(query.getHostName(), query.getJvmId());

        // The shared method list is locked while iterated, so other code that changes it under the
        // same lock cannot modify it during the loop.
        synchronized (methodList)
        {
          allMethods = methodList.iterator();
          while (allMethods.hasNext())
          {
            method = (Method) allMethods.next();

            //must ignore items that don't have a target methid
            if (method.getCallee() != null)
            {

              //now create the tree structure
              factory.createClassTree(newResults, method);
              // Only methods with a non-null callee are counted, and each counts once, however
              // many tree nodes it creates.
              updatedCount++;
            } // if
          } // while
        } // synch

        //wipe out the list of type objects at this point to save us memory

        invocationTypeLists = null;

        //now just reset the results...
        setResults(newResults);
        setTotalResultCount(updatedCount);

      } // elseif

    } // if

  }

  /**
   * Private method which keeps the list of all observed SurveyDataInvocationType objects. The passed in ISurveyData
   * object is used to update or create a new SurveyDataInvocationType based on aggregation info.
   */
  private void updateInvocationTypeLists(ISurveyData data, String invocationType)
  {
    SurveyDataInvocationType invocationTypeData = (SurveyDataInvocationType) invocationTypeLists.get(invocationType);

    //create, if it doesn't exist
    if (invocationTypeData == null)
    {
      // The new node is seeded with this data's values, so the first method of a type is counted
      // once here and not added again below.
      invocationTypeData = new SurveyDataInvocationType(data.getCumulativeInvocationCount(), data.getCumulativeResponseTime(), data
          .getCumulativeWorkTime(), invocationType);
      //put it on our list
      invocationTypeLists.put(invocationType, invocationTypeData);
    } // if
    else
    {
      //update the values
      invocationTypeData.addToCumulativeInvocationCount(data.getCumulativeInvocationCount());
      invocationTypeData.addToCumulativeResponseTime(data.getCumulativeResponseTime());
      invocationTypeData.addToCumulativeWorkTime(data.getCumulativeWorkTime());
    } // else

    //update the parent/child inormation for the method
    data.setParent(invocationTypeData);

  }

  // **************************************************************************************************
  // Resolves a class by name, turning a missing class into a NoClassDefFoundError
  // *****************************************************************************************************
  static Class class$(String x0)
  {
    try
    {
      return Class.forName(x0);
    }
    catch (ClassNotFoundException ex)
    {
      // initCause keeps the ClassNotFoundException as the cause; rethrow0 throws it without a
      // checked-exception declaration.
      rethrow0(new NoClassDefFoundError().initCause(ex));
    }

    // This point is never reached.
    return null;
  }

  private static <T extends Throwable> void rethrow0(Throwable t) throws T
  {
    // The unchecked cast is erased, so any Throwable passes through unchanged.
    throw (T) t;
  }
}
