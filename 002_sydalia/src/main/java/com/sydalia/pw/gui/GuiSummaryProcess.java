/*
 * Answers a summary-process request by running one predefined query and storing the reshaped
 * result directly in myData. preBuildXml takes the request id, records the process technology code
 * when the id ends with the parameters suffix, and checks permission through getTechCode and
 * getPermission. It then runs the query from ps_pw_predefined_queries.xml, passes INSTANCE_ID
 * through InstanceParamsManager, and tags the rowset with the request id before converting it.
 * getTechCode and getPermission both depend on the inherited m_firstRequestId and m_technology, so
 * preBuildXml sets m_technology before it calls them.
 */
package com.sydalia.pw.gui;

import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GuiSummaryProcess extends GuiManager
{
  private static final String GET_SUMMARY_PROCESS_PARAMS_REQUEST_ID_SUFFIX = "select_summary_process_parameters";



  protected boolean preBuildXml(List<BindVariable> bindVars,
                                String               queryId,
                                Element              request,
                                Element              query,
                                ServerClassDataInterface myData,

                                String               queryName)
                          throws Exception
  {
    queryId = request.getAttributeValue("id");
    bindVars = buildBindVariables(XmlUtility.getChildren(query, "bind-variable"));

    // Only the parameters request carries process-tech-code; for other requests m_technology keeps
    // whatever value it already had.
    if (queryId.endsWith(GET_SUMMARY_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
      m_technology = request.getChildText("process-tech-code");
    }
    hasPermissionByTechnology(getTechCode(), getPermission());

    Document response = null;
    HashMap<String, String>  parameters = new HashMap<String, String>();
    String   replaceStr = new String();
    // The ~conditions~ placeholder is replaced with an empty string, so the predefined query runs
    // with no extra conditions.
    parameters.put("~conditions~", replaceStr);

    QueriesBuilder qb1 = new QueriesBuilder("pw", true);
        qb1.addPreDefinedRequest(queryId, queryName,
                     null, null, "ps_pw_predefined_queries.xml", null, parameters, bindVars
                                                                             );
    response = qb1.runRequestInFocal().getDocument();

    InstanceParamsManager.modifyResponse(response, "INSTANCE_ID");


    // Sets the rowset's id to the request id, so the converted response is labelled with the
    // request it answers.
    response.getRootElement()
            .getChild("rowset")
            .getAttribute("id")
            .setValue(queryId);
    Document guiResponse = modifyResponse(response.getRootElement());

    myData.putXml(guiResponse);
    // The response is already stored in myData, so m_continueBuildXml is cleared and true is
    // returned.
    m_continueBuildXml = false;
    return true;
  }

  protected String getTechCode()
  {
    String technology;

    // For example, a first request id ending in select_summary_process_parameters with
    // m_technology "OR" gives "OR", while "TC" or an empty string gives "IN". Any other first
    // request id gives "IN".
    if (m_firstRequestId.endsWith(GET_SUMMARY_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
      if ((m_technology.length() != 0)&&
          !(m_technology.equals("TC"))) {
        technology = m_technology;
      } else {
        technology = "IN";
      }
    } else {
      technology = "IN";
    }
    return technology;
  }

  protected Permission getPermission()
  {
    Permission permission;

    // Reading the parameters needs only view permission; every other request needs execute
    // permission.
    if (m_firstRequestId.endsWith(GET_SUMMARY_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
      permission = UserPermissionsManager.ADMINISTRATE_VIEW;
    } else {
      permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
    }
    return permission;
  }

}
