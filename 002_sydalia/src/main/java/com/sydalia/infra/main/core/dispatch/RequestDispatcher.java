package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends proxy request messages through a shared task pool and blocks until every worker has
 * finished, or queues them for asynchronous delivery by main.
 */
public class RequestDispatcher
{
  private static final String WAIT_TIMEOUT_IN_POOL =
    "/registry/products/infrastructure/taskpools/products/IN/main-dispatch/wait-timeout";

  /**
   * Created once per JVM by createPool and shared by every dispatcher instance; volatile so that
   * threads see the started pool.
   */
  private static volatile TaskPoolInterface m_pool;
  /**
   * Upper bound in milliseconds for one wait in collectResponse, so a missed notify delays
   * collection by at most this long.
   */
  private static volatile long m_notificationTimeout;
  /**
   * Lock shared with this dispatcher's workers; each worker notifies on it when it finishes so
   * collectResponse can wake and rescan.
   */
  private Object m_notification;
  private java.util.List<RequestWorker> m_workers;

  /**
   * Each synchronous call gets its own instance, so the worker list and notification lock are
   * never shared between calls.
   */
  private RequestDispatcher() throws PssInternalException
  {
    m_notification = new Object();
    m_workers = new ArrayList<RequestWorker>();
    createPool();
  }

  /**
   * Synchronized so concurrent first calls build and start the pool only once; the timeout is read
   * first because collectResponse needs it.
   */
  private static synchronized void createPool() throws PssInternalException
  {
    if(m_pool == null)
    {
      // A missing or non-numeric registry value throws NumberFormatException here, before the pool
      // is created, so the next call tries again.
      m_notificationTimeout = Long.parseLong(QuickRegistry.getValue(WAIT_TIMEOUT_IN_POOL));
      m_pool = new TaskPoolFactory("IN").loadFromRegistry("main-dispatch");
      m_pool.start();
    }
  }

  /**
   * send all the requests described by the messages to the
   * appropriate proxies, and return the data returned by
   * the proxies
   * @param requestMessages the proxies and messages that
   *        should be sent to the proxies
   * @return the data returned from the proxies. this is a list
   *         of proxy id versus document returned, or an exception
   *         thrown during the handling of the message. note that
   *         even though documents are used in the signature, the
   *         type of the returned value could be ProxyResponseMessage
   *         or anything else, based on what its instance. the
   *         requestMessages might include different types of proxy request
   *         messages with different types of responses
   *
   *         BEWARE!!! WHEN SENDING QUEUED, THE RETURNED VOID WILL BE NULL
   * @throws PssInternalException error during handling
   */
  public static Map<Integer, ProxyResponseMessage> sendAndReceive(Map<Integer, ProxyRequestMessage> requestMessages)
    throws PssInternalException
  {
    return sendAndReceive(requestMessages, false);
  }
  public static Map<Integer, ProxyResponseMessage> sendAndReceive(Map<Integer, ProxyRequestMessage> requestMessages,
                                                                  boolean queueMessage)
    throws PssInternalException
  {
    // Queued mode returns immediately with null, so callers must not read the result; replies are
    // not collected here.
    if(queueMessage)
    {
      for (Map.Entry<Integer, ProxyRequestMessage> requestMessage : requestMessages.entrySet())
      {
        // Only the main thread inside the main JVM may add to the request queues directly; any
        // other caller serializes the request to main.
        if(MainThread.isMainJvm() && MainThread.isMainThread()) // we are INSIDE main -> queue directly
        {
          ProxyRequestQueueThread queue = ProxyRequestQueueFactory.
                                                getRequestQueueInstance(requestMessage.getKey(),
                                                                        requestMessage.getValue().getClientRequestorParameters());
          queue.addMessage(requestMessage.getValue());
        }
        else // --- outside main -> forward to main
        {
          sendRequestToMain(requestMessage.getKey(), requestMessage.getValue());
        }
      }
      // Null rather than an empty map, as the javadoc warns.
      return null;
    }
    else
    {
      // An empty request map starts no workers, so collectResponse returns an empty map without
      // waiting.
      RequestDispatcher dispatcher = new RequestDispatcher();
      dispatcher.runWorkers(requestMessages);
      return dispatcher.collectResponse();
    }
  }

  /**
   * send the message to a proxy, and return the document
   * returned by the proxy
   * @param requestMessage the request that need to be sent. based on the
   *                     instance type, it will be sent either as a normal document,
   *                     or as a JAXB object
   * @param proxyId the proxy that will receive the request
   * @return the document returned by the proxy, or an excpetion thrown
   *         during the handling of the message. note that
   *         even though a document is used in the signature, the
   *         type of the returned value could be ProxyResponseMessage
   *         or anything else, based on what its instance. the
   *         requestMessages might include different types of proxy request
   *         messages with different types of responses
   *
   *         BEWARE!!! WHEN SENDING QUEUED, THE RETURNED VOID WILL BE NULL
   * @throws PssInternalException error during handling
   */
  public static ProxyResponseMessage sendAndReceive(Integer proxyId,
                                                    ProxyRequestMessage requestMessage)
    throws PssInternalException
  {
    return sendAndReceive(proxyId, requestMessage, false);
  }
  public static ProxyResponseMessage sendAndReceive(Integer proxyId,
                                                    ProxyRequestMessage requestMessage,
                                                    boolean queueMessgae)
    throws PssInternalException
  {
    if(queueMessgae)
    {
      if(MainThread.isMainJvm() && MainThread.isMainThread()) // we are INSIDE main -> queue directly
      {
        ProxyRequestQueueFactory.getRequestQueueInstance(proxyId, requestMessage.getClientRequestorParameters()).addMessage(requestMessage);
      }
      else // --- outside main -> forward to main
      {
        sendRequestToMain(proxyId, requestMessage);
      }
      return null;
    }
    else
    {
      RequestDispatcher dispatcher = new RequestDispatcher();
      Map<Integer, ProxyRequestMessage> messages = new HashMap<Integer, ProxyRequestMessage>();
      messages.put(proxyId, requestMessage);
      dispatcher.runWorkers(messages);
      // The map holds one entry, so get returns that proxy's response, which wraps an error
      // instead of throwing it.
      return dispatcher.collectResponse().get(proxyId);
    }
  }

