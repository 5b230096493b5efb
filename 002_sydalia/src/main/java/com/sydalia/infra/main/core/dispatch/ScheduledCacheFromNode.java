/*
 * Scheduled task that refreshes a per-proxy database cache from query results sent back by nodes.
 * run goes ahead only when MainThread.handleMainScheduledTask allows it, then builds one query
 * message per proxy of the destination product with the subclass's getQuery. All messages go out
 * together through RequestDispatcher, which waits until every proxy has replied. For each reply
 * whose error code is "0", that proxy's cached rows are deleted and each returned row is inserted
 * through the subclass's named query. Failed replies are logged and the old rows for that proxy
 * are kept.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A schedulable *SERVER* that retrieves data from a node and store
 * it as a cache 
 *  
 */
public abstract class ScheduledCacheFromNode implements Runnable
{
  public void run()
  {
    try
    {
      // A false answer skips the run entirely, including postDoWork.
      if(!MainThread.handleMainScheduledTask())
        return;
      
      doWork();
      postDoWork();
    }
    catch (Exception e)
    {
      // Exceptions are logged, not rethrown; postDoWork is skipped when doWork throws.
      MainDispatchLogger.getLogger().severe("1002810", e);
    }
  }

  /**
   * Default includes disabled proxies; subclasses override it to query enabled ones only.
   */
  protected boolean getOnlyEnabledProxies()
  {
    return false;
  }
  
  /**
   * this method is called after the actuall work is done
   */
  protected void postDoWork()
  {
    
  }
  private void doWork() throws PssInternalException
  {
    Map<Integer, ProxyResponseMessage> proxyResponses = getNodeResponses();
    for (Map.Entry<Integer, ProxyResponseMessage> entry : proxyResponses.entrySet())
    {
      String key = entry.getKey().toString();
      Element rowset = null;
      try
      {
        rowset = extractRowset(entry.getValue());
      }
      catch (InfraException e)
      {
        MainDispatchLogger.getLogger().warning("1002812",
                                               null, new Object[]{key}, e);
        // Skipping here, before the delete, keeps the proxy's previous cache rows when its reply
        // holds an error.
        continue;
      }

      // With table "T", prefix "X_" and proxy key "5" this runs "DELETE FROM T WHERE X_INPX_ID=5".
      executeStatement("DELETE FROM " + getTableName() + " WHERE " +
                       getColumnPrefix() + "INPX_ID=" + key);

      for (Element row:XmlUtility.getChildren(rowset, "row"))
      {
        insertRowToCache(key, row);
      }
    }
  }

  private Element extractRowset(ProxyResponseMessage message)
    throws PssInternalException, InfraException
  {
    Document responseDoc = message.getResponseDocument();
    Element root = responseDoc.getRootElement();
    Element rowset = root.getChild("rowset");
    // The error block sits under rowset when a rowset exists, otherwise directly under the root.
    Element error = (rowset == null) ? root.getChild("error") : rowset.getChild("error");
    String errorCode = error.getChildText("code");
    // Only code "0" counts as success; any other code becomes an InfraException holding the
    // printed error element.
    if(errorCode.equals("0"))
    {
      return rowset;
    }

    String errorMsg = new XmlPrinter(error).toString();
    errorMsg = "Error in query response:" + errorMsg;
    throw new InfraException(null, errorMsg);
  }

  private void insertRowToCache(String nodeId, Element row)
    throws PssInternalException
  {
    List<Element> children = XmlUtility.getChildren(row);
    Hashtable<String, String> parameters = new Hashtable<String,String>();
    parameters.put("PROXY_ID", nodeId);
    for (Element child : children)
    {
      String value = child.getText();
      // Empty text becomes the literal "NULL", so a row with a NAME of "a" and an empty DESC gives
      // NAME=a and DESC=NULL; a child named PROXY_ID replaces the id put above.
      parameters.put(child.getName(), (value.length() > 0) ? value : "NULL");
    }
    I3DbQuery.runAndCheck(getQueryName(), getQueryFile(), parameters);
    
  }

  protected abstract String getQueryName();
  protected abstract String getQueryFile();
  private void executeStatement(String statement) throws PssInternalException
  {
    new I3DbFreeQuery(statement).free();
  }

  /**
   * Retreive the actual responses from the Nodes
   */
  private Map<Integer, ProxyResponseMessage> getNodeResponses()
    throws PssInternalException
  {
    DbProxies       proxies         = DbProxies.loadByProduct(getDestinationProductCode(),
                                                              getOnlyEnabledProxies());

    Map<Integer, ProxyRequestMessage> messageMap = new HashMap<Integer, ProxyRequestMessage>();
    for (DbProxy proxy : proxies)
    {
      ProxyRequestMessage proxyMessage = getProxyMessage(proxy);
      messageMap.put(Integer.valueOf(proxy.getId()), proxyMessage);
    }

    // Sent without queuing, so this call blocks until every worker has finished and returns one
    // response per proxy id.
    return RequestDispatcher.sendAndReceive(messageMap);
  }

  private ProxyRequestMessage getProxyMessage(DbProxy proxy) throws PssInternalException
  {
    QueriesBuilder   queriesBuilder  = getQuery(proxy);
    // Every proxy gets the same message code, the infrastructure product and the FOCAL
    // installation; only the query document varies per proxy.
    ProxyRequestMessage proxyMessage = new ProxyRequestMessage("pw-data-retrieve",
                                                               RegisteredProductInfrastructure.PRODUCT_CODE,
                                                               InstallationCode.FOCAL,
                                                               queriesBuilder.toDocument());
    return proxyMessage;
  }

  protected abstract ProductCode getDestinationProductCode();
  protected abstract QueriesBuilder getQuery(DbProxy proxy) throws PssInternalException;
  protected abstract String getColumnPrefix();
  protected abstract String getTableName();
}
