/*
 * Base for field comparators: init reads the field names name1 and name2 from configuration, which
 * the subclasses look up in the first and second record respectively.
 */
package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.io.Serializable;

public abstract class AbstractComparator implements ComparatorInterface, java.io.Serializable
{
	public String name1;
	public String name2;
	
	public void init(Conf conf)
	{
		try
		{
			name1=conf.getString("name1");
			name2=conf.getString("name2");
		}
		catch (Exception ex)
		{
			// Any lookup failure becomes a ConfigurationException carrying only the original
			// exception's class and message.
			throw new ConfigurationException(ex.getClass() + ": " + ex.getMessage());
		}
	}
}
