/*
 * Caches the instance, server, app tier and environment records as in-memory tables and answers
 * lookups from one property value to another. The constructor loads every instance and app tier
 * pairing once. It fills a nine-column combined table plus four narrower ones, each a HashSet of
 * rows so that duplicates merge. getInstance builds the one shared copy on first use, and clear
 * drops it so the next call reloads from the database. getValuesByProperty picks the narrowest
 * table holding both properties and collects the result column of each row whose input column
 * matches.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.infra.db.DatabaseException;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.Hashtable;

public class InfraTables 
{
	
	/**
	 * The shared cached copy; it is volatile and is set or cleared only inside synchronized
	 * methods.
	 */
	private static volatile InfraTables m_instance = null;
	
	/**
	 * These property names double as column names in the layouts below and are what callers pass
	 * to getValuesByProperty.
	 */
	public static final String PROPERTY_INSTANCE_ID = "INSTANCE_ID";
	public static final String PROPERTY_INSTANCE_NAME = "INSTANCE_NAME";
	public static final String PROPERTY_TECHNOLOGY_CODE = "TECHNOLOGY_CODE";
	
	public static final String PROPERTY_SERVER_ID = "SERVER_ID";
	public static final String PROPERTY_SERVER_NAME = "SERVER_NAME";
	
	public static final String PROPERTY_ENVIRONMENT_ID = "ENVIRONMENT_ID";
	public static final String PROPERTY_ENVIRONMENT_NAME = "ENVIRONMENT_NAME";
	
	public static final String PROPERTY_APPTIER_ID = "APPTIER_ID";
	public static final String PROPERTY_APPTIER_NAME = "APPTIER_NAME";
	
	/**
	 * Column layouts; each is the key in m_columnsDataMap for the row set of the same kind.
	 */
	private InfraDataColumns m_columnsAllData;
	private InfraDataColumns m_columnsEnvironmentData;
	private InfraDataColumns m_columnsApptierData;
	private InfraDataColumns m_columnsInstanceData;
	private InfraDataColumns m_columnsServerData;
	
	/**
	 * Row sets for each layout; because rows compare by text, an environment shared by many app
	 * tiers is stored once.
	 */
	private HashSet<InfraDataRow> m_allData;
	private HashSet<InfraDataRow> m_environmentData;
	private HashSet<InfraDataRow> m_apptierData;
	private HashSet<InfraDataRow> m_instanceData;
	private HashSet<InfraDataRow> m_serverData;

	/**
	 * Keys are layouts compared by their column names, so a layout is found only by one with
	 * identical names.
	 */
	private Hashtable<InfraDataColumns, HashSet<InfraDataRow>> m_columnsDataMap;
			
	private InfraTables() throws PssInternalException
	{		
		m_columnsDataMap = new Hashtable<InfraDataColumns, HashSet<InfraDataRow>>();
		
		m_columnsAllData = new InfraDataColumns();
		m_columnsEnvironmentData = new InfraDataColumns();
		m_columnsApptierData = new InfraDataColumns();
		m_columnsInstanceData = new InfraDataColumns();
		m_columnsServerData = new InfraDataColumns();
		
		m_allData = new HashSet<InfraDataRow>();
		m_environmentData = new HashSet<InfraDataRow>();
		m_apptierData = new HashSet<InfraDataRow>();
		m_instanceData = new HashSet<InfraDataRow>();
		m_serverData = new HashSet<InfraDataRow>();
		
		// Indexes must run from 0 to size-1, because rows are sized from the layout's size(); the
		// combined layout has nine columns.
		m_columnsAllData.setColumn(PROPERTY_INSTANCE_ID, 0);
		m_columnsAllData.setColumn(PROPERTY_INSTANCE_NAME, 1);
		m_columnsAllData.setColumn(PROPERTY_TECHNOLOGY_CODE, 2);
		m_columnsAllData.setColumn(PROPERTY_SERVER_ID, 3);
		m_columnsAllData.setColumn(PROPERTY_SERVER_NAME, 4);
		m_columnsAllData.setColumn(PROPERTY_APPTIER_ID, 5);
		m_columnsAllData.setColumn(PROPERTY_APPTIER_NAME, 6);
		m_columnsAllData.setColumn(PROPERTY_ENVIRONMENT_ID, 7);
		m_columnsAllData.setColumn(PROPERTY_ENVIRONMENT_NAME, 8);
		
		m_columnsEnvironmentData.setColumn(PROPERTY_ENVIRONMENT_ID, 0);
		m_columnsEnvironmentData.setColumn(PROPERTY_ENVIRONMENT_NAME, 1);
		
		m_columnsApptierData.setColumn(PROPERTY_APPTIER_ID, 0);
		m_columnsApptierData.setColumn(PROPERTY_APPTIER_NAME, 1);
		
		m_columnsInstanceData.setColumn(PROPERTY_INSTANCE_ID, 0);
		m_columnsInstanceData.setColumn(PROPERTY_INSTANCE_NAME, 1);
		m_columnsInstanceData.setColumn(PROPERTY_TECHNOLOGY_CODE, 2);
		
		m_columnsServerData.setColumn(PROPERTY_SERVER_ID, 0);
		m_columnsServerData.setColumn(PROPERTY_SERVER_NAME, 1);
		
		// Layouts go into the map only after their columns are set, since their hash comes from
		// the names; adding a column later would strand the entry under its old hash.
		m_columnsDataMap.put(m_columnsAllData, m_allData);
		m_columnsDataMap.put(m_columnsEnvironmentData, m_environmentData);
		m_columnsDataMap.put(m_columnsApptierData, m_apptierData);
		m_columnsDataMap.put(m_columnsInstanceData, m_instanceData);
		m_columnsDataMap.put(m_columnsServerData, m_serverData);
		
		// Each pairing yields one row per layout, and rows equal by text merge within their sets.
		for (DbInstanceAppTier instanceApptier : DbInstanceAppTiers.loadAll())
		{
			// Row sizes come from the layouts, so adding a column to a layout also grows its rows.
			InfraDataRow dataRowAll = new InfraDataRow(m_columnsAllData.size());
			InfraDataRow dataRowEnvironment = new InfraDataRow(m_columnsEnvironmentData.size());
			InfraDataRow dataRowApptier = new InfraDataRow(m_columnsApptierData.size());
			InfraDataRow dataRowInstance = new InfraDataRow(m_columnsInstanceData.size());
			InfraDataRow dataRowServer = new InfraDataRow(m_columnsServerData.size());
			
			//set instance columns
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_INSTANCE_ID), instanceApptier.getInstance().getId());
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_INSTANCE_NAME), instanceApptier.getInstance().getName());
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_TECHNOLOGY_CODE), instanceApptier.getInstance().getTechnologyCode().getCode());
			
			m_instanceData.add(dataRowInstance);
			
			//set server columns
			dataRowServer.setData(m_columnsServerData.getColumnIndex(PROPERTY_SERVER_ID), instanceApptier.getInstance().getServer().getId());
			dataRowServer.setData(m_columnsServerData.getColumnIndex(PROPERTY_SERVER_NAME), instanceApptier.getInstance().getServer().getName());
			
			m_serverData.add(dataRowServer);
			
			//set apptier columns
			dataRowApptier.setData(m_columnsApptierData.getColumnIndex(PROPERTY_APPTIER_ID), instanceApptier.getAppTier().getId());
			dataRowApptier.setData(m_columnsApptierData.getColumnIndex(PROPERTY_APPTIER_NAME), instanceApptier.getAppTier().getName());
			
			m_apptierData.add(dataRowApptier);
			
			//set environment columns
			dataRowEnvironment.setData(m_columnsEnvironmentData.getColumnIndex(PROPERTY_ENVIRONMENT_ID), instanceApptier.getAppTier().getEnvironment().getId());
			dataRowEnvironment.setData(m_columnsEnvironmentData.getColumnIndex(PROPERTY_ENVIRONMENT_NAME), instanceApptier.getAppTier().getEnvironment().getName());
			
			m_environmentData.add(dataRowEnvironment);
			
			//set all columns
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_INSTANCE_ID), instanceApptier.getInstance().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_INSTANCE_NAME), instanceApptier.getInstance().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_TECHNOLOGY_CODE), instanceApptier.getInstance().getTechnologyCode().getCode());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_SERVER_ID), instanceApptier.getInstance().getServer().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_SERVER_NAME), instanceApptier.getInstance().getServer().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_APPTIER_ID), instanceApptier.getAppTier().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_APPTIER_NAME), instanceApptier.getAppTier().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_ENVIRONMENT_ID), instanceApptier.getAppTier().getEnvironment().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_ENVIRONMENT_NAME), instanceApptier.getAppTier().getEnvironment().getName());
			
			m_allData.add(dataRowAll);
		}
	}
	
	/**
	 * Creation happens under the class lock, so concurrent first callers share one copy; if the
	 * constructor throws, the field stays null and the next call tries again.
	 */
	public static synchronized InfraTables getInstance() throws PssInternalException
	{
		if(m_instance == null)
		{
			m_instance = new InfraTables();
		}
		return m_instance;
	}
	
	/**
	 * The next getInstance reloads from the database; callers still holding the old object keep
	 * its data.
	 */
	public static synchronized void clear()
	{
		m_instance = null;
	}
	
	public HashSet<String> getValuesByProperty(String inputProperty, String inputPropertyValue, String resultProperty) throws PssInternalException
	{
		HashSet<String> values = new HashSet<String>();
		// Throws before scanning anything if no layout holds both properties.
		InfraDataColumns columns = findColumnsByProperties(inputProperty, resultProperty);
		for(InfraDataRow row : m_columnsDataMap.get(columns))
		{
			// Example: input SERVER_NAME with value srv1 and result INSTANCE_NAME; only the
			// combined layout has both, so each of its rows with srv1 in column 4 adds its column
			// 1 value.
			Integer index = columns.getColumnIndex(inputProperty);
			// Matching is an exact, case-sensitive string compare, and ids are compared as their
			// decimal text.
			if(row.getData(index).equals(inputPropertyValue))
				values.add(row.getData(columns.getColumnIndex(resultProperty)));
		}
		// Empty when nothing matches; repeated values collapse into one.
		return values;
	}
	
	private InfraDataColumns findColumnsByProperties(String inputProperty, String resultProperty) throws PssInternalException
	{
		InfraDataColumns matchingColumns = null;
		for(InfraDataColumns columns : m_columnsDataMap.keySet())
		{
			// Prefers the layout with the fewest columns, e.g. SERVER_ID to SERVER_NAME uses the
			// two-column server layout rather than the nine-column one; on a tie the first one met
			// in key iteration is kept.
			if(columns.containsColumns(inputProperty, resultProperty))
				if(matchingColumns == null || matchingColumns.size() > columns.size())
					matchingColumns = columns;
		}
		
		if(matchingColumns == null)
		{
			// The message lists the combined layout's names, which cover every supported property.
			throw new DatabaseException(null,"invalid properties (" + inputProperty + "," + resultProperty + "), supported properties are " + m_columnsAllData);
		}
		
		return matchingColumns;
	}
}
