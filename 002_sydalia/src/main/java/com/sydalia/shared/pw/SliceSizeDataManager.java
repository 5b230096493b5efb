package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>SliceSizeDataManager</code> class manages a slice size information in 
 * the PS_PWLI_STS_LOAD_INFORMATION table. 
 * It is implemented as singleton. It holds an in-memory map with the <code>pwli_env_id</code> column 
 * as key and the <code>pwli_slice_size</code> column as value.
 */
public class SliceSizeDataManager
{

  /**
   * Singleton instance
   */
  private static SliceSizeDataManager m_SingletonInstance = null;

  /**
   * The root element
   */
  protected org.jdom.Element m_rootElement = null;

  /**
   * Request tag
   */
  protected final static String REQUEST = "request";
  
  /**
   * Request ID
   */
  protected String m_requestId = null;
  
  /**
   * Request description
   */
  protected String m_requestDesc = null;
  
  /**
   * Desc attribute
   */
  protected final static String DESC = "desc";
  
  /**
   * ID attribute
   */
  protected final static String ID = "id";
  
  /**
   * An in-memory map. Key is envid and value is pwli_slice_size.
   */
  private HashMap<Integer, Integer> m_EnvMap = new HashMap<Integer, Integer>(500);
  
  /**
   * Default environment ID
   */
  public static int DEFAULT_ENVID = 0;
  
  /**
   * Returns a SliceSizeDataManager singleton instance.
   *
   * @return a single SliceSizeDataManager instance.
   */
  public static synchronized SliceSizeDataManager getInstance() throws PssInternalException
  {
    // The instance is built on first use, while the class lock is held. A failed init throws a
    // runtime exception and leaves the instance null, so the next call tries again.
    if (m_SingletonInstance == null)
    {
      m_SingletonInstance = new SliceSizeDataManager();
    }
    return m_SingletonInstance;
  }

  /**
   * Constructor
   * 
   * @throws PssInternalException 
   */
  private SliceSizeDataManager() throws PssInternalException
  {
    super();
    init();
  }

  /**
   * Initialize the slice size list from ps_pwli_sts_load_information 
   */
  private void init()
  {
    // Create a list and then switch. This will ensure that in case of an exception
    // the old list will be in place.
    HashMap<Integer, Integer> newEnvMap = new HashMap<Integer, Integer>(500);
    ConnectionManager cm = null;
    java.sql.Connection conn = null;
    java.sql.Statement stmt = null;
    java.sql.ResultSet rs = null;
    
    try
    {
      cm = ConnectionManager.getInstance();
      conn = cm.getConnection("pw");
      
      stmt = conn.createStatement();
      // DEFAULT_ENVID is separated from the following "or" by a space. Rows for environments not
      // marked deleted are kept, along with the default row.
      rs = stmt.executeQuery(
        new StringBuffer().append("select PWLI_ENV_ID, PWLI_SLICE_SIZE ")
        .append("from PS_PWLI_STS_LOAD_INFORMATION ")
        .append("where PWLI_ENV_ID = ").append(DEFAULT_ENVID)
        .append(" or exists ")
        .append("(select 1 from PS_INEN_ENVIRONMENT ")
        .append("where INEN_ID = PWLI_ENV_ID ").append("and INEN_DELETED = 'F')")
        .toString());
     
      while (rs.next())
      {
        int envId = rs.getInt(1);
        int sliceSize = rs.getInt(2);
        newEnvMap.put(Integer.valueOf(envId), Integer.valueOf(sliceSize));
      }

      // The map is replaced in one assignment, so readers see either the whole old map or the
      // whole new one, never a half-filled map.
      m_EnvMap = newEnvMap;
    }
    catch (Exception e)
    {
      throw new PssInternalRuntimeException(
        new StringBuffer().append("Failed to initialize slice size data manager dut to: ").append(e.getMessage())
        .toString(), e);
    }
    finally
    {
      try 
      {
        if (rs != null) rs.close(); 
      }
      catch (SQLException se) { }
      try 
      {
        if (stmt != null) stmt.close(); 
      }
      catch (SQLException se) { }
      if (cm != null) 
      {
        // The pooled connection is returned even when the query fails; the statement and result
        // set are closed first, and errors while closing them are ignored.
        cm.freeConnection(conn);
      }
    }

  }

  /**
   * Refresh cached list of slice sizes
   */
  public synchronized void refresh()
  {
    init();
  }
  
  /**
   * @param envId
   * @return pwli_slice_size for this env id, or the default one if the env id is unknown
   */
  public int getSliceSize(int envId) 
  {
    int sliceSize;
    
    Integer silceSizeObj = m_EnvMap.get(Integer.valueOf(envId));
    // An unknown envId falls back to the row for env 0. If that row is missing too, unboxing the
    // null value throws a NullPointerException.
    sliceSize = (silceSizeObj == null) ? m_EnvMap.get(0) : silceSizeObj;
    
    return sliceSize;
  }
  
  /**
   * Performs a cache refresh and returns a slice size
   * for the given <code>envId</code>.
   * 
   * @param envId id for which slice size is being sought for.
   * @return a slice size for the given <code>envId</code>. 
   */
  public int getSliceSizeWithRefresh(int envId) 
  {
    // This reloads without the lock that refresh uses, so two calls running at once may both query
    // and the last one to finish wins.
    init();
    
    return getSliceSize(envId);
  }

  /**
   * Returns all slice size numbers from cached Map as a map holding
   * relationships between env id and it's slice size.
   * 
   * @return a mapping between env id and it's slice size. 
   */
  public Map<Integer, Integer> getSliceSizeList() 
  {
    // This returns the live cached map rather than a copy; a later reload swaps in a new map and
    // leaves this one unchanged.
    return m_EnvMap;
  }
  
  /**
   * Performs a cache refresh and returns a slice size list
   * as a map mapping env id to it's slice size.
   * 
   * @return a slice size list as a map mapping env id to it's slice size
   */
  public Map<Integer, Integer> getSliceSizeListWithRefresh() 
  {
    init();
    
    return m_EnvMap;
  }
  
}
