package com.sydalia.fs.util;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * A utility class for refreshing internal database tables.
 * The last known update time of each table is cached, so a table is
 * only refreshed when it has changed (unless a refresh is forced).
 */
public class TablesDataRefresh
{
    /**
     * Static class members:
     */
    
    //Predefined queries file:
    private static final String FS_PREDEFINED_QUERIES_FILE = "ps_fs_predefined_queries.xml";
    
    //Environment contents table name:
    private static final String ENV_CONTENTS_TAB_NAME = "PS_FSEC_ENV_CONTENTS";
    
    /**
     * SimpleDateFormat is not thread-safe; it is shared through static fields and used without a
     * lock in tableIsUpToDate.
     */
    private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Maps a table name to the last MAX_UPDATE_TIME seen; it is created by the constructor, so the
     * singleton must exist before the cache is used.
     */
    private static HashMap<String, Timestamp> s_lastRefreshTimes;
    
    /**
     * For singleton class implementation:
     */
    private static TablesDataRefresh s_instance = null;
    
    /**
     * Constructor - should be called only by getInstance method, to ensure class is singleton.
     */
    private TablesDataRefresh()
    {
        init();
    }
    
    /**
     * An initialize method.
     */
    private void init()
    {
        s_lastRefreshTimes = new HashMap<String, Timestamp>();
    }
    
    /**
     * Returns single instance of the class.
     * 
     * @return single instance of the class
     * @throws TablesRefreshException on failure
     */
    public static synchronized TablesDataRefresh getInstance() throws TablesRefreshException
    {
        if (s_instance == null)
        {
            s_instance = new TablesDataRefresh();
        }
        
        return s_instance;
    }
    
    /**
     * Refresh all tables.
     * 
     * @param forceRefresh - whether the method should just refresh without checking
     *                       if a refresh is needed (true), or should first check if a 
     *                       refresh is required (false).                   
     * @throws TablesRefreshException on failure
     */
    public void refreshAll(boolean forceRefresh) throws TablesRefreshException
    {
        refreshEnvContents(forceRefresh);
    }
    
    /**
     * Refresh environment contents information.
     * 
     * @param forceRefresh - whether the method should just refresh without checking
     *                       if a refresh is needed (true), or should first check if a 
     *                       refresh is required (false). 
     * @throws TablesRefreshException on failure
     */
    public void refreshEnvContents(boolean forceRefresh) throws TablesRefreshException
    {
        // The up-to-date check runs even when a refresh is forced, so the cache still records the
        // latest update time.
        if (tableIsUpToDate("get_fsec_max_update_time", ENV_CONTENTS_TAB_NAME) && !forceRefresh)
        {
            ForesightLogger.log(ForesightLogger.FINE, "2510252",
                    "No need to refresh table: '" + ENV_CONTENTS_TAB_NAME + "' table is up-to-date."); 
        }
        else
        {
            //Delete table:
            QueriesBuilder qb = new QueriesBuilder("pw", true);
            qb.addPreDefinedRequest("101", "delete_fsec_table", FS_PREDEFINED_QUERIES_FILE, 
                                        null, null, null);
            
            Document doc;
            try
            {
                // A row error from the delete is only logged; the refresh query still runs.
                doc = qb.runRequestInFocal();
                
                PwRowset pwr = new PwRowset(doc.getRootElement());
                if (pwr.hasRowsetsError() || pwr.hasRowsetError())
                {
                    ForesightLogger.log(ForesightLogger.WARN, "2510257",
                            "PMDB returned error while trying to run predefined query: 'delete_fsec_table' " +
                            "located on: " + FS_PREDEFINED_QUERIES_FILE, 
                             new String[] { "delete_fsec_table", FS_PREDEFINED_QUERIES_FILE});
                }
            }
            catch (RetrieverException e)
            {
                ForesightLogger.log(e, ForesightLogger.WARN, "2510250",
                                    "Failed to run predefined query: 'delete_fsec_table' located on: " + FS_PREDEFINED_QUERIES_FILE);
                s_lastRefreshTimes.remove(ENV_CONTENTS_TAB_NAME);
                throw new TablesRefreshException("Refresh of Report Manager tables failed:", e);
            }
            
            //Refresh the table:
            String reportName = "refresh_fsec_table";
            // The same builder is reused, so this request is added to the one already holding the
            // delete request under id 101.
            qb.addPreDefinedRequest("102", reportName, FS_PREDEFINED_QUERIES_FILE, 
                                        null, null, null);
            
            
            try
            {
                doc = qb.runRequestInFocal();
                
                PwRowset pwr = new PwRowset(doc.getRootElement());
                if (pwr.hasRowsetsError() || pwr.hasRowsetError())
                {
                    ForesightLogger.log(ForesightLogger.WARN, "2510257",
                            "PMDB returned error while trying to run predefined query: 'refresh_fsec_table' " +
                            "located on: " + FS_PREDEFINED_QUERIES_FILE, 
                             new String[] { "refresh_fsec_table", FS_PREDEFINED_QUERIES_FILE});
                }
            }
            catch (RetrieverException e)
            {
                ForesightLogger.log(e, ForesightLogger.WARN, "2510251",
                                    "Failed to run predefined query: 'refresh_fsec_table' located on: " + FS_PREDEFINED_QUERIES_FILE);
                s_lastRefreshTimes.remove(ENV_CONTENTS_TAB_NAME);
                throw new TablesRefreshException("Refresh of Report Manager tables failed:", e);
            }
        }
    }
    
