/*
 * Answers a request by asking one or all related proxies, through federation, for entity rows that
 * match a wildcard filter, and merges the answers into one rowset. doWork calls the subclass hook
 * init first, then gets the technology and entity id from the other hooks. The technology picks an
 * XML config file that supplies the connection pool, the predefined query file, and the query
 * name, column and table for each entity. A LIKE condition built from the filter goes into the
 * predefined query as a parameter. The query is sent to each chosen proxy, and each returned row
 * is detached, its children are renamed RULE, and it is appended to a single rowset in the
 * response.
 */
package com.sydalia.infra.applications.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.I3fpsFederationRequestor;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/*
 * The class is query PW using federation to get the rules list from PW
 */
public abstract class RequestGetRulesFiltered implements InterfaceRequestXml {
    /**
     * Name of the request child that holds the wildcard pattern; if it is absent or empty, every
     * row matches.
     */
    public static final String FILTER = "filter";

    protected abstract String getEntityId();

    protected abstract String getTechnology() throws PssInternalException;

    /**
     * doWork runs this before any other hook, so the later hooks can rely on whatever it reads
     * from the request.
     */
    protected abstract void init(Element request) throws PssInternalException;

    /**
     * Consulted only when the PROXY child holds the localized ALL label; each proxy it returns
     * gets the query.
     */
    protected abstract DbProxies getRelatedProxies() throws PssInternalException;

    /**
     * Always null: the result is written into the response element instead of a stream.
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable {
        init(request);
        String technology = getTechnology();
        String filter = request.getChildText(FILTER);
        Element filterConf = getConf(technology);
        String product = XmlUtility.getChildTextMandatory(filterConf, "focal");
        // getEntityId is evaluated here, after init, and picks the entity element inside the
        // config.
        QueriesBuilder queriesBuilder = getQueryBuilder(filterConf, filter, technology, getEntityId());
        LinkedList<Integer> proxies = getProxiesIds(request);
        sendQuery(proxies, response, queriesBuilder, product);
    }

    /*
     * getting the proxies the we have to send the query to
     */
    private LinkedList<Integer> getProxiesIds(Element request) throws PssInternalException {
        LinkedList<Integer> proxies = new LinkedList<Integer>();
        String proxy = XmlUtility.getChildTextMandatory(request, "PROXY");
        // The special value is compared with the ALL label in the request's UI language, so the
        // same request text can mean "all" in one language and an alias in another.
        if (proxy.equals((Code.ALL.getResourceText(new UiLanguage(request))))) {
            for (DbProxy dbProxy : getRelatedProxies()) {
                proxies.add(dbProxy.getId());
            }
        } else {
            // Any other text is taken as a single proxy alias, and the list holds exactly one id.
            DbProxy dbProxy = DbProxy.loadByAlias(proxy, true);
            proxies.add(dbProxy.getId());
        }
        return proxies;
    }

    /*
     * getting configuration XML file from the product install directory
     * the file is included all the definitions and metadata to query PW
     */
    private Element getConf(String technology) throws PssInternalException {
        // The path is relative to the process working directory; for example, the technology "abc"
        // gives ./products/i3fp/dialogs/etc/db/abc_db_access.xml.
        String filterConfFile = new StringBuffer().
            append("./products/i3fp/dialogs/etc/db/").
            append(EnhancedString.lower(technology)).
            append("_db_access").
            append(".xml").toString();

        Element filterConf = new XmlBuilder(filterConfFile).getRoot();
        return filterConf;
    }

