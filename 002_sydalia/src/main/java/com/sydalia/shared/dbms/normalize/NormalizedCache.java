package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/*
 *
 * Singleton: A singleton for each table by a static Hash.
 * get Cache create or return the specified object.
 *
 * This class maintain a cache of normalized values.  
 * The cache is used to reduce the number of database calls required to find out
 * whether a known normalization values has been applied already, and insert
 * rows for new values. This cache is used for normalization.
 *
 * A long "hash" value is the key, and the sequence value is the data. A hash value
 * is calculated for any value given. The use of hash values reduces the overall cache
 * size since it converts string values to numeric values
 * which can be stored as Java long objects.
 *
 * The cache has a limit on the number of values it caches (m_maxSize).
 * When the limit is reached the less used values are removed from the cache.
 *
 */

public class NormalizedCache
{
	//
	// private member fields
	//

	/**
	 * The table name (String)
	 */
    private String                  m_tableName      = null;

    /**
     * The hash table (Long, NormalizedCacheEntry). 
     * Hash value (Long), NormalizedCacheEntry
     */
    protected HashMap <Long,NormalizedCacheEntry>     m_seqTable       = null;

    /**
     * Static final variables fro the normalized table size.
     */
    private static final int        INITIAL_TABLE_SIZE   = 2000;
    private static final int        MAX_TABLE_SIZE       = 10000;

    /**
     * The short name of the table
     *  Used to generate the ids column (AR_ALARM_ID), 
     *  sequence generator name (AR_ALARM_NORM) and more
     * (Short String)
     */
    private String                  m_tableShortName = null;
    
    /**
     * The ids column:    {table_short_name}_ID
     */
    private String                  m_idColumn       = null;
    
    /**
     * The string column: {table_short_name}_STRING_VALUE
     */
    private String                  m_stringColumn       = null;
    
    /**
     * The hash value column: {table_short_name}_HASH_VALUE
     */
    private String                  m_hashColumn       = null;

    /**
     * The sequence generator
     */
    private SequenceGenerator       m_seqGen         = null;

    /**
     * A static hash table of the NormalizedCache
     */
    private static HashMap <String,NormalizedCache> m_ht = new HashMap <String,NormalizedCache>();

    /**
     * The connection manager
     */
    private ConnectionManager       m_cm             = null;
    
    /**
     * Indicates whether the cache is during refreshing mode
     * (Boolean)
     */
    private boolean                 m_isRefreashing  =  false;
    
    /** the table initialize size */
    private int m_initializeSize = INITIAL_TABLE_SIZE;
    
    /** the max size of the table */
    private int m_maxSize = MAX_TABLE_SIZE;
    
	//
	// protected classes
	
    /**
     * Each entry contains the sequence id and the reference count.
     * The reference count is used in order to decide which elements are kept
     * when the cache is pruned.
     */
    protected class NormalizedCacheEntry
    {    	
    	/**
    	 * A new entry starts with one reference; each cache hit in getSequanceFromHash adds one.
    	 */
    	public short refCount = 1;
    	public long seq = 0;

		/**
		 * Two entries are equal only when both the reference count and the id match.
		 */
		public boolean equals(Object obj)
		{
			NormalizedCacheEntry nce = (NormalizedCacheEntry) obj;
			return (this.refCount == nce.refCount && this.seq == nce.seq);
		}

		public int hashCode()
		{
			String ns = new String(this.refCount + " " + this.seq);
			return ns.hashCode();
		}
	}
    
    
    /**
     * Orders entries by reference count, then by id, so the least used and oldest ids sort first.
     */
    protected class NormalizedCacheEntryCompar implements Comparator
    {
		// The Comparator:
		public int compare( Object o1, Object o2 )
	    {
	        NormalizedCacheEntry nce1 = (NormalizedCacheEntry) o1;
	        NormalizedCacheEntry nce2 = (NormalizedCacheEntry) o2;
	        
	        if (nce1.refCount - nce2.refCount == 0) 
	        {
		        // The id difference is cast to int, so ids more than the int range apart can yield
		        // the wrong sign.
		        return (int) (nce1.seq - nce2.seq);
	        }else
	        {
	        	return nce1.refCount - nce2.refCount;
	        }
	    }
    }
    
