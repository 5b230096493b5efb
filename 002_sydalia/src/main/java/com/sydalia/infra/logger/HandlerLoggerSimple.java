/*
 * Registers six logger request types under their request names for a Handler. fillRequestsTable
 * resolves each request class once and caches it in a static field. It then passes the name and
 * class to addRequestType, and later calls reuse the cached classes.
 */
package com.sydalia.infra.logger;

import com.sydalia.infra.logger.requests.RequestAddLogger;
import com.sydalia.infra.logger.requests.RequestAgentThreads;
import com.sydalia.infra.logger.requests.RequestDeleteLogger;
import com.sydalia.infra.logger.requests.RequestGetAgents;
import com.sydalia.infra.logger.requests.RequestListLogs;
import com.sydalia.infra.logger.requests.RequestUpdateAgent;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * <p>Title: HandlerLoggerSimple</p>
 * <p>Description: simple request handler with only logging relevant request.</p>
 */
public class HandlerLoggerSimple extends Handler
{
    // The service id of the handler
    public static final String SERVICE_ID = "in-logger-simple";

    /**
     * Class caches shared by all instances; each stays null until the first fillRequestsTable call
     * fills it.
     */
    private static Class requestAddLoggerClass;
    private static Class requestAgentThreadsClass;
    private static Class requestUpdateAgentClass;
    private static Class requestListLogsClass;
    private static Class requestGetAgentsClass;
    private static Class requestDeleteLoggerClass;

    public HandlerLoggerSimple() throws PssInternalException
    {
    }

    /**
     * Each block follows the same steps: reuse the cached class if set, otherwise derive and cache
     * it, then register it under its request name. For example, get-logs maps to RequestListLogs.
     */
    protected void fillRequestsTable() throws PssInternalException
    {
        Class c;
        c = requestGetAgentsClass;
        if (c == null)
        {
            RequestGetAgents[] r = new RequestGetAgents[0];
            // The component type of an empty RequestGetAgents array is the RequestGetAgents class
            // itself, so this yields the same Class object a class literal would.
            c = r.getClass().getComponentType();
            requestGetAgentsClass = c;
        }
        addRequestType("get-agents", c);

        c = requestAgentThreadsClass;
        if (c == null)
        {
            RequestAgentThreads[] r = new RequestAgentThreads[0];
            c = r.getClass().getComponentType();
            requestAgentThreadsClass = c;
        }
        addRequestType("agent-threads", c);

        c = requestUpdateAgentClass;
        if (c == null)
        {
            RequestUpdateAgent[] r = new RequestUpdateAgent[0];
            c = r.getClass().getComponentType();
            requestUpdateAgentClass = c;
        }
        addRequestType("update-agent", c);

        c = requestListLogsClass;
        if (c == null)
        {
            RequestListLogs[] r = new RequestListLogs[0];
            c = r.getClass().getComponentType();
            requestListLogsClass = c;
        }
        addRequestType("get-logs", c);

        c = requestAddLoggerClass;
        if (c == null)
        {
            RequestAddLogger[] r = new RequestAddLogger[0];
            c = r.getClass().getComponentType();
            requestAddLoggerClass = c;
        }
        addRequestType("add-logger", c);

        c = requestDeleteLoggerClass;
        if (c == null)
        {
            RequestDeleteLogger[] r = new RequestDeleteLogger[0];
            c = r.getClass().getComponentType();
            requestDeleteLoggerClass = c;
        }
        addRequestType("delete-logger", c);
    }

}
