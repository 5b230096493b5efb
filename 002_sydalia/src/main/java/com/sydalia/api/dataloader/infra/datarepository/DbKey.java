/*
 * Orders records by a list of named fields, comparing one field at a time until one differs, which
 * is how the repository's TreeMaps match records by key. Field indexes are resolved from the first
 * record compared and then cached, so every later record must share that record's field layout.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.FieldIndex;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Comparator;

public class DbKey implements Comparator, Configurable
{
	String[]		m_names = null;
	transient FieldIndex[] indexes = null;

	public DbKey(final String[] names)
	{
		m_names = names;
	}

	public DbKey() { }

    @Override
	public void init(final Conf configuration) throws Exception
    {
        m_names = configuration.getStringArray("names", "name");
    }

	protected void bindIndexes(final ReadOnlyRecord r1)
	{
		final int len = m_names.length;
		indexes = new FieldIndex[len];

		for ( int idx = 0; idx < len ; ++idx )
		{
			indexes[idx] = r1.getFieldIndex(m_names[idx]);
		}
	}

	public int compare(final ReadOnlyRecord r1, final ReadOnlyRecord r2)
	{
		if ( indexes == null )
		{
			bindIndexes(r1);
		}
		final int nameLen = m_names.length;
		int res = 0;

		for ( int idx = 0; idx < nameLen ; ++idx )
		{
			final FieldIndex fi = indexes[idx];

			res = r1.compareFieldTo(fi, r2, fi);

			// The first non-zero field comparison decides; if all fields are equal the result is
			// 0, which TreeMap treats as the same key.
			if ( 0 != res ) { break; }
		}

		return res;
	}

	@Override
	public int compare(final Object o1, final Object o2)
	{
		return compare((ReadOnlyRecord)o1, (ReadOnlyRecord)o2);
	}

}
