/*
 * Extends Configurable, so an implementation can be set up from configuration, and compare takes
 * read-only records.
 */
package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Compares two records by one field.
 */
public interface ComparatorInterface extends Configurable
{
	int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2);
}
