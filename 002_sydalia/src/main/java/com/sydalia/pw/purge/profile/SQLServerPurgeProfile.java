package com.sydalia.pw.purge.profile;

import com.sydalia.pw.purge.PurgeByDBSizeSQLSever;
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
 *****************************************************************************
 * This class is responsible of implementing a profile. It sends query to the
 * database, collect the result and return them to the calling object.
 **/
public class SQLServerPurgeProfile extends PurgeProfile
{
    /**
     * This is the T-SQL query we send to the data base
     * to received the data which competes up the profile.
     * in the query you can see that there is difference between
     * oracle query and sql server query, in particular this is true
     * to the output columns:
     * 1 column which represent the name environment and stat level table
     * 2 column which represent the time range of the table.
     */
    protected static final String TABLE_LIST = (
    		"SELECT PWPR_TABLE_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP " +
    		"FROM PS_PWPR_PARTITION_RANGE WHERE (PWPR_PWII_ID = ? OR PWPR_PWII_ID = ?) AND " +
    		"PWPR_SUMMARY_LEVEL = ? AND PWPR_START_TIMESTAMP > ? AND " +
    		"PWPR_TABLE_NAME IN (~tabList~)");

    /**********************************************************************
     * All the TABLE_LIST will be sent to the correct
     * initProfile function with the correct connection
     * that coming from the connection manager.
     * the parameters are the same as the super class.
     **/
    public void initProfile(JobGroup jobGroup, DdmlFilesReader ddmlReader,
            String tech, int techPriority, int id, int level, String levelStr,
            int priority, int dataType, int dataTypePriority, Connection con,
            List<String> tables, Set<Integer> dependencies) throws SQLException, PssInternalException
    {
        // Only delegates to the superclass with the same arguments; the SQL Server differences
        // live in the overridden hooks below.
        super.initProfile(jobGroup, ddmlReader, tech, techPriority, id,
                level, levelStr, priority, dataType, dataTypePriority,
                con, tables, dependencies);
    }
    
    /**********************************************************************
     * This is implementation of the abstract
     * method function which was defined at the super class in order
     * to get the correct real name of the stat table.
     * there is difference between the stat level table in the
     * sp representation and the output from the database.
     * in the procedure there is no information about
     * the suffix which added to the stat table
     * (the suffix was predefined, even though the admin could change it),
     * so in the result of the data base we can use this function
     * to create the correct name from the resultSet.
     * @return  the prefix name
     **/
    protected String createProfile_getStatTableRealName(ResultSet rs) throws SQLException {
        // SQL Server has no partition columns in TABLE_LIST, so the stat table name and the
        // environment table name both come from PWPR_TABLE_NAME.
        return rs.getString("PWPR_TABLE_NAME");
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
        // Same column as the stat table name, so both names are equal for every row on SQL Server.
        return rs.getString("PWPR_TABLE_NAME");
    }

    /**********************************************************************
     * This is implementation of the abstract method function in the super class,
     * the difference between this implementation and other technologies
     * implementations is the way we get the size of the table.
     * because in other implementations (for example oracle)
     * we send list of tables and get the reation value of this tables.
     * in this implementation we doing query for every table in order to received
     * its size and get the correct size.
     * @return  the size of the table
     **/
    protected double createProfile_getTableSize(String tableName)
        throws SQLException, ConnectionPoolException {
        // Size is looked up per table name in KB, one database query for each call, unlike the
        // Oracle profile, which sums all the profile's tables in a single call.
        return PurgeByDBSizeSQLSever.getStatTableSizeInKB(tableName);
    }

    /**********************************************************************
     * Simple getter for the query which will be sent to the
     * data base in order to get profiling list of tables
     * the q is implement differently in oracle and sql server
     * @return  String that represent the query
     **/
    protected String createProfile_getQuery() {
        // Returns the query with the ~tabList~ placeholder still in it and the same four bind
        // markers as the Oracle query, so the shared binding code in the superclass works for
        // both.
        return TABLE_LIST;
    }

}
