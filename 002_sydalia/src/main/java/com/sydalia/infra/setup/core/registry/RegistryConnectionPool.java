/*
 * Binds a named JDBC connection pool to a DbProxy. remove deletes the pool's entry under the JDBC
 * pools registry path, and getPrefixForCreatePool builds a per-proxy prefix from the proxy id.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegistryConnectionPool
{
    private String m_name;
    private DbProxy m_proxy;

    public RegistryConnectionPool(String poolName, DbProxy dbProxy)
    {
        m_name = poolName;
        m_proxy = dbProxy;
    }
    
    public void remove() throws PssInternalException
    {
        String path = "registry/connection-pools/jdbc/pools/" + m_name;
        RegistryWrapper.delete(path, m_proxy);
    }
    
    public String getPrefixForCreatePool() throws PssInternalException
    {
        // E.g. proxy id 3 gives /main/registry_proxies/proxy3/.
        String prefix = "/main/registry_proxies/proxy" + m_proxy.getId() + "/";
        return prefix;
    }
    
}
