/*
 * Holds one SLA rule name taken from the import XML and writes it as a new DbSlaRule row under a
 * given stored SLA definition, then logs the addition.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.shared.util.exception.PssInternalException;

public class SlaRule
extends DialogEntityRule
{
	private String m_name;

	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public void insertToInfraDb(DbSlaDefinition dbSlaDefinition) 
	throws PssInternalException
	{
		DbSlaRule dbSlaRule = new DbSlaRule();
		// The definition must already have its database id, so it must be added or loaded before
		// its rules are inserted.
		dbSlaRule.setDefinitionId(Integer.valueOf(dbSlaDefinition.getId()));
		dbSlaRule.setRule(getName());
		// The rule type is derived from the name itself through the inherited isRegExp.
		dbSlaRule.setRuleType(isRegExp(getName()));
		// A new row is added on every call; the caller skips a rule name already stored under the
		// definition.
		dbSlaRule.add();

		String message = "Rule name '" + getName() + "' was added to SLA '" +
		dbSlaDefinition.getName() + "'";
		CliLogger.getLogger().fine("1002200", message, new Object[]{message});
	}
}
