/*
 * Base for alert-settings operators that apply a change and then send it to proxies. operate
 * stores the caller's parameter map in a per-thread slot, calls the subclass's absorb, then calls
 * distributeToProxies. By default, distributeToProxies wraps the subclass's getProxyRequest
 * element in a root document with the user id and hands it to ProxyDistributor with the queue
 * flag. Parameters can be read only on the thread that called operate, and only after that call
 * stored them. Static helpers group instance ids by technology or proxy, join strings, and load
 * parent-to-son indicator ids from the database.
 */
package com.sydalia.alerts.settings.operators;

import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.infra.message.entities.Root;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public abstract class OperatorBasic implements OperatorInterface {
    /**
     * Holds the map passed to operate for the current thread; it has no initial value, so on a
     * thread that has not called operate getParameterByName throws NullPointerException.
     */
    private ThreadLocal<Map<String, Object>> parameters = new ThreadLocal<>();
    private ThreadLocal<Boolean> m_shouldQueueMessage = new ThreadLocal<>();

    /**
     * The flag is stored in a ThreadLocal whose initial value is the constructor argument, so
     * getShouldQueueMessage reads it on any thread.
     */
    protected OperatorBasic(final boolean shouldQueueMessage) {
        this.m_shouldQueueMessage = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return shouldQueueMessage;
            }
        };
    }

    @Override
    public Object getParameterByName(String parameterName) {
        // Returns null for a name absent from the map; prepareProxyRequestDocument calls toString
        // on the userId result, so that key must be present.
        return parameters.get().get(parameterName);
    }


    protected void distributeToProxies() throws PssInternalException {
        ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), getShouldQueueMessage());
    }

    @Override abstract public void absorb() throws PssInternalException;

    @Override abstract public Element getProxyRequest() throws PssInternalException;

    @Override
    public void operate(Map<String, Object> parameters) throws PssInternalException {
        // Must be set before absorb, because absorb and the request building in
        // distributeToProxies read parameters through getParameterByName on this same thread.
        this.parameters.set(parameters);
        absorb();
        distributeToProxies();
    }

    /**
     * Get all the technologies and instances selected
     *
     * @param allInstances
     * @return Map (key - technology code, value - list of instance ids)
     * @throws PssInternalException
     */
    public static Map<String, List<String>> getTechnologyInstances(List<String> allInstances) throws PssInternalException {
        Map<String, List<String>> technologiesInstances = new HashMap<>();

        // Ids keep input order within each technology's list, and a repeated id is added again
        // because the values are lists; e.g. [i1, i2, i1] with both under T gives {T: [i1, i2,
        // i1]}.
        for (String instanceId : allInstances) {
            String technologyCode = ProxyDistributor.getTechnologyByInstanceId(instanceId);

            List<String> instancesByTechnology = technologiesInstances.get(technologyCode);
            if (instancesByTechnology == null) {
                instancesByTechnology = new ArrayList<>();
                technologiesInstances.put(technologyCode, instancesByTechnology);
            }

            instancesByTechnology.add(instanceId);
        }
        return technologiesInstances;
    }

    protected Document prepareProxyRequestDocument() throws PssInternalException {

        //create root element
        Element rootElement = new Element("root");
        //set root attributes
        rootElement.setAttribute("name", "GUI");
        //copy user
        Element userElement = new Element("user");
        userElement.setAttribute("id", getParameterByName("userId").toString());
        // The resulting root holds the user element first, then the subclass's request element.
        Element requestElement = getProxyRequest();
        rootElement.addContent(userElement);
        rootElement.addContent(requestElement);

        Document proxyRequestDocument = new Document(rootElement);
        return proxyRequestDocument;
    }

    public static String getStringFromList(List<String> list, boolean addComma) {
        String result = "";
        Iterator<String> iterator = list.iterator();

        String comma = "";
        // Despite the name, addComma wraps each item in single quotes; items are separated by
        // commas either way.
        if (addComma) {
            comma = "'";
        }

        while (iterator.hasNext()) {
            String id = iterator.next();
            result = result + comma + id + comma + ",";
        }
        // Drops the trailing comma, e.g. [a, b] with addComma true gives 'a','b'; an empty list
        // gives two quotes with addComma true and an empty string otherwise.
        if (list.size() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        else {
            result = comma + comma;
        }
        return result;
    }

    public Map<String, Object> getParameters() {
        return parameters.get();
    }

    public static Root createrequestRoot() throws PssInternalException {
        Root root = new com.sydalia.infra.message.entities.Root();
        return root;
    }

    /**
     * Get all the proxies selected
     *
     * @param instanceIds
     * @return Map (key - proxy id, value - list of proxy instance ids)
     * @throws PssInternalException
     */
    public static Map<String, Set<String>> getProxyInstanceIds(Collection<String> instanceIds) throws PssInternalException {
        Map<String, Set<String>> proxyInstanceIds = new HashMap<>();

        // Each main instance id is mapped to its proxy-side id and grouped under the proxy serving
        // it; the values are sets, so main ids sharing a proxy-side id leave one entry.
        for (String instanceId : instanceIds) {
            String proxyId = ProxyDistributor.getProxyIdByInstanceId(instanceId);
            String proxyInstanceId = ProxyDistributor.getProxyInstanceIdByMainInstanceId(instanceId);

            Set<String> instanceIdsOfProxy = proxyInstanceIds.get(proxyId);
            if (instanceIdsOfProxy == null) {
                instanceIdsOfProxy = new HashSet<>();
                proxyInstanceIds.put(proxyId, instanceIdsOfProxy);
            }

            instanceIdsOfProxy.add(proxyInstanceId);
        }

        return proxyInstanceIds;
    }

    public static Map<String, List<String>> buildSonMetricIds(String indicatorIdsList) throws PssInternalException {
        Hashtable<String, String> queryParameters = new Hashtable<>();
        queryParameters.put("INDICATOR_ID_LIST", indicatorIdsList);
        Map<String, List<String>> result = new HashMap<>();

        // Runs the GetSonMetricsIdList query from in_alerts_settings.xml with indicatorIdsList
        // passed as given, so the caller formats it; each row appends one son id to its parent's
        // list in row order.
        I3DbQuery query = new I3DbQuery("GetSonMetricsIdList", "in_alerts_settings.xml",
                queryParameters);
        while (query.skipToNextRow()) {
            String parentId = query.getCurrentRowColumnValue("PARENT_INDICATOR_ID");
            String sonId = query.getCurrentRowColumnValue("SON_INDICATOR_ID");
            List<String> sons = result.get(parentId);
            if (sons == null) {
                sons = new ArrayList<>();
                result.put(parentId, sons);
            }
            sons.add(sonId);
        }
        return result;
    }

    protected boolean getShouldQueueMessage() {
        return m_shouldQueueMessage.get();
    }

}
