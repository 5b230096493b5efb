/*
 * Dispatches batched alert-settings requests from the GUI to handlers chosen by request id, and
 * returns their results as one marshalled Rowsets document. A static initializer fills two shared
 * maps once: the usual handlers, and a smaller set used only for requests marked with the pu-focal
 * code. For each request element, serverClassFunction picks a handler and passes it the login user
 * id, the whole request document and the element. It then appends the rowset that the handler
 * returns. After the loop the top-level error code is set, and a lone failing request is collapsed
 * into just that code before the reply is written.
 */
package com.sydalia.alerts.settings.handlers;

import com.sydalia.alerts.settings.handlers.common.GetApptiersByEnvironmentHandler;
import com.sydalia.alerts.settings.handlers.common.GetEnvironmentsHandler;
import com.sydalia.alerts.settings.handlers.common.GetInstancesByApptierMetricHandler;
import com.sydalia.alerts.settings.handlers.common.GetInstancesByApptierNodesHandler;
import com.sydalia.alerts.settings.handlers.general.GeneralSettingsGetHistoricalPeriodHandler;
import com.sydalia.alerts.settings.handlers.general.GeneralSettingsGetMaxRowsHandler;
import com.sydalia.alerts.settings.handlers.general.GeneralSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.general.MOMSettingsGetHandler;
import com.sydalia.alerts.settings.handlers.general.MOMSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.general.MailSettingsGetHandler;
import com.sydalia.alerts.settings.handlers.general.MailSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.general.SCOMSettingsGetHandler;
import com.sydalia.alerts.settings.handlers.general.SCOMSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.general.SNMPSettingsGetHandler;
import com.sydalia.alerts.settings.handlers.general.SNMPSettingsGetTrapVersionHandler;
import com.sydalia.alerts.settings.handlers.general.SNMPSettingsGetVersionHandler;
import com.sydalia.alerts.settings.handlers.general.SNMPSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.instances.GetInstancesSettingsListHandler;
import com.sydalia.alerts.settings.handlers.instances.InstanceSettingsUpdateHandler;
import com.sydalia.alerts.settings.handlers.metrics.activities.DisableAllMetricsHandler;
import com.sydalia.alerts.settings.handlers.metrics.activities.EnableAvailabilityMetricsHandler;
import com.sydalia.alerts.settings.handlers.metrics.activities.GetMetricsAvailabilityByInstanceIdHandler;
import com.sydalia.alerts.settings.handlers.metrics.activities.UpdateMetricsActivationHandler;
import com.sydalia.alerts.settings.handlers.metrics.activities.UpdateProxyMetricsActivationHandler;
import com.sydalia.alerts.settings.handlers.metrics.operations.CopyMetricsSettingsHandler;
import com.sydalia.alerts.settings.handlers.metrics.operations.GetInstancesFilterListHandler;
import com.sydalia.alerts.settings.handlers.metrics.operations.GetInstancesListForOperationHandler;
import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricCompactDetailsHandler;
import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricsListForOperationByInstanceIdHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetAgentsMetricThresholdsTabAgentsListHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetAgentsMetricThresholdsTabInstallationTypeListHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetAgentsMetricThresholdsTabServerInstanceExcludeHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetFocalsMetricThresholdsTabFocalsListHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetInstanceDefaultMailHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetLicensesMetricThresholdsTabLicensesListHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricActionsDetailsHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricActionsSummaryHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricDescriptionTabHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricSchedulingTabHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricThresholdsTabHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.GetMetricThresholdsTableTabHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.UpdateMetricPropertiesHandler;
import com.sydalia.alerts.settings.handlers.metrics.properties.UpdateProxyMetricPropertiesHandler;
import com.sydalia.alerts.settings.handlers.metrics.settings.CreateCustomizedMetricHandler;
import com.sydalia.alerts.settings.handlers.metrics.settings.CreateProxyCustomizedMetricHandler;
import com.sydalia.alerts.settings.handlers.metrics.settings.DeleteCustomizedMetricHandler;
import com.sydalia.alerts.settings.handlers.metrics.settings.DeleteProxyCustomizedMetricHandler;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.Rowsets;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class AlertsGUIServer implements ServerClassInterface
{
  public static final String SERVICE_ID = "in-alerts-settings";
  public static Logger logger = null;
  /**
   * Keyed by the request element's id attribute, and each value is one handler instance shared by
   * every later request with that id. In the code shown, only init writes to this map; afterwards
   * it is only read.
   */
  private static Map<String, AlertsGUIRequestHandlerInterface> requestHandlers = new HashMap<String, AlertsGUIRequestHandlerInterface>();
  /**
   * The handlers of the requests that the main sends on to a proxy's Alerts FocalPoint (ProxyDistributor
   * marks them with the code pu-focal), where the GUI's requests of those ids are handled otherwise.
   */
  private static Map<String, AlertsGUIRequestHandlerInterface> forwardedRequestHandlers = new HashMap<String, AlertsGUIRequestHandlerInterface>();
  
  /**
   * Runs once when the class is loaded, so both maps are full before any instance serves a
   * request.
   */
  static
  {
    init();
  }

  private static void init()
  {
    // Ids are matched as exact strings, so "7004" and "70041" are unrelated keys with separate
    // handlers.
    requestHandlers.put("7030", new GetEnvironmentsHandler());
    requestHandlers.put("7031", new GetApptiersByEnvironmentHandler());
    requestHandlers.put("7033", new GetInstancesByApptierMetricHandler());
    requestHandlers.put("7034", new GetInstancesByApptierNodesHandler());

    requestHandlers.put("7004", new GeneralSettingsGetHistoricalPeriodHandler());
    requestHandlers.put("70041", new GeneralSettingsGetMaxRowsHandler());
    requestHandlers.put("7005", new GeneralSettingsUpdateHandler());
    requestHandlers.put("7006", new MailSettingsGetHandler());
    requestHandlers.put("7007", new MailSettingsUpdateHandler());
    requestHandlers.put("7008", new SNMPSettingsGetHandler()); 
    requestHandlers.put("70081", new SNMPSettingsGetVersionHandler());
    requestHandlers.put("70082", new SNMPSettingsGetTrapVersionHandler());
    requestHandlers.put("70091", new SNMPSettingsUpdateHandler());
    requestHandlers.put("7010", new MOMSettingsGetHandler());
    requestHandlers.put("7012", new MOMSettingsUpdateHandler());
    requestHandlers.put("7013", new SCOMSettingsGetHandler());
    requestHandlers.put("7014", new SCOMSettingsUpdateHandler());

    requestHandlers.put("7032", new GetInstancesSettingsListHandler());
    requestHandlers.put("70021", new InstanceSettingsUpdateHandler());
      
    // Ids 113 and 111 also have pu-focal entries below, so the handler used for them depends on
    // the request's code attribute.
    requestHandlers.put("113", new CreateCustomizedMetricHandler());
    requestHandlers.put("111", new DeleteCustomizedMetricHandler());
      
    //Activities
    requestHandlers.put("2001", new GetMetricsAvailabilityByInstanceIdHandler());
    requestHandlers.put("2002", new UpdateMetricsActivationHandler());
    // The activation that the main sends on to a proxy's Alerts FocalPoint (MetricsActivationOperator)
    requestHandlers.put("2052", new UpdateProxyMetricsActivationHandler());
    requestHandlers.put("120", new EnableAvailabilityMetricsHandler());
    requestHandlers.put("119", new DisableAllMetricsHandler());

    //Operations
    requestHandlers.put("2011", new GetMetricsListForOperationByInstanceIdHandler());
    requestHandlers.put("2012", new GetInstancesListForOperationHandler());
    requestHandlers.put("2013", new GetMetricCompactDetailsHandler());    
    requestHandlers.put("2014", new CopyMetricsSettingsHandler());
    requestHandlers.put("7040", new GetInstancesFilterListHandler());
    
    //Properties
    requestHandlers.put("1101", new GetMetricDescriptionTabHandler());
    requestHandlers.put("117", new GetMetricSchedulingTabHandler());
    requestHandlers.put("112", new GetMetricThresholdsTabHandler());
    requestHandlers.put("1122", new GetMetricThresholdsTableTabHandler());    
    requestHandlers.put("114", new GetMetricActionsDetailsHandler());
    requestHandlers.put("773", new GetMetricActionsSummaryHandler());
    requestHandlers.put("774", new GetInstanceDefaultMailHandler());
    requestHandlers.put("114", new GetMetricActionsDetailsHandler());
    // Ordinary requests with id 115 get this handler, while a pu-focal request with the same id
    // goes to UpdateProxyMetricPropertiesHandler instead.
    requestHandlers.put("115", new AlertsGUIRequestAsIsRouteToProxyHandler());   
    requestHandlers.put("118", new UpdateMetricPropertiesHandler());    
    // These entries are consulted only when the request's code attribute is pu-focal. Ids 119 and
    // 120 both get an UpdateProxyMetricsActivationHandler, the same class that is registered for
    // 2052 above, but each put makes a separate instance.
    forwardedRequestHandlers.put("115", new UpdateProxyMetricPropertiesHandler());
    forwardedRequestHandlers.put("118", new UpdateProxyMetricPropertiesHandler());
    forwardedRequestHandlers.put("113", new CreateProxyCustomizedMetricHandler());
    forwardedRequestHandlers.put("111", new DeleteProxyCustomizedMetricHandler());
    forwardedRequestHandlers.put("119", new UpdateProxyMetricsActivationHandler());
    forwardedRequestHandlers.put("120", new UpdateProxyMetricsActivationHandler());
    
    //Metric threshold tabs
    requestHandlers.put("779", new GetFocalsMetricThresholdsTabFocalsListHandler());
    requestHandlers.put("775", new GetAgentsMetricThresholdsTabAgentsListHandler());
    requestHandlers.put("776", new GetAgentsMetricThresholdsTabInstallationTypeListHandler());
    requestHandlers.put("777", new GetAgentsMetricThresholdsTabServerInstanceExcludeHandler());
    requestHandlers.put("778", new GetLicensesMetricThresholdsTabLicensesListHandler());
  }

  /**
   * Handles one message. Nothing is written when the root's name attribute is not GUI. Otherwise
   * each request is answered with one rowset, appended in the order of the request list.
   */
  public void serverClassFunction(ServerClassDataInterface data) throws Exception
  {
    Document requestDocument = data.getXml();
    Element root = requestDocument.getRootElement();
    
    PrintStream output = new PrintStream(data.getOutputStream());
    
    String requestor = root.getAttribute("name").getValue();
    
    // A request from any sender other than GUI gets no response at all.
    if(!requestor.equals("GUI")){
      return;
    }
    // The same login user id is handed to every handler in the batch.
    String userId = root.getChildText("login-user-id");
    List<Element> requests = XmlUtility.getList(root.getChildren("request"));
    Iterator<Element> requestsIter = requests.iterator();
    Rowsets responseRowsets = new Rowsets();
    while(requestsIter.hasNext()){
      Element request = requestsIter.next();
      String requestId = request.getAttributeValue("id");
      // The ordinary handler is looked up first, so it is the default unless the pu-focal check
      // below replaces it.
      AlertsGUIRequestHandlerInterface requestHandler = requestHandlers.get(requestId);
      // Worked case: id 118 without a code resolves to UpdateMetricPropertiesHandler, and with
      // code pu-focal to UpdateProxyMetricPropertiesHandler. Id 2002 with pu-focal has no
      // forwarded entry, so it keeps the ordinary handler.
      if ("pu-focal".equals(request.getAttributeValue("code")) && forwardedRequestHandlers.containsKey(requestId))
      {
        requestHandler = forwardedRequestHandlers.get(requestId);
      }
      // Each handler receives the full request document as well as its own request element, so it
      // can read data on the root besides its own parameters.
      JaxbRowset responseRowset = requestHandler.handleRequest(userId, requestDocument, request);
      responseRowsets.getRowset().add(responseRowset);
      // The top-level error is replaced with a fresh code-0 error on every pass. With several
      // requests it therefore stays 0, even when individual rowsets carry failure codes.
      responseRowsets.setError(new JaxbError());
      responseRowsets.getError().setCode((short)0);
    }
    
    // A single failed request is reported through the top-level error code only
    JaxbRowset responseRowset = responseRowsets.getRowset().get(0);
    // Worked case: one request whose rowset reports code 5 yields an empty rowset list and
    // top-level code 5. With two requests, or with one that succeeds, all rowsets are returned
    // under code 0.
    if(responseRowsets.getRowset().size() == 1 && responseRowset.getError().getCode() != 0){
      responseRowsets.getError().setCode(responseRowset.getError().getCode());
      responseRowsets.getRowset().clear();
    }
    
    // The marshalled document goes straight into the client's output stream through the
    // PrintStream, and nothing else is written to it.
    JaxbContext.getInstance().marshal(responseRowsets, output);
    
  }
}
