package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * The configuration of the monitored instances: one record per instance, and whether the
 * configuration has changed since it was read.
 */
public interface InstanceConf extends Configurable
{
	Collection<Record> getAllRecords();

	/**
	 * The record of one instance, read-only so callers can't change the configuration.
	 */
	ReadOnlyRecord getRecord(Long instance);

	/**
	 * isForcedChangedConf tells whether the change was forced rather than detected.
	 */
	boolean isChangedConf();

	boolean isForcedChangedConf();
}
