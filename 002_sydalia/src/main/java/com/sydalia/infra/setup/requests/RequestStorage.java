/*
 * Records the storage units a proxy reports for one database instance. The proxy-side instance-id
 * is translated to the main instance through the sending proxy, and the text of every emc-unit
 * child is collected. StorageInstances.reportUsage then receives these units together with the
 * install-only flag.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;

import org.jdom.Element;

public class RequestStorage extends MainRedirectedRequest
{
  public final static String REQUEST_TYPE    = "storage-report";
  public final static String ELEMENT_INSTANCE_ID   = "instance-id";
  public final static String ELEMENT_EMC_UNIT = "emc-unit";
  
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
    DbProxy dbProxy             = DbProxy.loadById(sendingProxyId, true);
    int          proxyInstanceId  = XmlUtility.getChildTextMandatoryAsInt(request, ELEMENT_INSTANCE_ID);
    // install-only is optional and defaults to false when the element is missing.
    boolean      installOnly      = XmlUtility.getChildTextAsBooleanWithDefault(request, "install-only", false);
    
    
    
    DbInstance databaseInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, proxyInstanceId, true);
    
    ArrayList<String> storageInstances = new ArrayList<String>();
    // The units keep the order of the request's emc-unit elements. When there are none, an empty
    // array is still reported.
    for (Object emc : request.getChildren(ELEMENT_EMC_UNIT))
    {
      Element xml = (Element)emc;
      storageInstances.add(xml.getText());
    }
    
    StorageInstances storage = new StorageInstances(databaseInstance);
    storage.reportUsage(installOnly, storageInstances.toArray(new String[0]));
  }
}
