package com.sydalia.pw.gui;

import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.pw.RelatedEnvironmentsSnapshot;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles a request fully inside preBuildXml: it runs the query, writes the reply itself and then
 * stops the inherited XML building.
 */
public class GuiStsLoadProcess extends GuiManager
{
  private static final String GET_STS_LOAD_PROCESS_PARAMS_REQUEST_ID_SUFFIX = "select_sts_load_process_parameters";



  protected boolean preBuildXml(List<BindVariable> bindVars,
                                String               queryId,
                                Element              request,
                                Element              query,
                                ServerClassDataInterface myData,

                                String               queryName)
                          throws Exception
  {
    // The caller's queryId and bindVars are replaced here by values read from the request and its
    // predefined query.
    queryId = request.getAttributeValue("id");
    bindVars = buildBindVariables(XmlUtility.getChildren(query, "bind-variable"));

    // Only the parameters request carries its own technology code; every other request is checked
    // against "IN" by getTechCode.
    if (queryId.endsWith(GET_STS_LOAD_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
      m_technology = request.getChildText("process-tech-code");
    }
    hasPermissionByTechnology(getTechCode(), getPermission());

    Document response = null;
    HashMap<String, String>  parameters = new HashMap<String, String>();
    String   replaceStr = new String();
    // The ~conditions~ placeholder is replaced by an empty string, so the predefined query runs
    // with no added conditions.
    parameters.put("~conditions~", replaceStr);

    QueriesBuilder qb1 = new QueriesBuilder("pw", true);
        qb1.addPreDefinedRequest(queryId, queryName,
                     null, null, "ps_pw_predefined_queries.xml", null, parameters, bindVars
                                                                             );
    response = qb1.runRequestInFocal().getDocument();

    InstanceParamsManager.modifyResponse(response, "ENV_ID");


    // The rowset is relabeled with this request's id so the GUI response is keyed by it.
    response.getRootElement()
            .getChild("rowset")
            .getAttribute("id")
            .setValue(queryId);
        Document guiResponse;

        guiResponse = modifyResponse(response.getRootElement());

        // Runs after modifyResponse because it expects the root/response/rowsets/rowset layout
        // that modifyResponse builds.
        addRelatedEnvs(guiResponse);

    myData.putXml(guiResponse);
    // The reply was already put into myData, so no further building is wanted.
    m_continueBuildXml = false;
    return true;
  }

  /**
   * An empty code or "TC" falls back to "IN", as does every request other than the parameters
   * request.
   */
  protected String getTechCode()
  {
    String technology;

    if (m_firstRequestId.endsWith(GET_STS_LOAD_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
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

  /**
   * The parameters request only needs view rights; every other request needs execute rights.
   */
  protected Permission getPermission()
  {
    Permission permission;

    if (m_firstRequestId.endsWith(GET_STS_LOAD_PROCESS_PARAMS_REQUEST_ID_SUFFIX)) {
      permission = UserPermissionsManager.ADMINISTRATE_VIEW;
    } else {
      permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
    }
    return permission;
  }

    /**
     * Adds REL_ENV_IDS and REL_ENV_NAMES to every row, and leaves them empty when an environment
     * has no related ones. Returns early if any level of the layout is missing.
     */
    private void addRelatedEnvs(Document guiResponse)
                         throws Exception
    {
      // Get the response element and return if it is null
      Element rootElement = guiResponse.getRootElement();
      Element responseElement = rootElement.getChild("response");
      if (responseElement == null)
        return;

      // Get the rowsets element and return if it is null
      Element rowsetsElement = responseElement.getChild("rowsets");
      if (rowsetsElement == null)
        return;

      // Get the rowset element and return if it is null
      Element rowsetElement = rowsetsElement.getChild("rowset");
      if (rowsetElement == null)
        return;

      // Create the helper for getting the related envs.
      RelatedEnvironmentsSnapshot  res = new RelatedEnvironmentsSnapshot();

      // Iterate over the rows
      for (Element rowElement : XmlUtility.getChildren(rowsetElement, "row")) {
        // Get the environment ID
        String envId = rowElement.getChildText("ENV_ID");

        // Add an element For the string of related env IDs and an element for
        // the string of the related env names
        Element relElementIds = new Element("REL_ENV_IDS");
        // Both elements are added before their text is set, so a row with no related envs still
        // gets two empty elements.
        rowElement.addContent(relElementIds);
        Element relElementNames = new Element("REL_ENV_NAMES");
        rowElement.addContent(relElementNames);

        // Create the string buffer that will keep the string of related env IDs
        // and the string buffer for the related env names.
        StringBuffer envIdsSB = new StringBuffer();
        StringBuffer envNamesSB = new StringBuffer();

        // Get the map of related envs.
        Map<String, String>  relEnvMap = res.getRelatedEnvs(envId);

        // Iterate over the related envs IDs
        for (String relEnvId : relEnvMap.keySet()) {
          // Append the related env ID and name to the relevant buffer.
          envIdsSB.append("," + relEnvId);
          // Each item is prefixed by its separator, and the first one is cut off below. For
          // {3:"A", 7:"B"} this gives "3,7" and "A, B", in the map's key order.
          envNamesSB.append(", " + relEnvMap.get(relEnvId));
        }

        // Set the related env IDs and names as the text for the new elements.
        relElementIds.setText(envIdsSB.length() > 0 ? envIdsSB.substring(1) : "");
        relElementNames.setText(envNamesSB.length() > 0 ? envNamesSB.substring(2) : "");
      }
    }
}
