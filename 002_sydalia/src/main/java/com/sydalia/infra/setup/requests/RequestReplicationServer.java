/*
 * Records which Sybase instances a replication server, reported by a proxy, is connected to.
 * realDoWork strips the request down to its parameter elements and reads the replication server's
 * proxy-side instance id and the sybase-instances complex parameter. It then translates every
 * proxy-side id to the main instance id through the sending proxy, stores the connections and
 * clears the roles cache.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.sitemap.core.ReplicationServerConnections;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestReplicationServer extends MainRedirectedRequest
{
  public final static String REQUEST_TYPE = "replication-server-report";

  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }
  
  protected String getServiceId()
  {
    return "in-setup-simple";
  }
  
  
  protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
  {
    //
    // load all attributes
    //
    DbProxy proxy = DbProxy.loadById(sendingProxyId, true);
    
    //
    // keep only the parameter elements of the request
    //
    cleanRequest(request);
    
    //
    // retrieve replication-server-id
    //
    Parameters parameters = ParametersXml.produce(request);
    
    // instance-id is mandatory and is translated before the Sybase check, so an untranslatable
    // replication server id fails the request even when no instances follow.
    Integer proxyReplicationServerId = parameters.getParameterValueAsInteger("instance-id", true);
    Integer translatedReplicationServerId = getMainId(proxy, proxyReplicationServerId);
    
    ComplexParameter sybaseInstancesIds = (ComplexParameter)parameters.getParameter("sybase-instances", false);
    // With no sybase-instances parameter, the stored connections are left unchanged and the roles
    // cache is not cleared.
    if (sybaseInstancesIds == null) // no sybase instances reported
    {
      return;
    }
    
    LinkedList<Integer> translatedIdsSybaseInstances = new LinkedList<Integer>();
 
    // Each instance-id attribute across the complex parameter is translated in order. For example,
    // proxy ids 4 and 9 become the main ids of the instances mapped to them, in the same order.
    for(Integer proxySybaseInstanceId : sybaseInstancesIds.getCrossAttributeValuesAsInteger("instance-id"))
    {
      translatedIdsSybaseInstances.add(getMainId(proxy, proxySybaseInstanceId));
    }
    
    ReplicationServerConnections.updateConnections(proxy, translatedReplicationServerId, translatedIdsSybaseInstances);
    
    // The cache is cleared only after the connections are updated, so later lookups do not use
    // cached data from before the update.
    RolesCache.clearCache(false, true, null);
  }
  
  // removes every child element of the request that is not a parameter element
  private void cleanRequest(Element request)
  {
    Iterator<?> iterator = request.getChildren().iterator();

    while (iterator.hasNext())
    {
      Element child = (Element)iterator.next();
      
      // Removal goes through the iterator, because JDOM's getChildren list is live and removing
      // directly from it while iterating would throw ConcurrentModificationException.
      if (!child.getName().equalsIgnoreCase("parameter") ) iterator.remove();
    }
  }
  

  // translate the id received from proxy of the instance to id of instance in the main
  private Integer getMainId(DbProxy proxy, Integer proxyInstanceId) throws PssInternalException
  {
    DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(proxy, proxyInstanceId, true);
    return Integer.valueOf(dbInstance.getId());
  }

}
