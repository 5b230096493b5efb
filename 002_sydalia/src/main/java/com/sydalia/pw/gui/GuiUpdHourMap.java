/*
 * Handles an hour-map update in the base class's usual way, then refreshes hour-group data locally
 * and on the focal points. preBuildXml only queues the predefined query, built from the request's
 * bind variables and parameters, and returns false. preModifyResponseOperations reloads
 * HourGroupsManager and then sends a SETTINGS refresh request to the proxy whose id is read from
 * PS_INPX_PROXY. Every request needs ADMINISTRATE_EXECUTE.
 */
package com.sydalia.pw.gui;

import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Element;

public class GuiUpdHourMap extends GuiManager
{

  protected boolean preBuildXml(List<BindVariable> bindVars,
                                String               queryId,
                                Element request,
                                Element query,
                                ServerClassDataInterface myData,
                                String               queryName)
                          throws Exception
  {
    bindVars = buildBindVariables(XmlUtility.getChildren(query, "bind-variable"));
    buildPredefinedQuery(request.getAttributeValue("id"), queryName, bindVars, buildParameters(XmlUtility.getChildren(query, "parameter")));
    return false;
  }

  protected void preModifyResponseOperations()
  {
    HourGroupsManager.refreshHourGroupManager();
    sendRefreshNotification2EntireFocalPoints();
  }

  protected Permission getPermission()
  {
    return UserPermissionsManager.ADMINISTRATE_EXECUTE;
  }

  private void sendRefreshNotification2EntireFocalPoints()
  {
    // Get the proxy id
    QueriesBuilder qb1 = new QueriesBuilder("hsql", true);
    // Reads the proxy id from the hsql pool with a free query whose id is "18".
    qb1.addFreeQuery("18",
                     "SELECT INPX_ID FROM PS_INPX_PROXY",
                     null
                    );
    Element response = null;
    try {
      response = qb1.sendRequestToFocal().getRootElement();
    }
    catch (RetrieverException  e1) {
      // A failed lookup is only logged. response stays null, so rowset and proxyIdStr also stay
      // null.
      m_logger.config("6600100",
                      "Fail to find out proxy id. sql=SELECT INPX_ID FROM PS_INPX_PROXY. pool= hsql",
                      null,
                      e1
                     );
    }
    Element rowset = null;
    if (response != null)
      rowset = response.getChild("rowset");

    String proxyIdStr = null;
    // Only the first row's INPX_ID is used, even if the table holds more rows.
    if (rowset != null)
      proxyIdStr = rowset.getChild("row").getChildText("INPX_ID");

    // The text proxy id is converted to an Integer and used as the target of a PW/FP SETTINGS
    // request.
    InformerParameters informerParameters =
            new InformerParameters("PW", "FP", "",
                                   new Integer(proxyIdStr), "SETTINGS"
                                  );
    // The request is sent without synchronisation and with errors suppressed, so the update does
    // not wait on the focal points.
    informerParameters.setSynchronized(false);
    informerParameters.setSuppressError(true);

    try {
      InformerRequestor requestor = new InformerRequestor();
      requestor.addRequest(informerParameters);
      requestor.send(); // send the refresh command.
    }
    catch (PssInternalException  e) {
      // A failed send is logged at config level and not rethrown, so the update response still
      // goes back to the GUI.
      m_logger.config("6600101",
                      "Fail to send hour group update to entire focal-points",
                      null,
                      e
                     );
    }
  }
}
