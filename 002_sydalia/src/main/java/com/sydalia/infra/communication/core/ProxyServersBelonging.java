package com.sydalia.infra.communication.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

/**
 * Maps server and port pairs to the id of the proxy they belong to.
 */
public final class ProxyServersBelonging
{

    //
    // Member objects
    //

    private static ProxyServersBelonging m_instance = null;

    private Hashtable<String, String> m_proxyServersBelonging;


    //
    // Methods
    //

    /**
     * private Constructor
     */
    private ProxyServersBelonging() throws PssInternalException
    {
        m_proxyServersBelonging = new Hashtable<String, String>();
    }


    /**
     * Gets the reference.<br>
     * NOTE: its not thread safe yet, its all or nothing<br>
     * settings it and getting it from the table is thread safe, but not the object itself.<br>
     *
     * @return the reference<br>
     */
    public static synchronized ProxyServersBelonging getInstance() throws PssInternalException
    {
        // Created lazily; reset drops the instance so the next call starts with an empty table.
        if (m_instance == null)
        {
            m_instance = new ProxyServersBelonging();
        }

        return m_instance;
    }

    /**
     * Reset the reference<br>
     */
    public static synchronized void reset() throws PssInternalException
    {
        m_instance = null;
    }


    /**
     * Returns the proxy id for that server and port from the hash table<br>
     * Warning: could return null<br>
     *
     * @param server to get the proxy for<br>
     * @param port to get the proxy for<br>
     * @return the proxy for that port and server<br>
     */
    public Integer getProxyIdByServerAndPort(String server, int port)
    {

        // Keys have the form server + "-" + port, e.g. "host1-2702"; a server name containing a
        // dash can share a key with another pair.
        String proxyId = m_proxyServersBelonging.get(server + "-" + port);
        if (proxyId == null)
        {
            return null;
        }
        // Throws NumberFormatException if the stored text is not an integer; add only stores
        // integers.
        return Integer.valueOf(proxyId);
    }

    /**
     * Adds the information on the proxy id to the hash table<br>
     * if it encounters nulls, it throws them away.<br>
     *
     * @param proxyId the proxy id<br>
     * @param server to add the proxy for<br>
     * @param port to add the proxy for<br>
     */
    public void addProxyIdByServerAndPort(Integer proxyId, String server, Integer port)
    {
        if (proxyId == null || port == null || server == null )
        {
            return;
        }

        // put already replaces an existing mapping, so the remove has no further effect.
        m_proxyServersBelonging.remove(server + "-" + port);
        m_proxyServersBelonging.put(server + "-" + port, String.valueOf(proxyId));
    }
}
