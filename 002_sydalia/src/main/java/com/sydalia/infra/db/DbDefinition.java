/*
 * Base for named definition records whose rows hold an id, a name, a proxy id and a T/F deleted
 * flag, with each subclass supplying the column names and query file that the inherited
 * persistence code uses. loadObject reads rows into fields, fillObjectProperties writes them back,
 * and every accessor calls load() first. A definition owns a list of rules from its subclass, and
 * deleting it deletes those rules first. It also keeps per-proxy translated-id records for itself
 * and its rules, keyed by proxy, local id and the runtime class's simple name; updateTranslations
 * creates these records and deleteTranslations removes them.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.exception.PssInternalException;

import net.sourceforge.retroweaver.runtime.java.lang.Class_;

import java.util.HashMap;
import java.util.List;

public abstract class DbDefinition extends DatabaseObjectKeyInteger
{
	private String m_name;
	private int m_proxyId;
        protected boolean m_deleted;

        

	public DbDefinition(HashMap<String, String> dbResult, String prefix) throws PssInternalException
	{
		super(dbResult, prefix);
	}
	
	public DbDefinition() throws PssInternalException
	{
	}
	
	public DbDefinition(int id, boolean addMode)
	{
		super(id, addMode);
	}
	
	/**
	 * Each subclass names the columns, and the same name is both the key into the loaded row map
	 * and the parameter name on save, so reading and writing stay in step.
	 */
	protected abstract String getIdFieldName();
	protected abstract String getNameFieldName();
	protected abstract String getProxyIdFieldName();
	protected abstract String getQueryFileName();
        protected abstract String getDeletedFieldName();
	
	
	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected String getQueriesFile()
	{
		return getQueryFileName();
	}
	
	@Override
	protected String getIdField()
	{
		return getIdFieldName();
	}
	
	@Override
	protected boolean loadObject(HashMap<String,String> dbResult, UpdateVersion version) throws PssInternalException
	{
		
		m_name = dbResult.get(getNameFieldName());
		// parseInt throws NumberFormatException if the proxy-id value is missing or not numeric,
		// so every loaded row must carry it.
		m_proxyId = Integer.parseInt(dbResult.get(getProxyIdFieldName()));
                // Only the exact value "T" counts as deleted; "F", null or any other text reads as
                // false.
                m_deleted = "T".equals(dbResult.get(getDeletedFieldName()));
		return true;
	}
	
	

	@Override
	protected void fillObjectProperties(Parameters parameters, boolean forDb) throws PssInternalException
	{
		parameters.setParameter(getNameFieldName(), m_name);
		parameters.setParameter(getProxyIdFieldName(), m_proxyId);
		parameters.setParameter(getDeletedFieldName(), m_deleted ? "T" : "F");
	}

	public boolean getDeleted() throws PssInternalException
	{
		// Setters call load() before assigning as well, so the row is read first and the new value
		// then replaces the loaded one.
		load();
		return m_deleted;
	}
        
	public void setName(String name) throws PssInternalException
	{
                load();
		m_name = name;
	}
	
	public String getName() throws PssInternalException
	{
                load();
		return m_name;
	}
	
	public void setProxyId(int dbProxyId) throws PssInternalException
	{
                load();
		m_proxyId = dbProxyId;
	}
	
	public int getProxyId() throws PssInternalException
	{
                load();
		return m_proxyId;
	}
        
        public void deleteDefinition() throws PssInternalException
        {
            // Rules are removed before the definition itself, using the false form of getRules,
            // which is the same form the translation code uses when it adds ids.
            for (DbDefinitionRule rule : getRules(false))    
            {
                rule.delete();
            }
            
            delete();
        }
        
        public abstract List<DbDefinitionRule> getRules(boolean forImg) throws PssInternalException;
        
        private void addTranslationIdToRules(DbProxy proxy) throws PssInternalException
        {   
            for (DbDefinitionRule rule : getRules(false))
                addTranslationId(proxy, rule.getId(), Class_.getSimpleName(rule.getClass()));
        }
        
        /**
         * A translation is created only when none exists for this proxy, local id and entity type,
         * so repeated calls add no duplicates. A new one takes its proxy-side id from
         * HsqldbSequence.getCounter() and is inserted with add().
         */
        private void addTranslationId(DbProxy proxy, int idLocal, String entityType) throws PssInternalException
        {
            if (DbProxyTranslatedId.load(proxy, idLocal, entityType, false) == null)
            {
                DbProxyTranslatedId translation = new DbProxyTranslatedId(proxy, idLocal, entityType, true);
                int idProxy = HsqldbSequence.getCounter();
                translation.setIdProxy(idProxy);
                translation.add();
            }
        }
        
        public void updateTranslations(DbProxies proxies) throws PssInternalException
        {
            int proxyId = getProxyId();
            // The entity type is the runtime subclass's simple name, which is the same key
            // deleteTranslations looks up, so renaming a subclass changes which records match.
            String entityType = Class_.getSimpleName(getClass());
            
            // A null proxies argument means the full proxy list is loaded here.
            if (proxies == null)
                proxies = DbProxies.loadAll(false);               
            
            // -1 means the definition is not bound to a single proxy
            if (proxyId == -1)
                for (DbProxy proxy : proxies)
                {
                    addTranslationId(proxy, getId(), entityType);
                    addTranslationIdToRules(proxy);
                }
            else
            {
                // When the definition is bound to one proxy, its records on every other proxy, and
                // its rules' records there too, are removed first. Ids are then ensured only on
                // that proxy, built from the id with addMode false. Example: proxyId 4 over
                // proxies 2, 4 and 7 leaves records only under proxy 4.
                deleteTranslations(proxies, Integer.valueOf(proxyId));
                DbProxy proxy = new DbProxy(proxyId, false);
                addTranslationId(proxy, getId(), entityType);
                addTranslationIdToRules(proxy);
            }
        }
        
        public void deleteTranslations(DbProxies proxies, Integer keepProxyId) throws PssInternalException
        {
            String entityType = Class_.getSimpleName(getClass());
            
            if (proxies == null)
                proxies = DbProxies.loadAll(false);
            
            // Rules are fetched here with getRules(true), unlike the false form used when adding
            // ids, and each rule clears its own records under the same keep rule.
            for (DbDefinitionRule rule : getRules(true))
                rule.deleteTranslations(proxies, keepProxyId);
            
            for (DbProxy proxy : proxies)
                if (keepProxyId == null || proxy.getId() != keepProxyId.intValue())
                {
                    DbProxyTranslatedId translation = DbProxyTranslatedId.load(proxy, getId(), entityType, false);
                    if (translation != null)
                        translation.delete();
                }
        }
}
