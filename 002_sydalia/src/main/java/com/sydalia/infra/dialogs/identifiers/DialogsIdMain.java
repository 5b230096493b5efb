package com.sydalia.infra.dialogs.identifiers;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.federation.FederationRequestor;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * DialogsIdMain is the class that holds the main method which is the main method
 * of obtaining identifiers for the dialogs.
 */
public class DialogsIdMain implements ServerClassInterface {

  /** The attribute of the query name */
  public static final String ATTRIBUTE_QUERY_NAME = "pq-name";

  /** The file execution option string */
  private static final String FILE_MODE = "-file";

  /** The list identifiers basic query name */
  public static final String BASIC_QUERY_NAME = "IN-identifiers-list";

  /** The in-identifiers service ID */
  public static final String SERVICE_ID = "in-identifiers";

  /** The predefined query name */
  private String queryName;

  private Hashtable<String, String> params = new Hashtable<String, String>();

  /** The document set up by the process */
  private Document m_responseDoc = null;

  /** The element set up by the process */
  private Element responseElm;

  /** The dialogs logger */
  private static Logger logger;

  private String predefinedFileName;

  /** The logger name */
  private String loggerName = "com.sydalia.dialogs";

  /** The connection pool name */
  private String connPool;

  /** The entity wanted */
  private String entity;

  /** The source technology */
  private String source;

  /** The filter of the query */
  private String filter;

  /** The attribute of the entity */
  private String identifier;

  /** The table containing the identifiers data */
  private String table;

  /** The focal product code */
  private String focalCode;

  /** The proxy alias */
  private String m_proxyAlias;

  /**
   * Initialize the logger and the XML response element.
   */
  private void initial() {
    responseElm = new Element("dialogs-response");
    logger =
      LogService.loadLogger(loggerName,
        null,
        "IN",
        "FP",
        null,
        null,
        false,
        null);
  }

  /**
   * Use the ServerClassDataInterface for handling the xml in and out data.
   * @param data - the data used by the server
   * @throws Exception - if an error occurs at the server processing
   */
  public void serverClassFunction(final ServerClassDataInterface data)
      throws Exception {
    try {
      Document requestDoc = data.getXml();
      // The logger and response element are created again for every call; the logger is static, so
      // each call replaces the shared instance.
      initial();
      Document responseDoc = parseExecDialogsRequest(requestDoc);
      data.putXml(responseDoc);
    } catch (Exception e) {
      logger.log(Level.WARNING, "1000190", null, null, e);
      responseElm.addContent(new DialogsErr(
        11090,
        "An error occurred in the server. Look at the exceptions below.",
        "Error",
        null).getErrorElement());
      m_responseDoc = new Document(responseElm);
      data.putXml(m_responseDoc);
      // Request and response bodies are written only at CONFIG level because they may be large.
      logger.log(Level.CONFIG, "1000191", null, new Object[] {"The response is : "
        + DialogsUtils.printXmlDoc(m_responseDoc, true)});
    }
  }

  /**
   * The main method of the dialogs main program of obtaining identifiers.
   * @param args - the String array which contains the command-line arguments.
   * @throws PssInternalException - If an error occurs while executing the
   *           method.
   */
  public static void main(final String[] args) throws PssInternalException {

    // This is the Document passed to the parser
    Document requestDoc = null;
    DialogsIdMain dialogsId = new DialogsIdMain();

    try {
      dialogsId.initial();

      // With no arguments the process exits with status -1; arguments that are not "-file"
      // followed by a path do nothing.
      if (args.length == 0) {
        logger.log(Level.INFO, "1000192", null, new Object[] {});
        System.exit(-1);
      } else if (args[0].equals(FILE_MODE) && args.length > 1) {
        // Try to open file
        File xmlFile = new File(args[1]);
        if (xmlFile.exists() == false) {
          throw new InfraException(null,
            "The following file does not exist: " + xmlFile.getPath());
        }
        try {
          requestDoc = new XmlBuilder(args[1]).getDocument();
        } catch (PssInternalException e) {
          throw new InfraException(
            e,
            "An error occurred while building an XML document from the file: "
              + xmlFile.getPath());
        }
        // Fed the Document object to the parser method
        dialogsId.parseExecDialogsRequest(requestDoc);
      }
    } catch (PssInternalException e) {
      dialogsId.responseElm.addContent(new DialogsErr(
        11090,
        "An error occurred in the server. Look at the exceptions below.",
        "Error",
        null).getErrorElement());
    }
  }

