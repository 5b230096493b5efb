/*
 * Runs SQL Server database maintenance: it purges old partitions of internal and job-history
 * tables, rebuilds or reorganizes fragmented indexes of the tables defined in the "pw" DDML files,
 * and refreshes optimizer statistics by sampled or full scan. maintainIndexes picks one of two
 * fragmentation queries by mode and runs maintainPartition for each table, which hands each
 * qualifying row to performRebuild or performDefrag. When addJob() returns true, each step records
 * a JobHistory entry from m_jobGroup; the inherited m_jh field holds the entry of the step in
 * progress and is overwritten by the next step. Partition-aware behaviour (m_parti2005,
 * partition-level reorganize, job history purge) applies only when the pooled connection reports
 * composite partitioning. Several inherited operations have empty bodies here.
 */
package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.InternalTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.partition.NonStatTablePartitionHandler;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class SqlServerMaintain extends MaintainDB {
    /**
     * Created in the constructor only when the pool reports composite partitioning, and null
     * otherwise; validateNextUseFG dereferences it directly, so that method needs the
     * composite-partition case.
     */
    private PartitionUtilitySQLServer m_parti2005;
    /** SQL statement to insert row into PS_PWDC_DEFRAG_CONTROL for given table and partition */
    protected final String  INSERT_PWDC = "INSERT into PS_PWDC_DEFRAG_CONTROL (PWDC_TABLE_NAME, " + 
                                          "PWDC_PARTITION_NAME) values (?,?)";
    /**  Sample percentage meaning a full scan analyze*/
    private static final int FULL_STATISTICS=100;
    /**  Sample percentage used in case of partial analyze*/
    private static final int PARTIAL_STATISTICS=15;
    /**
     * Name endings matched by the LIKE patterns in CHECK_NEXT_USE_QUERY to find the range
     * partition functions and schemes.
     */
    private static final String PF_NAME_SUFFIX = "RangePF";
    private static final String PS_NAME_SUFFIX = "RangePScheme";
    /**
     * Registry key whose value is compared against sys.databases.name in analayzeTables to read
     * that database's auto-statistics switches.
     */
    public static final String SID = "registry/products/pw/focalpoint/database/sid"; //$NON-NLS-1$
    /**
     * Returns the names of range partition schemes whose function's fanout is at least the highest
     * destination id already mapped in the scheme, so every partition already has a data space;
     * validateNextUseFG passes each name to addNextUseFileGroup.
     */
    private static final  String CHECK_NEXT_USE_QUERY = "select ps.name from  sys.partition_functions pf, "
                                                       +"sys.partition_schemes ps where pf.name like '%"
                                                        +PF_NAME_SUFFIX+"' and ps.name like '%"+PS_NAME_SUFFIX
                                                        +"' and pf.function_id = ps.function_id and fanout >= "
                                                        +"(select max(ds.destination_id) from sys.destination_data_spaces ds "
                                                        +"where ps.data_space_id = ds.partition_scheme_id)";  // $NON-NLS-1$
    /**
     * Lists the boundary values of the named partition function that are older than the current
     * date minus the given number of days. For example, with parameter 30, every boundary more
     * than 30 days in the past is returned as a datetime.
     */
    private static final String GET_PARTITIONS_TO_DELETE ="SELECT convert (datetime,PRV.value) AS PARTITION_VALUE " +
                                                           "FROM sys.partition_functions as PF,sys.partition_range_values as PRV " +
                                                           "WHERE PF.function_id = PRV.function_id AND PF.name=? " +
                                                           "AND PRV.value < DATEADD(DAY,-?,getdate())";  // $NON-NLS-1$

    /**
     * Weekly query: one row per index (index_id > 0 excludes the heap) of the named table with
     * more than 50 pages, taking the highest fragmentation across its partitions and keeping only
     * indexes at or above the threshold. PartitionNumber is fixed at 1 because a rebuild covers
     * the whole index. coalesce(..., -1) turns an unknown table name into an id that matches no
     * object.
     */
    private static final String GET_INDEXES_TO_REBUILD = "select max(avg_fragmentation_in_percent) as LogicalFragmentation, "+
                                        "t2.index_id as IndexId,  t2.name as IndexName, 1 as PartitionNumber "+
                                        "from sys.dm_db_index_physical_stats(db_id(),coalesce(object_id(?),-1), null, "+
                                        "null, null) t1, sys.indexes t2 where t1.object_id = t2.object_id and  "+
                                        "t1.index_id = t2.index_id and t1.object_id = object_id(?) " +
                                        " and t2.index_id > 0 and page_count > 50"+
                                        " and avg_fragmentation_in_percent >= ? " +
                                        " group by t2.index_id, t2.name"; // $NON-NLS-1$
    
    /**
     * Daily query: one row per index partition with at least 10 percent fragmentation. The third
     * parameter only gates the query through "? > 0", so a threshold of 0 or less returns nothing;
     * maintainPartition then compares each row with the threshold itself. The parameter order
     * matches the three bindings in maintainPartition.
     */
    private static final String GET_INDEXES_TO_REORGANIZE = "select avg_fragmentation_in_percent as LogicalFragmentation, "+
                                        "t2.index_id as IndexId,  t2.name as IndexName, partition_number as PartitionNumber "+
                                        "from sys.dm_db_index_physical_stats(db_id(),coalesce(object_id(?),-1), null, "+
                                        "null, null) t1, sys.indexes t2 where t1.object_id = t2.object_id and  "+
                                        "t1.index_id = t2.index_id and t1.object_id = object_id(?) " +
                                        " and t2.index_id > 0 and page_count > 50"+
                                        " and avg_fragmentation_in_percent >= 10  and ? > 0"; // $NON-NLS-1$
      
    /**
     * Partition function whose boundary values drive the purge of PW_PWJH_JOB_HISTORY in
     * deleteJobHistoryPartitionedData.
     */
    private static final String JOB_HISTORY_PARTITION_FUNCTION_NAME = "PW_PWJH_JOB_HISTORY_PARTITION_FUNC"; // $NON-NLS-1$

       protected void deletePartitionRange(Connection con, String tableName,
               String partitionName, String subPartitionName) throws Exception {
       }
       
       /**
        * Delegates the purge of internal tables to the stored procedure internal_purge_tables,
        * passing the retention value and the filegroup name. An SQLException is logged as a
        * warning and rethrown wrapped in InfraException.
        */
       public void deletePerformanceTablesPartitionedData(String timeToKeepData) throws PssInternalException
       {
           CallableStatement pstmt = null;
           // The registry lookup below overwrites this value, and a null result falls back to the
           // PRIMARY filegroup.
           String userFilegroup = "";
           
           //Retrieve user defined internal tables file group
           userFilegroup = DdmlFilesReader.getFileGroupName("registry/products/pw/ddml/filegroups/internal-fg-name");

           if(userFilegroup == null) //If no user defined name has been set use default
           {
               userFilegroup = "PRIMARY";
           }

           try{             
                // The retention value is passed through as a string without parsing, unlike in
                // deleteJobHistoryPartitionedData.
                pstmt = m_con.prepareCall("{call internal_purge_tables(?,?)}");
                pstmt.setString(1,timeToKeepData);
                pstmt.setString(2,userFilegroup);
                pstmt.execute();
           }catch(SQLException sqle){
               m_logger.log(Level.WARNING, "2050357", null, new Object[]{"Faild to drop partitions from internal tables"}, sqle); //$NON-NLS-1$            
           throw new InfraException(sqle, sqle.getMessage());
           }finally{
               // Close failures are ignored so they cannot replace the exception already
               // propagating from the try block.
               if(pstmt!=null){
                   try{ pstmt.close(); }
                   catch(SQLException s){}
               }
           }
       }
       
       /**
        * This constructor receives a connection and JobGroup object.<br>
        * Initializes local variables.
        * 
        * @param con Connection
        * @param jobGroup JobGroup
        */
        public SqlServerMaintain(Connection con, JobGroup jobGroup) {
            super(con,jobGroup);
            // m_con is cast to ConnectionTimestamp, so the connection must come from the pool that
            // implements it; any other Connection causes a ClassCastException here.
            if (PartitionUtilitySQLServer.isCompositePartition(((ConnectionTimestamp)m_con).getPoolVersion(),((ConnectionTimestamp)m_con).getPoolType()))
                m_parti2005 = new PartitionUtilitySQLServer(con);
        }
        
        public  void deleteJobHistoryPartitionedData(String timeToKeepData) throws PssInternalException
        {
            // Does nothing unless the pool reports composite partitioning. All boundary dates are
            // read and the query is closed before any partition is dropped, so the drops do not
            // run while the result set is still open on the same connection.
            if (PartitionUtilitySQLServer.isCompositePartition(((ConnectionTimestamp)m_con).getPoolVersion(),
                    ((ConnectionTimestamp)m_con).getPoolType())){
                PreparedStatement pstmt = null;
                ResultSet rset = null;
                java.sql.Timestamp partitionDate=null;
                ArrayList<java.sql.Timestamp> partitionDates = new ArrayList<java.sql.Timestamp>();
                try
                {
                    pstmt = m_con.prepareStatement(GET_PARTITIONS_TO_DELETE);
                    pstmt.setString(1,JOB_HISTORY_PARTITION_FUNCTION_NAME);
                    // Integer.parseInt throws NumberFormatException for a non-numeric retention
                    // value; the catch below only handles SQLException, so that exception
                    // propagates unlogged.
                    pstmt.setInt(2,Integer.parseInt(timeToKeepData));
                    rset = pstmt.executeQuery();
                    
                    while (rset.next())
                    {
                        // partitionDate lives outside the loop so the catch block can log the last
                        // date read, or null if the failure came before any row.
                        partitionDate = rset.getTimestamp(1);
                        partitionDates.add(partitionDate);
                    }//while
                    pstmt.close();
                    rset.close();
                    
                    for(java.sql.Timestamp date: partitionDates){
                        // Partitions are dropped one boundary date at a time, oldest first in
                        // whatever order the query returned; the first SQLException stops the
                        // remaining drops.
                        NonStatTablePartitionHandler.dropPartition("PW_PWJH_JOB_HISTORY",
                                date, m_con);   
                    }//for
                }catch(SQLException sqle){
                    m_logger.log(Level.WARNING, "2050357", null, new Object[]{"PW_PWJH_JOB_HISTORY", //$NON-NLS-1$
                            partitionDate}, sqle);            
                throw new InfraException(sqle, sqle.getMessage());
                } finally{
                    if(rset!=null){
                        try{ rset.close(); }
                        catch(SQLException s){}
                    }
                    if(pstmt!=null){
                        try{ pstmt.close(); }
                        catch(SQLException s){}
                    }
                }
            
            }
        }
       
       /**
        * Does nothing for SQL Server.
        *
        * @param con Connection
        */
       public synchronized void fixPartitionRange(Connection con) {
       }
       
       /**
        * Does nothing for SQL Server.
        *
        * @param con Connection
        * @param cm ConnectionManager
        * @param rebuildPWJobs boolean
        */
       public synchronized void rebuildIndexes(Connection con,
               ConnectionManager cm, boolean rebuildPWJobs) {
       }
       
       /**
        * Does nothing for SQL Server.
        *
        * @param con Connection
        */
       public synchronized void recompileViews(Connection con) {
       }

       
       /**
         * This function perorms maintenance of indexes on PW tables, in the following manner:
         * <OL>
         * <LI>If mode specified as "WEEKLY":
         *        - Go over PW tables and get stats about indexes.
         *        - Rebuild each index whose fragmentation is at least threshold.
         * <LI>If mode specified as "DAILY":
         *        - Go over PW tables and get stats about indexes.
         *        - If index is partitioned and have fragmentation >= threshold reorganize its partition.
         *        - If index is not partitioned and have fragmentation >= threshold reorganize it.
         * </OL>
         * @param threshold int
         * @param mode String
         *
         * @throws PssInternalException
         */
        public void maintainIndexes(int threshold,String mode) throws PssInternalException{
            //Set job high level here for log - not call in last method for avoid 
            //silly lines
            JobHistory jh = null;
            // The top-level job entry is created only when addJob() is true. A failure to create
            // it is swallowed and jh stays null, which makes the finishJob call at the end a
            // no-op.
            if (addJob()){
                try{
                    jh = m_jobGroup.getNewJobHistory(0,"","MAINTAIN INDEXES");
                }catch(Exception e){}
            }
            // The table list comes from the "pw" DDML definitions and includes every table type;
            // maintainPartition decides per type what to skip.
            DdmlFilesReader ddml = DdmlFilesReader.getInstance("pw");
            Tables tabs = ddml.getTables();
            Connection maintain_con=null;
            ConnectionManager cm = null;
            PreparedStatement stmt=null;
            try
            {
                cm = ConnectionManager.getInstance();
                // A separate pooled connection is used for index work, not m_con; it is freed and
                // the manager released in the finally block.
                maintain_con = cm.getConnection("pw");
                // Any mode other than "WEEKLY" prepares the reorganize query. maintainPartition
                // acts only on "WEEKLY" or "DAILY", so any other mode runs the queries but changes
                // nothing.
                if(mode.equals("WEEKLY"))
                   stmt = maintain_con.prepareStatement(GET_INDEXES_TO_REBUILD);
                else
                   stmt = maintain_con.prepareStatement(GET_INDEXES_TO_REORGANIZE);
                
                // A failure on one table is logged at INFO and the loop continues with the next
                // table. If the maintenance connection was lost, a new one is fetched from the
                // pool.
                for(int i=0;i<tabs.getTablesNumber();i++){
                     Table tab = tabs.getTable(i);
                     try{
                         //Retrieve constant tables names and maintain its partitions.
                         maintainPartition(stmt,maintain_con, tab,tab.getName(),threshold,mode);
                    }catch(Exception e){
                        //Do not need severe error.
                        m_logger.log(Level.INFO,"2000503",null,new Object[]{tab.getName()},e); //$NON-NLS-1$
                        
                        //Test if maintain con fail
                        if(maintain_con == null || maintain_con.isClosed()){
                            maintain_con = cm.getConnection("pw"); 
                        }
                    }
                }//for over tables.
            }catch(Exception e){
                m_logger.log(Level.INFO,"2000503",null,new Object[]{},e); //$NON-NLS-1$
            }finally{
                // Frees the connection before releasing the manager. The statement is closed
                // afterwards, and its close errors are ignored.
                if (cm != null) {
                    cm.freeConnection(maintain_con);
                }
                if (cm != null){
                    cm.release();
                }
                
                if(stmt != null){
                   try{
                       stmt.close();
                   }catch(SQLException e){//Do nothing
                   } 
                }
            }
            // Marks the overall job finished even if individual index steps failed; those failures
            // are recorded on their own job entries.
            if(jh != null)
            {
                try{
                   jh.finishJob();
                }catch(Exception e){
                        //Do nothing
                } 
            }
       }
       
       /*
        * Function use for maintain partition relevant partitions for one table.
        * Function apply maintenance on partitions only if in mode DAILY out of
        * collection fragmentaion is above passed threashold.
        */
       private void maintainPartition(PreparedStatement stmt, Connection maintain_con, Table table, String tableName, int threashold,String mode)throws Exception{
           ResultSet rs = null;
           String dbName = ConnectionManager.getInstance().getPoolAttribute("pw","db-name");
           boolean isStatisticsTable = false;
           // StsTable tables are skipped entirely in DAILY mode. Other statistics tables are
           // flagged, which selects the rebuild options in performRebuild and allows
           // partition-level reorganize.
           if(table instanceof StatisticsTable)
           {
               //Do not reorganize any of sts tables in daily mode
               if((table instanceof StsTable) && (mode.equals("DAILY")))
                   return;
               
               isStatisticsTable = true;
           }
           
           try
           {
               // The same prepared statement is reused for every table, so each call rebinds all
               // three parameters: the table name twice for object_id, then the threshold.
               stmt.setString(1,tableName);
               stmt.setString(2,tableName);
               stmt.setInt(3,threashold);
               rs = stmt.executeQuery();
               while(rs.next())//Defrag index that exceeds threashold.
               {
                   String indexName = rs.getString("IndexName");
                   double fragmentationLevel = rs.getDouble("LogicalFragmentation");
                   int indexId = rs.getInt("IndexId");
                   int partitionNumber = rs.getInt("PartitionNumber");
                   //If index id is 255 thenn this is text data columns - can not defrag them.
                   if(indexId !=255 && !indexName.equals(""))
                   {
                       // WEEKLY rebuilds every returned index without comparing the threshold,
                       // because GET_INDEXES_TO_REBUILD already filtered on it.
                       if(mode.equals("WEEKLY")){
                           performRebuild(maintain_con, dbName,tableName,indexName,isStatisticsTable,table);
                       }else{//If mode is daily perform maintanance only if level of fragmetation is above threashold.
                           // DAILY rows are checked against the threshold here. With threshold 30,
                           // a partition at 22% is skipped and one at 35% is reorganized. With
                           // threshold 5, rows below 10% never arrive, because the query's floor
                           // is 10 percent.
                           if(mode.equals("DAILY") && (fragmentationLevel >= threashold)){
                               // Reorganizes a single partition only for statistics tables when
                               // the pool reports composite partitioning; otherwise the whole
                               // index is reorganized.
                               if(isStatisticsTable && (PartitionUtilitySQLServer.isCompositePartition(((ConnectionTimestamp)m_con).getPoolVersion(),((ConnectionTimestamp)m_con).getPoolType())))
                                    performDefrag(maintain_con, dbName,tableName,indexName,partitionNumber);
                                else
                                    performDefrag(maintain_con, dbName,tableName,indexName);
                           }
                       }
                           
                   }
                }//while(rs.next()) - over result set.
           }catch(Exception e){
               // Logged and rethrown so maintainIndexes can log the table failure and check
               // whether the maintenance connection is still open.
               m_logger.log(Level.INFO,"2000503",null,new Object[]{tableName},e); //$NON-NLS-1$
               throw e;
           }
       }
       
	   //Perform defragmetation on non paritioned table....
       private void performDefrag(Connection defrag_con, String dbName,String tableName, String indexName) throws Exception
       {
            // Reorganizes the whole index. On failure the message is stored in m_errorMsg, logged
            // as SEVERE and recorded on the job entry, but not rethrown, so maintainPartition goes
            // on to the next index. Only the close in finally can throw from here.
            Statement stmt = null;
            
            try{
                if (addJob()){
                    m_jh = m_jobGroup.getNewJobHistory(0,indexName,"REORGANIZE INDEX"); //$NON-NLS-1$
                }
                stmt  = defrag_con.createStatement();
                m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REORGANIZE ");
                stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REORGANIZE ");                          				
                if (addJob())
                    m_jh.finishJob();
            }catch(Exception e){
                m_errorMsg ="Reorganize index "+indexName+" on "+tableName+" failed: "+e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                m_logger.log(Level.SEVERE,"2000500",null,new Object[]{indexName,tableName},e); //$NON-NLS-1$
                if (addJob())
                    m_jh.updateJobFailed(m_errorMsg);
            }finally{
                if (stmt != null)stmt.close();
            }
       }

	   //Perform defragmetation on paritioned table....
	   private void performDefrag(Connection defrag_con, String dbName,String tableName, String indexName, int partitionNumber) throws Exception{
           Statement stmt = null;
           
           try{
               if (addJob()){
                   // The job description carries the partition number, for example "REORGANIZE
                   // INDEX PARTITION 3" for the third partition.
                   m_jh = m_jobGroup.getNewJobHistory(0,indexName,"REORGANIZE INDEX PARTITION "+partitionNumber); //$NON-NLS-1$
               }
               stmt  = defrag_con.createStatement();
               
               m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REORGANIZE PARTITION = "+partitionNumber);
               stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REORGANIZE PARTITION = "+partitionNumber);
               
               if (addJob())
                   m_jh.finishJob();
           }catch(Exception e){
               m_errorMsg ="Reorganize index "+indexName+" on "+tableName+" failed: "+e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               m_logger.log(Level.SEVERE,"2000500",null,new Object[]{indexName,tableName},e); //$NON-NLS-1$
               if (addJob())
                   m_jh.updateJobFailed(m_errorMsg);
           }finally{
               if (stmt != null)stmt.close();
           }
        }

        /**
         * Rebuilds an index online. Non-statistics tables get fill factor 70; statistics tables
         * get none, and the same index name is also rebuilt on the table named tableName +
         * "_STAGING". PAGE compression is used only when the table's compression attribute is
         * exactly "true"; null or any other value gives NONE.
         */
        private void performRebuild(Connection rebuild_con, String dbName,String tableName, String indexName,boolean isStatistics, Table table) throws Exception{
            Statement stmt = null;
            
            try{
                if (addJob()){
                    if(isStatistics){
                        m_jh = m_jobGroup.getNewJobHistory(0,indexName,"REBUILD INDEX"); //$NON-NLS-1$
                    }else{
                        m_jh = m_jobGroup.getNewJobHistory(0,indexName,"REBUILD INDEX FILLFACTOR 70"); //$NON-NLS-1$
                    }
                }
                stmt  = rebuild_con.createStatement();
               
                if(!isStatistics){
                    if(table.getCompression() != null && table.getCompression().equals("true")) { 
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (FILLFACTOR = 70, ONLINE = ON, DATA_COMPRESSION = PAGE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (FILLFACTOR = 70, ONLINE = ON, DATA_COMPRESSION = PAGE)");
                    }else{
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (FILLFACTOR = 70, ONLINE = ON, DATA_COMPRESSION = NONE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (FILLFACTOR = 70, ONLINE = ON, DATA_COMPRESSION = NONE)");
                    }  
                }else{
                    if(table.getCompression() != null && table.getCompression().equals("true")){
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = PAGE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = PAGE)");
                    
                        // The staging rebuild runs after the main table's, so a failure on the
                        // main table skips it and goes straight to the offline fallback.
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+"_STAGING"+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = PAGE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+"_STAGING"+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = PAGE)");
                    }else{
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = NONE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = NONE)");
                    
                        m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+"_STAGING"+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = NONE)");
                        stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+"_STAGING"+" REBUILD WITH (ONLINE = ON, DATA_COMPRESSION = NONE)");
                    }
                }
                if (addJob())
                    m_jh.finishJob();
            }catch(Exception e){
                 // Fallback after any online failure: an offline rebuild of the main table only,
                 // without fill factor or compression options. If the main table was rebuilt
                 // online and the staging rebuild failed, the main table is rebuilt a second time
                 // offline. A failure here is logged and recorded on the job entry, not rethrown.
                 try{
                     m_logger.fine("Rebuild index ONLINE was failed. try to do it OFFLINE.");
                     m_logger.fine("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = OFF)");
                     
                     // stmt is still null when createStatement itself failed, so a new statement
                     // is needed for the fallback.
                     if(stmt == null)
                           stmt = rebuild_con.createStatement();
                       
                     stmt.execute("ALTER INDEX "+indexName+" ON "+tableName+" REBUILD WITH (ONLINE = OFF)");
                     
                     if (addJob())
                         m_jh.finishJob();
                 }catch(Exception exception){
                     m_errorMsg ="rebuild index "+tableName+" "+indexName+" failed: "+exception.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     m_logger.log(Level.SEVERE,"2000501",null,new Object[]{indexName,tableName},exception); //$NON-NLS-1$
                     if (addJob())
                         m_jh.updateJobFailed(m_errorMsg);
                 }
            }finally{
                if (stmt != null)stmt.close();
            }
        }

        /**
        * computeStatisticsForTable(Table table, String userName)
        *
        * <p>
        * This method is overriding the computeStatisticsForTable method in
        * MaintainDB. It computes partial statistics for the whole table.
        *
        * @param table the table we wand to perform statistics on
        * @param userName not used here
        * @exception <code>PssInternalException</code>
        */
          public void computeStatisticsForTable(Table table, String userName) throws PssInternalException{
            // Always samples 15 percent; the full-scan branch in computeStatisticsForPartition is
            // only reached through a caller passing 100.
            computeStatisticsForPartition(table,table.getName(),PARTIAL_STATISTICS);
          }

          /*
           * compute statistics for the partition; the type of statistics
           * depends on the passed sample percentage
           */
        private void computeStatisticsForPartition(Table table, String partitionName,int pct)throws PssInternalException{
              Statement stmt = null;
              String statisticOption = null;
              // The job entry is created before the try block, so an exception from
              // getNewJobHistory is not caught here.
              if (addJob()){
                      m_jh = m_jobGroup.getNewJobHistory(0,table.getName(),"COMPUTE STATISTICS");                          //$NON-NLS-1$
              }
              try{
                  /**
                   * Unless full statistics are requested, the statistics data will be calculated
                   * by sampling rather than scanning the entire table.
                   */
                if(pct==FULL_STATISTICS){
                  statisticOption = " with fullscan";
                }
                  else
                  {
                  statisticOption = " with sample "+pct+" percent";
                  }
                  // Runs on m_con, not a pooled connection; the callers switch auto-commit on
                  // first so each update commits by itself.
                  stmt = m_con.createStatement();
                  stmt.execute("update statistics "+partitionName+statisticOption);
                  if (addJob())
                       m_jh.finishJob();
                  
              }catch(SQLException sq){
                      // Only SQLException is handled. It is logged, stored and recorded on the job
                      // entry, but not rethrown, so the calling loops continue with the next
                      // table.
                      m_logger.log(Level.SEVERE,"2000312",null,new Object[]{partitionName},sq); //$NON-NLS-1$
                      m_errorMsg = "update statistics "+partitionName+statisticOption+" failed: "+sq.getMessage();//$NON-NLS-1$
                      if (addJob())
                              m_jh.updateJobFailed(m_errorMsg);
              }finally{
                  if(stmt!= null){
                      try{
                        stmt.close();
                      }catch(Exception e){}
                  }
              }
          }
          /**
         * Performs statistics and add job to DB
         *
         * @throws SQLException
         */
        public void analayzeDailyStatistics() throws SQLException,PssInternalException{
          // Analyzes the tables listed for daily analysis, skipping entries without a name, and
          // then the internal tables. Auto-commit is turned back off only after all of them have
          // run.
          DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
            ArrayList<Table> tables = dreader.getAnalyzeDailyTables();
            String tableName = null;
            try{
                m_con.setAutoCommit(true);
                for(int i=0; i<tables.size(); i++)
                {
                    Table table = tables.get(i);
                    tableName = table.getName();
                    if(tableName!=null){
                        computeStatisticsForPartition(table,tableName,PARTIAL_STATISTICS);
                    }
                }
                estimateInternalTables();
                m_con.setAutoCommit(false);
            }catch(SQLException sqle){
                m_logger.log(Level.SEVERE,"2000318",null,null,sqle); //$NON-NLS-1$
                throw sqle;
            }
        }
        /**
         * Analyzes statistics tables, add job to DB
         *
         * @throws SQLException
         */
          public void analayzeTables() throws SQLException,PssInternalException{
              Statement stmt = null;
              // Both switches default to 1, so if no sys.databases row matches the registry value,
              // statistics are treated as automatic and nothing is analyzed.
              int isAutoOn = 1;
              int isAutoAsyncOn = 1;
              try{

                  DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
                  ArrayList<StatisticsTable> tables = dreader.getStatisticsTables();
                  m_con.setAutoCommit(true);
                  stmt = m_con.createStatement();
                  // The registry value is inserted directly into the N'...' literal in the query
                  // text.
                  String sid = QuickRegistry.getValue(SID);
                  ResultSet rs = stmt.executeQuery("select is_auto_update_stats_on ,  "
                            + " is_auto_update_stats_async_on from sys.databases where name = N'"+sid+"'"); //$NON-NLS-1$
                  if(rs.next()){
                      isAutoOn = rs.getInt(1);
                      isAutoAsyncOn = rs.getInt(2);
                  }
                  //In case either auto analyze switch is set to ON
                  //we are not performing execute statistics.
                  if(!(isAutoOn == 1 ) && !(isAutoAsyncOn == 1 )){
                      for(int i=0;i<tables.size();i++){
                          StatisticsTable table = tables.get(i);
                          // Each statistics table is sampled at 15 percent through
                          // computeStatisticsForTable.
                          computeStatisticsForTable(table,null);
                      }
                      //Now estimate internal tables
                      estimateInternalTables();
                  }
                  m_con.setAutoCommit(false);
                
              }finally{
                 if(stmt != null){
                     stmt.close();
                 }
              }
          }
       /**
         * Computes statistics for the internal tables.
         *
         * @throws SQLException
         */
        private void estimateInternalTables() throws SQLException, PssInternalException{
                DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
                Tables internalTables = dreader.getTables();
                // Walks every "pw" DDML table but analyzes only InternalTable instances, each at
                // 15 percent.
                for(int i=0;i<internalTables.getTablesNumber();i++){
                    Table table = internalTables.getTable(i);
                        
                    if(table instanceof InternalTable){
                        computeStatisticsForTable(table,null);
                    }
                    
                }
            
        }
        
       
       /**
     * This function checks if a range left
     * @param con Connection
     * @throws SQLException
     */

public void validateNextUseFG (Connection con) throws SQLException, PssInternalException
{
    // Queries on the given connection, but adds filegroups through m_parti2005, which was built
    // with the constructor's connection. Each scheme name is locked on the object the lock manager
    // returns for that name, so other code synchronizing on the same object does not change that
    // scheme at the same time.
    Statement stmt = null;
    ResultSet rset = null;
    
        try
        {
              stmt = con.createStatement(); 
              rset = stmt.executeQuery(CHECK_NEXT_USE_QUERY);
              while(rset.next())
              {   
                  String psName = rset.getString(1);
                  synchronized(m_parti2005.getLockManager().syncObject(psName,true))
                  {
                     m_parti2005.addNextUseFileGroup(psName);
                  }
              }
        }//try
        finally
        {
            // The result set is closed before its statement. A close failure here propagates as
            // SQLException.
            if(rset!=null)
                rset.close();
            if(stmt!=null)
                stmt.close();
        }
   }
}