    /**
     * Check if table is up-to-date via check of max_update_time.
     * 
     * @param queryName - name of pre-defined query to use for checking the max udpate time
     *                    of the specified table
     * @param tableName - name of the table to check
     * @return Whether table is up-to-date
     * @throws TablesRefreshException 
     */
    private boolean tableIsUpToDate(String queryName, String tableName) throws TablesRefreshException
    {
        Timestamp  maxUpdateTime = null;
        Timestamp  maxUpdateTimeInCache = null;
        long       maxUpdateTimeLongVal = 0;
        
        QueriesBuilder qb = new QueriesBuilder("pw", true);
        qb.addPreDefinedRequest("777", queryName, FS_PREDEFINED_QUERIES_FILE, 
                                    null, null, null);
        
        Document doc;
        try
        {
            doc = qb.runRequestInFocal();
            
            PwRowset pwr = new PwRowset(doc.getRootElement());
            if (pwr.hasRowsetsError() || pwr.hasRowsetError())
            {
                ForesightLogger.log(ForesightLogger.WARN, "2510257",
                        "PMDB returned error while trying to run predefined query: " + queryName + " " +
                        "located on: " + FS_PREDEFINED_QUERIES_FILE, 
                         new String[] { queryName, FS_PREDEFINED_QUERIES_FILE});
                throw new TablesRefreshException("Checking if table: " + tableName + " is up-to-date failed.");
            }
            else //no pwr errors
            {
                // Only the first row is read; an empty or missing MAX_UPDATE_TIME leaves both
                // times null, so the table counts as stale.
                Element row = pwr.getRow();
                String maxUpdateTimeStr = row.getChildText("MAX_UPDATE_TIME");
                
                if ((maxUpdateTimeStr != null) && (!maxUpdateTimeStr.equals("")))
                {
                    // The time must match "yyyy-MM-dd HH:mm:ss", for example "2008-03-01
                    // 10:15:00"; any other form throws ParseException.
                    maxUpdateTimeLongVal = s_dateFormat.parse(maxUpdateTimeStr).getTime();
                    maxUpdateTime = new Timestamp(maxUpdateTimeLongVal);
                    
                    //Check if max_update_time retrieved before
                    maxUpdateTimeInCache = s_lastRefreshTimes.get(tableName);
                }
                
                // The table is up to date only when a cached time exists and the new time is not
                // later; an equal time counts as up to date.
                if((maxUpdateTimeInCache != null) && 
                    ((maxUpdateTime != null) && (!maxUpdateTime.after(maxUpdateTimeInCache))))
                {
                    //Max update time retrieved before and the table has not been
                    //updated since.
                    return true;
                }
                else
                {
                    //Max update time is greater than in cache - so need to update cache with
                    //the new time:
                    s_lastRefreshTimes.put(tableName, maxUpdateTime);
                }
            }
        }
        catch (ParseException pe)
        {
            throw new TablesRefreshException("Checking if table: " + tableName + " is up-to-date failed:", pe);
        }
        catch (RetrieverException e)
        {
            ForesightLogger.log(e, ForesightLogger.WARN, "2510253",
                                "Failed to run predefined query: '" + queryName + "' located on: " + FS_PREDEFINED_QUERIES_FILE,
                                new String[] { queryName });
            throw new TablesRefreshException("Checking if table: " + tableName + " is up-to-date failed:", e);
        }
        
        return false;
    }
}