  /**
   * execute the request described in the message on all the proxies of this product.
   * @param requestMessage the message being sent
   * @return the document returned by each proxy, or an excpetion thrown
   *         during the handling of the message. note that
   *         even though the documents are used in the signature, the
   *         type of the returned value could be ProxyResponseMessage
   *         or anything else, based on what its instance. the
   *         requestMessages might include different types of proxy request
   *         messages with different types of responses
   *
   *         BEWARE!!! WHEN SENDING QUEUED, THE RETURNED VOID WILL BE NULL
   * @param onlyEnabled true if only enabled proxies are included into results. false - all proxies
   * @throws PssInternalException error during handling
   */
  public static Map<Integer, ProxyResponseMessage> sendAndReceive(ProxyRequestMessage requestMessage,
                                                                  boolean onlyEnabled)
    throws PssInternalException
  {
    return sendAndReceive(requestMessage, false, onlyEnabled);
  }
  /**
   * The same message object is shared by every proxy entry; if no proxy matches, the result is an
   * empty map, or null when queued.
   */
  public static Map<Integer, ProxyResponseMessage> sendAndReceive(ProxyRequestMessage requestMessage,
                                                                  boolean queueMessage,
                                                                  boolean onlyEnabled)
    throws PssInternalException
  {
    DbProxies dbProxies = DbProxies.loadByProduct(requestMessage.getClientRequestorParameters().getProductCode(),
                                                  onlyEnabled);
    Map<Integer, ProxyRequestMessage> request = new HashMap<Integer, ProxyRequestMessage>();
    for (DbProxy proxy : dbProxies)
    {
      request.put(Integer.valueOf(proxy.getId()), requestMessage);
    }
    return RequestDispatcher.sendAndReceive(request, queueMessage);
  }

  /**
   * Each worker is recorded before it is queued, so collectResponse waits even for workers that
   * finish at once.
   */
  private void runWorkers(Map<Integer, ProxyRequestMessage> data) throws PssInternalException
  {
    for(Map.Entry<Integer, ProxyRequestMessage> entiry:data.entrySet())
    {
      RequestWorker worker = new RequestWorker(entiry.getKey(), entiry.getValue(), m_notification);
      m_workers.add(worker);
      m_pool.addTask(worker);
    }
  }

  /**
   * Polls until every worker has reported; a response is either the proxy's reply or a wrapped
   * error. It never returns early if a worker never finishes.
   */
  private Map<Integer, ProxyResponseMessage> collectResponse()
  {
    Map<Integer, ProxyResponseMessage> response = new HashMap<Integer, ProxyResponseMessage>();
    while(m_workers.size() > 0)
    {
      // The scan happens before waiting, so a worker that finished before the wait began is still
      // picked up; a notify sent between the scan and the wait is only noticed when the timeout
      // expires.
      Iterator<RequestWorker> workers = m_workers.iterator();
      while (workers.hasNext())
      {
        RequestWorker worker = workers.next();
        if(worker.isFinished())
        {
          response.put(worker.getProxyId(), worker.getResponse());
          workers.remove();
        }
      }

      // Each wait lasts at most m_notificationTimeout, so the loop rescans regularly even if a
      // notification is missed.
      synchronized (m_notification)
      {
        try
        {
          m_notification.wait(m_notificationTimeout);
        }
        catch (InterruptedException e)
        {
          // OK
        }
      }
    }
    return response;
  }

  /**
   * Asks the controller whether "RequestDispatcher" may run for the product/installation key, for
   * example "AB/12", on this proxy.
   */
  public static boolean canRun(String productCode, String installationCode, int proxyID)
    throws PssInternalException
  {
    TaskParameters taskParameters = new TaskParameters();
    taskParameters.addProduct(productCode + "/" + installationCode, proxyID);
    return Controller.getInstance().canRun("RequestDispatcher", taskParameters);
  }

  private static void sendRequestToMain(Integer proxyId, ProxyRequestMessage requestMessage) throws PssInternalException
  {
    RequestDispatcherParameters parameters = new RequestDispatcherParameters();
    parameters.setProxyId(proxyId);
    parameters.setRequestMessage(requestMessage);
    sendRequestToMain(parameters);
  }

  /**
   * The parameters are serialized as an object stream and handled by main's
   * "request-dispatcher-queued" request, which queues them there.
   */
  private static void sendRequestToMain(RequestDispatcherParameters parameters) throws PssInternalException
  {
    Requestor requestor = new Requestor("in-main-simple-handler-with-user",
                                        "/main");
    requestor.addRequest("request-dispatcher-queued");
    requestor.sendRequests(EnhancedObjectStream.getObjectAsStream(parameters));
  }
}
