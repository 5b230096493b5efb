/*
 * Task-pool work item that resolves one name through LocateServer and hands the original name, the
 * resolved name and the response element to the request's setResponse. The task holds no state
 * beyond what its constructor receives.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.virtualization.requests.RequestLocateServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

import org.jdom.Element;

public class VmLocateServerTask extends RunnableListItem
{
  private Element m_response;
  private String m_originalName;
  private RequestLocateServer m_requestLocateServer;
  private DbProxy m_dbProxy;

  public VmLocateServerTask(DbProxy dbProxy, String originalName, Element response, RequestLocateServer requestLocateServer)
  {
    this.m_dbProxy = dbProxy;
    this.m_originalName = originalName;
    this.m_response = response;
    this.m_requestLocateServer = requestLocateServer;
  }

  public void doWork() throws PssInternalException
  {
    String useName = (new LocateServer(m_dbProxy, m_originalName)).invoke();
    // An unresolved name reaches setResponse as an empty string.
    m_requestLocateServer.setResponse(m_originalName, useName, m_response);
  }
}
