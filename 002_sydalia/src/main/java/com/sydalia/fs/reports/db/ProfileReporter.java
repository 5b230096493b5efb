/*
 * Builds a per-counter top-N profile report, ranking entities both over a summary period and over
 * a base period, and adds the ranks to each data row. The caller has to call executeReport twice,
 * in this order. The first call passes ranking queries, which prepareRankingMap uses to fill
 * topNMap, baseRankMap, m_allEntitiesIds and the per-instance rows in instRankMap. The second call
 * passes the data query list, which runs through the inherited retrieval: validateIds drops
 * entities outside the top N, handleData records ranks and the new-entity and upgrade counts, and
 * setAdditionalData writes the rank columns. postReportDataRetrieval then stores the counts as
 * summary values and summary sentences.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ProfileReporter extends PeriReporter
{
  /**
   * Parameter names read in the constructor and setCompletionAlgorithm; counterGroupParam is
   * suffixed with 1, 2, 3 and so on.
   */
  public final static String topNEntitiesParam = "topNentities";
  public final static String numInstanceIdsParam = "numInstanceIds";
  public final static String complAlgParam = "complAlg";
  public final static String entIdIndxParam = "entIdIndx";
  public final static String counterGroupParam = "cntGrp";							  
  public final static String placeEntityInStr = "placeEntityIn";	
  /**
   * Number of entities ranked per instance and counter; 0 turns off the top-N ranking, the profile
   * interval and the summary counts.
   */
  protected int topN = 0;
  protected int numberOfInstanceIds = 1;
  /**
   * Zero-based position, within an entity id array, of the id collected into m_allEntitiesIds.
   */
  protected int entIdIndx = 1;
  protected Timestamp startProfDate = null;
  protected Timestamp endProfDate = null;
  
  /**
   * Rank in the top-N period and rank in the base period of the current row, indexed by counter
   * id; a top-N rank of topN + 1 means not ranked.
   */
  private int[] currentRank = null;
  private int[] currentBaseRank = null;
  /**
   * Counter name to entity key to 1-based rank; filled from the first query of each ranking pair,
   * keeping at most topN entities per instance.
   */
  private HashMap<String, HashMap<EntityIds, Integer>> topNMap;
  /**
   * Ids found at entIdIndx across every top-N ranking row; prepareEntityInStr turns them into an
   * SQL list.
   */
  private HashSet<Object> m_allEntitiesIds = null;    
  /**
   * Same shape as topNMap, filled from the base query, but only for entities that topNMap holds
   * for that counter.
   */
  private HashMap<String, HashMap<EntityIds, Integer>> baseRankMap;
  /**
   * Instance key to its row in resultArray; the row keeps the instance ids, the summary values and
   * two aggregate slots per counter.
   */
  private HashMap<EntityIds, Object[]> instRankMap = null;
  /**
   * Aggregation per counter id: 'a' average, 'm' maximum, anything else (including the unset char)
   * sum.
   */
  private char []cntAggr;     
  /**
   * Counter names of each group from the cntGrp parameters; a data row's group id picks one group,
   * counting from 1.
   */
  private ArrayList<ArrayList<String> > groupCntrs;
  /**
   * Entity keys ranked in the top N but absent from every base ranking seen so far; an entity
   * leaves this set once any counter finds a base rank for it.
   */
  private HashSet<EntityIds> newEntities = new HashSet<EntityIds>();
  private HashSet<EntityIds> notNewEntities = new HashSet<EntityIds>();    
  private HashSet<EntityIds> newInTopN = new HashSet<EntityIds>(); 
  private int numberOfMajorUgrd = 0;  
  private Object[] instanceRankRow = null;
  private ArrayList<String> currentCounterGrp = null;
  private Object[] currentInstance = null; 

  
  /**
   * Reads the numeric parameters and parses the counter groups; the parseInt calls throw
   * NumberFormatException on non-numeric values.
   */
  public ProfileReporter(Integer contextId, Integer reportId, Connection conn, Map<String, Object> parameters) throws SQLException   
  {
    super(contextId, reportId, conn, parameters);
    String topNStr = getParameterValue(topNEntitiesParam);
    if (topNStr != null) 
    {
      topN = Integer.parseInt(topNStr);
    }
    String numberOfInstanceIdsStr = getParameterValue(numInstanceIdsParam);
    if (numberOfInstanceIdsStr != null)
    {
      numberOfInstanceIds = Integer.parseInt(numberOfInstanceIdsStr);
    }
    String entIdIndxStr = getParameterValue(entIdIndxParam);
    if (entIdIndxStr != null)
    {
      // The parameter counts from 1, the field from 0.
      entIdIndx = Integer.parseInt(entIdIndxStr) - 1;
    }
    // The profile interval is evaluated only when top-N ranking is on; with topN = 0 the dates stay
    // null and setAdditionalData marks no row as in the summary.
    if (topN != 0)
    {
      startProfDate = new Timestamp(0);
      endProfDate = new Timestamp(0);
      evaluateTimeInterval("summaryPeriod", "lastNSummary", "lastNSummaryType", startProfDate, endProfDate);
    }
    cntAggr = new char[counters.size()]; 
    groupCntrs = new ArrayList<ArrayList<String> >();   
    // Reads cntGrp1, cntGrp2, ... and stops at the first index that has no value, so a gap ends
    // the list. Each value is a comma-separated list of "name aggregation" entries. For example,
    // "cpu a, io m" gives the group [cpu, io], with 'a' for cpu and 'm' for io.
    for(int i = 1; ; i++)
    {
      String cntGrp = getParameterValue(counterGroupParam + i);
      if(cntGrp == null)
      {
        break;
      }
      ArrayList<String> currentGroupCntrs = new ArrayList<String>();
      groupCntrs.add(currentGroupCntrs);
      StringTokenizer st = new StringTokenizer(cntGrp, ",");
      while(st.hasMoreTokens()) 
      { 
        String cntIdxs = st.nextToken();
        StringTokenizer cntSt = new StringTokenizer(cntIdxs, " ");
        String cntName = cntSt.nextToken(); 
        // Unknown counter names are skipped; a known name with no aggregation token makes
        // nextToken throw NoSuchElementException.
        if(counterIds.containsKey(cntName))      		      
        {   
          int id = (counterIds.get(cntName)).intValue();
          currentGroupCntrs.add(cntName);
          cntAggr[id] = cntSt.nextToken().trim().charAt(0);      	
        }
      }
    } 
    // Retrieved columns 1 through numberOfEntityIds + 1 are treated as one unified range: the
    // entity ids plus the group-id column that handleData reads.
    startUnifiedField = 1;
    endUnifiedField = numberOfEntityIds + 1;
  }
  
  // Execute the report
  public void executeReport(String queryListStr) throws SQLException 
  { 
    // Text after "stmt_text" and one separator character is kept as a report parameter, and no
    // query runs.
    if(queryListStr.startsWith("stmt_text" ))
    {
      reportParameters.put("stmt_text", queryListStr.substring("stmt_text".length() + 1));      
      return;
    }
    // A list that does not start with a digit holds semicolon-separated ranking queries; the rank
    // maps are rebuilt from scratch on each such call.
    if(Character.isDigit(queryListStr.trim().charAt(0))==false)
    {      
      StringTokenizer st = new StringTokenizer(queryListStr, ";");
      topNMap = new HashMap<String, HashMap<EntityIds, Integer>>(); 
      baseRankMap = new HashMap<String, HashMap<EntityIds, Integer>>();
      m_allEntitiesIds = new HashSet<Object>();
      instRankMap = new HashMap<EntityIds, Object[]>();
      while(st.hasMoreTokens()) 
      { 
        String rankingQuery = st.nextToken().trim();
        if(rankingQuery.length() == 0)
        {
          continue;  
        }
        // Each non-empty token is a top-N query, and the token after it is its base query. The
        // base query is not trimmed and must be present, otherwise nextToken throws.
        prepareRankingMap(rankingQuery, topNMap, topN, m_allEntitiesIds, null);
        rankingQuery = st.nextToken();  
        prepareRankingMap(rankingQuery, baseRankMap, 0, null, topNMap);     
      }
      return;
    }
    // Resets the per-retrieval state so that validateIds, handleData and setAdditionalData start a
    // fresh instance and counter group.
    currentRank = new int[counters.size()];
    currentBaseRank = new int[counters.size()];
    currentCounterGrp = null;
    currentInstance = null;    
    instanceRankRow = null;
    numOfBindVars = -1;      
    insertStmnt = null;    
    if(m_allEntitiesIds != null && m_allEntitiesIds.size() != 0)
    {
      // Replace the 'startDate' placeholder with the actual start date
      for(int stDateIdx = queryListStr.indexOf("'startDate'"); stDateIdx != -1; stDateIdx = queryListStr.indexOf("'startDate'"))      
      {
        String startDateStr = df.format(startDate);
        // The quotes around the placeholder are kept, so 'startDate' becomes the formatted start
        // date still inside single quotes.
        queryListStr = queryListStr.substring(0, stDateIdx + 1) + startDateStr + queryListStr.substring(stDateIdx + "startDate".length() + 1);       
      }
      super.executeReport(queryListStr);
    }
    else
      // There are no TopN entities, but post-retrieval processing still runs
    {
      postReportDataRetrieval();
      m_connection.commit();
    }      
  }
  
  /**
   * Returns 0 to drop rows whose entity key is in no counter's top-N map, and 1 otherwise. While
   * doing so it tracks the current instance, which is the first numberOfInstanceIds ids of the
   * row.
   */
  protected int validateIds(Object[] ids) throws SQLException
  { 
    EntityIds Ids = new EntityIds(ids);
    boolean inTopN = false;    
    for(Iterator it = topNMap.values().iterator(); it.hasNext(); )
    {
      Map cntTopNMap = (Map)it.next();
      if(cntTopNMap.containsKey(Ids))
      {
        inTopN = true;               
        break;
      }
    } 
    if(inTopN == false)
    {
      return 0;
    }
    if(currentInstance != null)
    {
      boolean isNew = false;
      for(int i = 0; i < numberOfInstanceIds; i++)
      {
        if(currentInstance[i].equals(ids[i]) == false)
        {
          isNew = true;
          break;
        }
      }
      if(isNew)
      {
        // When results stay in memory, clearing the row makes the next setAdditionalData call load
        // the new instance's row and fill in its summary values.
        if(isStoreToDB == false)
        {
          instanceRankRow = null;
        }
        System.arraycopy(ids, 0, currentInstance, 0, numberOfInstanceIds);        
      }                    
      return 1;
    }
    currentInstance = new Object[numberOfInstanceIds];
    System.arraycopy(ids, 0, currentInstance, 0, numberOfInstanceIds); 
    return 1;
  }
  
  /**
   * Picks the counter group once per retrieval. Then, for each counter in the group, it sets the
   * row's current rank and base rank and updates the new, newly-in-top-N and major-upgrade
   * tallies, and finally passes the row to the inherited handling.
   */
  protected int handleData(Object[] ids, PerformanceData entityData) throws SQLException
  {
    if(currentCounterGrp == null)
    {
      // Looks at the first record for the group id: column numberOfEntityIds + 1 of the first
      // summary query that has a value there, or 1 if none does. It then steps back so the
      // inherited handling still sees that record.
      entityData.first();      
      int grpId = 1;
      Object o = null;
      // Determine group id
      for(int m = 1; m <= numberOfSummaryQueries; m++) 
      {     
        o = entityData.getSummaryDataObject(m, numberOfEntityIds + 1);
        if(o != null)
        {
          grpId = entityData.getSummaryDataInt(m, numberOfEntityIds + 1);
          break;
        }
      }
      currentCounterGrp = groupCntrs.get(grpId - 1);    
      entityData.previous();      
    }
    for(int i = 0; i < currentCounterGrp.size(); i++)
    {
      String currentCnt = currentCounterGrp.get(i);
      int currentCntId = (counterIds.get(currentCnt)).intValue();
      Map cntrTopNMap = (Map)topNMap.get(currentCnt);
      Map cntrBaseMap = (Map)baseRankMap.get(currentCnt);
      EntityIds Ids = new EntityIds(ids);
      Object rank = null;
      if(cntrTopNMap != null)
      {
        rank = cntrTopNMap.get(Ids);
      }
      currentRank[currentCntId] = topN + 1;
      currentBaseRank[currentCntId] = 0;
      if(rank != null)
      {
        currentRank[currentCntId] = ((Integer)rank).intValue();
      }
      EntityIds entIds = new EntityIds(ids);    
      if(currentRank[currentCntId] <= topN)
      { 
        rank = null;
        if(cntrBaseMap != null)
        {
          rank = cntrBaseMap.get(Ids);
        }  
        if(rank != null) 
        {
          currentBaseRank[currentCntId] = ((Integer)rank).intValue();
          if(currentBaseRank[currentCntId] > topN)  
          {  
            newInTopN.add(entIds);
          }
          // An entity that climbs more than four places counts as a major upgrade; for example,
          // base rank 10 and current rank 3 differ by 7. The count goes up once for each counter
          // and row that meet this test.
          if((currentBaseRank[currentCntId] - currentRank[currentCntId]) > 4)
          {
            numberOfMajorUgrd++;
          }
          notNewEntities.add(entIds);
          newEntities.remove(entIds);
        }
        else if(notNewEntities.contains(entIds) == false)
        {
          newEntities.add(entIds);
        }
      }
    }
    return super.handleData(ids, entityData);     
  }
  
  /**
   * Appends a rank column and a base-rank column for every counter in counter-id order, then a
   * "T"/"F" flag telling whether the row's timestamp lies in the profile interval, bounds
   * included. That adds up to additionalDataLength values.
   */
  protected void setAdditionalData(Object[] ids, PerformanceData entityData, int nextBindVar) throws SQLException
  {
    String isInSummary = "F";
    long dataTime = entityData.getTimestamp().getTime();
    if(startProfDate != null && endProfDate != null && dataTime >= startProfDate.getTime() && dataTime <= endProfDate.getTime())
    {
      isInSummary = "T"; 
    }
    for (int c = 0; c < counters.size(); c++)
    {
      if(isStoreToDB)
      {
        insertStmnt.setInt(nextBindVar++, currentRank[c]);
        insertStmnt.setInt(nextBindVar++, currentBaseRank[c]);           
      }
      else
      {  
        resultRow[nextBindVar++] = new Integer(currentRank[c]);
        resultRow[nextBindVar++] = new Integer(currentBaseRank[c]);        
      }      
    } 
    if(isStoreToDB)
    {
      insertStmnt.setString(nextBindVar++, isInSummary);      
    }
    else
    {
      resultRow[nextBindVar++] = isInSummary; 
    }  
    // Happens once per instance when results stay in memory. It copies the first non-null summary
    // value of each column 1 to numberOfEntityIds + 1 into the instance's row, placed after its
    // ids and one spare slot.
    if(isStoreToDB == false && instanceRankRow == null)
    {  
      instanceRankRow = instRankMap.get(new EntityIds(currentInstance));
      for(int i = 0; i <= numberOfEntityIds; i++)
      {
        for(int m = 1; m <= numberOfSummaryQueries; m++) 
        {
          Object o = entityData.getSummaryDataObject(m, i + 1);
          if(o != null)
          {
            instanceRankRow[ids.length + 2 + i] = o;
            break;
          }    
        }
      }      
    } 
  }
  
  protected int additionalDataLength() 
  {
    // Must match the number of values that setAdditionalData writes: two per counter plus the
    // summary flag.
    return 2 * counters.size() + 1;
  }
  
  /**
   * First sets every summary query's columns 1 to numberOfEntityIds + 1 to next-value completion.
   * Then it applies complAlg entries of the form "type queryId startField endField [constant]",
   * where a type starting with "cnst" means constant and "prev" means previous value, and any
   * other type means next value.
   */
  protected void setCompletionAlgorithm(PerformanceRetriever pr)
  {
    int numOfSumQueries = pr.numOfSummaryQueries(); 
    for (int i = 1; i <= numOfSumQueries; i++)
    { 
      pr.setCompletionAlgorithmNextValue(i, 1, numberOfEntityIds + 1, null);
    }
    String compAlg = getParameterValue(complAlgParam);
    if(compAlg == null)
    {
      return;
    }
    StringTokenizer st = new StringTokenizer(compAlg, ",");
    while(st.hasMoreTokens()) 
    { 
      String alg = st.nextToken().trim(); 
      if(alg.length() == 0)
      {
        continue;  
      }
      StringTokenizer algSt = new StringTokenizer(alg);
      String algType = algSt.nextToken();
      int queryId = Integer.parseInt(algSt.nextToken());            
      int startField = Integer.parseInt(algSt.nextToken());
      int endField = Integer.parseInt(algSt.nextToken());
      Double cnst = null;
      // A missing constant becomes 0; a constant that cannot be parsed leaves null, because the
      // exception is swallowed.
      if(algSt.hasMoreTokens() == false)
      {
        cnst = new Double(0);
      }
      else
      {
        try
        {
          cnst = new Double(Double.parseDouble(algSt.nextToken()));
        }
        catch(Exception e)
        {
        }
      }
      if(algType.startsWith("cnst"))
      { 
        pr.setCompletionAlgorithmConstant(queryId, startField, endField, cnst);
      }
      else if(algType.startsWith("prev"))
      {
        pr.setCompletionAlgorithmPrevValue(queryId, startField, endField, cnst);
      }
      else
      {
        pr.setCompletionAlgorithmNextValue(queryId, startField, endField, cnst);
      }
    }
  }
  
  
  /**
   * Runs only when the report has data and topN is positive. It writes the counts of new entities,
   * of entities newly in the top N and, when there are any, of major upgrades as summary values,
   * with the name in parameter 4 and the count in parameter 5. Each count also gets a sentence
   * whose wording depends on whether it is 0, 1 or more. The inherited post-retrieval step runs in
   * every case.
   */
  protected void postReportDataRetrieval() throws SQLException
  {
    clearSummaryResults(); 
    if(m_isEmpty == false && topN > 0)
    {
      PreparedStatement svstmnt = null;      
      try
      { 
        svstmnt = prepareInsertSummaryValues();
        String ss;
        if(newEntities.size() != 1)
        {
          ss = repDict.get(newEntities.size() == 0 ? "${NoNewInReport}" : "${NewInReport}", reportParameters, new Object []{"" + newEntities.size()});
        }
        else
        {
          ss = repDict.get("${OneNewInReport}", reportParameters, null); 
        }  
        summarySentencesArray.add(ss);
        svstmnt.setString(4, "newEnt");
        svstmnt.setDouble(5, (double)newEntities.size());
        svstmnt.executeUpdate();
        if(newInTopN.size() != 1)
        {
          ss = repDict.get(newInTopN.size() == 0 ? "${NoNewInTopN}" : "${NewInTopN}", reportParameters, new Object []{"" + newInTopN.size()});
        }
        else
        {
          ss = repDict.get("${OneNewInTopN}", reportParameters, null); 
        }  
        summarySentencesArray.add(ss);   
        svstmnt.setString(4, "newInTop"); 
        svstmnt.setDouble(5, (double)newInTopN.size());      
        svstmnt.executeUpdate();
        if(numberOfMajorUgrd > 0)
        {
          svstmnt.setString(4, "majorUgrd");  
          svstmnt.setDouble(5, (double)numberOfMajorUgrd);
          svstmnt.executeUpdate();          
        }
        svstmnt.close();
      }
      catch(SQLException sqlExp)
      {
        if(svstmnt != null)
        {
          svstmnt.close(); 
        }
        throw sqlExp;		
      }
      catch(Exception exp)
      {
        if(svstmnt != null)
        {
          svstmnt.close(); 
        }
        // Non-SQL failures, for example from the dictionary lookup, are rethrown as SQLException
        // after the statement is closed.
        throw new SQLException(exp.getMessage());
      }
    }
    super.afterReportDataRetrieval();
  }
  
  /**
   * Runs one ranking query. Column 1 holds the counter name (read from the first row only), the
   * next numberOfEntityIds columns hold the entity ids, and the column after them holds the value.
   * Rows must come grouped by instance and ordered by rank, because the rank is the row's 1-based
   * position within its instance. With n > 0, rows past the n-th of an instance are skipped. When
   * mainRankingCntMap is given, only entities ranked there are kept.
   */
  private void prepareRankingMap(String query, Map<String, HashMap<EntityIds, Integer>> rankingCntMap, int n, Set<Object> allEntitiesIds, 
      Map<String, HashMap<EntityIds, Integer>> mainRankingCntMap)
  throws SQLException
  {
    PreparedStatement pstmt = null;
    Statement stmt = null;
    ResultSet rankingRes = null;    
    HashMap<EntityIds, Integer> rankingMap = null;
    HashMap mainRankingMap = null;
    double cntrValueSum = 0;
    double cntrMaxVal = 0;    
    EntityIds currentInstanceIds = null;
    try
    {
      ((ConnectionTimestamp)m_connection).setActivatePres(true);
      if(query.indexOf('?') != -1)
      {
        // Prepared statement: bind start/end profile dates in pairs
        pstmt = m_connection.prepareStatement(query);  
        int startPos = -1;
        int bindIndx = 1;
        // Each '?' found binds the start date, and the next '?' binds the end date. Four
        // placeholders therefore bind start, end, start, end.
        while((startPos = query.indexOf('?', startPos + 1)) != -1)
        {
          PWUtil.setTimestamp(pstmt, bindIndx, startProfDate);  
          startPos = query.indexOf('?', startPos + 1);  
          bindIndx++;
          PWUtil.setTimestamp(pstmt, bindIndx, endProfDate);
          bindIndx++;
        } 
        rankingRes = pstmt.executeQuery();
      }
      else
      {  
        stmt = m_connection.createStatement();
        rankingRes = stmt.executeQuery(query);  
      }
      ResultSetMetaData rankingMeta = rankingRes.getMetaData();      
      Object[] prevIds = null;
      boolean newInstance = false;
      boolean newInstanceIncluded = false;
      int numberOfEntities = 0;
      int numberOfTopNEntities = 0;
      int counterId = 0;
      int counterValueIndx = 0;
      // Cleared so that the aggregate flushed on the first included row can only go to a row
      // touched by this query.
      instanceRankRow = null;
      while(rankingRes.next())
      {
        if(rankingMap == null)
        {
          String counterName = rankingRes.getString(1);
          counterId = (counterIds.get(counterName)).intValue();
          // The top-N aggregate slot for this counter comes after the ids and summary values; the
          // base query uses the slot right after it.
          counterValueIndx = 2 * numberOfEntityIds + 3 + 2 * counterId;
          rankingMap = new HashMap<EntityIds, Integer>();
          rankingCntMap.put(counterName, rankingMap);
          if(mainRankingCntMap != null)
          {
            mainRankingMap = (HashMap)mainRankingCntMap.get(counterName);
            if(mainRankingMap == null)
            {
              // For a base query whose counter has no top-N map, nothing is read; an empty map was
              // already stored under that counter.
              return;
            }    
            counterValueIndx += 1;     
          }		      
        }      
        newInstance = false;
        Object[] ids = new Object[numberOfEntityIds]; 
        int i = 0;
        for(i = 0; i < numberOfInstanceIds; i++)
        {
          ids[i] = PerformanceRetriever.getObject(rankingRes, i+2, rankingMeta);
          if(newInstance == false && (prevIds == null || prevIds[i].equals(ids[i]) == false))
          {
            newInstance = true;
          }  
        } 
        if(newInstance)
        {
          numberOfEntities = 1; 
          newInstanceIncluded = false;
        }
        else
        {
          // The position counts skipped rows too, so a base rank is the entity's true position in
          // the base ordering. For example, the seventh row of an instance gets rank 7 even if
          // earlier rows were dropped.
          numberOfEntities++;  
        }
        if(n > 0 && numberOfEntities > n) 
        {
          prevIds = ids;
          continue;
        }   
        for(; i < numberOfEntityIds; i++)
        {
          ids[i] = PerformanceRetriever.getObject(rankingRes, i+2, rankingMeta);
        }
        if(allEntitiesIds != null)
        {
          allEntitiesIds.add(ids[entIdIndx]);
        }
        EntityIds entIds = new EntityIds(ids); 
        if(mainRankingMap != null && mainRankingMap.containsKey(entIds) == false)
        {    
          prevIds = ids;
          continue;
        }    
        // On the first kept row of a new instance, it stores the previous instance's aggregate,
        // resets the accumulators, and fetches or creates the instance's result row. A newly
        // created row is also added to resultArray.
        if(newInstanceIncluded == false)
        {
          newInstanceIncluded = true;
          if(instanceRankRow != null)  
          {
            if(cntAggr[counterId] == 'a')
            {
              // Aggregates are stored negated. The average divides by the number of kept rows,
              // which is at least 1 here.
              instanceRankRow[counterValueIndx] = new Double(-cntrValueSum/numberOfTopNEntities);
            }
            else if(cntAggr[counterId] == 'm')
            {
              instanceRankRow[counterValueIndx] = new Double(-cntrMaxVal);  
            }              
            else
            {  
              instanceRankRow[counterValueIndx] = new Double(-cntrValueSum);
            }                
          }
          numberOfTopNEntities = 0;
          cntrValueSum = 0;
          cntrMaxVal = 0;
          currentInstance = new Object[numberOfInstanceIds];   
          System.arraycopy(ids, 0, currentInstance, 0, numberOfInstanceIds);  
          currentInstanceIds = new EntityIds(currentInstance);
          if(instRankMap.containsKey(currentInstanceIds))
          {
            instanceRankRow = instRankMap.get(currentInstanceIds);
          }
          else
          {  
            instanceRankRow = new Object[2 * numberOfEntityIds + 3 + 2* counters.size()]; 
            System.arraycopy(ids, 0, instanceRankRow, 0, numberOfInstanceIds);            
            instRankMap.put(currentInstanceIds, instanceRankRow);   
            resultArray.add(instanceRankRow);
          }
        }         
        rankingMap.put(new EntityIds(ids), new Integer(numberOfEntities));
        numberOfTopNEntities++;
        Object valueObj = PerformanceRetriever.getObject(rankingRes, i+2, rankingMeta);  
        double curVal = 0;
        // Only Double, Long and Integer values add to the sum and the maximum. Other values count
        // as 0 but still count toward the average's divisor. Since the maximum starts at 0, an
        // instance whose values are all negative gets 0.
        if(valueObj instanceof Double)
        {
          cntrValueSum += ((Double)valueObj).doubleValue();
          curVal = ((Double)valueObj).doubleValue();
        }
        else if(valueObj instanceof Long)
        {
          cntrValueSum += ((Long)valueObj).doubleValue();
          curVal = ((Long)valueObj).doubleValue();
        }
        else if(valueObj instanceof Integer)
        {
          cntrValueSum += ((Integer)valueObj).doubleValue();
          curVal = ((Integer)valueObj).doubleValue();
        }
        if(curVal > cntrMaxVal)
        {
          cntrMaxVal = curVal; 
        }            
        prevIds = ids;  
      } 
      // Stores the aggregate of the last instance that had a kept row.
      if(instanceRankRow != null && newInstanceIncluded)
      {  
        if(cntAggr[counterId] == 'a')
        {
          instanceRankRow[counterValueIndx] = new Double(-cntrValueSum/numberOfTopNEntities);
        }
        else if(cntAggr[counterId] == 'm')
        {
          instanceRankRow[counterValueIndx] = new Double(-cntrMaxVal);  
        }  
        else
        {  
          instanceRankRow[counterValueIndx] = new Double(-cntrValueSum);
        }  
      }  
    }
    finally
    {  
      if(rankingRes != null)
      {  
        rankingRes.close();
      }  
      if(stmt != null)
      {  
        stmt.close();
      }  
      if(pstmt != null)
      {  
        pstmt.close();
      }  
    }
  }

  /**
   * Replaces every placeEntityIn token in the query with an SQL condition over the collected top-N
   * ids. With no ids, or more than 1000, it uses "like '%'". Otherwise it uses an "in" list, with
   * numbers unquoted and other ids quoted; for example, 5 and a'b give in (5,'a''b'), in the set's
   * iteration order.
   */
  public String prepareEntityInStr(String query)
  {
    String replaceString;
    int allEntitiesCnt = 0;
    if(m_allEntitiesIds != null)
    {
      allEntitiesCnt = m_allEntitiesIds.size();
    }
    if(allEntitiesCnt == 0 || allEntitiesCnt > 1000)
    {
      replaceString = "like '%'";
    }
    else
    {
      boolean first = true;
      replaceString = "in (";
      for(Iterator entityIdsIt = m_allEntitiesIds.iterator(); entityIdsIt.hasNext(); )  
      {
        Object id = entityIdsIt.next();
        if(id instanceof Double)
        {
          replaceString += (first ? "" : ",")+((Double)id).doubleValue();
        }
        else if(id instanceof Long)
        {
          replaceString += (first ? "" : ",")+((Long)id).longValue();
        }
        else if(id instanceof Integer)
        {
          replaceString += (first ? "" : ",")+((Integer)id).intValue();
        }
        else
        {
          // Escape quotes inside the SQL string literal
          replaceString += (first ? "'" : ",'")+String.valueOf(id).replace("'", "''")+"'";
        }
        first = false;
      } 
      replaceString += ")";  
    }
    ForesightLogger.log(ForesightLogger.FINE, "2520224", "Replace string for placeEntityIn: "+replaceString, new Object[] {replaceString});
    for(int replaceIdx = query.indexOf(placeEntityInStr); replaceIdx != -1; replaceIdx = query.indexOf(placeEntityInStr))      
    {
      query = query.substring(0, replaceIdx) + replaceString + query.substring(replaceIdx + placeEntityInStr.length());
    }
    return query;
  }

  /**
   * Key that wraps an id array and compares it element by element. The array is kept as it is, not
   * copied, and every element must be non-null, because hashCode and equals call methods on each.
   * The hash is the sum of the element hashes, which stays consistent with equals because equal
   * arrays give equal sums. equals also accepts a bare Object[].
   */
  private class EntityIds
  {
    Object[] ids;
    EntityIds(Object[] p_ids)
    {
      ids = p_ids;
    }

    public int hashCode()
    {
      int hc = 0;
      for(int i = 0; i < ids.length; i++)
        hc += ids[i].hashCode();
      return hc;
    }

    public boolean equals(Object idsObj)
    {
      if(this == idsObj)
      {
        return true; 
      }
      Object[] idsAr;  
      if(idsObj instanceof EntityIds)
      {
        idsAr = ((EntityIds) idsObj).ids;
      }  
      else 
      if(idsObj instanceof Object[])
      {  
        idsAr = (Object[]) idsObj;
      }  
      else
      {      
        return false;
      }  
      if(idsAr.length != ids.length)
      {
        return false;
      }
      for(int i = 0; i < ids.length; i++)
      {
        if(ids[i].equals(idsAr[i]) == false)
        {
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Returns the internal per-counter aggregation array itself, so changes made by the caller are
   * seen by this reporter.
   */
  public char[] getCntAggr()
  {
    return cntAggr;
  }
}