    /**
     * Gets the latest ids for this cache table
     */
    public void refresh() throws SQLException , ConnectionPoolException
    {
    	// While this flag is set, getSequanceFromHash waits in 100 ms steps; it is cleared on both
    	// the success and the failure path.
    	setRefreashing(true);
    	//
        // local variables
        //
        Connection  conn      = null;
        Statement   stmt      = null;

        // The initial capacity is a quarter of the configured initial size; e.g. 2000 gives 500.
        m_seqTable = new HashMap <Long,NormalizedCacheEntry>((m_initializeSize/4), (float) 0.75);

        // The dbms_specific markers limit the preload to INITIAL_TABLE_SIZE rows (TOP on mssql,
        // rownum on oracle), taking the highest ids because of the descending order.
        StringBuffer  selectCmd = new StringBuffer( "SELECT  {pss dbms_specific(mssql, 9, TOP " + INITIAL_TABLE_SIZE +")} " );
    	selectCmd.append(m_idColumn )
    	.append(", ")
    	.append(m_hashColumn)
    	.append(" FROM ")
    	.append(m_tableName)
    	.append( " {pss dbms_specific(oracle, 9, where rownum < " +  INITIAL_TABLE_SIZE + ")}")
    	.append(" ORDER BY ")
    	.append(m_idColumn + " DESC")
    	;
    	
        try
        {
        	if(null == m_cm)
        	{
              m_cm = ConnectionManager.getInstance();
        	}
            conn = m_cm.getConnection("pw");
            ((ConnectionTimestamp)conn).setActivatePres(true);
            stmt = conn.createStatement ();

            stmt.setFetchSize(INITIAL_TABLE_SIZE);
            stmt.executeQuery(selectCmd.toString());
            ResultSet rs  = stmt.getResultSet();

            // Preloaded entries go through addNewEntryToCache, so the max-size pruning already
            // applies during refresh.
            while (rs.next())
            {
            	long seqID = rs.getLong(m_idColumn);
            	long hashValue = rs.getLong(m_hashColumn);
            	addNewEntryToCache(seqID, hashValue);
            }
            
            //Gets new id sequance generator by name:(notice that the generator also check for its name)
            m_seqGen = SequenceGenerator.getGenerator (m_tableShortName + "_NORM", "pw",
                                                       1, 1, 100);
            stmt.close ();
            m_cm.freeConnection(conn);
            setRefreashing(false);
        }
        catch (Throwable e)
        {
        	// Every exception type other than SQLException and ConnectionPoolException is cast to
        	// RuntimeException when rethrown.
        	setRefreashing(false);
            if ( stmt != null )
            {
                    stmt.close();
            }
            m_cm.freeConnection(conn);
            // If it is one of these, rethow it.
            if( e instanceof SQLException )
            {
                throw (SQLException)e;
            }
            if( e instanceof ConnectionPoolException )
            {
                throw (ConnectionPoolException)e;
            }
            // Not one of these, rethrow a RuntimeException
            throw (RuntimeException)e;
        }
    }

    /**
     * The normalized cache constructor:
     * 1. set its "table" into the class.
     * 2. init the first time
     * @param The table
     */
    private NormalizedCache(Table table) throws SQLException , ConnectionPoolException
    {
    	setTable(table);
    	refresh();
    }
    
    private void setTable(Table table)
    {
        m_tableName = table.getName();
        m_tableShortName = table.getShortcut();
        // Column names are derived from the table shortcut, e.g. shortcut AR gives AR_ID,
        // AR_STRING_VALUE and AR_HASH_VALUE.
        m_idColumn = m_tableShortName + "_" + "ID";
        m_stringColumn = m_tableShortName + "_" + "STRING_VALUE";
        m_hashColumn  = m_tableShortName + "_" + "HASH_VALUE";
        // Only normalized tables override the default sizes of 2000 and 10000.
        if (table instanceof NormalizedTable)
        {
        	m_initializeSize = ((NormalizedTable)table).getInitializeCacheSize();
        	m_maxSize = ((NormalizedTable)table).getMaxCacheSize();
        }
    }
    
    /**
     * Lookup order is cache, then database, then insert, so a string missing from both gets a new
     * id. Strings are matched by hash only, so strings with equal hashes share one id.
     */
    public synchronized Long getSequance (String s) throws SQLException, ConnectionPoolException
    {
        Long seq;
        long hashValue;
        
        hashValue = ConsistentHashValue.getHashValue(s);
        seq = getSequanceFromHash (hashValue);
        
        if (seq == null)
        {
            seq = getSequanceFromDB(hashValue);
        	if (seq == null)
        	{
                seq = new Long(addEntry (s));
        	}
        }
         return seq;
    }
    
    /**
     * Unlike the string version, this never inserts and returns null when the hash is unknown.
     */
    public synchronized Long getSequance (long hashValue) throws SQLException, ConnectionPoolException
    {
    	Long seq;
    	seq = getSequanceFromHash (hashValue);
    	if (seq == null)
    	{
    		seq = getSequanceFromDB(hashValue);
    	}
    	return seq;
    }
    	
