/*
 * Finds counter exceptions per entity within an exception period, sends alerts for the significant
 * ones, and builds report rows and summary sentences from the results. executeReport first runs
 * optional leading "total" queries that fill per-counter maps from entity id to total time, then
 * hands the rest of the query list to the parent. For each entity, handleData walks its samples
 * from last to first and fills the per-entity arrays (recentException, totalCounter,
 * consumptionPct, isNew). insertIntoRepTable later reads those arrays for the same entity.
 * Counters kept across all entities (exceptions, deviations, new entities) feed
 * postReportDataRetrieval, which writes summary sentences and summary-value rows.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ExceptionReporter extends AlertableReporter{

  public static final String minTotalTimeParam = "min_total_time";
  public static final String minConsumptionParam = "min_consumption";
  
  /**
   * With the default of -1, the check totalCounter < minTotalTime only fails totals below -1, so
   * non-negative totals always pass; minConsumption works the same way.
   */
  protected float minTotalTime = -1 ;
  protected float minConsumption = -1 ; //in percent
  protected Timestamp startExpDate = null;
  protected Timestamp endExpDate = null;
  /**
   * Several counters listed in one total query share the same inner map object; entity ids are
   * stored as Double keys built from an int column.
   */
  private HashMap<Object, HashMap<Double, Double>> cntrTotalTimeMap = 
    new HashMap<Object, HashMap<Double, Double>>();//key is the counter id - value is a hashmap from the entity id to its total time
  /**
   * When a total query lists several counters, each put overwrites the last, so the name ends up
   * mapped to the last valid counter in the list.
   */
  private HashMap<String, Object> cntrTotalTimeNameMap = new HashMap<String, Object>();
  /**
   * Rows are walked from last to first and only the first hit per counter is stored, so each slot
   * holds the latest exception time in the period or null.
   */
  private Timestamp[] recentException = null;
  /**
   * Reset to true per entity and cleared only when baseline data is compared and some baseline
   * query is not completed.
   */
  private boolean isNew = true;
  private double[] totalCounter = null;
  private double[] consumptionPct = null;
  private int numOfNewEntities = 0;
  private int numOfEntitiesWithExp = 0;
  private int[] numOfCounterExp = null;
  private int numberOfExceptions = 0;
  private double maxDeviationPct = 0;
  private double sumOfDeviationPct = 0;
  
  public ExceptionReporter(Integer contextId, Integer reportId,
      Connection conn, Map<String, Object> parameters) throws SQLException {
    super(contextId, reportId, conn, parameters);
    String minTotalTimeStr = getParameterValue(minTotalTimeParam);
    if (minTotalTimeStr != null)//if the minTotalTimeStr equals null, the default value of minTotalTime will be used 
    {
      minTotalTime = Float.parseFloat(minTotalTimeStr);
    }
    String minConsumptionStr = getParameterValue(minConsumptionParam);
    if (minConsumptionStr != null)//if the minConsumptionStr equals null, the default value of minConsumption will be used 
    {
      minConsumption = Float.parseFloat(minConsumptionStr);
    }
    // Matches the array-mode row layout: ids, entity id fields, timestamp, flag, then counter,
    // baseline and flag per counter; with 2 entity ids and 3 counters this gives 2*2 + 2 + 3*3 =
    // 15.
    numOfBindVars = 2*numberOfEntityIds + 2 + numOfCounters*3;
    numOfCounterExp = new int[numOfCounters];
    for (int i = 0; i < numOfCounters; i++)
    {
      numOfCounterExp[i] = 0;
    }
    // The two timestamps are passed as holders to evaluateTimeInterval; the period bounds are
    // whatever they hold afterwards.
    startExpDate = new Timestamp(0);
    endExpDate = new Timestamp(0);
    evaluateTimeInterval("exceptionPeriod", "lastNExp", "lastNExpType", startExpDate, endExpDate);
  }

  /**
   * Applies the same completion call, covering fields 1 to numberOfEntityIds, to every summary
   * query.
   */
  protected void setCompletionAlgorithm(PerformanceRetriever pr){
    int numOfSumQueries = pr.numOfSummaryQueries();
    for(int i = 1; i <= numOfSumQueries; i++)
      pr.setCompletionAlgorithmNextValue(i, 1, numberOfEntityIds, null);
  }
  
  public void executeReport(String queryListStr) throws SQLException{
    String totalQuery = "";
    // A "stmt_text" entry only stores the text after the key and one separator character as a
    // report parameter; nothing is queried.
    if (queryListStr.startsWith("stmt_text"))
    {
      reportParameters.put("stmt_text",queryListStr.substring("stmt_text".length()+1));
      return;
    }
    // Leading ';'-terminated segments are total queries and are consumed until the remaining list
    // starts with a digit; empty segments are skipped.
    while (!Character.isDigit(queryListStr.charAt(0))){
      int endOfTotalQueryIdx = queryListStr.indexOf(";");
      totalQuery = queryListStr.substring(0, endOfTotalQueryIdx).trim();
      queryListStr = queryListStr.substring(endOfTotalQueryIdx+1);
      if (totalQuery.length() > 0){ // means there's total query
        HashMap<Double, Double> totalTimeMap = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet totalRes = null;
        try{
          ((ConnectionTimestamp)m_connection).setActivatePres(true);
          if (totalQuery.indexOf('?') != -1)
          {
            pstmt = m_connection.prepareStatement(totalQuery);
            int startPos = -1;
            int bindIndx = 1;
            // Placeholders are bound in start/end pairs: the inner indexOf skips the second '?' of
            // each pair, so "between ? and ? or between ? and ?" binds 1=start, 2=end, 3=start,
            // 4=end.
            while ((startPos = totalQuery.indexOf('?',startPos+1)) != -1)
            {
              PWUtil.setTimestamp(pstmt, bindIndx, startExpDate);
              startPos = totalQuery.indexOf('?',startPos+1);                
              bindIndx ++;
              PWUtil.setTimestamp(pstmt, bindIndx,endExpDate);
              bindIndx ++;
            }
            totalRes = pstmt.executeQuery();                
          }
          else 
          {
            stmt = m_connection.createStatement();
            totalRes = stmt.executeQuery(totalQuery);
          }

          // Columns are read as 1 total-time name, 2 entity id, 3 total time, 4 comma-separated
          // counter names; name and counter list come from the first row only.
          while (totalRes.next()){
            if (totalTimeMap == null){
              totalTimeMap = new HashMap<Double, Double>();
              String totalTimeName = totalRes.getString(1);
              String cntrs = totalRes.getString(4);
              StringTokenizer st = new StringTokenizer(cntrs, ",");
              while(st.hasMoreTokens()){
                Object id = counterIds.get(st.nextToken().trim());
                if (id != null){
                  cntrTotalTimeMap.put(id, totalTimeMap);
                  cntrTotalTimeNameMap.put(totalTimeName, id); //maps the total time name to its counter id
                }
              }
            }
            totalTimeMap.put(new Double(totalRes.getInt(2)), new Double(totalRes.getDouble(3)));
          }
        }
        finally{
          if (totalRes != null){
            totalRes.close();
          }
          if (stmt != null){
            stmt.close();
          }  
          if (pstmt != null){
            pstmt.close();
          }
        }        
      }
    }
    super.executeReport(queryListStr);
  }

  /**
   * Returns 1 when the entity has no exception or none passes the thresholds; otherwise alerts and
   * defers to the parent.
   */
  protected int handleData(Object[] ids, PerformanceData entityData) throws SQLException
  {
    isNew = true;
    totalCounter = new double[numOfCounters];
    consumptionPct = new double[numOfCounters];
    int numOfExceptionFoundCurrent = 0;
    recentException = new Timestamp[numOfCounters]; //the array contains the timestamp of the most recent exception, if there was no exception the value will be null
    String toAlrtName = null;
    // Walking backwards from the last row means the first exception met per counter is the one
    // kept in recentException.
    entityData.last();
    do{
      // The alert name is taken from the first summary query with a non-null value at
      // toAlertIdIndx, before the period checks, so a row outside the period can supply it.
      if (toAlrtName == null)
        for(int qi = 1; qi <= entityData.numOfSummaryQueries(); qi++)
        {
          toAlrtName = entityData.getSummaryDataString(qi, toAlertIdIndx);
          if (toAlrtName != null)
            break;
        }
      // Inside a do-while, continue still runs previous(), so rows after the period end are
      // skipped and the walk goes on.
      if (entityData.getTimestamp().after(endExpDate))
        continue;
      if (entityData.getTimestamp().before(startExpDate)) //check only until startExpDate - ignore the n exception period we had last time.
        break;

      // Each counter uses consecutive summary fields after the entity ids: value, baseline (only
      // when not comparing to baseline data) and the amount added to the total; fields wrap to the
      // next summary query, e.g. with 2 ids and length 8, counters 0 and 1 use fields 2-4 and 5-7
      // and counter 2 starts query 2 at field 2.
      Object[] summaryData = entityData.getSummaryDataArray(1);
      int sq = 1;  //summary query
      int sf = numberOfEntityIds; //current field number in current summary query
      int bq = 1;
      int bf = 0;
      Object[] baselineData = entityData.getBaselineDataArray(bq);
      for(int i = 0; i < numOfCounters; i++)
      {
        if (sf >= summaryData.length)
        {
          sq++;
          summaryData = entityData.getSummaryDataArray(sq);
          sf = numberOfEntityIds;
        }
        double counter = ((Double)summaryData[sf++]).doubleValue();
        double baseline = 0;
        if(compareToBaseline == true){
          if (bf >= baselineData.length)
          {
            bq++;
            baselineData = entityData.getBaselineDataArray(bq);
            bf = 0;
          }
          if(isNew && !entityData.baselineDataIsCompleted(bq)){
            isNew = false;
          }
          baseline = ((Double)baselineData[bf++]).doubleValue();
        }
        else{
          if (sf >= summaryData.length)
          {
            sq++;
            summaryData = entityData.getSummaryDataArray(sq);
            sf = numberOfEntityIds;
          }
          baseline = ((Double)summaryData[sf++]).doubleValue();
        }

        // numOfExceptionFoundCurrent counts counters with an exception, not rows, since each
        // counter is checked only until its first hit.
        if (recentException[i] == null && isException(counter,baseline,i))
        {
          recentException[i] = entityData.getTimestamp();
          numOfExceptionFoundCurrent++;
        }
        if (sf >= summaryData.length)
        {
          sq++;
          summaryData = entityData.getSummaryDataArray(sq);
          sf = numberOfEntityIds;
        }
        // The third field is summed over every row in the period, not just rows with an exception.
        totalCounter[i] += ((Double)summaryData[sf++]).doubleValue();
      }
    }while (entityData.previous());
    if (numOfExceptionFoundCurrent == 0)
      return 1;
    //check whether the totalCounter(minTotalTime) and consumptionPct(minConsumption) of the exceptions are sufficient
    int numOfUnsufficientCntrs = 0;
    for (int i = 0; i < numOfCounters; i++)
    {
      double entireInstanceTime = 0;
      if (cntrTotalTimeMap.containsKey(new Integer(i)))
      {
        Double entireInstTime = cntrTotalTimeMap.get(new Integer(i)).get(ids[0]);
        if (entireInstTime != null)
          entireInstanceTime = entireInstTime.doubleValue();
      }
      // For example a total of 30 against an instance total of 120 gives 25%; a missing or zero
      // instance total gives 0, which fails any positive minConsumption.
      if (entireInstanceTime != 0)
        consumptionPct[i] = totalCounter[i]/entireInstanceTime*100;
      else
        consumptionPct[i] = 0;
      if (recentException[i] != null && 
          (totalCounter[i] < minTotalTime || consumptionPct[i] < minConsumption))
        numOfUnsufficientCntrs++;
    }
    // Passing on needs at least one excepting counter that meets both thresholds; once passed,
    // alerts go to every counter with an exception and a "-metric" parameter, including ones that
    // failed them.
    if (numOfUnsufficientCntrs == numOfExceptionFoundCurrent)
    {
      //exceptions found but none of them is significant enough to send an alert
      return 1;
    }
    //there are exceptions we are interested in.
    for(int i = 0; i < numOfCounters; i++)
    {
      if (recentException[i] != null && getParameterValue(counters.get(i)+"-metric") != null)
      {
        // toAlertIdIndx is 1-based, hence the -1 when indexing ids; 2 is passed as the alert level
        // along with the exception time.
        sendAlert(ids[toAlertIdIndx-1],toAlrtName,getParameterValue(counters.get(i)+"-metric"),2, recentException[i]);                                            
      } 
    }       

    // Only entities that reach the alert stage are counted as new or as having exceptions.
    if (isNew){
      numOfNewEntities++;
    }
    else{
      numOfEntitiesWithExp++;
    }

    return super.handleData(ids, entityData);
  }

  /**
   * In DB mode ids are bound once at positions 1..ids.length and later samples start after them,
   * reusing those values; in array mode each sample gets its own row starting at index 0 with the
   * ids repeated.
   */
  protected void insertIntoRepTable(Object[] ids, PerformanceData entityData) throws SQLException{
    if (repTableName == null && insertStmnt == null) //check to see if we have insert statement to execute.
    {
      prepareInsertStatement(entityData);
    }
    boolean first = true;
    entityData.first();
    do {
      int i = first ? 1 : ids.length + 1;
      if (first || isStoreToDB == false)
      {
        first = false;
        if (isStoreToDB == false)
        {
          i = 0;
          resultRow = new Object[numOfBindVars];
          resultArray.add(resultRow);
        }
        for(int j = 0; j < ids.length; j++)
        {
          if (isStoreToDB)
            insertStmnt.setObject(i++, ids[j]);
          else
            resultRow[i++] = ids[j];
        }
      }
      int k = 1;
      Object o;
      // The first summary query whose field 1 is non-null supplies the entity id fields; if none
      // has one, those slots are not filled and later values move up.
      while(k <= entityData.numOfSummaryQueries())//search for object different from null
      {
        o = entityData.getSummaryDataObject(k,1);
        if (o != null) break;
        k++;
      }

      if (k <= entityData.numOfSummaryQueries())
      {
        for(int j = 1; j <= numberOfEntityIds; j++)
        {
          o = entityData.getSummaryDataObject(k, j);
          if (isStoreToDB)
            insertStmnt.setObject(i++, o);
          else
            resultRow[i++] = o;
        }
      }
      Timestamp time = entityData.getTimestamp();
      if (isStoreToDB)
        PWUtil.setTimestamp(insertStmnt, i++, time);
      else
        resultRow[i++] = time;
      // A new entity returns after its first sample, so it yields one array row flagged 1 and, in
      // DB mode, no insert is executed.
      if (isNew){
        if (isStoreToDB == false)
        {
          resultRow[i++] = new Integer(1);
          Iterator<String> it = cntrTotalTimeNameMap.keySet().iterator();
          while(it.hasNext()){
            String totalTimeName = it.next();
            resultRow[i++] = totalTimeName;
            // Expects the counter ids taken from counterIds to be Integer values.
            int cntrId = ((Integer)cntrTotalTimeNameMap.get(totalTimeName)).intValue();
            resultRow[i++] = new Double(totalCounter[cntrId]);
            resultRow[i++] = new Double(consumptionPct[cntrId]);
          }
          // Clears whatever slots the total-time entries did not fill.
          for (; i <resultRow.length; i++)
          {
            resultRow[i] = null;
          }
        }
        return;
      }
      if (isStoreToDB)
        insertStmnt.setInt(i++, 0);
      else
        resultRow[i++] = new Integer(0);
      // Walks the same field layout as handleData; the third field is only skipped here because
      // its total was already gathered.
      int sq = 1;  //summary query
      int sf = numberOfEntityIds; //current field number in current summary query
      int bq = 1;
      int bf = 0;
      Object[] baselineData = entityData.getBaselineDataArray(bq);
      Object[] summaryData = entityData.getSummaryDataArray(sq);
      for(int j = 0; j < numOfCounters; j++)
      {
        if (sf >= summaryData.length)
        {
          sq++;
          summaryData = entityData.getSummaryDataArray(sq);
          sf = numberOfEntityIds;
        }
        Double counter = (Double)summaryData[sf++];
        Double baseline = null;
        if(compareToBaseline == true){
          if (bf >= baselineData.length)
          {
            bq++;
            baselineData = entityData.getBaselineDataArray(bq);
            bf = 0;
          }
          baseline = (Double)baselineData[bf++]; 
        }
        else
        {
          if (sf >= summaryData.length)
          {
            sq++;
            summaryData = entityData.getSummaryDataArray(sq);
            sf = numberOfEntityIds;
          }
          baseline = (Double)summaryData[sf++];          
        }
        if (sf >= summaryData.length)
        {
          sq++;
          summaryData = entityData.getSummaryDataArray(sq);
          sf = numberOfEntityIds;
        }
        sf++;
        int isExp = 0;
        // Compares references, so it matches only when getTimestamp returns the same object that
        // handleData stored for this counter.
        if (entityData.getTimestamp() == (recentException[j])){
          isExp = 1;
          numOfCounterExp[j]++;
          double base = baseline.doubleValue();
          // Example: counter 150 against baseline 100 gives 50%; a zero baseline still counts in
          // numOfCounterExp but not in the deviation figures, and since maxDeviationPct starts at
          // 0 negative deviations never raise it.
          if (base != 0)
          {
            numberOfExceptions++;
            double deviationPct = (counter.doubleValue() - base)/base*100;
            sumOfDeviationPct += deviationPct;
            maxDeviationPct = Math.max(maxDeviationPct, deviationPct);
          }
        }

        if (isStoreToDB)
        {
          insertStmnt.setDouble(i++, counter.doubleValue());
          insertStmnt.setDouble(i++, baseline.doubleValue());
          insertStmnt.setInt(i++, isExp);        
        }
        else
        {
          resultRow[i++] = counter;
          resultRow[i++] = baseline;
          resultRow[i++] = new Integer(isExp);
        }
      }
      if (isStoreToDB)
      {
        // One insert is executed per sample in DB mode.
        insertStmnt.executeUpdate();
      }
    }while(entityData.next()); 
  }
  
  protected void postReportDataRetrieval() throws SQLException{
    clearSummaryResults();
    if (m_isEmpty == false){
      PreparedStatement svstmnt = null;
      try{ 
        svstmnt = prepareInsertSummaryValues();
        String ss = repDict.get(numOfEntitiesWithExp == 0 ? "${NoExpEnt}" : "${ExpEnt}", reportParameters,
            new Object[]{numOfEntitiesWithExp+"", 
                         numOfEntitiesWithExp == 1 ? entityDisp : entityPlural});
        // A positive sum implies numberOfExceptions is above zero, so the average divides safely;
        // otherwise the sentence just ends with a period.
        if (sumOfDeviationPct > 0){
          ss += repDict.get("${ExpPct}", reportParameters,
                new Object[]{pctFormat.format(sumOfDeviationPct/numberOfExceptions), 
                             pctFormat.format(maxDeviationPct)});
                             
        }
        else ss += ".";
        summarySentencesArray.add(ss);
        if (numOfEntitiesWithExp > 0){
          // Only parameters 4 (value name) and 5 (value) change between the summary-value rows
          // written by this statement.
          svstmnt.setString(4, "expEnt");
          svstmnt.setDouble(5, numOfEntitiesWithExp);
          svstmnt.executeUpdate();
          if (sumOfDeviationPct > 0){
            svstmnt.setString(4, "avgExp");
            svstmnt.setDouble(5, sumOfDeviationPct/numberOfExceptions);
            svstmnt.executeUpdate();
          }
          svstmnt.setString(4, "maxExp");
          svstmnt.setDouble(5, maxDeviationPct);
          svstmnt.executeUpdate();
          
          String counterException = "";
          int allExceptions = 0;
          int cntrsWithExp = 0;
          String oneCntrExp = "";
          // A row is written for every counter, including counters with zero exceptions;
          // oneCntrExp keeps the text for the last counter that had any.
          for (int i = 0; i < numOfCounters; i++)
          {
            if (numOfCounterExp[i] > 0){
              allExceptions += numOfCounterExp[i];
              cntrsWithExp++;
              if (numOfCounterExp[i] == 1)
              {
                counterException += repDict.get("${CntrExp}", reportParameters, 
                  new Object[]{numOfCounterExp[i]+"", repDict.getTranslatedStr(counters.get(i))});
              }
              else
              {
                counterException += repDict.get("${CntrExps}", reportParameters, 
                    new Object[]{numOfCounterExp[i]+"", repDict.getTranslatedStr(counters.get(i))});
              }
              oneCntrExp = repDict.get("${OneCntrExps}", reportParameters, 
                  new Object[]{repDict.getTranslatedStr(counters.get(i))});

            }
            svstmnt.setString(4, counters.get(i)+"-Exp");
            svstmnt.setDouble(5, numOfCounterExp[i]);
            svstmnt.executeUpdate();
            
          }
          // The combined sentence is used only when more than one counter had exceptions;
          // otherwise the single-counter text stands alone.
          if (cntrsWithExp > 1)
          {
            ss = repDict.get("${AllExp}", reportParameters, new Object[]{allExceptions +""}) + counterException +".";
          }
          else
          {
            ss = oneCntrExp;
          }
          summarySentencesArray.add(ss);
        }
        if (numOfNewEntities > 0){
          ss = repDict.get("${NewEnt}", reportParameters, 
              new Object[]{numOfNewEntities +"", 
                           numOfNewEntities == 1 ? entityDisp : entityPlural, 
                           numOfNewEntities == 1 ? "${Is}" : "${Are}"});
          summarySentencesArray.add(ss);
          svstmnt.setString(4, "newEnt");
          svstmnt.setDouble(5, numOfNewEntities);
          svstmnt.executeUpdate();
        }
        svstmnt.close();
      }catch(SQLException sqlExp){
        if (svstmnt != null)
          svstmnt.close();
        throw sqlExp;
      }catch(Exception exp){
        if (svstmnt != null)
          svstmnt.close();
        throw new SQLException(exp.getMessage());
      }
    }
    // Runs whether or not the report was empty.
    super.afterReportDataRetrieval();
  }
}
