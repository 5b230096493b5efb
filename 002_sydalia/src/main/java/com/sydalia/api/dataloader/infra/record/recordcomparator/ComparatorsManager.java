/*
 * Holds one field comparator per name. init builds each comparator from a configured field entry
 * and registers it under that entry's name2. RecordComparator then fetches them by key field name
 * through getComparator.
 */
package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class for managing  comparators for same type of records.
 */
public class ComparatorsManager implements Configurable, Serializable
{
	private HashMap<String, ComparatorInterface> comparatorsHash=new HashMap<>();
	
	public void init(Conf conf)
	{
		Conf fieldsConf=conf.getConf("fields");
		Iterator<Conf> fieldsIter=fieldsConf.getConfs("field");
		while (fieldsIter.hasNext())
		{
			Conf fieldConf=fieldsIter.next();
			// A later entry with the same name2 replaces the earlier one, because put overwrites
			// the existing mapping.
			addComparator(fieldConf.getString("name2"),(ComparatorInterface) InstanceFactory.newInstance(fieldConf));
		}
	}

	public void addComparator(String fieldName,ComparatorInterface ci)
	{
		comparatorsHash.put(fieldName,ci);
	}
	
	public ComparatorInterface getComparator(String fieldName)
	{
		// Returns null for a name that was never registered.
		return comparatorsHash.get(fieldName);
	}
	
	public Iterator<String> getIterator()
	{
		return comparatorsHash.keySet().iterator();
	}
}
