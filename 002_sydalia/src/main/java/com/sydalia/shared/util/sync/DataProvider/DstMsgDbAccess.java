/*
 * Sends table changes to a destination product as request messages instead of writing a database
 * directly. openTransaction creates one DstRequestMsgData and a SyncRequestor, and insert, update,
 * delete and deleteAll then queue numbered actions into that message. commitTransaction sends the
 * whole message in one call, runs the doInternalCommit hook and clears the state. The non-null sr
 * field marks an open transaction, so calls must go open, then writes, then commit or cancel.
 * countAll and getDstMaxUpdateTime build their own one-action request and requestor, so they work
 * whether or not a transaction is open.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncComm.SyncRequestor;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Timestamp;

public class DstMsgDbAccess implements DstDbAccessInterface {

  private static Logger logger =
    LogService.loadLogger("com.sydalia.shared.sync",
    null,
    "IN",
    "INBA",
    null,
    null,
    false,
    "infra.sync");

  TableConfig                 m_tableConfiguration;
  /**
   * Holds the queued actions between openTransaction and commit or cleanup; while it is null the
   * write methods queue nothing.
   */
  DstRequestMsgData           dstRequestMsgData = null;
  /**
   * Non-null only while a transaction is open; openTransaction checks it to refuse a second open.
   */
  SyncRequestor               sr = null;
  
  public DstMsgDbAccess (TableConfig tableConfig)
  {
    m_tableConfiguration = tableConfig;
  }
  
  /**
   * Valid only when an FP installation of the destination product is found; any query failure also
   * counts as invalid.
   */
  public boolean isValid()
  {
    if (focalInstalled() == false)
    {
      SyncLogger.getLogger().fine("focal not installed");
      return false;
    }
    return true;
  }

  /**
   * Returns true unless parseInt throws NumberFormatException on a proxy alias whose suffix is not
   * an integer.
   */
  public boolean setDependencies(TaskParameters taskParameters)
  {
    // register the FP installation of the destination product, through the proxy if one is given
        String alias=m_tableConfiguration.getDstNode().getAlias();
        if (alias!=null && alias.startsWith("/proxy/"))
        {
        	// For alias "/proxy/12" the substring after the 7-character prefix is "12", so the
        	// product "<code>/FP" is added with proxy id 12.
        	int proxyId = Integer.parseInt(alias.substring("/proxy/".length(), alias.length()));
        	taskParameters.addProduct(m_tableConfiguration.getDstNode().getProductCode() +"/FP", proxyId);
        }
        else
    	{
	    	taskParameters.addProduct(m_tableConfiguration.getDstNode().getProductCode() + "/FP");
    	}
    return true;
  }
  
  /**
   * Runs the predefined query GetInstallationByProductAndCode with the destination product code
   * and installation code "FP", and reports true when at least one row matches.
   */
  public boolean focalInstalled()
  {
    try
    {
      Parameters params = new Parameters();
      params.setParameter("product_code",m_tableConfiguration.getDstNode().getProductCode());
      params.setParameter("installation_code","FP");
      I3DbQuery query = new I3DbQuery ("GetInstallationByProductAndCode",
                                        "in_in_predefined_queries.xml",
                                         params);
      if (query.countAffectedRows()<=0)
        return false;
      return true;
    }
    catch (Exception e)
    {
      // any failure counts as not installed
    }
    return false;
  }


  public void cleanup() throws PssInternalException
  {
    dstRequestMsgData = null;
    sr = null;
  }
  
  /**
   * Each call builds a new requestor. A null alias falls back to an address built from the product
   * code, e.g. code "AB" gives "/product_n_code/AB/FP".
   */
  private SyncRequestor getRequestor() throws PssInternalException
  {
    String alias=m_tableConfiguration.getDstNode().getAlias();
    if (alias==null)
    {
      alias= "/product_n_code/"+m_tableConfiguration.getDstNode().getProductCode()+"/FP";
    }
    SyncRequestor requestor = new SyncRequestor(m_tableConfiguration.getDstNode().getHandlerName(),
                                                alias,
                                                m_tableConfiguration.getIsConvert());
    return requestor;
  }

  /**
   * Throws InfraException if a transaction is already open; the previous message is not replaced.
   */
  public void openTransaction() throws PssInternalException
  {
    if (sr != null)
    {
      throw new InfraException(null,"Can't open transaction (Opened transaction already exists)");
    }
    dstRequestMsgData = new DstRequestMsgData(m_tableConfiguration);

    sr = this.getRequestor();
  }
  /**
   * If send or the hook throws, cleanup is skipped and the transaction stays open, so the caller
   * has to call cancelTransaction before opening another.
   */
  public void commitTransaction() throws PssInternalException
  {
    if (sr == null || dstRequestMsgData == null)
    {
      throw new InfraException(null,"Can't commit transaction (There is no opened transaction)");
    }
    sr.send(dstRequestMsgData);
    doInternalCommit();
    cleanup();
  }
  /**
   * Empty here; subclasses override it to commit their own state only after the message has been
   * sent.
   */
  protected void doInternalCommit() throws PssInternalException {}
  
  public void cancelTransaction() throws PssInternalException
  {
   cleanup();
  }

  /**
   * Sends a separate one-action request and casts the reply to Timestamp, so any other reply type
   * raises ClassCastException.
   */
  public Timestamp getDstMaxUpdateTime() throws PssInternalException
  {
    DstRequestMsgData request = new DstRequestMsgData(m_tableConfiguration);

    request.addDBAction(new DBAction(1));
    SyncRequestor newRequestor = this.getRequestor();
    Object ret = newRequestor.send(request);
    return (Timestamp)ret;
  }
  public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException
  {
    // nothing to do on this side
  }
  /**
   * Queues the row as action 203 and returns 1. It returns 0 and drops the row when no transaction
   * is open.
   */
  public int insert(DataInterface data) throws PssInternalException
  {
   if (dstRequestMsgData != null)
    {
      dstRequestMsgData.addDBAction(203,data);
      return 1;
    }
    return 0;
  }

  public int update(DataInterface data) throws PssInternalException
  {
   if (dstRequestMsgData != null)
    {
      dstRequestMsgData.addDBAction(204,data);
      return 1;
    }
    return 0;
  }

  public int delete(DataInterface data) throws PssInternalException
  {
   if (dstRequestMsgData != null)
    {
      dstRequestMsgData.addDBAction(205,data);
      return 1;
    }
    return 0;
  }

  /**
   * The action carries an empty SimpleData because it names no row.
   */
  public int deleteAll() throws PssInternalException
  {
   if (dstRequestMsgData != null)
    {
      dstRequestMsgData.addDBAction(206,new SimpleData());
      return 1;
    }
    return 0;
  }

  /**
   * Picks action 207 when deleted rows are included and 208 otherwise, sends it at once, and casts
   * the reply to Integer.
   */
  public Integer countAll(boolean includeDeleted) throws PssInternalException
  {
    DstRequestMsgData request = new DstRequestMsgData(m_tableConfiguration);
    int action;
    if (includeDeleted)
    {
      action=207;
    }
    else
    {
      action=208;
    }
    request.addDBAction(new DBAction(action));
    SyncRequestor newRequestor = this.getRequestor();
    Object retObj = newRequestor.send(request);
    logger.fine("got back class ("+
      retObj.getClass().getName() +") content ("+retObj.toString()+")");
    Integer ret = (Integer)retObj;
    return ret;
  }

}