  /**
   * Get the identifiers list by the QueryBuilder query.
   * @param requestDoc - the request document send by the user
   * @return the response document
   * @throws PssInternalException - if an error occurs during the method
   *           execution
   */
  private Document parseExecDialogsRequest(final Document requestDoc)
      throws PssInternalException {

    // The root request element
    Element rootElm = requestDoc.getRootElement();
    Document dialogsResponse = null;

    try {
      logger.log(
        Level.FINE,
        "The consumer request is:\n" + DialogsUtils.printXmlDoc(requestDoc, false));

      if (rootElm.getName().compareTo("dialogs-request") != 0) {
        throw new InfraException(null, "Invalid root element: "
          + rootElm.getName());
      }

      // Get the query element
      Element queryElm = rootElm.getChild("query");
      // Load the data element from the query
      source = queryElm.getChild("meta-data").getChildText("source");
      entity = queryElm.getChild("meta-data").getChildText("entity");
      String tmp = queryElm.getChild("meta-data").getChildText("filter");
      m_proxyAlias = queryElm.getChild("meta-data").getChildText("proxy_alias");

      // throw an exception if the alias is missing
      if (null == m_proxyAlias) {
        throw new InfraException(null, "The proxy parameter is missing");
      }

      if (source == null || entity == null) {
        throw new InfraException(null, "Invalid XML element: meta-data");
      }

      // A missing filter leaves the field unchanged instead of clearing it, so the instance keeps
      // the previous filter if it handles another request.
      if (tmp != null) {
        filter = tmp;
      }

      dialogsResponse = getIdentifiers(queryElm);
      logger.log(
        Level.FINE,
        "The final response document is:\n"
          + DialogsUtils.printXmlDoc(dialogsResponse, true));

    } catch (NullPointerException e) {
      throw new InfraException(
        e,
        "An error occurred while reading the XML request. Check the XML validation.");
    } catch (Exception e) {
      throw new InfraException(
        e,
        "An error occurred in the server. Look at the exceptions below.");
    }
    return dialogsResponse;
  }

