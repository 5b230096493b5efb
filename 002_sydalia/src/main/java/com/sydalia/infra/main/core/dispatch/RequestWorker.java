/*
 * Runs one request against one proxy on a task pool thread and holds the outcome until a waiting
 * collector reads it. run calls doWork, which checks that the proxy row still exists and that the
 * controller lets the request's product and installation run on this proxy. It then sends either a
 * JAXB object or a JDOM document through a ClientRequestor and stores the reply in the matching
 * field. Any throwable is kept as the error, and in every case the finished flag is set and
 * waiters on the shared notification object are woken. getResponse then returns the error if there
 * is one, otherwise the reply matching the request kind.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.jdom.Document;

public class RequestWorker implements Runnable
{
  private int m_proxyId;
  private MessageObjectInterface m_response;
  private Document m_responseDoc;
  private boolean m_isFinished;
  private Throwable m_error;
  /**
   * Lock object owned by the creator; RequestDispatcher hands the same object to all workers of
   * one dispatch, so a single notifyAll wakes its collector.
   */
  private Object m_notification;
  private ProxyRequestMessage m_requestMessage;

  public RequestWorker(int proxyId, ProxyRequestMessage requestMessage, Object notification)
  {
    m_proxyId = proxyId;
    m_requestMessage = requestMessage;
    m_isFinished = false;
    m_notification = notification;
  }

  @Override
  public void run()
  {
    try
    {
      doWork();
    }
    catch (Throwable e)
    {
      // Catching Throwable means no failure escapes to the pool thread; the error is reported only
      // through getResponse.
      m_error = e;
    }
    finally
    {
      // The flag is set before notifying so that the collector, once woken, finds this worker
      // finished on its next scan.
      m_isFinished = true;
      synchronized (m_notification)
      {
        m_notification.notifyAll();
      }
    }
  }

  private void doWork() throws PssInternalException
  {
    MainThread.setMainThread(true);
    DbProxy dbProxy = DbProxy.loadById(m_proxyId, false);
    // A missing proxy ends the work with neither reply nor error, so getResponse wraps a null
    // response instead of an exception.
    if(dbProxy == null)
    {
      MainDispatchLogger.getLogger().fine("assuming proxy was deleted, ignoring to allow removal of " +
                                          "backup files");
      return;
    }

    if(isDestinationAvailable())
    {
      if(m_requestMessage.isJaxbMessage())
      {
        MessageObjectInterface request = (MessageObjectInterface)m_requestMessage.getMessage();
        m_response = sendRequestToProxy(m_requestMessage.getClientRequestorParameters(), request);
      }
      else
      {
        Document request = (Document)m_requestMessage.getMessage();
        m_responseDoc = sendRequestToProxy(m_requestMessage.getClientRequestorParameters(), request);
      }
    }
    else
    {
      // Thrown here and caught by run, so the caller sees it as this proxy's error response,
      // carrying the node alias, product code and installation code.
      InfraException e = new InfraException(null, "destination not available");
      e.setErrorNumber(11759);
      e.setParameter("node", dbProxy.getAlias());
      e.setParameter("product", m_requestMessage.getClientRequestorParameters().getProductCode().getCode());
      e.setParameter("installation", m_requestMessage.getClientRequestorParameters().getInstallationCode().getCode());
      throw e;
    }
  }

  private boolean isDestinationAvailable() throws PssInternalException
  {
    return RequestDispatcher.canRun(m_requestMessage.getClientRequestorParameters().getProductCode().getCode(),
                                    m_requestMessage.getClientRequestorParameters().getInstallationCode().getCode(),
                                    m_proxyId);
  }

  public boolean isFinished()
  {
    return m_isFinished;
  }

  public ProxyResponseMessage getResponse()
  {
    // The error wins over any reply; otherwise isJaxbMessage picks the field doWork filled, which
    // is null if doWork returned early.
    if(m_error != null)
    {
      return new ProxyResponseMessage(m_error);
    }
    if(m_requestMessage.isJaxbMessage())
    {
      return new ProxyResponseMessage(m_response);
    }
    else
    {
      return new ProxyResponseMessage(m_responseDoc);
    }
  }

  /**
   * The object is marshalled to bytes, sent, and the returned stream is unmarshalled with the same
   * JaxbContext; any failure is logged and rethrown as InfraException naming the request.
   */
  private MessageObjectInterface sendRequestToProxy(ClientRequestorParameters proxyConfig, MessageObjectInterface request)
    throws PssInternalException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      JaxbContext.getInstance().marshal(request, out);
      ClientData data = new ClientData(new ByteArrayInputStream(out.toByteArray()));

      // A message type has no effect on JAXB sends; a non-empty one is only logged.
      if (!"".equals(proxyConfig.getMessageType()))
        MainDispatchLogger.getLogger().
          fine("Request message parameters contain message type parameter which will be iognored in JAXB messages");

      ClientRequestor requestor = getClientRequestor(proxyConfig);
      ClientData clientData = requestor.sendAndReceive(data);
      MessageObjectInterface root = JaxbContext.getInstance().
                        unmarshal(clientData.getReturnedInputStream());
      return root;
    }
    catch (Throwable ioe)
    {
      MainLogger.getLogger().warning("1002802", ioe);
      throw new InfraException(ioe, "Error in sendRequestToProxy for message - " + m_requestMessage.toString());
    }
  }

  /**
   * send the request as xml to the proxy based on the parameters. if the message type
   * is not empty, it will be wrapped by a Requestor prior to sending
   *
   * @param proxyConfig the parameters telling how to send the request
   * @param request the original (not wrapped) data to be send
   * @return the returned xml
   * @throws PssInternalException
   */
  public Document sendRequestToProxy(ClientRequestorParameters proxyConfig, Document request)
    throws PssInternalException
  {
    try
    {
      ClientData data = new ClientData(request);

      ClientRequestor requestor = getClientRequestor(proxyConfig);

      // With a non-empty message type the document's root element is wrapped in a Requestor
      // envelope built from the message code and type, and that envelope is sent instead of the
      // plain document.
      if (!proxyConfig.getMessageType().equals(""))
      {
        Requestor requestorMessage = new Requestor(proxyConfig.getMessageCode());
        requestorMessage.addRequest(proxyConfig.getMessageType(), request.getRootElement());
        data = new ClientData(new Document(requestorMessage.getRequests()));
      }

      ClientData clientData = requestor.sendAndReceive(data);
      Document returnedXML = clientData.getReturnedXml();
      // A reply can come back as a raw stream rather than parsed XML, so it is parsed here with
      // XmlBuilder.
      if(returnedXML == null) // build xml from inputStream
      {
        InputStream is = clientData.getReturnedInputStream();
        XmlBuilder xml = new XmlBuilder(is);
        returnedXML = xml.getDocument();
      }
      return returnedXML;
    }
    catch (Throwable ioe)
    {
      MainLogger.getLogger().warning("1002802", ioe);
      throw new InfraException(ioe, "Error in sendRequestToProxy for message - " + m_requestMessage.toString());
    }
  }

  private ClientRequestor getClientRequestor(ClientRequestorParameters proxyConfig) throws PssInternalException
  {
    try
    {
      StringBuffer proxyAlias = new StringBuffer();
      // For proxy id 7 and alias "abc" this builds "/proxy/7/product_n_code/abc".
      proxyAlias.append("/proxy/").append(m_proxyId).append("/product_n_code/").append(proxyConfig.getAlias());
      ClientRequestor requestor = new ClientRequestor(proxyConfig.getMessageCode(),
                                                      proxyAlias.toString());
      requestor.setTimeout(proxyConfig.getRequestTimeout());
      return requestor;
    }
    catch (Throwable ioe)
    {
      MainLogger.getLogger().warning("1002803", ioe);
      throw new InfraException(ioe, "Error in getClientRequestor");
    }
  }

  /**
   * @return ClientRequestorParameters the parameters of this proxy's configuration
   */
  public ClientRequestorParameters getProxyConfig()
  {
    return m_requestMessage.getClientRequestorParameters();
  }

  /**
   * @return Integer representing this worker's proxy
   */
  public Integer getProxyId()
  {
    return Integer.valueOf(m_proxyId);
  }
}
