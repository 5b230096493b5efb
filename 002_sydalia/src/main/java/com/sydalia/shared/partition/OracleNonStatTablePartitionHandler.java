/*
 * Creates and drops partitions of one table in Oracle by running ALTER TABLE statements.
 * createPartition builds a NonStatisticPartition to get the name. Under a class-wide lock it
 * checks user_tab_partitions, then addNewPartition runs a LIST or RANGE ADD PARTITION.
 * dropPartition builds a name from the table shortcut and the value, checks that it exists, and
 * purgePartition drops it. Each statement is committed straight away, and the Oracle errors for
 * "already exists" and "does not exist" are treated as success.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class OracleNonStatTablePartitionHandler extends NonStatTablePartitionHandler {
    /**
     * The lock is static, so every handler instance in this JVM shares it. Existence checks and
     * DDL therefore do not interleave between threads, though other processes are not covered.
     */
    private static Object s_mutex = new Object();

    /**
     * Counts rows in the current schema's user_tab_partitions whose table and partition names
     * match the two bound parameters. A count of 0 means the partition is absent.
     */
    protected static final String CHECK_PARTITION_EXISTENCE = "SELECT COUNT (*) PARTITION_EXIST FROM user_tab_partitions WHERE TABLE_NAME=? AND PARTITION_NAME=?";
    
    //Oracle errors code
    protected static final int PARTITION_VALUE_ALREADY_EXISTS = 14074;   
    /**
     * Compared with SQLException.getErrorCode(): addNewPartition ignores the first code and
     * purgePartition ignores the second.
     */
    protected static final int PARTITION_NAME_NOT_EXISTS = 2149;   
        
    //c'tor 
    public OracleNonStatTablePartitionHandler(NonStatisticsTable nonStatsTable){
        m_table= nonStatsTable;
    }
    
    /**
     * Create a partition for the given value, unless it already exists.
     * 
     * @param con
     * @param partitionValue
     * @param partitionMethod
     * @return
     */      
    protected boolean createPartition(Connection con, Object partitionValue,String partitionMethod) throws PssInternalException {
        NonStatisticPartition partition = null;
        boolean success = false;
        
        // A table with no partition column is rejected with InfraException before any SQL runs.
        if (m_table.getPartitionColumn() == null ){
             throw new InfraException(null, "Table is not defined as a partition table in ddml.");
        }
        // Building the partition derives its name, which needs a table name of at least 7
        // characters and a non-null value.
        partition = new NonStatisticPartition(m_table.getName(),m_table.getPartitionColumn(),partitionValue,partitionMethod);

        synchronized (s_mutex) {
            // The lock is held across both the check and the create, so two threads cannot both
            // decide to add the same partition.
            if (!isPartitionExist(con, partition.getPartitionName())) {
                addNewPartition(con, partition);
                success = true;
            } else {
                // Both branches set true, so this method either returns true or throws.
                success = true;
            }
        }
        return success;
    }

    
    /** Check if partition already exists.
     * @param con
     * @param partitionName
     * @throws PssInternalException
     */
    private boolean isPartitionExist(Connection con, String partitionName)
            throws PssInternalException {

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        boolean partitionExists=false;
        
        try {
            //create a statement         
            pstmt = con.prepareStatement(CHECK_PARTITION_EXISTENCE);

            // JDBC parameter indexes start at 1. Incrementing before each set binds the table name
            // to 1 and the partition name to 2.
            int i = 0;
            i++;
            pstmt.setString(i, m_table.getName());
            i++;
            pstmt.setString(i, partitionName);

            //execute the SQL 
            rset = pstmt.executeQuery();
            
            if (rset.next()) {
                // The COUNT is read as a string and parsed. If no row came back, partitionExists
                // stays false.
                Integer retVal = new Integer(rset.getString(1));
                if (retVal.intValue() == 0){
                 
                    m_logger.log(Level.FINE, new StringBuffer().append("Partition: ").append(partitionName).append(" does not exist - return false.").toString());
                    partitionExists = false;
                }
                else
                {
                    m_logger.log(Level.FINE, new StringBuffer().append("Partition: ").append(partitionName).append(" exists - return true.").toString());
                    partitionExists = true;
                }
            } 
            // On success the resources are closed here; on SQLException the catch block closes
            // them.
            rset.close(); 
            pstmt.close();
            return  partitionExists;          
        }
        catch (SQLException sqle) {
            try {
                // close the statement
                if (rset != null)
                    rset.close();
                if (pstmt != null)
                    pstmt.close();
            }
            catch (SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", (Object[])null, exp);
            }
            // DDBB error. exit with error
            m_logger.log(Level.CONFIG, "2050323", null, new Object[]{CHECK_PARTITION_EXISTENCE}, sqle);
            // Database failures become InfraException, with a message naming the table and
            // partition.
            throw new InfraException(sqle,m_logger.getMSGTranslation("2050352",null, new Object[]{m_table.getName(), partitionName}));
        }
    }
   

   /**
    * Drop a partition from table.
    *   
    * @param con
    * @param partitionValue
    * @throws PssInternalException
    */
    
    protected void dropPartition(Connection con , Object partitionValue ) throws PssInternalException {
        
        if (m_table.getPartitionColumn() == null ){
            throw new InfraException(null, "Table is not defined as a partition table in ddml.");
        }
        // Unlike createPartition, the prefix comes from getShortcut() and the value is cast to
        // String with no Timestamp formatting. A non-String value throws ClassCastException.
        String partitionName = new StringBuffer().append(m_table.getShortcut()).append("_").append((String)partitionValue).toString();

        synchronized (s_mutex) {
            if (!isPartitionExist(con, partitionName)) {
                // A partition that is not found is only logged, not treated as an error.
                m_logger.log(Level.CONFIG, "2050358", null, new Object[]{partitionName,m_table.getName()});   
            } else {
                purgePartition(con, partitionName);
            }
        }
    }   
    
    /** Drop the partition together with all its data.
     * @param con
     * @param partitionName
     * @throws PssInternalException
     */
    private void purgePartition(Connection con, String partitionName) throws PssInternalException {
        String alterText = null;
        Statement alterStmt = null;
        
        try {
            // The partition name is placed directly into the DDL text. DROP PARTITION removes the
            // partition along with its rows.
            alterText = new StringBuffer().append("ALTER TABLE ").append(
                    m_table.getName()).append(" DROP PARTITION ").append(
                    partitionName).toString();

            alterStmt = con.createStatement();
            alterStmt.execute(alterText);
            con.commit();
            
            // The statement is closed again in finally; per JDBC, closing an already closed
            // Statement has no effect.
            alterStmt.close();
        } catch (SQLException sqe) {
            // a partition that no longer exists is not an error
            if (sqe.getErrorCode() != PARTITION_NAME_NOT_EXISTS) {
                m_logger.log(Level.CONFIG, "2050323", null, new Object[] { alterText }, sqe);
                throw new InfraException(sqe, m_logger.getMSGTranslation(
                        "2050327", null, new Object[] { partitionName,
                                m_table.getName() }));
            }
        } finally {

            try {
                if (alterStmt != null) {
                    alterStmt.close();
                }
            } catch (SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                        "Unable to close the statement", (Object[]) null, exp);
            }
        }
    }    
    
    /** Create new partition.
     * @param con
     * @param partition
     * @throws PssInternalException
     */
    private void addNewPartition(Connection con, NonStatisticPartition partition) throws PssInternalException {
        m_logger.log(Level.FINE, new StringBuffer().append("Adding a new partition: ").append(
                partition.getPartitionName()).toString());

        // first check if we already have our partition
        if (isPartitionExist(con, partition.getPartitionName())) {
            m_logger.log(Level.FINE, new StringBuffer().append("Partition ")
                    .append(partition.getPartitionName()).append(
                            " is already exist, return.").toString());

            return;
        }

        //build the SQL command 
        Statement stmt = null;
        String   createPartitionSql =null;
        // A null method defaults to LIST. The comparisons are case-sensitive, and anything other
        // than LIST or RANGE throws InfraException before a statement is created.
        if (partition.getPartitionMethod() == null
                || partition.getPartitionMethod().equals("LIST")) {
            createPartitionSql = getAddListPartitionAlterText(partition);
        }
        else if (partition.getPartitionMethod().equals("RANGE")) {
            createPartitionSql = getAddRangePartitionAlterText(partition);
        }
        else{
            throw new InfraException(null,m_logger.getMSGTranslation("2050354",null, new Object[] {partition.getTableName(),partition.getPartitionName(),partition.getPartitionMethod()}));
        }
        
        //create statement 
        try {
            stmt = con.createStatement();
            stmt.executeUpdate(createPartitionSql);
            con.commit();
            stmt.close();
            m_logger.log(Level.FINE, new StringBuffer().append("Run create partition statement: ").append(createPartitionSql).toString());

        } catch (SQLException sqle) {
            //close the statement if opened
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", (Object[]) null, exp);
            }
            // An "already exists" error is logged at FINE and swallowed; every other error code is
            // logged and rethrown.
            if (sqle.getErrorCode() != PARTITION_VALUE_ALREADY_EXISTS) {
                m_logger.log(Level.CONFIG, "2050323", null, new Object[]{createPartitionSql}, sqle);
                throw new InfraException(sqle, m_logger.getMSGTranslation("2050353", null, new Object[]{partition.getTableName(), partition.getPartitionName()}));
            }
            //this is not a problem
            m_logger.log(Level.FINE, "Trying to create a partition that is already exists or partition in the past.", sqle);
        }
    }
   
    /**
     * RANGE partitions need a Timestamp value (the cast fails otherwise). It is converted with
     * OracleDateUtil.getOracleToDate to give the VALUES LESS THAN upper bound.
     */
    private String getAddRangePartitionAlterText(NonStatisticPartition partition){
        StringBuffer createPartitionSql = null;
        
        createPartitionSql = new StringBuffer()
        .append("ALTER TABLE ")
        .append(partition.getTableName())
        .append(" ADD PARTITION ")
        .append(partition.getPartitionName())
        .append(" VALUES LESS THAN(").append(OracleDateUtil.getOracleToDate((Timestamp)partition.getPatitionValue())).append(") ")
        ;
        return createPartitionSql.toString();
    }
    
    /**
     * LIST partitions cast the value to String and insert it verbatim, so the value must already
     * be SQL literal text. For example, 'A' including its quotes gives VALUES ( 'A' ).
     */
    private String getAddListPartitionAlterText(NonStatisticPartition partition){
        StringBuffer createPartitionSql = null;
        
        createPartitionSql = new StringBuffer()
        .append("ALTER TABLE ")
        .append(partition.getTableName())
        .append(" ADD PARTITION ")
        .append(partition.getPartitionName())
        .append(" VALUES ( ").append((String)partition.getPatitionValue()).append(" )")
        ;
        return createPartitionSql.toString();
    }
    
    
    
}
