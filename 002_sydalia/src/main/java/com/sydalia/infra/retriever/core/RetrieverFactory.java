/*
 * Turns a retrieve request into the worker that answers it. The mandatory "query" child of the
 * request picks a worker class from a key-to-class table that all factory objects share. Each key
 * constant names one kind of query. The browsers, platforms and users workers are each registered
 * under two keys, an instance key and an application key. produce() stores the chosen key on the
 * worker, and those workers read it back later to decide what to filter on.
 */
package com.sydalia.infra.retriever.core;

import com.sydalia.infra.retriever.core.workers.Applications;
import com.sydalia.infra.retriever.core.workers.Instances;
import com.sydalia.infra.retriever.core.workers.InstancesInApplication;
import com.sydalia.infra.retriever.core.workers.WebBrowsers;
import com.sydalia.infra.retriever.core.workers.WebPlatforms;
import com.sydalia.infra.retriever.core.workers.WebUsers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RetrieverFactory
{
    /**
     * Static, so it is built by the first factory constructed and reused by every later one; null
     * means it has not been filled yet.
     */
    private static ClassesTable<RetrieverWorker> m_table = null;
    
    public static final String QUERY = "query";
    
    public static final String APPLICATIONS = "applications";
    public static final String INSTANCES = "instances";
    public static final String INSTANCES_IN_APPLICATION = "instances-in-application";
    public static final String WEB_BROWSERS_INSTANCE = "web-browsers-instance";
    public static final String WEB_BROWSERS_APPLICATION = "web-browsers-application";
    public static final String WEB_PLATFORMS_INSTANCE = "web-platforms-instance";
    public static final String WEB_PLATFORMS_APPLICATION = "web-platforms-application";
    public static final String WEB_USERS_INSTANCE = "web-users-instance";
    public static final String WEB_USERS_APPLICATION = "web-users-application";

    public RetrieverFactory()
    {
        init();
    }

    /**
     * The table is filled in a local variable and only then published, so m_table is never seen
     * half-filled by this path.
     */
    private void init()
    {
        if (m_table != null)
        {
            return;
        }
        ClassesTable<RetrieverWorker> table = new ClassesTable();
        fill(table);
        m_table = table;
    }

    /**
     * The paired keys map to the same class on purpose. For example, both web-browsers-instance
     * and web-browsers-application give a WebBrowsers, which tells the two apart from the key
     * stored by produce().
     */
    private void fill(ClassesTable<RetrieverWorker> table)
    {
        table.addClassHandler(APPLICATIONS, Applications.class);
        table.addClassHandler(INSTANCES, Instances.class);
        table.addClassHandler(INSTANCES_IN_APPLICATION, InstancesInApplication.class);
        table.addClassHandler(WEB_BROWSERS_INSTANCE, WebBrowsers.class);
        table.addClassHandler(WEB_BROWSERS_APPLICATION, WebBrowsers.class);
        table.addClassHandler(WEB_PLATFORMS_INSTANCE, WebPlatforms.class);
        table.addClassHandler(WEB_PLATFORMS_APPLICATION, WebPlatforms.class);
        table.addClassHandler(WEB_USERS_INSTANCE, WebUsers.class);
        table.addClassHandler(WEB_USERS_APPLICATION, WebUsers.class);
    }
    
    /**
     * An unknown key is handled by getClassInstance with its second argument set to true. The key
     * is stored with setQuery because isPerInstance() in the web workers compares it against the
     * instance constants.
     */
    public RetrieverWorker produce(Element request) throws PssInternalException
    {
        String query = XmlUtility.getChildTextMandatory(request, QUERY);
        RetrieverWorker worker = m_table.getClassInstance(query, true);
        worker.setQuery(query);
        return worker;
    }
}
