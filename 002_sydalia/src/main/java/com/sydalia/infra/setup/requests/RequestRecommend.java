/*
 * Receives recommendations forwarded by a proxy and registers each one as a RecommendDynamic.
 * realDoWork loads the sending proxy once and handles every recommend child in turn.
 * handleRecommend runs the worker inside its own try/catch, so each element gets a reply carrying
 * its id and a success flag, and one bad element does not stop the rest. The worker reads the
 * mandatory fields, maps the proxy-side instance id to the local DbInstance and maps the
 * technology string to a TechnologyCode before adding the recommendation.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.recommend.RecommendDynamic;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 @description "Handles a recommendations sent from a proxy."
 
 @response
|* success - true or false - indicating whether or not the recommendation was actually added to list *|
|* id      - id given to this recommendation by proxy *|

 @sending-parameters
    proxy-instance-id - local instance-id of instance on proxy
    recommend-reason  - reason for recommendation
    recommend-server  - server name
    recommend-name    - product name
    recommend-tech    - technology code.
    parameter elements
    
*/

public class RequestRecommend extends MainRedirectedRequest
{
  public final static String REQUEST_TYPE     = "recommend";
  
  public static final String RECOMMEND        = "recommend";
  public static final String SUCCESS          = "success";

  public static final String SOURCE_INSTANCE_PROXY_ID  = "proxy-instance-id";
  public static final String RECOMMEND_SERVER  = "recommend-server";
  public static final String RECOMMEND_NAME    = "recommend-name";
  public static final String RECOMMEND_TECHNOLOGY  = "recommend-tech";

  public static final String RECOMMEND_REASON = "recommend-reason";
  

  
  
  protected String getServiceId()
  {
    return "in-setup-simple";
  }



  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }



  protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
  {
    // The proxy is loaded once per request and shared by all recommend elements, which need it to
    // translate their instance ids.
    DbProxy dbProxy      = DbProxy.loadById(sendingProxyId, true);

    for (Element recommendXml : XmlUtility.getChildren(request, RECOMMEND))
    {
      handleRecommend(recommendXml, dbProxy, response);
    }
  }
  
  private void handleRecommend(Element xml, DbProxy dbProxy, Element response) throws PssInternalException
  {
    // The id is read outside the try. An exception raised while reading it leaves the loop in
    // realDoWork instead of becoming a success false reply.
    String id = XmlUtility.getAttributeMandatory(xml, "id");
    
    // do not let a failure on one recommend abort the entire request.
    String success;
    try 
    {
      handleRecommendWorker(xml, dbProxy);
      success = "true";
    }
    catch (Exception e)
    {
      // The error is logged and the XML it returns is discarded, so the caller only sees success
      // false for this id.
      ExceptionHandler.logAndReturnXmlError(e, SetupLogger.getLogger());
      success = "false";
    }

    
    //
    // return result
    //
    Element recommend = new Element(RECOMMEND);
    // For example, a recommend with id 7 whose worker threw produces a recommend reply element
    // with id 7 and success false.
    recommend.setAttribute("id", id);
    recommend.setAttribute(SUCCESS, success);
    
    response.addContent(recommend);
  }
  
  private void handleRecommendWorker(Element xml, DbProxy dbProxy) throws PssInternalException
  {
    DbInstance dbInstance = getInstance(xml, dbProxy);
    int  recommendReason = XmlUtility.getChildTextMandatoryAsInt(xml, RECOMMEND_REASON);
    
    
    String server        = XmlUtility.getChildTextMandatory(xml, RECOMMEND_SERVER);
    String name          = XmlUtility.getChildTextMandatory(xml, RECOMMEND_NAME);
    String technology    = XmlUtility.getChildTextMandatory(xml, RECOMMEND_TECHNOLOGY);
    Parameters parameters = ParametersXml.produce(xml, true);
  
    // The technology string is resolved through the registered products registry, and an exception
    // here counts as a failed recommend.
    TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
    
    RecommendDynamic recommend = new RecommendDynamic(recommendReason, dbInstance, 
                                                      technologyCode, 
                                                      server, name, parameters);
    // This is reached only when every mandatory field and lookup above succeeded, because any of
    // them throwing skips the add.
    recommend.add();

  }

  private DbInstance getInstance(Element request, DbProxy dbProxy) throws PssInternalException
  {
    // proxy-instance-id is the instance id as known on the proxy. It is translated to the
    // main-side instance through the sending proxy.
    int instanceIdProxy = XmlUtility.getChildTextMandatoryAsInt(request, SOURCE_INSTANCE_PROXY_ID);
    DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, instanceIdProxy, true);
    
    return dbInstance;
  }


  
}
