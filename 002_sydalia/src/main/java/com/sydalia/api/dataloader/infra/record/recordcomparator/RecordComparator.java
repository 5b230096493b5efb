package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Class for comparing between two Trillian records
 */
public class RecordComparator implements Comparator, Configurable, java.io.Serializable
{
	ComparatorsManager comparatorManager;
	String [] keyFields;

	/**
	 * Init function for the class
	 * @param conf Configuration data for the current execution
	 */
	public void init(Conf conf)
	{
		keyFields = conf.getStringArray("key","name");
		comparatorManager=(ComparatorsManager) InstanceFactory.newInstance(conf.getConf("field-comparators"));
	}

	/**
	 * Function for comparing two records.
	 * The function compares the key fields of the two given records
	 * in order, using the comparator configured for each field.
	 * @param rec1 First record to compare.
	 * @param rec2 Second record to compare.
	 * @return the first non-zero field comparison result, or 0
	 */
	public int compare(ReadOnlyRecord rec1,ReadOnlyRecord rec2)
	{
		// The same instance compares as equal without reading any field.
		if (rec1 == rec2)
			return 0;
		
		int result=0;
		// Key fields are checked in the configured order, and the first non-zero result decides.
		// With no key fields the records compare as equal.
		for(int i=0; i<keyFields.length; i++)
		{
			String fieldName=keyFields[i];
			// A key field with no comparator gives null here, and the next line then throws
			// NullPointerException.
			ComparatorInterface ci=comparatorManager.getComparator(fieldName);
			result=ci.compare(rec1,rec2);
			if (result!=0)
				return result;
		}
		return result;
	}

	public int compare(Object rec1, Object rec2)
	{
		// Entry point for the raw Comparator. Both arguments must be ReadOnlyRecord, or the cast
		// throws ClassCastException.
		return compare((ReadOnlyRecord) rec1, (ReadOnlyRecord) rec2);
	}
}