    /**
     * Check whether value and sequence pair exists in cache,
     * If it is, returns the sequence, increase its ReferenceCount.
     * If not, return null.
     * @param hashValue The hash value
     * @return The sequence value (Sequence)
     *         otherwise, null.
     */
    public Long getSequanceFromHash (long hashValue)
    {
        Long seq = null;
    	while(m_isRefreashing)
    	{
            try
            {
            	Thread.sleep(100);
            }
            catch (InterruptedException e){};
    	}
        // A hit increments the reference count, which decides whether the entry survives pruning.
        NormalizedCacheEntry nec = m_seqTable.get(new Long (hashValue));
        if (nec != null)
        {
        	nec.refCount++;
	        seq = new Long(nec.seq);   
        }

        return seq;
    }

    /**
     * get the sequence from DB for the hashValue and add it to the cache.
     * @param hashvalue the value
     * @return The sequence value if the value was found in the DB, null otherwise.
     * @throws ConnectionPoolException
     */
    private synchronized Long getSequanceFromDB(long hashValue) throws SQLException, ConnectionPoolException
    {

        Connection conn = null;
        PreparedStatement pstmt = null;
    	StringBuffer selectCmd = new StringBuffer("SELECT ");
    	selectCmd.append(m_idColumn);
    	selectCmd.append(" FROM ");
    	selectCmd.append(m_tableName);
        selectCmd.append(" WHERE ")
        .append(m_hashColumn)
        .append(" = cast(? as decimal (20,0))");
        
        
        try
        {
	    	conn = m_cm.getConnection("pw", false, true, 0);
	    	pstmt = conn.prepareStatement(selectCmd.toString());
	    	pstmt.setLong(1, hashValue);
	    	pstmt.executeQuery ();
	    	ResultSet rs = pstmt.getResultSet();
	    	Long seq = null;
	    	if(rs.next())
	    	{
	    		// A database hit is also put into the cache so the next lookup of the same hash
	    		// needs no query.
	    		addNewEntryToCache(rs.getLong(1), hashValue);
	    		seq = new Long(rs.getLong(1));
	    	}
	    	pstmt.close ();
	        m_cm.freeConnection(conn);
	    	return seq;
        }catch (Exception e)
        {
            if ( pstmt != null )
            {
                pstmt.close();
            }
            m_cm.freeConnection(conn);
 
            // If it is one of these, rethow it.
            if( e instanceof SQLException )
            {
                throw (SQLException)e;
            }
            if( e instanceof ConnectionPoolException )
            {
                throw (ConnectionPoolException)e;
            }
            // Not one of these, rethrow a RuntimeException
            throw (RuntimeException)e;
        }

    }

    /**
     * save an hashvalue, seq new value in the cache
     * @param seq
     * @param hashValue
     */
    private void addNewEntryToCache(long seq, long hashValue)
    {
        NormalizedCacheEntry nce = new NormalizedCacheEntry();
        
        // Pruning runs before the insert, so the table reaches at most m_maxSize entries before
        // the next prune.
        if (m_seqTable.size() >= m_maxSize)
        {
        	removeCachedEntries();
        }
        nce.seq = seq;
        //adding value to cache
        m_seqTable.put(new Long (hashValue), nce);
        
    }
    
    /**
     * Prune this cache, keeping only the most referenced entries
     */
    private void removeCachedEntries()
    {
    	Iterator <Long> keys = m_seqTable.keySet().iterator();
    	Object [] nceArray = m_seqTable.values().toArray();
    	
    	NormalizedCacheEntryCompar nceCompar = new NormalizedCacheEntryCompar();
    	Arrays.sort(nceArray, nceCompar);
        
        NormalizedCacheEntry smallestNce = new NormalizedCacheEntry();
        // The entry at index maxSize - initSize - 1 is the threshold; only entries sorting
        // strictly after it are kept. With 10000 and 2000 that keeps about the 2000 most used
        // entries, fewer when ties straddle the threshold.
        smallestNce = (NormalizedCacheEntry)nceArray[m_maxSize - m_initializeSize - 1];
        //creating new table to contain the most used values:
	    HashMap <Long,NormalizedCacheEntry>  tempHash = new HashMap <Long,NormalizedCacheEntry> (m_initializeSize);
        Long hashValue;
        NormalizedCacheEntry nce;
        
    	while (keys.hasNext())
    	{
    		hashValue = keys.next();
    		nce = m_seqTable.get(hashValue);
    		// Kept entries have their reference counts reset to 0, so the next prune ranks them
    		// only by use since this one.
    		if (nceCompar.compare(smallestNce, nce) < 0)
    		{
    			//resetting the refCount 
    			nce.refCount = 0;
    			tempHash.put(hashValue, nce);
    		}
    	}
    	//resting m_seqTable (Clearing its pointer to the Objects)
    	m_seqTable = null;
    	m_seqTable = tempHash;
    }
    
