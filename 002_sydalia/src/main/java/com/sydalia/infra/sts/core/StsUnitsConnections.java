package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The PW connections that the unit workers of one queue type load with during a pull: a connection
 * returned by a worker is kept for the next one, and all are given back to the pool when the pull ends.
 */
public class StsUnitsConnections
{
    private static final String PW_POOL = "pw";
    /**
     * One holder per queue type, so each queue's workers reuse only their own connections.
     */
    private static final HashMap<StsQueueType, StsUnitsConnections> m_instances = new HashMap<StsQueueType, StsUnitsConnections>();

    private final LinkedList<Connection> m_free = new LinkedList<Connection>();
    private final LinkedList<Connection> m_all = new LinkedList<Connection>();

    public static synchronized StsUnitsConnections getInstance(StsQueueType queueType)
    {
        StsUnitsConnections instance = m_instances.get(queueType);
        if (instance == null)
        {
            instance = new StsUnitsConnections();
            m_instances.put(queueType, instance);
        }
        return instance;
    }

    public synchronized Connection getConnection() throws PssInternalException
    {
        // A returned connection is reused before a new one is taken from the pw pool.
        if (!m_free.isEmpty())
            return m_free.removeFirst();
        try
        {
            Connection connection = ConnectionManager.getInstance().getConnection(PW_POOL);
            // Recorded so that freeAllConnections gives it back and returnConnection accepts it.
            m_all.add(connection);
            return connection;
        }
        catch (Exception e)
        {
            throw new InfraException(e, "get pw connection failed");
        }
    }

    public synchronized void returnConnection(Connection connection)
    {
        // Null and connections not taken here are ignored, so they are never handed out by this
        // holder.
        if (connection != null && m_all.contains(connection))
            m_free.add(connection);
    }

    /**
     * Gives every connection taken back to the pool.
     */
    public synchronized void freeAllConnections() throws PssInternalException
    {
        if (m_all.isEmpty())
            return;
        try
        {
            ConnectionManager manager = ConnectionManager.getInstance();
            for (Connection connection : m_all)
                manager.freeConnection(PW_POOL, connection);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "free pw connections failed");
        }
        finally
        {
            // Cleared even when freeing fails, so no connection of this pull is handed out
            // afterwards.
            m_all.clear();
            m_free.clear();
        }
    }
}
