/*
 * Collects the targets of one task run: server ids, server names, product codes, agent ids and a
 * deduplicated list of path-like aliases built from servers, products and proxies. Product codes
 * of the form product/installation are resolved through the product registry and database to a
 * server, which is added as well. Equality and hash come from toString over these lists, so
 * instances work as history keys in DefaultRule; the inherited map entries and the output writer
 * take no part.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskParameters extends HashMap<String, Object> {
    
    /**
     * Passed on to reporters; DefaultRuleSet puts it in the rule-set status under "outputWriter".
     */
    private Writer m_outputWriter;

    private List<Integer> m_serverIds = new ArrayList<Integer>();
    private List<String> m_servers = new ArrayList<String>();
    private List<String> m_alias = new ArrayList<String>();
    private List<String> m_products = new ArrayList<String>();
    private List<String> m_agentIds = new ArrayList<String>();

    public Writer getOutputWriter() {
        return m_outputWriter;
    }

    public void setOutputWriter(Writer writer) {
        m_outputWriter = writer;
    }

    /**
     * Runs MainThread.verifyNotMainThread before recording; server "db1" gets the alias
     * "/server_n_code/db1/IN".
     */
    public void addServer(String serverName) throws PssInternalException {
        MainThread.verifyNotMainThread();
        
        m_servers.add(serverName);
        String alias  = getServerAlias(serverName);
        addAlias(alias);
    }
    
    /**
     * Records only the id, with no name or alias derived.
     */
    public void addServer(int serverId) throws PssInternalException {
        m_serverIds.add(Integer.valueOf(serverId));
    }

    public List<Integer> getServersIds() {
        return m_serverIds;
    }

    public void addServer(String serverName, int proxyId) {
        m_servers.add(serverName);
        // The proxy alias comes first: server "db1" on proxy 7 gives
        // "/proxy/7/server_n_code/db1/IN". Unlike the one-argument form, no main-thread check runs
        // here.
        String alias = new StringBuffer().append(getProxyAlias(proxyId)).append(getServerAlias(serverName)).toString();
        addAlias(alias);
    }

    public List<String> getServers() {
        return m_servers;
    }

    /**
     * @param productCode could be either product name, or [product name][installation type] combination.
     * If only product name is used then all products will be present 
     */
    public void addProduct(String productCode) {
        m_products.add(productCode);
        // Resolution may add a server and its alias first, so for "A/B" the server alias can
        // precede "/product_n_code/A/B" in the alias list.
        addProductServer(productCode);
        String alias  = getProductAlias(productCode);
        addAlias(alias);
    }

    /**
     * @param productAndCodeAlias could be either product name, or [product name][installation type] combination.
     *   If only product name is used then all products will be present
     */
    public void addProduct(String productAndCodeAlias, int proxyId) {
        m_products.add(productAndCodeAlias);
        
        // The resolved server is looked up through the proxy and added by id only, contributing no
        // name or alias; proxy 7 with "A/B" gives the alias "/proxy/7/product_n_code/A/B".
        addProductServer(productAndCodeAlias, proxyId);
        String proxyAlias = getProxyAlias(proxyId);
        String alias = new StringBuffer().append(proxyAlias).append(getProductAlias(productAndCodeAlias)).toString();
        addAlias(alias);
    }

    /**
     * <p>TODO: When using this method the server object in no longer needed
     * unless a user wants to register a precondition on the server. Must check if this is ever used  
     */
    private void addProductServer(String alias) {
        // A PssInternalException during lookup is dropped, so the product stays recorded without a
        // server.
        try {
            // Splits at the first slash, so "A/B/C" gives product "A" and installation "B/C"; a
            // code without a slash resolves nothing.
            int pos = alias.indexOf("/");
            if (pos == -1) {
                return;
            }
            String product = alias.substring(0, pos);
            String installation = alias.substring(pos + 1);
            InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(installation);
            ProductCode productCode = RegisteredProducts.getInstance().produceProduct(product);
            DbInstallation dbInstallation = DbInstallation.loadByProductAndTypeUnique(productCode,
                                                                                      installationCode, false, true);
            addServer(dbInstallation.getServer().getName());
        } catch (PssInternalException ex) {
        }
    }
    private void addProductServer(String alias, int proxyId) {
        try {
            int pos = alias.indexOf("/");
            if (pos == -1) {
                return;
            }
            String product = alias.substring(0, pos);
            String installation = alias.substring(pos + 1);
            RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
            InstallationCode installationCode = registeredProducts.produceInstallation(installation);
            ProductCode productCode = registeredProducts.produceProduct(product);
            DbProxy dbProxy = DbProxy.loadById(proxyId, true);
            DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, productCode,
                                                                                installationCode, false, true);
            addServer(dbInstallation.getServer().getId());
        } catch (PssInternalException ex) {
        }
    }


    public List<String> getProducts() {
        return m_products;
    }
    
    public List<String> getAliases() {
        return m_alias;
    }

    public void addAgentId(String agentId) {
        m_agentIds.add(agentId);
    }
    
    private void addAlias(String alias) {
        // Skips an alias that is already present, keeping first-insertion order.
        if (! m_alias.contains(alias)) {
            m_alias.add(alias);
        }
    }

    private String getProxyAlias(int proxyId) {
        return new StringBuffer().append("/proxy/").append(proxyId).toString();
    }

    private String getProductAlias(String productCode) {
        return new StringBuffer().append("/product_n_code/").append(productCode).toString();
    }

    private String getServerAlias(String serverName) {
        return new StringBuffer().append("/server_n_code/").append(serverName).append("/IN").toString();
    }

    public List<String> getAgentIds() {
        return m_agentIds;
    }

    /**
     * Instances whose lists hold the same values in the same order are equal even when their map
     * entries or writers differ; insertion order matters because the comparison is on text.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (! (obj instanceof TaskParameters)) {
            return false;
        }
        TaskParameters other = (TaskParameters)obj;
        return this.toString().equals(other.toString());
    }
    /**
     * Computed from the current lists, so adding to an instance after it is stored as a map key
     * changes its hash; fill it before using it as a key.
     */
    public int hashCode() {
        return this.toString().hashCode();
    }
    
    /**
     * Sections appear as server ids, products, servers, aliases, then agents; each non-empty
     * section except agents is followed by a comma, and empty ones add only what toNiceString
     * returns for an empty list.
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        addServerIds(strBuf);
        addProducts(strBuf);
        addServers(strBuf);
        addAliases(strBuf);
        addAgents(strBuf);
        return strBuf.toString();
        
       }

    private void addAgents(StringBuffer strBuf) {
        strBuf.append(new EnhancedList(m_agentIds).toNiceString());        
    }

    private void addAliases(StringBuffer strBuf) {
        strBuf.append(new EnhancedList(m_alias).toNiceString());
        if (m_alias.size()>0) {
            addSeperator(strBuf);
        }
    }

    private void addServers(StringBuffer strBuf) {
        strBuf.append(new EnhancedList(m_servers).toNiceString());
        if (m_servers.size()>0) {
            addSeperator(strBuf);
        }
    }

    private void addProducts(StringBuffer strBuf) {
        strBuf.append(new EnhancedList(m_products).toNiceString());
        if (m_products.size()>0) {
            addSeperator(strBuf);
        }
    }

    private void addServerIds(StringBuffer strBuf) {
        strBuf.append(new EnhancedList(m_serverIds).toNiceString());
        if (m_serverIds.size()>0) {
            addSeperator(strBuf);
        }
    }

    private void addSeperator(StringBuffer strBuf) {
        strBuf.append(",");
    }
}
