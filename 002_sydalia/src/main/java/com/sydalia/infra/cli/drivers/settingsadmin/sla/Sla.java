package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * An imported SLA definition and its rules; the attribute-name constants match the XML written by
 * ExportSlaSettings.
 */
public class Sla
extends DialogEntity<SlaRule>
{
	public static final String ENTITY = "entity";
	public static final String TECHNOLOGY = "technology";
	public static final String SLA_TYPE = "sla-type";
	public static final String RED = "red";
	public static final String YELLOW = "yellow";
	public static final String NOT_RESPONDING = "not-responding";
	public static final String ACTIVITY_TYPE = "activity-type";
	
	private String m_entity;
	private String m_technology;
	private String m_slaType;
	private Integer m_yellow;
	private Integer m_red;
	private String m_rfcIndication;
	private String m_application;
	
	public String getEntity()
	{
		return m_entity;
	}
	
	public String getApplication()
	{
		return m_application;
	}
	
	public String getTechnology()
	{
		return m_technology;
	}
	
	public String getSlaType()
	{
		return m_slaType;
	}
	
	public String getRfcIndication() {
		return m_rfcIndication;
	}

	public Integer getYellow() {
		return m_yellow;
	}

	public Integer getRed() {
		return m_red;
	}

	//Insert a single SLA to the DB, or update the proxy of an existing one
	public void insertToInfraDb() throws PssInternalException
	{		
		DbSlaDefinition dbSla = DbSlaDefinition.loadByName(getName(), false);
		
		if (dbSla == null)
		{
			dbSla = new DbSlaDefinition();
			
			dbSla.setName(getName());
			dbSla.setProxyId(getProxy());
			dbSla.setTechnologyCode(getTechnology());
			dbSla.setEntityId(getEntity());
			dbSla.setRed(getRed());
			dbSla.setYellow(getYellow());
			dbSla.setRfcInd(getRfcIndication());
			dbSla.setType(getSlaType());
			dbSla.setAnCode(getApplication());
			// not-responding is never read from the import; new definitions always get the default
			// value.
			DbSlaDefinition.setDefaultNotResponding(dbSla);	
			
			dbSla.add();
			
			String message = "SLA '" + dbSla.getName() + " was added";
			CliLogger.getLogger().fine("1002200", message, new Object[]{message});
		}
		else
		{
			dbSla.setProxyId(getProxy());
			dbSla.update();
		}
		    
		// Rules are added unless a rule with the same name is already stored under this definition.
		DbSlaRules storedRules = DbSlaRules.loadByDefinitionId(dbSla.getId(), false);
		for (SlaRule dialogEntityRule: getDialogEntityRules()) {
			if (isRuleStored(storedRules, dialogEntityRule.getName())) {
				continue;
			}
			SlaRule slaRule = dialogEntityRule;
			slaRule.insertToInfraDb(dbSla);
		}
		
		//Update translations
		updateTranslations(dbSla.getId());
	}
	
	//Validate that there are no duplicate rules
	public void validate() throws PssInternalException
	{
		//Get existing rules
		DbSlaRules dbSlaRules;
		
		//-1 means no proxy
		if (getProxy()==-1)
		{
			// Without a proxy, the imported rules are checked against every stored rule across all
			// proxies.
			dbSlaRules = DbSlaRules.loadAll();
		}
		else
		{
			dbSlaRules = DbSlaRules.loadByProxy(DbProxy.loadById(getProxy(), true));
		}
		
		//If there are no rules yet - no need to continue
		if (dbSlaRules.size() == 0)
		{
			return;
		}

		//Iterate & validate
		for (SlaRule myRule : getDialogEntityRules() )
		{
			for (DbSlaRule exsitingRule : dbSlaRules)
			{
				//Check if rule name is identical
				if( myRule.getName().equals(exsitingRule.getRule()))
				{
					//Making sure that the rule is not identical to the one under the same definition (update scenario)
					DbSlaDefinition existingDefinition =  DbSlaDefinition.loadById(exsitingRule.getDefinitionId(), true);

					// A match is a duplicate only when the other definition has the same
					// technology and entity and a different name; the same name is treated as
					// re-importing this definition.
					if (existingDefinition.getTechnologyCode().equals(getTechnology())		&&
						existingDefinition.getEntityId().equals(getEntity())				&&
						!existingDefinition.getName().equals(getName()))
					{
						InfraException exception = new InfraException(11422,"Duplicate rule");
						//Setting parameters for the message
						exception.setParameter("new-definition-name", this.getName());
						exception.setParameter("rule-name", myRule.getName());
						exception.setParameter("exists-definition-name", existingDefinition.getName());
						
						throw exception;				
					}
				}
			}
		}
	}
	
	//Check whether a rule with the given name is among the given stored rules
	private static boolean isRuleStored(DbSlaRules rules, String ruleName) {
		for (DbSlaRule rule : rules) {
			if (ruleName.equals(rule.getRule())) {
				return true;
			}
		}
		return false;
	}
	
	//Updating translations
	private void updateTranslations(int definitionId) throws  PssInternalException {
		DbDefinition definition = DbSlaDefinition.loadById(definitionId, true);
		definition.updateTranslations(null);
	}
	
	public void setDefinition(Element definition) throws PssInternalException 
	{
		setName(definition.getAttributeValue("name"));
		m_entity = definition.getAttributeValue(ENTITY);
		m_technology = definition.getAttributeValue(TECHNOLOGY);
		setProxy(ImportSettings.getDefinitionProxyId(definition));
		m_slaType = definition.getAttributeValue("sla-type");
		// Parsing assumes the values were already checked in validateDefinition; a bad value here
		// throws NumberFormatException.
		m_red = Integer.parseInt(definition.getAttributeValue("red"));
		m_yellow = Integer.parseInt(definition.getAttributeValue("yellow"));
		m_rfcIndication = definition.getAttributeValue("activity-type");
		// The application code is always stored as an empty string.
		m_application = "";
	}
}
