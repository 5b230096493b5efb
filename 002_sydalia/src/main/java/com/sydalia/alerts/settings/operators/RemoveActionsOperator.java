/*
 * Removes alert actions for chosen metric and instance sets, both in the main database and on the
 * proxies. absorb reads the metric-instance map and the action list from the parameters, then
 * deletes the matching actions with one removeActions query per map entry. It then builds one XML
 * update document per action for each proxy serving the entry's instances, and collects the
 * documents by proxy id. distributeToProxies is overridden to send that collection through
 * ProxyDistributor.distributeToMultipleProxies, so getProxyRequest and the inherited
 * single-document path are not used. buildParameters produces the parameter map that operate
 * expects, with the actions upper-cased.
 */
package com.sydalia.alerts.settings.operators;

import com.sydalia.alerts.settings.cli.actions.TechnologyMetricInstancesContainer;
import com.sydalia.alerts.settings.cli.parameters.AbstractListCliParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionsParameter;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class RemoveActionsOperator extends OperatorBasic {

    public final static String ACTION_TYPES = "ACTION_TYPES";
    public final static String ACTIONS = "ACTIONS";
    public final static String TECHNOLOGY_METRIC_INSTANCES = "TECHNOLOGY_METRIC_INSTANCES";
    /**
     * Documents to send, keyed by proxy id; filled by prepareMessagesToProxies during absorb and
     * read by distributeToProxies in the same operate call.
     */
    private Map<String, List<Document>> m_proxyMessages = new HashMap<>();

    public RemoveActionsOperator(boolean shouldQueueMessage) {
        super(shouldQueueMessage);
    }

    @Override
    public void absorb() throws PssInternalException {
        // Unchecked casts: the values must have been stored with these types, as buildParameters
        // does; a missing key gives null, which fails once deleteActionsInMain iterates it.
        Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances =
                (Map<String, TechnologyMetricInstancesContainer>) getParameterByName(TECHNOLOGY_METRIC_INSTANCES);
        List<String> actionsToRemove = (List<String>) getParameterByName(ACTIONS);

        // The database deletion runs first; if it throws, no proxy messages are prepared and
        // operate stops before distributing.
        deleteActionsInMain(technologyMetricInstances, actionsToRemove);
        prepareMessagesToProxies(technologyMetricInstances, actionsToRemove);
    }

    private static Set<String> getAllMetricIds(Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances) {
        Set<String> rc = new HashSet<>();
        for (TechnologyMetricInstancesContainer technologyMetricInstance : technologyMetricInstances.values()) {
            rc.add(technologyMetricInstance.getMetricId());
        }
        return rc;
    }

    private static Set<String> getAllInstanceIds(Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances) {
        Set<String> rc = new HashSet<>();
        for (TechnologyMetricInstancesContainer technologyMetricInstance : technologyMetricInstances.values()) {
            rc.addAll(technologyMetricInstance.getInstances());
        }
        return rc;
    }

    private void prepareMessagesToProxies(Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances, List<String> actionsToRemove) throws PssInternalException {
        for (TechnologyMetricInstancesContainer technologyMetricInstance : technologyMetricInstances.values()) {
            // This entry's instances are grouped by proxy, so each proxy receives documents naming
            // only its own proxy-side instance ids.
            Map<String, Set<String>> proxyInstances = getProxyInstanceIds(technologyMetricInstance.getInstances());
            Iterator<Map.Entry<String, Set<String>>> iterator = proxyInstances.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<String>> proxyInstancesEntry = iterator.next();
                String proxyId = proxyInstancesEntry.getKey();
                //get list of messages for the proxy
                List<Document> messages = m_proxyMessages.get(proxyId);
                if (messages == null) {
                    messages = new ArrayList<>();
                    m_proxyMessages.put(proxyId, messages);
                }
                // Appends rather than replaces, so a proxy serving instances of several entries
                // gets the documents of every such entry in one list.
                messages.addAll(getMessages(technologyMetricInstance.getMetricId(),
                        technologyMetricInstance.getTechnologyId(),
                        actionsToRemove,
                        proxyInstancesEntry.getValue()));
            }
        }
    }

    private List<Document> getMessages(String metricId,
                                       String technologyCode,
                                       List<String> actionsToRemove,
                                       Set<String> instances) {
        List<Document> rc = new ArrayList<>();
        List<String> actionsToIterate = actionsToRemove;
        String allInstancesStr = Utils.getStringFromList(instances, false);
        // Only a one-element list holding all, in any letter case, expands to
        // ActionsParameter.getAllActions; a list such as [ALL, MAIL] is used as given. One
        // document is built per action, so an empty list yields none.
        if (actionsToRemove.size() == 1 && actionsToRemove.get(0).equalsIgnoreCase("all")) {
            actionsToIterate = ActionsParameter.getAllActions();
        }

        for (String action : actionsToIterate) {
            Document doc = getMessage(action, metricId, technologyCode, allInstancesStr);
            rc.add(doc);
        }
        return rc;
    }

    private Document getMessage(String action,
                                String metricId,
                                String technologyCode,
                                String allInstancesStr) {
        Element rootElement = new Element("root");
        rootElement.setAttribute("name", "GUI");

        Element userElement = new Element("user");
        // Same root and user layout as prepareProxyRequestDocument, built here so that each action
        // gets its own document.
        userElement.setAttribute("id", getParameterByName("userId").toString());
        rootElement.addContent(userElement);

        Element requestElement = new Element("request");
        requestElement.setAttribute("id", "118");
        requestElement.setAttribute("key", "UPDATE_ACTIONS_TAB_TABLE");
        requestElement.setAttribute("technology_id", technologyCode);
        // All instance ids for this proxy go into one attribute, joined without quotes by
        // Utils.getStringFromList.
        requestElement.setAttribute("instance_id", allInstancesStr);
        requestElement.setAttribute("indicator_id", metricId);

        Element tabElement = new Element("tab");
        tabElement.setAttribute("name", "actions");

        requestElement.addContent(tabElement);

        // The action being removed travels as the text of the action-type element under tab, table
        // and rows.
        Element actionTypeElement = new Element("action-type");
        actionTypeElement.setText(action);
        Element tableElement = new Element("table");
        Element rowsElement = new Element("rows");
        rowsElement.addContent(actionTypeElement);
        tableElement.addContent(rowsElement);

        tabElement.addContent(tableElement);

        rootElement.addContent(requestElement);

        Document doc = new Document(rootElement);
        return doc;
    }

    public static void deleteActionsInMain(Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances, List<String> actionsToRemove) throws PssInternalException {
        // Single quotes inside each action are doubled, so O'X becomes O''X, before the list is
        // joined with addComma true, matching the quoted form of the fixed list below.
        String actionTypesToRemove = Utils.getStringFromList(escapeQuotes(actionsToRemove), true);
        // When getAllIndication reports 1, the requested list is replaced by a fixed list of six
        // quoted action types.
        String indAll = AbstractListCliParameter.getAllIndication(actionTypesToRemove);
        if (indAll.equals("1"))
            actionTypesToRemove = "'MOM','SNMP','MAIL','PF_PROGRAM','PP_PROGRAM','MSGBOX'";

        for (Map.Entry<String, TechnologyMetricInstancesContainer> entry : technologyMetricInstances.entrySet()) {
            // Wrapping one entry in a singleton map lets getAllInstanceIds and getAllMetricIds
            // work per entry, so each query pairs an entry's metric only with that entry's own
            // instances.
            Map<String, TechnologyMetricInstancesContainer> single = Collections.singletonMap(entry.getKey(), entry.getValue());
            Set<String> instanceIds = getAllInstanceIds(single);
            Set<String> metricIds = getAllMetricIds(single);
            Hashtable<String, String> queryParameters = new Hashtable<>();

            queryParameters.put("INSTANCE_IDS", Utils.getStringFromList(escapeQuotes(instanceIds), true));
            queryParameters.put("INDICATOR_IDS", Utils.getStringFromList(escapeQuotes(metricIds), true));
            queryParameters.put(ACTION_TYPES, actionTypesToRemove);

            // One query object is built per entry, all sharing the same action types; nothing is
            // read from it here.
            new I3DbQuery("removeActions", "in_alerts_settings.xml",
                    queryParameters);
        }
    }

    private static List<String> escapeQuotes(Collection<String> values) {
        List<String> rc = new ArrayList<>(values.size());
        for (String value : values) {
            // Null elements stay null; every other value has each single quote doubled.
            rc.add(value == null ? null : value.replace("'", "''"));
        }
        return rc;
    }

    @Override
    public Element getProxyRequest() throws PssInternalException {
        return null;
    }

    @Override
    protected void distributeToProxies() throws PssInternalException {
        ProxyDistributor.distributeToMultipleProxies(m_proxyMessages, getShouldQueueMessage());
    }

    public static Map<String, Object> buildParameters(int userId,
                                                      Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances,
                                                      List<String> actionsToRemove) {
        Map<String, Object> parameters = new HashMap<>();
        // Stored as a boxed Integer; the message builders call toString on it.
        parameters.put("userId", userId);
        parameters.put(TECHNOLOGY_METRIC_INSTANCES, technologyMetricInstances);

        List<String> capitalActions = new ArrayList<>();
        for (String s : actionsToRemove) {
            // Upper-casing turns a user-supplied all into ALL; getMessages compares ignoring case,
            // so it still expands to every action.
            capitalActions.add(EnhancedString.upper(s));
        }
        parameters.put(ACTIONS, capitalActions);
        return parameters;
    }


}