    /*
     * building a query for PW federation
     */
    private QueriesBuilder getQueryBuilder(Element filterConf, String filter, String technology, String entityId) throws PssInternalException {
        String connectionPool = XmlUtility.getChildTextMandatory(filterConf, "connection-pool");
        String perdefinedFile = XmlUtility.getChildTextMandatory(filterConf, "pq-file");
        // The entity is looked up by tag name under <entities>, so the entity id must equal a
        // child tag name there.
        Element entity = filterConf.getChild("entities").getChild(entityId);
        String queryName = entity.getAttributeValue("pq-name");
        // If the entity element has no pq-name attribute, this default query name is used.
        if (queryName == null) {
            queryName = "IN-identifiers-list";
        }
        String entityName = XmlUtility.getAttributeMandatory(entity, "name");
        // table is optional and is passed as a parameter only when the attribute exists.
        String tableName = entity.getAttributeValue("table");
        String condition = getConditionFromFilter(filter, entityName);
        InfraQueriesBuilder queriesBuilder = new InfraQueriesBuilder(connectionPool, true);
        Hashtable<String, String> params = new Hashtable<String, String>();
        //adding parameters that use to build the query
        params.put("condition", condition);
        params.put("identifier", entityName);
        params.put("source", technology);
        if (tableName != null) {
            params.put("table", tableName);
        }
        // The query name serves as both arguments, and the params map fills the predefined query's
        // condition, identifier, source and optional table.
        queriesBuilder.addPredefinedInfra(queryName, queryName, null, null, perdefinedFile, null, params, null);
        return queriesBuilder;
    }

    /*
     * sending the query to PW
     */
    private void sendQuery(LinkedList<Integer> proxies, Element response, QueriesBuilder queriesBuilder, String product) throws PssInternalException {
        I3fpsFederationRequestor requestor = new I3fpsFederationRequestor("pw-data-retrieve", queriesBuilder.toDocument().getRootElement(), 60000);
        LinkedList<ProxyResponse> responses = requestor.sendAndCheckToProxies(proxies);
        // Rows from all proxies are concatenated in the order of the responses, so the result does
        // not show which proxy a row came from.
        Element rowset = new Element("rowset");
        //appending rows to each other(even if they are come from different proxies
        for (ProxyResponse proxyResponse : responses) {
            Element root = proxyResponse.getResponseAsXml().getRootElement();
            List<Element> rows = getRows(root);
            rowset.addContent(rows);
        }
        response.addContent(rowset);

    }

    private List<Element> getRows(Element root) {
        ArrayList<Element> rows = new ArrayList<Element>();
        // A response without a rowset adds nothing instead of failing the whole request.
        Element rowset = root.getChild("rowset");
        if (rowset == null) {
            return rows;
        }
        // Copying into a separate list lets the loop keep going while fixRow detaches each row
        // from the element it came from.
        rows.addAll(XmlUtility.getChildren(rowset, "row"));
        for (Element row : rows) {
            fixRow(row);
        }
        return rows;
    }

    /*
     * detaching the returned row and renaming its child tags to "RULE"
     */
    private void fixRow(Element row) {
        // JDOM will not add an element that already has a parent, so the row has to leave its
        // source document before it goes into the new rowset.
        row.detach();
        for (Element child : XmlUtility.getChildren(row)) {
            // Every column tag becomes RULE, so the original column names do not reach the
            // response.
            child.setName("RULE");
        }

    }

    /*
     * building the WHERE condition for the query
     */
    private String getConditionFromFilter(String filter, String entityName) {
        // No filter gives the always-true condition 1=1, which matches every row.
        if (filter == null || filter.length() == 0) {
            return "1=1";
        }
        if (!filter.startsWith("*")) {
            filter = "*".concat(filter);
        }
        if (!filter.endsWith("*")) {
            filter = filter.concat("*");
        }
        // Trace: "ab" becomes "*ab*", then "%ab%", and after DialogsUtils.multipleQuot the result
        // is name LIKE '%ab%'; a "*" inside the text also becomes "%".
        String useFilter = new EnhancedString(filter).replaceAll("*", "%");
        useFilter = DialogsUtils.multipleQuot(useFilter);
        return new StringBuffer().
            append(entityName).
            append(" ").
            append("LIKE").
            append(" ").
            append("'").
            append(useFilter).
            append("'").toString();
    }

}
