package com.sydalia.pw.purge.profile;

import com.sydalia.pw.purge.PurgeByDBSizeOracle;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 ****************************************************************************
 * This class defines profile of tables in Oracle database.
 **/
public class OraclePurgeProfile extends PurgeProfile
{
    /**********************************************************************
     * This is the SQL query we send to the data base to
     * receive the data which competes up the profile
     * In the query you can see that there is difference between
     * oracle query and sql server query, in particular this is true
     * to the output columns:
     * 2 column which represent the name environment and stat level table
     * 2 column which represent the time range of the table.
     * also the size of table is calculated in different ways
     **/
    protected static final String TABLE_LIST = (
    		"SELECT PWPR_TABLE_NAME, PWPR_PARTITION_NAME, " +
    		"PWPR_SUBPARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP " +
    		"FROM PS_PWPR_PARTITION_RANGE WHERE (PWPR_PWII_ID = ? OR PWPR_PWII_ID = ?) AND " +
    		"PWPR_SUMMARY_LEVEL = ? AND PWPR_START_TIMESTAMP > ? AND " +
    		"PWPR_TABLE_NAME IN (~tabList~)");

    /**********************************************************************
     * All the TABLE_LIST will be sent to the correct
     * initProfile function with the correct connection
     * that coming from the connection manager
     * the parameters are the same as the super class.
     **/
    public void initProfile(JobGroup jobGroup, DdmlFilesReader ddmlReader, String tech,
            int techPriority, int id, int level, String levelStr, int priority, int dataType,
            int dataTypePriority, Connection con, List<String> tables,
            Set<Integer> dependencies) throws SQLException, PssInternalException
    {
        // Only delegates to the superclass with the same arguments; the Oracle differences live in
        // the overridden query and name and size hooks below.
        super.initProfile(jobGroup, ddmlReader, tech, techPriority, id, level,
                levelStr, priority, dataType, dataTypePriority, con, tables, dependencies);
    }

    /**********************************************************************
     * This method is defined as abstract in the super class and implementation in each class
     * there is difference between the stat level table in the sp representation
     * and the output from the database.
     * In the procedure there is no information about
     * the suffix which added to the stat table
     * (the suffix was predefined, even though the admin could change it),
     * so in the result of the data base we can use this function
     * to create the correct name from the resultSet.
     * @return  the prefix name
     **/
    protected String createProfile_getStatTableRealName(ResultSet rs) throws SQLException {
        // On Oracle the stat-level table name is read from the subpartition column, so TABLE_LIST
        // must keep selecting PWPR_SUBPARTITION_NAME or this lookup fails with an SQLException.
        return rs.getString("PWPR_SUBPARTITION_NAME");
    }
    
    /**********************************************************************
     * This method is defined as abstract in the super class and implementation in each class
     * there is difference between the environment table in the sp representation
     * and the output from the database.
     * In the procedure there is no information about
     * the suffix which added to the stat table
     * (the suffix was predefined, though the admin could change it),
     * so in the result of the data base we can use this function
     * to create the correct name from the resultSet.
     * @return  the prefix name
     **/
    protected String createProfile_getEnvTableRealName(ResultSet rs) throws SQLException {
        // The environment table name comes from the partition column, which is why the Oracle
        // query selects two name columns while the SQL Server query selects only PWPR_TABLE_NAME.
        return rs.getString("PWPR_PARTITION_NAME");
    }
    
    /**********************************************************************
     * This is implementation of the abstract function
     * in all the query which used to get the table size we send a list
     * of all the tables we want to have there size,
     * this function will be called from the super class.
     * @return  the size in KB of all the tables of the profile
     **/
    protected double createProfile_getAllProfileSize()
        throws SQLException, ConnectionPoolException {
        // The sizes of all tables in m_tableNames are fetched in one call and returned as one
        // total in KB, rather than one query per table as on SQL Server.
        return PurgeByDBSizeOracle.getAllStatTableSizeInKB(m_tableNames);
    }

    /**********************************************************************
     * Simple getter for the query which will be sent to the
     * data base in order to get profiling list of tables
     * the q is implement differently in oracle and sql server
     * @return  String that represent the query
     **/
    protected String createProfile_getQuery() {
        // The returned text still holds the ~tabList~ placeholder and four bind markers (two
        // instance ids, summary level, start timestamp); the caller must replace the placeholder
        // and bind all four in that order.
        return TABLE_LIST;
    }

}
