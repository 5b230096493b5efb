package com.sydalia.infra.communication.proxy;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * restart of the proxy
 */
public class ProxyRestart extends BasicAgent
{
    /**
     * restart a remote proxy server
     */
    public static final String RESTART = "in-restart-proxy";

    /**
     * constructor
     *
     * @param dbServer   db parms
     * @throws PssInternalException
     */
    public ProxyRestart(DbServer dbServer) throws PssInternalException
    {
        // Connection details come from the db server record given to BasicAgent.
        super(dbServer);
    }

    /**
     * get the message code of restart
     */
    protected String getRestartMsgCode()
    {
        // This overrides the restart message code so the restart goes to the proxy, not to the
        // default agent.
        return RESTART;
    }
}
