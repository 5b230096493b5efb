/*
 * Serves upgrade GUI requests. Each request element in the incoming XML is recorded in
 * m_requestsList and checked for IN/ADMINISTRATE_EXECUTE permission. It is then either answered at
 * once from the registry (get_directory, set_directory) or added to the shared QueriesBuilder.
 * After the loop, all queued queries run in one call. modifyResponse wraps each resulting rowset
 * in the response built for the request whose id that rowset carries, and removes that request
 * from the list. m_queryId follows the request being handled, so an error response can be tied to
 * it.
 */
package com.sydalia.pw.gui;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class GuiUpgradeManager implements ServerClassInterface
{
  private static final String ROOT = "root";
  private static final String NAME = "name";
  private static final String GUI = "gui";
  private static final String REQUEST = "request";
  private static final String DESC = "desc";
  private static final String ID = "id";
  private static final String USER = "login-user-id";
  private static final String PW_PREDEFINED_QUERIES_FILE = "ps_pw_upg_predefined_queries.xml";
  private static final String DATA_FILES_DIR = "data-files-dir";
  private static final String UPGRADE_URL = "registry/products/pw/upgrade/parameters";
  private static final String HOST = "database/pw_server";
  private static final String FOCALPOINT_URL =
          "registry/products/pw/focalpoint";


  // The query builder object that will generate the SQL statements.
  private QueriesBuilder qb = null;
  /**
   * Holds the pending requests in arrival order. getResponse removes an entry once it is matched,
   * so each entry answers at most one rowset.
   */
  private List<GuiRequestParameters> m_requestsList =
          new ArrayList<GuiRequestParameters>();

  private static final Logger m_logger =
          LogService.loadLogger("com.sydalia.pw.gui", null, "PW", "FP",
                                null, null, false, null
                               );

  /**
   * Read by handleException to label the error response.
   */
  private String m_queryId = null;

  public void serverClassFunction(ServerClassDataInterface myData)
                           throws Exception
  {
    Element rootElement = myData.getXml().getRootElement();
    List<?> requests = rootElement.getChildren(REQUEST); // list of request elements
    String queryName = null; // the type of query to be run
    String userId = null;
    Element request = null;
    Element query = null;
    List<BindVariable> bindVars = null;
    Document result = null;

    // The login user id is later converted to an Integer for the permission check.
    userId = rootElement.getChildText(USER);

    for (int counter = 0; counter < requests.size(); counter++) {
      // request = the request element from the XML obtained from SQL GUI
      request = (Element)requests.get(counter);

      // Create new request element and place it in the array
      m_requestsList.add(new GuiRequestParameters(request.getAttributeValue(ID),
                                                  request.getAttributeValue(DESC)
                                                 )
                        );

      query = request.getChild("predefined-request");
      queryName = query.getAttributeValue(NAME);
      m_queryId = request.getAttributeValue(ID);      

      bindVars = buildBindVariables(query.getChildren("bind-variable"));

      try {
        // The request is registered before this check, so handleException can build a response for
        // it. On failure, that error document is the whole reply and no queued query runs.
        hasPermissionByTechnology(userId, "IN",
                                  UserPermissionsManager.ADMINISTRATE_EXECUTE
                                 );
      }
      catch (PssInternalException e) {
        Document        guiErrorResponse = handleException(e);
        myData.putXml(guiErrorResponse);
        return;
      }

      // a request to get the data files directory to be upgraded from.
      if (queryName.equals("get_directory")) {
        // Falls back to "products/pw/upgrade/data" when the registry read throws
        // PssInternalException.
        String dataFilesDir =
          getValueFromRegistry(UPGRADE_URL, DATA_FILES_DIR,
                               "products/pw/upgrade/data"
                              );
        String host = getValueFromRegistry(FOCALPOINT_URL, HOST, null);
        Element root = new Element("rowsets");
        Element rowset = new Element("rowset");
        // The rowset id must match a registered request id. If it does not, getResponse returns
        // null and modifyResponse drops the rowset.
        rowset.setAttribute("id", m_queryId); // This is important!!
        Element row = new Element("row");
        Element directory = new Element("directory").setText(dataFilesDir);
        Element pwhost = new Element("host").setText(host);
        row.addContent(directory);
        row.addContent(pwhost);
        rowset.addContent(row);
        root.addContent(rowset);
        // Returning here ends the call, so later requests in the same document are not processed
        // and queries already queued are not run.
        myData.putXml(modifyResponse(root));
        return;
        // a request to set the data files directory for the upgrade.
      }
      else if (queryName.equals("set_directory")) {
        // The new directory comes from the first bind variable. The reply is a bare Done or Failed
        // element, not a gui-rooted response.
        BindVariable temp = bindVars.get(0);
        Element dir = setDirInRegistry(temp.getVarValue());
        myData.putXml(new Document(dir));
        return;
      }

      else {
        // Only queued here; the query runs together with the others after the loop.
        buildPredefinedQuery(request.getAttributeValue(ID),
                             queryName, bindVars,
                             buildParameters(XmlUtility.getChildren(query,
                                                                    "parameter"
                                                                   )
                                            )
                            );

      }
    } // end for loop
    // Runs every queued query in one round trip; the result holds one rowset per query.
    Document response = qb.runRequestInFocal();
    result = modifyResponse(response.getRootElement());
    myData.putXml(result);
  }

  /**
   * Handle the exception and place it in an XML
   * Document that will be returned to the GUI.
   * @param e The exception that was thrown
   * @return a Document containing the error that ocured
   */
  protected Document handleException(Exception e)
  {
    Element errorToGuiRoot = new Element(ROOT).setAttribute(NAME, GUI);
    Element errorResponse = null;

    // m_queryId was registered at the start of the loop pass, so this normally finds an entry and
    // removes it. If none is found, the error root is returned empty.
    errorResponse = getResponse(m_queryId);
    if (errorResponse != null) {
      errorResponse.addContent(ExceptionHandler.logAndReturnXmlError(e, m_logger,
                                                                     Level.CONFIG
                                                                    )
                              );
      errorToGuiRoot.addContent(errorResponse);
    }
    Document doc = new Document(errorToGuiRoot);
    return doc;
  }

  /**
   * Check if permission for the specified technology exists for the specified user
   *
   * @param userId The user id
   * @param techCode The technology code to check
   * @param permission  permission to check
   * @exception  PssInternalException If no permission exists
   */
  private void hasPermissionByTechnology(String userId, String techCode,
                                         Permission permission)
                                  throws PssInternalException
  {
    // A userId that is not a decimal integer makes new Integer throw NumberFormatException, which
    // is not a PssInternalException.
    UserPermissionsManager userPermsnMgr =
      new UserPermissionsManager(new Integer(userId));
    userPermsnMgr.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY,
                                   techCode,
                                   new Permission[]{permission}
                                  );

  }
  /**
   * Modify the <rowset> element to include that attribute. This will be
   * used by the GUI to determine where to insert a specific response
   * @param rootElement The root element from the XML Document obtained from a query
   * @return a new Document including the desired <rowset> changes
   */
  private Document modifyResponse(Element rootElement)
  {
    Element guiRoot;
    Element rowset;
    Element rowsets;
    Element response;
    guiRoot = new Element(ROOT).setAttribute(NAME, GUI);
    List<?> rowsetList = rootElement.getChildren("rowset");

    rowset = null;
    rowsets = null;

    for (int counter = 0; counter < rowsetList.size(); counter++) {
      response = null;
      rowset = (Element)rowsetList.get(counter);
      // A JDOM element can have only one parent, so the rowset must be detached before it is added
      // to the new rowsets element.
      rowset.detach(); // rowset element must be detached
      rowsets = new Element("rowsets");
      rowsets.addContent(rowset);
      // For example, a rowset with id "100" is wrapped in the response of request "100", and that
      // request leaves the list.
      response = getResponse(rowset.getAttributeValue(ID));
      if (response != null) {
        response.addContent(rowsets);
        guiRoot.addContent(response);
      }
    }
    Document doc = new Document(guiRoot);
    return doc;
  }

  private Element getResponse(String id)
  {

    GuiRequestParameters param = null;
    int location = -1;

    // Stops at the first match. If two requests share an id, the first rowset takes the first
    // request and the second rowset takes the next one.
    for (int counter = 0; counter < m_requestsList.size() && location < 0;
         counter++) {
      if (id.equals(m_requestsList.get(counter).getId()))
        location = counter;
    }

    if (location > -1) {
      param = m_requestsList.get(location);
      m_requestsList.remove(location);
      return param.buildResponse();
    }
    else {
      return null;
    }
  }

  /**
   * For example, <bind-variable id="1" value="5" type="t"/> becomes BindVariable(1, "5", "t"). A
   * non-numeric id throws NumberFormatException.
   */
  private List<BindVariable> buildBindVariables(List<?> bindElements)
  {

    if (bindElements == null)
      return null;

    ArrayList<BindVariable> vars = new ArrayList<BindVariable>();

    Element temp = null;

    for (int counter = 0; counter < bindElements.size(); counter++) {
      temp = (Element)bindElements.get(counter);
      vars.add(new BindVariable(Integer.parseInt(temp.getAttributeValue(ID)),
                                temp.getAttributeValue("value"),
                                temp.getAttributeValue("type")
                               )
              );
    }
    // An empty list is returned as null rather than as an empty list.
    if (vars.size() == 0)
      vars = null;

    return vars;
  }

  /**
   * Maps each parameter's name to its value. A repeated name keeps the last value, and an empty
   * result becomes null.
   */
  private HashMap<String, String> buildParameters(List<Element> bindElements)
  {
    HashMap<String, String> hb = new HashMap<String, String>();
    Element temp = null;
    Iterator<Element>  itor = bindElements.iterator();

    while (itor.hasNext()) {
      temp = itor.next();
      hb.put(temp.getAttributeValue(NAME), temp.getAttributeValue("value"));
    }
    if (hb.size() == 0)
      hb = null;

    return hb;
  }

  private void buildPredefinedQuery(String queryId,
                                    String queryName,
                                    List<BindVariable> bindVariables,
                                    HashMap<String, String> parameters)
  {
    // Created lazily once and reused, so every query queued on this instance goes into the same
    // batch.
    if (null == qb)
      qb = new QueriesBuilder("pw", true);
    // Event updates first add a matching "_status" request
    if (queryName.equals("update_scheduled_event") ||
        queryName.equals("update_baseline_event") ||
        queryName.equals("update_insight_event")) {
      
      // For example, update_baseline_event first queues update_baseline_event_status under id
      // "200", with the same parameters and no bind variables.
      qb.addPreDefinedRequest("200", queryName + "_status",
                              PW_PREDEFINED_QUERIES_FILE, 
                              null, parameters,
                              null
                             );
                             
    } else if (queryName.equals("update_oracle_event")) {
    
      // The last bind variable is reused as bind variable 1 of the status query. For bind values
      // [a, b, 42], the status query gets (1, "42", type of 42).
      ArrayList<BindVariable>  id =  new ArrayList<BindVariable>();
      BindVariable b = new BindVariable(1, 
                                        bindVariables.get(bindVariables.size()-1).getVarValue(),
                                        bindVariables.get(bindVariables.size()-1).getVarType());
      id.add(b);
      
      qb.addPreDefinedRequest("200", queryName + "_status",
                              PW_PREDEFINED_QUERIES_FILE, 
                              null, parameters,
                              id
                             );
    }
    
    // Every query name reaches this line, so the main request is always queued after any status
    // request.
    qb.addPreDefinedRequest(queryId, queryName, PW_PREDEFINED_QUERIES_FILE, 
                            null,
                            parameters, bindVariables
                           );
  }

  /**
   * For keyName "database/pw_server", the code reads child "database" and then its child
   * "pw_server". For "data-files-dir", which has no slash, lastIndexOf returns -1 and the whole
   * name is used. Only a PssInternalException gives the default value.
   */
  private String getValueFromRegistry(String path, String keyName,
                                      String defaultValue)
  {
    try {
      // The tree is the element named the same as the last part of the path
      Element root = QuickRegistry.getTree(path);

      // Get the child of that element
      if (keyName.indexOf("/") > 0)
        root = root.getChild(keyName.substring(0, keyName.lastIndexOf("/")));

      // Get the rest of the key name
      String keyValue =
        root.getChild(keyName.substring(keyName.lastIndexOf("/") + 1,
                                        keyName.length())).getText();

      // return the value
      return keyValue;
    }
    catch (PssInternalException re) {
      return defaultValue;
    }
  }

  private Element setDirInRegistry(String value)
  {
    try {
      // Writes to registry/products/pw/upgrade/parameters/data-files-dir, the same key that
      // get_directory reads.
      QuickRegistry.setValue(UPGRADE_URL + "/" + DATA_FILES_DIR, value);
      return new Element("Done");
    }
    catch (PssInternalException re) {
      return new Element("Failed");
    }
  }


  /**
   * Builds a sample get_directory request, sends it to the pw-gui-upgrade-retrieve service, and
   * prints the returned XML.
   */
  public static void main(String[] args)
  {
    try {
      Document doc = null;
      SAXBuilder builder = new SAXBuilder();
      doc =
          builder.build(new StringReader("<root name=\"GUI\"><user id=\"15\"/><request id=\"100\" desc=\"get_directory\">" +
                              "<predefined-request name=\"get_directory\"></predefined-request>" +
                              "</request></root>"));
    ClientData data = new ClientData(doc);
    ClientRequestor requestor = new ClientRequestor("pw-gui-upgrade-retrieve",
                                                    "/product_n_code/PW/FP");
    ClientData resp = requestor.sendAndReceive(data);
    new XMLOutputter().output(resp.getReturnedXml(), System.out);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