    /**
     * Add a new value to the DB and to the cache
     * @param s The value string
     * @return The new sequence value
     */
    private long addEntry(String s) throws SQLException, ConnectionPoolException
    {

        Connection conn = null;
        PreparedStatement pstmt = null;
    	StringBuffer insertCmd = new StringBuffer( "INSERT INTO ");
        insertCmd.append(m_tableName + " ( ");
        insertCmd.append(m_idColumn + ", ");
        insertCmd.append(m_stringColumn + ", ");
        insertCmd.append(m_hashColumn + " ) VALUES(?,?,?)");

        try
        {
        	// A new id is taken from the sequence generator before the insert; if the insert
        	// fails, that id is not used.
        	long seq = m_seqGen.next();
        	long hashCode = ConsistentHashValue.getHashValue(s);
        	conn = m_cm.getConnection("pw");
        	pstmt = conn.prepareStatement(insertCmd.toString());
        	pstmt.setLong(1,seq);
        	pstmt.setString(2,s);
        	pstmt.setLong(3,hashCode);
        	pstmt.execute();
        	pstmt.close();
            // The insert is committed here, before the entry is cached, so a cached id always has
            // a committed row.
            conn.commit();
	        m_cm.freeConnection(conn);
	        
	        addNewEntryToCache(seq, hashCode);
	        
	    	return seq;
        }catch (Exception e)
        {
            if ( pstmt != null )
            {
                pstmt.close();
            }
            if ( conn != null )
            {
                m_cm.freeConnection(conn);
            }
 
            // If it is one of these, rethow it.
            if( e instanceof SQLException )
            {
                throw (SQLException)e;
            }
            if( e instanceof ConnectionPoolException )
            {
                throw (ConnectionPoolException)e;
            }
            // Not one of these, rethrow a RuntimeException
            throw (RuntimeException)e;
        }

    }

	/**
	 * Returns the cache of the given table if it was already created
	 * @param table
	 * @return the cache, or null if none exists
	 */
	public static synchronized NormalizedCache getCacheIfExists( Table table ) 
			throws SQLException , ConnectionPoolException
	{
		// Returns null rather than creating and loading a cache for a table that has none yet.
		NormalizedCache nc = m_ht.get ( table.getName() );
		if (nc == null)	{
			return null;
		}
		return getCache(table);
	}
	
    /**
     * Get the NormalizedCache
     */
    public static synchronized NormalizedCache getCache (Table table) 
    		throws SQLException , ConnectionPoolException
    {
    	// A null table gives a null cache, and callers then fail on first use.
    	if (null == table)
    	{
    		return null;
    	}
        NormalizedCache nc = m_ht.get (table.getName());
        if ( nc == null )
        {
            // Creating a cache runs refresh, which queries the database, inside this class-wide
            // lock; there is one cache per table name.
            nc = new NormalizedCache (table);
            m_ht.put (table.getName(), nc);
        }
        return nc;
    }
    
    /**
     * @param normTableName
     * @return The NormalizedCache of the given normalized table
     */
    public static synchronized NormalizedCache getCache ( String normTableName )
    		throws SQLException , ConnectionPoolException , PssInternalException
    {
        DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");
        return NormalizedCache.getCache( dfr.getTable(normTableName, false) );
    }
 
    /**
     * @param tableName
     * @param columnName
     * @return The NormalizedCache of the normalized table referenced by the given column,
     * or null if there is none
     */
    public static synchronized NormalizedCache getCache( String tableName , String columnName ) 
    		throws SQLException , ConnectionPoolException , PssInternalException
    {
		Table normTable = null;
	    DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");
	    Table table = dfr.getTable(tableName, false);
	    if (table != null)
	    {
	      	Column column = table.getColumn(columnName);
	      	if (column != null)
	      	{
	      		normTable = dfr.getTable(column.getNormalizedValue(), false);
	      		// A referenced table that is not a NormalizedTable is treated as absent, so null
	      		// is returned.
	      		if ((normTable != null)&&(!(normTable instanceof NormalizedTable)))
	      		{
	      			normTable = null; 
	      		}
	      	}  	
	    }
        return NormalizedCache.getCache( normTable );
 
    }
    
    public void setRefreashing(boolean isRefreashing)
    {
    	m_isRefreashing = isRefreashing;
    }
    
    public int getSeqTableSize()
    {
   		return m_seqTable.size();
    }
}
