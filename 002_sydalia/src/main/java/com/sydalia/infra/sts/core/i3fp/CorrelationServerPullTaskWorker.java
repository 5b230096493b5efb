package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Pulls the correlation queue of the one server that CorrelationServersPullTask names; its delete
 * manager keeps the received units apart from those of the other queues.
 */
public class CorrelationServerPullTaskWorker extends ServerPullTask
{
    public CorrelationServerPullTaskWorker(String serverName, CorrelationServersPullTask serversPullTask) throws PssInternalException
    {
        // Hands the server name, the parent task and the "CORRELATION" label to the base pull
        // task.
        super(serverName, "CORRELATION", serversPullTask);
    }
}