  /**
   * Returns the identifiers list by building a queryBuilder xml and sending it.
   * @param queries - the query element of the request
   * @return the response document
   * @throws PssInternalException - if an error occurs during the method
   *           execution
   */
  public Document getIdentifiers(final Element queries)
      throws PssInternalException {
    // The list of filters
    Element sourcesElm = getFilters();
    try {
      // The source value is used as the element name to look up among the merged initialization
      // files, so it must match a child element name exactly.
      if (sourcesElm.getChild(source) == null) {
        throw new InfraException(
          null,
          "The technology does not exist in the dialog initialization file: "
            + source);
      }
      connPool = sourcesElm.getChild(source).getChildText("connection-pool");
      if (connPool == null) {
        throw new InfraException(
          null,
          "The connection pool is missing in the initialization file for the technology: "
            + source);
      }
      predefinedFileName =
        sourcesElm.getChild(source).getChildText("pq-file");
      if (predefinedFileName == null) {
        throw new InfraException(
          null,
          "The predefined query file name is missing in the initialization file for the technology: "
            + source);
      }
      // A missing "entities" element or entity child throws NullPointerException here, which the
      // catch below reports as an initialization file error.
      identifier =
        sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue(
          "name");
      if (identifier == null) {
        throw new InfraException(null, "Invalid entity for the technology: "
          + entity + "/" + source);
      }
      table =
        sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue(
          "table");

      // Entities without their own query name fall back to the basic list query.
      queryName =
        sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue(
          ATTRIBUTE_QUERY_NAME);

      if (queryName == null) {
        queryName = BASIC_QUERY_NAME;
      }

      focalCode = sourcesElm.getChild(source).getChildText("focal");
      if (focalCode == null) {
        throw new InfraException(
          null,
          "The focal code is missing in the initialization file for the technology: "
            + source);
      }
    } catch (NullPointerException e) {
      throw new InfraException(e,
        "An error occurred while reading the initialization file.");
    }

    InfraQueriesBuilder queriesBuilder = new InfraQueriesBuilder(connPool, true);

    List<Element> paramList = new ArrayList<Element>();

    try {

      Element param =
        new Element("parameter").setAttribute("name", "identifier");
      param.setAttribute("value", identifier);
      paramList.add(param);

      param = new Element("parameter").setAttribute("name", "source");
      param.setAttribute("value", source);
      paramList.add(param);

      // The table parameter is passed only when the entity defines a table attribute.
      if (table != null) {
        param = new Element("parameter").setAttribute("name", "table");
        param.setAttribute("value", table);
        paramList.add(param);
      }

      String condition;

      if (filter != null) {
        condition = buildCondition(identifier, filter);
      } else {
        // Without a filter the condition always holds, so the predefined query returns every
        // identifier.
        condition = "1=1";
      }

      param = new Element("parameter").setAttribute("name", "condition");
      param.setAttribute("value", condition);
      paramList.add(param);
      params = DialogsUtils.initPropery(paramList);

      queriesBuilder.addPredefinedInfra(
        queryName,
        queryName,
        null,
        null,
        predefinedFileName,
        null,
        params,
        null);

      logger.log(
        Level.FINE,
        "The QueryBuilder content before sending to the database:\n"
          + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

      Document responseDoc = sendMessageToProxies(queriesBuilder.toDocument());

      logger.log(
        Level.FINE,
        "The response from Performance Warehouse is:\n"
          + DialogsUtils.printXmlDoc(responseDoc, true));

      responseElm.addContent(responseDoc.getRootElement().detach());

    } catch (NullPointerException e) {
      throw new InfraException(e,
        "An error occurred while reading the XML request. Check the XML validation.");
    } catch (Exception e) {
      throw new InfraException(
        e,
        "An error occurred in the server. Look at the exceptions below.");
    }
    return new Document(responseElm);
  }

  /**
   * Wraps the responses from the nodes inside one document.
   * @param requestDocument - the request message
   * @return <code>Document</code> - the document with the responses
   * @throws PssInternalException in case the function does not finish
   *           successfully, such as invalid root element, XML structure or
   *           sending the message
   */
  private Document sendMessageToProxies(final Document requestDocument)
      throws PssInternalException {

    LinkedList<Integer> proxiesIds = getProxies();

    Document responseTotal = null;
    // Flag to check if any proxy failed
    boolean anyProxyFailed = false;

    FederationRequestor requestor =
      new FederationRequestor("pw-data-retrieve",
        "/product_n_code/" + focalCode + "/FP", requestDocument,
        30000);
    List<ProxyResponse> proxiesResp = requestor.sendToProxies(proxiesIds);
    for (ProxyResponse response : proxiesResp) {
      Throwable error = response.getError();
      // A transport-level success can still carry an error inside the XML at any depth; that check
      // turns it into the same failure path as a transport error.
      if (error == null) {
        try {
          XmlAnswer.checkNoErrorAllLevels(response.getResponseAsXml()
            .getRootElement());
        } catch (Exception e) {
          error = e;
        }
      }
      // A failed node is logged and skipped rather than aborting the whole request, so partial
      // data from the other nodes is still returned.
      if (error != null) {
        logger.warning("1000552", "error query node", new Object[] { Integer.valueOf(response.getProxyId())}, error);
        anyProxyFailed = true;
        continue;
      }

      // The first successful answer becomes the merged document; rows from every later successful
      // answer are moved under its "rowset" element, so the result keeps the first answer's root
      // and any attributes it carries.
      if (responseTotal == null) {
        responseTotal = response.getResponseAsXml();
      } else {
        List<?> rows =
          response.getResponseAsXml().getRootElement().getChild("rowset").getChildren(
            "row");

        // Copy the rows into a separate list before detaching them
        List<Element> rowsList = new LinkedList<Element>();
        for (int i = 0; i < rows.size(); i++) {
          Element rowElement = (Element) rows.get(i);
          rowsList.add(rowElement);
        }

        for (Element row : rowsList) {
          row.detach();
          responseTotal.getRootElement().getChild("rowset").addContent(row);
        }
      }
    }

    ProductCode productCode =
      RegisteredProducts.getInstance().produceProduct(this.focalCode);
    // With no successful answer, the outcome depends on whether anything failed: zero proxies or
    // only empty successes give an empty "rowsets" document, while any failure gives a document
    // holding only the error.
    if (responseTotal == null) {
      if (!anyProxyFailed) {
        // No error, but also no data.
        responseTotal = new Document().addContent(new Element("rowsets"));
      } else {
        responseTotal = attachErrorToResponse(responseTotal, null, productCode);
      }
    } else if (anyProxyFailed) {
      logger.fine("Routing request failed to some nodes, see log for details.");
      boolean showError =
        QuickRegistry.getValueBoolean("/registry/products"
          + "/infrastructure/dialogs/settings"
          + "/show-error-when-partial-data");
      if (showError) {
        responseTotal = attachErrorToResponse(responseTotal, null, productCode);
      }
    }

    return responseTotal;
  }

  /**
   * @return all the proxies IDs
   * @throws PssInternalException in case the function does not finish
   *           successfully, such as invalid technology.
   */
  private LinkedList<Integer> getProxies() throws PssInternalException {

    LinkedList<Integer> proxiesIds = new LinkedList<Integer>();

    DbProxy requestProxy = DbProxy.loadByAlias(m_proxyAlias, false);

    // An alias that loads no proxy widens the request to every proxy of the technology, or of the
    // product for source "NT", instead of failing.
    if (requestProxy == null) {
      // Get all the proxies which connected to the broadcast query.

      DbProxies proxies;
      if ("NT".equals(source)) {
        proxies = DbProxies.loadByProduct(RegisteredProductInsight.PRODUCT_CODE, true);
      } else {
        proxies =
          DbProxies.loadByTechnology(RegisteredProducts.getInstance().produceTechnologyDynamic(source));
      }
      for (DbProxy proxy : proxies) {
        proxiesIds.add(Integer.valueOf(proxy.getId()));
      }
    } else {
      proxiesIds.add(Integer.valueOf(requestProxy.getId()));
    }

    return proxiesIds;
  }

  /**
   * Attach an error element to the response.
   * @param productCode - origin product
   * @param proxyAlias - alias of the proxy or null if routing to all nodes
   * @param responseDoc - document to attach the error to
   * @return the document with the error attached
   * @throws PssInternalException - if an error attaching the error to the
   *           response occurs
   */
  private Document attachErrorToResponse(final Document responseDoc,
    final String proxyAlias,
    final ProductCode productCode)
      throws PssInternalException {

    InfraException dialogException =
      new InfraException(null, "routing request to proxy");

    String productDesc = productCode.getResourceText();

    dialogException.setParameter("product", productDesc);
    // A non-null alias selects error number 11713 with the alias as a parameter; null means the
    // request was routed to all nodes and uses 11726.
    if (proxyAlias != null) {
      dialogException.setErrorNumber(11713);
      dialogException.setParameter("alias", proxyAlias);
    } else {
      dialogException.setErrorNumber(11726);
    }

    Element errorElement =
      ExceptionHandler.logAndReturnXmlError(dialogException, logger);

    Document documentToReturn = responseDoc;

    // A null document gets a fresh "rowsets" root with one empty "rowset" child, so the error
    // always has a place to attach.
    if (documentToReturn == null) {
      documentToReturn = new Document().addContent(new Element("rowsets"));
      documentToReturn.getRootElement().addContent(new Element("rowset"));
    }

    // Earlier "error" children of the first rowset are dropped, so the response carries exactly
    // one routing error there.
    documentToReturn.getRootElement().getChild("rowset").removeChildren(
      "error");
    documentToReturn.getRootElement().getChild("rowset").addContent(
      errorElement);

    return documentToReturn;
  }

  /**
   * @param entity - the entity
   * @param filter - the filter
   * @return the condition for the query
   * @throws NullPointerException - if fails
   */
  private String buildCondition(final String entity, final String filter)
      throws NullPointerException {
    String filterStr = filter;

    // First wrap the filter
    filterStr = wrap(filterStr);

    // Replace the star with the percentage
    String useFilter = filterStr.replace('*', '%');

    // in case of a single quotation insert another single quotation
    useFilter = DialogsUtils.multipleQuot(useFilter);

    // The result has the form "<identifier> LIKE '<pattern>'"; for example identifier NAME and
    // filter "ab" give "NAME LIKE '%ab%'".
    return entity + " " + "LIKE" + " " + "'" + useFilter + "'";
  }

  /**
   * Wrap the filter with asterisk ("*") if there is not at the beginning
   * and at the end.
   * @param filter - the filter
   * @return the filter wrapped
   */
  private String wrap(final String filter) {
    String filterStr = filter;
    // The star is added at the start unless the filter already begins with one, and at the end
    // unless it already ends with one; for example "abc" becomes "*abc*" and "*abc" also becomes
    // "*abc*".
    if (filterStr.indexOf("*") != 0) {
      filterStr = "*" + filterStr;
    }
    if (filterStr.lastIndexOf("*") != filterStr.length() - 1) {
      filterStr = filterStr + "*";
    }
    return filterStr;
  }

  /**
   * Get all the initialization files from the directory, which contains the
   * filter information.
   * @return the filters
   * @throws PssInternalException - if an error occurs while getting the list of
   *           files from the directory, or there are no permissions for
   *           scanning the directory, or the directory is not exist, or the XML
   *           structure is incorrect
   */
  private Element getFilters() throws PssInternalException {
    Element filters = new Element("filters");

    List<Element> list =
      DialogsUtils.getXmlElementsInDirectory("./products/i3fp/dialogs/etc/db/");

    // The elements of every initialization file are merged under one "filters" root; if two files
    // define the same source, getChild returns the first one.
    filters.addContent(list);

    return filters;
  }
}
