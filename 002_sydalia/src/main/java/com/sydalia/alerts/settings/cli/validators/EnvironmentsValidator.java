/*
 * Validates environment names against those from DbEnvironments.loadAll, unless the first value is
 * "all". The static set is filled on the first constructor call and reused by later instances
 * without reloading. HashSet.contains makes matching exact and case-sensitive. Without a break,
 * validateValuesExist reports the last unknown name: for [prod, x, y] with x and y unknown, it
 * returns y.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnvironmentsValidator extends AbstractListValidator
{
	private static Set<String> m_allEnvironments = null;
	
	public EnvironmentsValidator(String orignalValue) throws PssInternalException
	{
		super(orignalValue);
		initEnvironmentList();
	}

	protected String validateValuesExist(List<String> values)
	{
		String rc = "";
		for (String environment: values)
		{
			if (!m_allEnvironments.contains(environment))
			{
				rc = environment;
			}
		}
		return rc;
	}
	
	private synchronized void initEnvironmentList() throws PssInternalException
	{
		if (m_allEnvironments == null)
		{
			m_allEnvironments = new HashSet<String>();
			DbEnvironments allEnvironments = DbEnvironments.loadAll();
			for (DbEnvironment dbEnvironment :allEnvironments)
			{
				m_allEnvironments.add(dbEnvironment.getName());
			}
		}
	}

	protected String getValidatorName()
	{
		return "environment";
	}

}
