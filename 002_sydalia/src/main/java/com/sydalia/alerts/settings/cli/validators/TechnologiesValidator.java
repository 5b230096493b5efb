/*
 * Validates technology codes against DbTechnology.getCode values from DbTechnologies.loadAll,
 * unless the first value is "all". The static set is loaded once on the first constructor call and
 * reused. Contains matches exactly and case-sensitively, and the loop returns the last unknown
 * code, so for [a, x, y] with x and y unknown it reports y.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TechnologiesValidator extends AbstractListValidator
{
	private static Set<String> m_allTechnologies = null;
	
	public TechnologiesValidator(String orignalValue) throws PssInternalException
	{
		super(orignalValue);
		initTechnologiesList();
	}

	protected String validateValuesExist(List<String> values)
	{
		String rc = "";
		for (String technology: values)
		{
			if (!m_allTechnologies.contains(technology))
			{
				rc = technology;
			}
		}
		return rc;
	}
	
	private synchronized void initTechnologiesList() throws PssInternalException
	{
		if (m_allTechnologies == null)
		{
			m_allTechnologies = new HashSet<String>();
			List<DbTechnology> allTechnologies = DbTechnologies.loadAll();
			for (DbTechnology dbTechnology :allTechnologies)
			{
				m_allTechnologies.add(dbTechnology.getCode());
			}
		}
	}

	protected String getValidatorName()
	{
		return "technology code";
	}
	
	/**
	 * Reached only for an empty list, through AbstractListValidator.validate, since handleError
	 * builds its own message. The set prints in HashSet iteration order.
	 */
	protected String getExtendedError()
	{
		return "Verify you entered one or more of the following values: " + m_allTechnologies.toString();
	}

}
