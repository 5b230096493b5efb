/*
 * Base for rule rows that belong to a definition, holding the owning definition id and a T/F
 * deleted flag, with each subclass supplying the column names and query file. The inherited
 * persistence code reads a row through loadObject and writes it through fillObjectProperties, and
 * every accessor calls load() first. deleteTranslations removes this rule's per-proxy
 * translated-id records, keyed by the subclass's simple name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import net.sourceforge.retroweaver.runtime.java.lang.Class_;

import java.util.HashMap;

public abstract class DbDefinitionRule extends DatabaseObjectKeyInteger
{
	private Integer m_definitionId;
        protected boolean m_deleted;

	public DbDefinitionRule(HashMap<String, String> dbResult, String prefix) throws PssInternalException
	{
		super(dbResult, prefix);
	}
	
	public DbDefinitionRule() throws PssInternalException
	{
	}
	
	public DbDefinitionRule(int id, boolean addMode)
	{
		super(id, addMode);
	}
	
	protected abstract String getIdFieldName();
	protected abstract String getDefinitionIdFieldName();
	protected abstract String getQueryFileName();
        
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
		// Integer.valueOf throws NumberFormatException on a missing or non-numeric value, so the
		// definition id must be present. The deleted flag is true only for exactly "T".
		m_definitionId = Integer.valueOf(dbResult.get(getDefinitionIdFieldName()));
                m_deleted = "T".equals(dbResult.get(getDeletedFieldName()));
		return true;
	}

        protected abstract String getDeletedFieldName();
        
	@Override
	protected void fillObjectProperties(Parameters parameters, boolean forDb) throws PssInternalException
	{
		// A definition id must be set, either loaded or given through setDefinitionId, before the
		// object is saved, because intValue() on a null id throws NullPointerException.
		parameters.setParameter(getDefinitionIdFieldName(), m_definitionId.intValue());
                parameters.setParameter(getDeletedFieldName(), m_deleted ? "T" : "F");
	}
	
	public Integer getDefinitionId() throws PssInternalException
	{
                load();
		return m_definitionId;
	}
	
	public void setDefinitionId(Integer definitionId) throws PssInternalException
	{
                load();
		m_definitionId = definitionId;
	}
        
        public boolean getDeleted() throws PssInternalException
	{
		load();
		return m_deleted;
	}
        
        public void deleteTranslations(DbProxies proxies, Integer keepProxyId) throws PssInternalException
        {
            // This is the rule's simple class name, the same key under which
            // DbDefinition.addTranslationIdToRules stores this rule's ids.
            String entityType = Class_.getSimpleName(getClass());
            
            if (proxies == null)
                proxies = DbProxies.loadAll(false);
            
            for (DbProxy proxy : proxies)
                if (keepProxyId == null || proxy.getId() != keepProxyId.intValue())
                {
                    DbProxyTranslatedId translation = DbProxyTranslatedId.load(proxy, getId(), entityType, false);
                    if (translation != null)
                        translation.delete();
                }
        }
}
