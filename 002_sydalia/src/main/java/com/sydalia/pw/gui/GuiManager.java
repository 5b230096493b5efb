package com.sydalia.pw.gui;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A server class of the warehouse GUI: runs the predefined queries (ps_pw_predefined_queries.xml)
 * of each request of the GUI's document, once the user's permission on the technology is
 * checked, and answers each request under its id. A subclass handles a request itself in
 * preBuildXml.
 */
public abstract class GuiManager implements ServerClassInterface
{
  private static final String ROOT = "root";
  private static final String NAME = "name";
  private static final String GUI = "gui";
  private static final String REQUEST = "request";
  private static final String DESC = "desc";
  private static final String ID = "id";
  private static final String USER = "login-user-id";
  private static final String PW_PREDEFINED_QUERIES_FILE = "ps_pw_predefined_queries.xml";

  protected static final Logger m_logger =
          LogService.loadLogger("com.sydalia.pw.gui", null, "PW", "FP",
                                null, null, false, null
                               );

  /** The technology that the request is about, when it names one. */
  protected String m_technology = "";
  /** The id of the first request of the document. */
  protected String m_firstRequestId = null;
  /** Cleared by a subclass that has put the whole answer already. */
  protected boolean m_continueBuildXml = true;

  private String m_userId = null;
  private QueriesBuilder qb = null;
  private List<GuiRequestParameters> m_requestsList = new ArrayList<GuiRequestParameters>();

  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    Element rootElement = myData.getXml().getRootElement();
    // The user id is read once per document; hasPermissionByTechnology parses it as an Integer.
    m_userId = rootElement.getChildText(USER);
    List<Element> requests = XmlUtility.getChildren(rootElement, REQUEST);
    // Declared outside the try so that the handler answers under the id of the request that
    // failed.
    String queryId = null;
    try {
      for (Element request : requests) {
        queryId = request.getAttributeValue(ID);
        // Only the first request's id is kept; later requests leave it as is.
        if (m_firstRequestId == null)
          m_firstRequestId = queryId;
        // Registered before its query is built, so an exception on this request still finds its
        // response in getResponse.
        m_requestsList.add(new GuiRequestParameters(queryId, request.getAttributeValue(DESC)));
        // Each request must carry a predefined-request child; the next line reads it with no null
        // check.
        Element query = request.getChild("predefined-request");
        String queryName = query.getAttributeValue(NAME);
        // A subclass that answered the request itself returns true, which ends the whole document:
        // later requests are not read and no query runs.
        if (preBuildXml(null, queryId, request, query, myData, queryName))
          return;
        // The permission is checked after the query is added but before any query runs, since the
        // queries run only once, after the loop.
        hasPermissionByTechnology(getTechCode(), getPermission());
      }
      // When a subclass cleared m_continueBuildXml or no request built a query, nothing is run and
      // nothing is put in myData.
      if (!m_continueBuildXml || qb == null)
        return;
      // The queries of all requests run in one call; each rowset comes back with the id of its
      // request.
      Document response = qb.runRequestInFocal();
      preModifyResponseOperations();
      myData.putXml(modifyResponse(response.getRootElement()));
    }
    catch (PssInternalException e) {
      // Only one response carries the error: that of the failing request, or of the last request
      // when running the queries failed.
      myData.putXml(handleException(e, queryId));
    }
  }

  /**
   * Builds the request's query. A subclass may answer the request itself instead: it then puts
   * the answer and returns true.
   */
  protected boolean preBuildXml(List<BindVariable> bindVars, String queryId, Element request, Element query,
                                ServerClassDataInterface myData, String queryName)
                         throws Exception
  {
    // No bind-variable or parameter elements give null rather than an empty list or map, and that
    // null is passed on to addPreDefinedRequest.
    buildPredefinedQuery(queryId, queryName,
                         buildBindVariables(XmlUtility.getChildren(query, "bind-variable")),
                         buildParameters(XmlUtility.getChildren(query, "parameter")));
    return false;
  }

  /** Called once the queries ran, before the answer is built. */
  protected void preModifyResponseOperations()
  {
  }

  /** The technology whose permission the request needs. */
  protected String getTechCode()
  {
    return "IN";
  }

  /** The permission on the technology that the request needs. */
  protected Permission getPermission()
  {
    return UserPermissionsManager.ADMINISTRATE_VIEW;
  }

  /**
   * @exception PssInternalException when the user lacks the permission on the technology
   */
  protected void hasPermissionByTechnology(String techCode, Permission permission) throws PssInternalException
  {
    // m_userId must be a decimal integer; a missing or malformed id throws NumberFormatException,
    // which is no PssInternalException and so gets no error response.
    UserPermissionsManager userPermsnMgr = new UserPermissionsManager(new Integer(m_userId));
    userPermsnMgr.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, techCode,
                                   new Permission[]{permission});
  }

  protected List<BindVariable> buildBindVariables(List<Element> bindElements)
  {
    ArrayList<BindVariable> vars = new ArrayList<BindVariable>();
    for (Element temp : bindElements) {
      // Every bind-variable needs a numeric id attribute; Integer.parseInt throws on a missing or
      // non-numeric one.
      vars.add(new BindVariable(Integer.parseInt(temp.getAttributeValue(ID)),
                                temp.getAttributeValue("value"), temp.getAttributeValue("type")));
    }
    return vars.size() == 0 ? null : vars;
  }

  protected HashMap<String, String> buildParameters(List<Element> parameterElements)
  {
    HashMap<String, String> hb = new HashMap<String, String>();
    for (Element temp : parameterElements)
      hb.put(temp.getAttributeValue(NAME), temp.getAttributeValue("value"));
    return hb.size() == 0 ? null : hb;
  }

  protected void buildPredefinedQuery(String queryId, String queryName, List<BindVariable> bindVariables,
                                      HashMap<String, String> parameters)
  {
    // One QueriesBuilder collects the queries of all requests of the document, so they run
    // together.
    if (null == qb)
      qb = new QueriesBuilder("pw", true);
    qb.addPreDefinedRequest(queryId, queryName, PW_PREDEFINED_QUERIES_FILE, null, parameters, bindVariables);
  }

  /**
   * Puts each rowset of the answer under the response of the request of the same id.
   */
  protected Document modifyResponse(Element rootElement)
  {
    Element guiRoot = new Element(ROOT).setAttribute(NAME, GUI);
    // The children are copied before the loop, since detach changes the parent's content while it
    // is walked.
    for (Element rowset : new ArrayList<Element>(XmlUtility.getChildren(rootElement, "rowset"))) {
      rowset.detach();
      // getResponse removes the request once answered, so a second rowset with the same id, or one
      // with an unknown id, is dropped.
      Element response = getResponse(rowset.getAttributeValue(ID));
      if (response != null) {
        response.addContent(new Element("rowsets").addContent(rowset));
        guiRoot.addContent(response);
      }
    }
    return new Document(guiRoot);
  }

  private Document handleException(Exception e, String queryId)
  {
    Element errorToGuiRoot = new Element(ROOT).setAttribute(NAME, GUI);
    // When no registered request has this id, the answer is an empty root with no error in it.
    Element errorResponse = getResponse(queryId);
    if (errorResponse != null) {
      errorResponse.addContent(ExceptionHandler.logAndReturnXmlError(e, m_logger, Level.CONFIG));
      errorToGuiRoot.addContent(errorResponse);
    }
    return new Document(errorToGuiRoot);
  }

  private Element getResponse(String id)
  {
    for (int counter = 0; counter < m_requestsList.size(); counter++) {
      // Each registered id must be non-null, or this throws; a request without an id attribute has
      // a null id.
      if (m_requestsList.get(counter).getId().equals(id))
        return m_requestsList.remove(counter).buildResponse();
    }
    return null;
  }
}
